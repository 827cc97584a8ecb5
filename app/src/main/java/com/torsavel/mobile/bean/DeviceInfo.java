/*
 * Serializable holder for one device's address, response time, name, PIN settings, receiver
 * details and protocol config. The no-argument constructor leaves every field at its Java default,
 * while the two-argument one sets both PINs to 1 and every other field to zero or null.
 */
package com.torsavel.mobile.bean;

import java.io.Serializable;

public class DeviceInfo implements Serializable {
	public String ip;
	public long responseTime;
	public String devname;// 设备名称
	public byte isUsePinCode;// 是否启用pin码
	public byte receiverConfig;// 接收器配置信息
	public int INI_PINCODE;// 初始PIN码
	public int PINCODE;// 用户PIN码
	public byte receiverType;// 接收器类型
	public byte compatibleId;// 兼容id
	public byte androidDeviceConnectTimeOut;
	public int protocolConfig;

	public DeviceInfo() {
	}

	public DeviceInfo(String ip, long responseTime) {
		super();
		this.ip = ip;
		this.responseTime = responseTime;
		this.devname = null;
		this.isUsePinCode = 0;
		this.receiverConfig = 0;
		this.INI_PINCODE = 1;
		// PINCODE copies INI_PINCODE, so both start at 1 until one is changed.
		this.PINCODE = INI_PINCODE;
		this.receiverType = 0;
		this.compatibleId = 0;
		this.androidDeviceConnectTimeOut = 0;
		this.protocolConfig = 0;
	}

	@Override
	public String toString() {
		// PINCODE and androidDeviceConnectTimeOut are left out of this text.
		return "DeviceInfo{" +
				"ip='" + ip + '\'' +
				", responseTime=" + responseTime +
				", devname='" + devname + '\'' +
				", isUsePinCode=" + isUsePinCode +
				", receiverConfig=" + receiverConfig +
				", INI_PINCODE=" + INI_PINCODE +
				", receiverType=" + receiverType +
				", compatibleId=" + compatibleId +
				", protocolConfig=" + protocolConfig +
				'}';
	}
}
