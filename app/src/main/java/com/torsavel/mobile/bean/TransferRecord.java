package com.torsavel.mobile.bean;

public final class TransferRecord {
	public int status = 0;
	public String name = "";
	public int retryCount = 0;
	public long bytesDone = 0L;
	public String url = "";
	public String path;
	public long totalBytes;

	/**
	 * The argument order (path before url, retryCount last) differs from the field order, so
	 * positional calls must follow the signature.
	 */
	public TransferRecord(int status, String name, String path, String url, long bytesDone, long totalBytes, int retryCount) {
		this.status = status;
		this.name = name;
		this.path = path;
		this.url = url;
		this.bytesDone = bytesDone;
		this.totalBytes = totalBytes;
		this.retryCount = retryCount;
	}
}
