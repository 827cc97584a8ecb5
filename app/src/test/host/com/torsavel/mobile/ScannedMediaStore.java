package com.torsavel.mobile;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.List;

/**
 * MediaStoreStandIn with what a phone's media store also does for the photo and snapshot screens:
 * a row uri (.../media/ID) reaches that row only, and the media scanner's "scan_file" call (made by
 * MediaScannerConnection) registers a file of storage as the phone's scanner does.
 */
public class ScannedMediaStore extends MediaStoreStandIn {

    /** Mounts the external storage and registers the provider under the "media" authority. */
    public static void install() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.buildContentProvider(ScannedMediaStore.class).create(MediaStore.AUTHORITY);
    }

    /** Registers a picture file as the phone's scanner does; returns its row uri. */
    public static Uri register(File file) {
        String name = file.getName();
        ContentValues v = new ContentValues();
        v.put("_data", file.getAbsolutePath());
        v.put("_display_name", name);
        v.put("title", name.substring(0, name.lastIndexOf('.')));
        v.put("bucket_display_name", file.getParentFile().getName());
        // Any name not ending in .png is recorded as image/jpeg.
        v.put("mime_type", name.endsWith(".png") ? "image/png" : "image/jpeg");
        v.put("_size", file.length());
        // datetaken is the file's time in milliseconds; date_modified is the same time in seconds.
        v.put("datetaken", file.lastModified());
        v.put("date_modified", file.lastModified() / 1000);
        return RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
    }

    private static String row(Uri uri) {
        List<String> s = uri.getPathSegments();
        return s.size() > 3 ? s.get(3) : null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // A row uri replaces the caller's selection with its own id.
        return row(uri) == null ? super.delete(uri, selection, args) : super.delete(uri, "_id=?", new String[]{row(uri)});
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return row(uri) == null ? super.update(uri, values, selection, args)
                : super.update(uri, values, "_id=?", new String[]{row(uri)});
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        // A path that is not an existing file gives back an empty bundle.
        if ("scan_file".equals(method) && new File(arg).isFile()) {
            // Any earlier image row for the same path is dropped first, so a rescan leaves one
            // row, under a new id.
            super.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[]{arg});
            out.putParcelable(Intent.EXTRA_STREAM, register(new File(arg)));
        }
        return out;
    }
}
