/*
 * Holds a current and a next channel, each with a formatted duration string, plus a fixed slot, a
 * display label and the latest sequence number. update fills current on its first call and next on
 * every later call, so current never changes again while next is overwritten each time.
 */
package com.torsavel.mobile.bean;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public final class PlaybackState {
	public MediaCatalog.ChannelInfo current;
	public MediaCatalog.ChannelInfo next;
	public String currentTime;
	public String nextTime;
	public int sequence;
	private SimpleDateFormat shortFormat = new SimpleDateFormat("mm:ss");
	private SimpleDateFormat longFormat = new SimpleDateFormat("H:mm:ss");
	public final int slot;
	public String display;

	public PlaybackState(int slot, String display) {
		this.slot = slot;
		this.display = display;

		// Formatting in GMT makes the millisecond count read as elapsed time, so 90000 gives 01:30
		// with no local zone shift.
		this.shortFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		this.longFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
	}

	// The first call fills the current channel, later calls fill the next one
	public final void update(MediaCatalog.ChannelInfo channel, int durationMs, int sequence) {
		if (this.current == null) {
			this.current = channel;
			// 3599000 gives 59:59, while 3600000 gives 1:00:00; from 86400000 up the H field wraps
			// back to 0 because the day part is dropped.
			this.currentTime = durationMs < 3600000 ? this.shortFormat.format(durationMs) : this.longFormat.format(durationMs);
		} else {
			this.next = channel;
			this.nextTime = durationMs < 3600000 ? this.shortFormat.format(durationMs) : this.longFormat.format(durationMs);
		}

		// sequence is replaced on every call, whichever slot was filled.
		this.sequence = sequence;
	}
}
