/*
 * Chooses a base storage path ending in "/": external storage when it is mounted, otherwise the
 * data directory. The path is worked out again on every call and also kept in a static field.
 */
package com.torsavel.mobile.util;

import android.os.Environment;

public final class StoragePaths {
    private static String[] permissions = new String[] {
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE };

    private static String storagePath;

    public static String getStoragePath() {
        boolean sdCardExist = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
        // Any state other than mounted, including read-only mounts, falls back to the data
        // directory.
        if (sdCardExist) {
            storagePath = Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + "/";
        } else {
            storagePath = Environment.getDataDirectory().getAbsolutePath()
                    + "/";
        }
        return storagePath;
    }
}
