package com.torsavel.mobile;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * STAND-IN FOR THE PHONE'S MEDIA STORE (the "media" content provider), which Robolectric does not
 * have: one SQLite table of files, filled by ContentResolver inserts as the phone's media scanner
 * would, and read back by the app's queries. The kind of a row (video, audio, images, file) is the
 * collection its insert went to; the "file" collection lists every row.
 */
public class MediaStoreStandIn extends ContentProvider {
    /**
     * These are the columns besides _id and kind. onCreate makes duration, datetaken, _size and
     * date_modified integer, the rest text.
     */
    private static final String[] COLUMNS = {"_data", "_display_name", "title", "duration", "datetaken", "_size",
            "mime_type", "artist", "album", "title_key", "bucket_display_name", "date_modified"};
    private SQLiteDatabase db;

    /** Mounts the external storage and registers the provider under the "media" authority. */
    public static void install() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.buildContentProvider(MediaStoreStandIn.class).create(MediaStore.AUTHORITY);
    }

    /** Writes a real file of the given bytes under external storage and registers it in collection. */
    public static File add(Uri collection, String name, String mime, byte[] bytes, long durationMs) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), "Download");
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        ContentValues v = new ContentValues();
        v.put("_data", file.getAbsolutePath());
        v.put("_display_name", name);
        // title is the name up to the last dot. A name with no dot throws, since lastIndexOf gives
        // -1.
        v.put("title", name.substring(0, name.lastIndexOf('.')));
        v.put("title_key", name.toLowerCase());
        v.put("duration", durationMs);
        v.put("datetaken", System.currentTimeMillis());
        // date_modified is in seconds, while datetaken stays in milliseconds.
        v.put("date_modified", file.lastModified() / 1000);
        v.put("_size", file.length());
        v.put("mime_type", mime);
        org.robolectric.RuntimeEnvironment.getApplication().getContentResolver().insert(collection, v);
        return file;
    }

    @Override
    public boolean onCreate() {
        // create(null) opens an in-memory database, so rows last only as long as this provider.
        db = SQLiteDatabase.create(null);
        StringBuilder sql = new StringBuilder("create table files (_id integer primary key, kind text");
        for (String c : COLUMNS) {
            sql.append(", ").append(c).append(c.equals("duration") || c.equals("datetaken") || c.equals("_size")
                    || c.equals("date_modified") ? " integer" : " text");
        }
        db.execSQL(sql.append(")").toString());
        return true;
    }

    private static String kind(Uri uri) {
        // Segment 1 names the kind: .../external/video/media gives "video", .../external/file
        // gives "file". A one-segment uri also counts as "file".
        return uri.getPathSegments().size() > 1 ? uri.getPathSegments().get(1) : "file";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues v = new ContentValues(values);
        v.put("kind", kind(uri));
        // db.insert gives -1 on failure, and that id is appended just the same.
        return ContentUris.withAppendedId(uri, db.insert("files", null, v));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String kind = kind(uri);
        if (!kind.equals("file")) {
            // The caller's selection is wrapped in parentheses so its own "or" stays inside the
            // kind filter. kind is bound first, ahead of the caller's arguments.
            selection = "kind = ?" + (selection == null ? "" : " and (" + selection + ")");
            String[] all = new String[1 + (args == null ? 0 : args.length)];
            all[0] = kind;
            if (args != null) {
                System.arraycopy(args, 0, all, 1, args.length);
            }
            args = all;
        }
        return db.query("files", projection, selection, args, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // delete and update ignore the uri and act on the whole table by the selection alone.
        return db.delete("files", selection, args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update("files", values, selection, args);
    }
}
