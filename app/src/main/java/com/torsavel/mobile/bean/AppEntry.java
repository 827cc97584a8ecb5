/*
 * Plain holder for an app's name, package, icon bytes and version; strings start empty, icon null,
 * and toString shows only name and package.
 */
package com.torsavel.mobile.bean;

public final class AppEntry {
	public String appName = "";
	public String pkgName = "";
	public byte[] icon = null;
	public String version = "";
	public int versionCode = 0;

	@Override
	public final String toString() {
		return "appName = " + appName + " , pkgName = " + pkgName;
	}
}
