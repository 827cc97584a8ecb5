package com.torsavel.mobile.util;

import android.content.Context;

import java.lang.reflect.Method;

public class ResourceIds {
	private static Context appContext;

	/**
	 * Returns 0 when no "id" resource has this name in the app package.
	 */
	public static int getIdResource(String paramString) {
		return getResourceId(paramString, "id");
	}

	private static int getResourceId(String paramString1, String paramString2) {
		return getAppContext().getResources().getIdentifier(paramString1,
				paramString2, getAppContext().getPackageName());
	}

	private static Context getAppContext() {
		if (appContext == null) {
			synchronized (ResourceIds.class) {
				if (appContext == null)
					try {
						Class<?> localClass = Class
								.forName("android.app.ActivityThread");
						Object localObject = localClass
								.getMethod(
										"currentActivityThread",
										(Class[]) new Class[0])
								.invoke(localClass, new Object[0]);
						Method localMethod = localObject.getClass().getMethod(
								"getApplication", (Class[]) new Class[0]);
						appContext = (Context) localMethod.invoke(localObject,
								new Object[0]);
					} catch (Exception e) {
						e.printStackTrace();
					}
			}
		}
		return appContext;
	}

	public static int getMipmapResource(String paramString) {
		return getResourceId(paramString, "mipmap");
	}
}
