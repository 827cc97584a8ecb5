package com.torsavel.mobile.bean;

public final class TransferRecord {
	public int id = 0;
	public String name = "";
	public int fileType = 0;
	public long size = 0L;
	public String filePath = "";
	public String path;
	public long modifiedDate;

	/**
	 * The argument order (path before filePath, fileType last) differs from the field order, so
	 * positional calls must follow the signature.
	 */
	public TransferRecord(int id, String name, String path, String filePath, long size, long modifiedDate, int fileType) {
		this.id = id;
		this.name = name;
		this.path = path;
		this.filePath = filePath;
		this.size = size;
		this.modifiedDate = modifiedDate;
		this.fileType = fileType;
	}
}
