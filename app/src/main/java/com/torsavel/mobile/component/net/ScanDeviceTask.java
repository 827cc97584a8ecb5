package com.torsavel.mobile.component.net;

import java.net.DatagramPacket;
import java.net.InetAddress;

/**
 * Broadcasts a server info request to find devices on the network.
 */
final class ScanDeviceTask implements Runnable {
	
	ScanDeviceTask(UdpService service){
		this.udpService = service;
	}
	UdpService udpService;
	
	@Override
	public void run() {
		try {
			byte[] buffer = new byte[13];
			DatagramPacket sendPacket = new DatagramPacket(buffer, 13);
			
			UdpService.fillScanHeader((short)0x00A1, buffer);
			
			buffer[5] = (byte) ((udpService.codeShort102 >> 0) & 0xff);
			buffer[6] = (byte) ((udpService.codeShort102 >> 8) & 0xff);
			sendPacket.setData(buffer, 0, buffer.length);
			sendPacket.setPort(6891);
			sendPacket.setAddress(InetAddress.getByName(UdpService.scanAddress));
			
			udpService.broadcastSendSocket.send(sendPacket);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
