package com.torsavel.mobile.bean;

public final class SelectionState {
	public final int position;
	public String label;
	public MediaCatalog.TrackInfo track;
	public int start;
	public int end;
	public int step;

	/**
	 * The constructor stores value as position and the String argument as label.
	 */
	public SelectionState(int value, String position) {
		this.position = value;
		this.label = position;
	}

	/**
	 * Sets track, start and end together; step is left as it was.
	 */
	public final void setTrack(MediaCatalog.TrackInfo txt, int i, int i1) {
		this.track = txt;
		this.start = i;
		this.end = i1;
	}
}
