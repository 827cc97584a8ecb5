/*
 * Looks up resource ids by name at run time through Resources.getIdentifier in the application's
 * own package, for the id and mipmap types. The context is fetched from ActivityThread by
 * reflection on first use and then cached.
 */
package com.torsavel.mobile.util;

import android.content.Context;

import java.lang.reflect.Method;

public class ResourceIds {
	private static Context appContext;

	public static int getIdResource(String name) {
		return getResourceId(name, "id");
	}

	/**
	 * getIdentifier returns 0 when no resource of that name and type exists.
	 */
	private static int getResourceId(String name, String type) {
		return getAppContext().getResources().getIdentifier(name,
				type, getAppContext().getPackageName());
	}

	private static Context getAppContext() {
		if (appContext == null) {
			synchronized (ResourceIds.class) {
				if (appContext == null)
					try {
						Class<?> activityThreadClass = Class
								.forName("android.app.ActivityThread");
						Object activityThread = activityThreadClass
								.getMethod(
										"currentActivityThread",
										new Class[0])
								.invoke(activityThreadClass, new Object[0]);
						Method getApplication = activityThread.getClass().getMethod(
								"getApplication", new Class[0]);
						appContext = (Context) getApplication.invoke(activityThread,
								new Object[0]);
					} catch (Exception e) {
						e.printStackTrace();
					}
			}
		}
		return appContext;
	}

	public static int getMipmapResource(String name) {
		return getResourceId(name, "mipmap");
	}
}
