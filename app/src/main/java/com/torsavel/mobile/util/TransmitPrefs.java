/*
 * Keeps values as strings in one private SharedPreferences file and reads them back by parsing
 * according to the default value's type. The context comes from ClientApplication.
 */
package com.torsavel.mobile.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.torsavel.mobile.ui.ClientApplication;

public final class TransmitPrefs {
    private static SharedPreferences prefs;

    
    public static int getInt(String key) {
    	return getValue(key, 0).intValue();
    }

    /**
     * Caches the first preferences object; mode 0 is MODE_PRIVATE.
     */
    private static SharedPreferences getPrefs(Context context) {
        if (prefs == null)
            prefs = context.getApplicationContext().getSharedPreferences("TouPingTransmit", 0);
        return prefs;
    }

    @SuppressWarnings("unchecked")
	public static <T> T getValue(String key, T defaultObject)
    {
        T t = null;
        // A missing key yields String.valueOf(defaultObject), so getValue("k", 0) on an empty file
        // parses "0" and returns 0. Stored text that does not parse as the type throws
        // NumberFormatException.
        String stored = getPrefs(ClientApplication.getInstance().getApplicationContext()).getString(key, String.valueOf(defaultObject));
        Class type = defaultObject != null ? defaultObject.getClass() : String.class;
        if (defaultObject instanceof String)
            t = (T) type.cast(stored);
        else if (defaultObject instanceof Boolean)
            t = (T) type.cast(Boolean.valueOf(Boolean.parseBoolean(stored)));
        else if (defaultObject instanceof Integer)
            t = (T) type.cast(Integer.valueOf(Integer.parseInt(stored)));
        else if (defaultObject instanceof Double)
            t = (T) type.cast(Double.valueOf(Double.parseDouble(stored)));
        else if (defaultObject instanceof Float)
            t = (T) type.cast(Float.valueOf(Float.parseFloat(stored)));
        else if (defaultObject instanceof Long)
            t = (T) type.cast(Long.valueOf(Long.parseLong(stored)));
        // A null default or an unhandled type such as Short leaves t null, so the default itself
        // is returned.
        if (t == null)
            return defaultObject;
        else
            return t;
    }

    public static String getString(String key)
    {
        return getPrefs(ClientApplication.getInstance().getApplicationContext()).getString(key, "");
    }

    public static void putValue(String key, Object obj)
    {
        android.content.SharedPreferences.Editor editor = getPrefs(ClientApplication.getInstance().getApplicationContext()).edit();
        // Each value is stored through String.valueOf, so putValue("port", 8080) stores "8080" and
        // getInt reads it back as 8080. commit writes synchronously.
        editor.putString(key, String.valueOf(obj));
        editor.commit();
    }
}
