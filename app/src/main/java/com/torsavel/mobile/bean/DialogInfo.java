/*
 * Mutable dialog descriptor; the constructor sets only index, and toString shows index, title and
 * needShow.
 */
package com.torsavel.mobile.bean;

public final class DialogInfo {
	public int index;
	public String title;
	public int needShow;
	public int mode;
	public Object payload;
	public int flags;

	public DialogInfo(int value) {
		this.index = value;
	}

	@Override
	public final String toString() {
		return "DialogInfo{index="
				+ this.index + ", title='" + this.title + "', needShow=" + this.needShow + "}";
	}
}
