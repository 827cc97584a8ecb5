package com.torsavel.mobile.bean;

public final class SelectionState {
	public final int viewType;
	public String label;
	public MediaCatalog.TrackInfo track;
	public int size;
	public int lastInGroup;
	public int photoIndex;

	/**
	 * viewType is 0 for a photo and 1 for a date header.
	 */
	public SelectionState(int viewType, String label) {
		this.viewType = viewType;
		this.label = label;
	}

	/**
	 * Sets track, size and lastInGroup together; photoIndex is left as it was.
	 */
	public final void setTrack(MediaCatalog.TrackInfo track, int size, int lastInGroup) {
		this.track = track;
		this.size = size;
		this.lastInGroup = lastInGroup;
	}
}
