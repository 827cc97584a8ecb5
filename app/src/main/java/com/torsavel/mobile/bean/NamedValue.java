package com.torsavel.mobile.bean;

/**
 * Pairs display text with an int value; both are mutable and may be null or any int.
 */
public final class NamedValue {
	public String text;
	public int value;

	public NamedValue(String name, int id) {
		this.text = name;
		this.value = id;
	}
}
