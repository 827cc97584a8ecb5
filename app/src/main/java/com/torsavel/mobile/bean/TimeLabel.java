/*
 * Labels one item with a fixed slot, a display string and a formatted duration; toString returns
 * only display, and position and section are never set here.
 */
package com.torsavel.mobile.bean;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public final class TimeLabel {
	public String display;
	public MediaCatalog.ItemInfo item;
	private SimpleDateFormat shortFormat = new SimpleDateFormat("mm:ss");
	private SimpleDateFormat longFormat = new SimpleDateFormat("H:mm:ss");
	public final int slot;
	public String durationText;
	public int position;
	public int section;

	public TimeLabel(int slot, String display) {
		this.slot = slot;
		this.display = display;
		// Using GMT stops a local zone offset from entering the result, so 65000 ms formats as
		// 01:05.
		this.shortFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		this.longFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
	}

	@Override
	public final String toString() {
		return this.display;
	}


	// Milliseconds below one hour are shown as mm:ss, longer ones as H:mm:ss
	public final void setItem(MediaCatalog.ItemInfo itemInfo, int durationMs) {
		this.item = itemInfo;
		// 3599999 ms gives 59:59 because milliseconds are dropped, while 4500000 ms crosses the
		// hour and gives 1:15:00.
		this.durationText = durationMs < 3600000 ? this.shortFormat.format(durationMs) : this.longFormat.format(durationMs);
	}
}
