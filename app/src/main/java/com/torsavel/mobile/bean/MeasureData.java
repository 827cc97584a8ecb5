/*
 * Plain holder for one sample: x and y floats, a timestamp, an index and an action code.
 */
package com.torsavel.mobile.bean;

public final class MeasureData {
	public float x;
	public long stamp;
	public int index;
	public int action;
	public float y;
}
