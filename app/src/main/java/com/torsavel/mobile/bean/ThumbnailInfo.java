/*
 * Plain holder for a titled entry with an optional bitmap, cache path, MIME type, timestamps and
 * raw bytes; description and extra default to empty strings, and the rest to null or zero.
 */
package com.torsavel.mobile.bean;

import android.graphics.Bitmap;

public final class ThumbnailInfo {
	public String title;
	public int flags = 0;
	public String subtitle;
	public int level = 0;
	public String description = "";
	public Bitmap thumbnail = null;
	public String cachePath = null;
	public String mimeType = null;
	public long createdAt = 0L;
	public long modifiedAt = 0L;
	public String extra = "";
	public String link;
	public byte[] raw = null;
	public int rank;
}
