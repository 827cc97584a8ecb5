/*
 * Sends one scan request datagram through the service's socket to the scan address on the box
 * port. Any failure is only printed.
 */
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
			byte[] buffer = new byte[UdpService.HEADER_LEN];
			DatagramPacket sendPacket = new DatagramPacket(buffer, UdpService.HEADER_LEN);
			
			UdpService.fillHeader((short) UdpService.CMD_SCAN, buffer);
			
			// Bytes 5 and 6 carry the low 16 bits of scanIndex, low byte first: 258 gives 2, then
			// 1.
			buffer[5] = (byte) ((udpService.scanIndex >> 0) & 0xff);
			buffer[6] = (byte) ((udpService.scanIndex >> 8) & 0xff);
			sendPacket.setData(buffer, 0, buffer.length);
			sendPacket.setPort(UdpService.BOX_PORT);
			sendPacket.setAddress(InetAddress.getByName(UdpService.scanAddress));
			
			udpService.udpSocket.send(sendPacket);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
