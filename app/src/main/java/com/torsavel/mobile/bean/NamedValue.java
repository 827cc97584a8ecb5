package com.torsavel.mobile.bean;

/**
 * Pairs a function tile's text with its icon drawable id; both are mutable.
 */
public final class NamedValue {
	public String text;
	public int iconRes;

	public NamedValue(String text, int iconRes) {
		this.text = text;
		this.iconRes = iconRes;
	}
}
