/*
 * Mutable result fields for one media item; reset() sets every field back to null, zero or false
 * so the holder can be reused.
 */
package com.torsavel.mobile.bean;

public final class ResultHolder {
	public CharSequence title;
	public boolean newMedia;
	public int position;
	public int duration;
	public int tipsRes;
	public int mediaType;
	public String name;
	public String path;
	public String mediaTitle;
	public String artist;
	public String album;

	public final void reset() {
		this.title = this.name = this.path = null;
		this.position = 0;
		this.duration = 0;
		this.newMedia = false;
		this.tipsRes = 0;
		this.mediaType = 0;
		this.mediaTitle = null;
		this.artist = null;
		this.album = null;
	}
}
