package com.torsavel.mobile.bean;

/**
 * Plain mutable holder; every field starts at zero.
 */
public final class MeasureData {
	public float speed;
	public long stamp;
	public int index;
	public int count;
	public float angle;
}
