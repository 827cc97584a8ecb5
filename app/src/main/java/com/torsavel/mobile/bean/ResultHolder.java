package com.torsavel.mobile.bean;

public final class ResultHolder {
	public CharSequence message;
	public boolean success;
	public int code;
	public int retries;
	public int total;
	public int level;
	public String detail;
	public String errorText;
	public String source;
	public String tag;
	public String summary;

	/**
	 * Clears every field back to its default, so one holder can be reused between results.
	 */
	public final void reset() {
		this.message = this.detail = this.errorText = null;
		this.code = 0;
		this.retries = 0;
		this.success = false;
		this.total = 0;
		this.level = 0;
		this.source = null;
		this.tag = null;
		this.summary = null;
	}
}
