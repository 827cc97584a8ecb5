/*
 * Mutable record of one command: ids, a destination port and address, a result byte, stop fields,
 * and a 538-byte data array described by a start offset and two lengths.
 */
package com.torsavel.mobile.bean;

import java.util.Arrays;

public final class CommandInfo {
	public short cmdId;
	public short cmdIndex;
	public int movieType = 0;
	public int dstPort;
	public StringBuilder dstIp = new StringBuilder();
	public byte result;
	public int stopType = 0;
	public int stopTag = 0;
	public int dataStart = 13;
	public int dataLen = 0;
	public int packLen = 0;
	public byte[] data = new byte[538];
	public int sequence = -1;

	@Override
	public final String toString() {
		StringBuilder builder = new StringBuilder(
				"CmdInfo{cmdId=" + this.cmdId + ", cmdIndex=" + this.cmdIndex + ", movieType=" + this.movieType
						+ ", dst_port=" + this.dstPort
						+ ", dst_ip=\'"
						+ this.dstIp.toString() + '\''
						+ ", result=" + this.result + ", stop_type=" + this.stopType + ", stop_tag=" + this.stopTag
						+ ", data_start=" + this.dataStart
						+ ", data_len=" + this.dataLen + ", pack_len=" + this.packLen + ", data="
		);
		// Once dataLen is nonzero, this prints all 538 array slots, not just the first dataLen
		// bytes; a zero dataLen prints null even if the array holds bytes.
		builder.append(this.dataLen == 0 ? "null" : Arrays.toString(this.data)).append('}');
		
		return builder.toString();
	}
}
