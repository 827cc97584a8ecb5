/*
 * Reads the Android MediaStore to build lists of office documents, images, videos and audio on
 * external storage. Documents are read synchronously and returned as a list of TransferRecord, or
 * as null when the provider gives no cursor. The four media loaders follow one pattern. Each
 * clears the caller's map and does nothing more unless external storage is mounted. Otherwise it
 * posts SCANALBUMS_BEGIN through HandlerManager, fills the map on a new background thread, and
 * posts SCANALBUMS_END once the cursor is closed. The map is written after the method has
 * returned, so callers read it when the end message arrives.
 */
package com.torsavel.mobile.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Files;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;

import com.torsavel.mobile.R;
import com.torsavel.mobile.base.HandlerManager;
import com.torsavel.mobile.bean.MediaCatalog;
import com.torsavel.mobile.bean.TransferRecord;
import com.torsavel.mobile.common.What;
import com.torsavel.mobile.ui.activity.VideoAudioListActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Holds only static methods and no fields, so all state lives in the map or list that each call is
 * given.
 */
public final class MediaScanner {
    /**
     * 查询外部存储中的办公文档
     *
     * @param context 上下文
     * @return 文档列表，查询失败时返回null
     */
    public static List<TransferRecord> loadDocuments(Context context) {
        // Queries every row of the external Files table with no selection and no sort order. It
        // keeps the paths that SystemUtils.isOfficeDocument accepts and turns each one into a
        // TransferRecord. A row that throws while being read is logged and skipped, so one bad row
        // does not end the scan.
        List<TransferRecord> records = new ArrayList<>();
        Cursor cu = context.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                new String[] { Files.FileColumns._ID, Files.FileColumns.DATA,
                        Files.FileColumns.SIZE, Files.FileColumns.DATE_MODIFIED }, null, null, null);
        // A null cursor makes the method return null rather than an empty list, so callers must
        // handle the two results differently.
        if (cu == null) {
            records = null;
        } else {
            cu.getColumnIndex(Files.FileColumns.DATA);
            // The projection is fixed, so column indexes are looked up once, before the loop.
            int sizeIndex = cu.getColumnIndex(Files.FileColumns.SIZE);
            int dataIndex = cu.getColumnIndex(Files.FileColumns.DATA);
            int idIndex = cu.getColumnIndex(Files.FileColumns._ID);
            int modifiedIndex = cu.getColumnIndex(Files.FileColumns.DATE_MODIFIED);
            cu.getCount();
            while (cu.moveToNext()) {
                String docPath = cu.getString(dataIndex);
                // Filtering by extension happens here in Java, after the whole Files table has
                // been fetched.
                if (!SystemUtils.isOfficeDocument(docPath)) {
                    continue;
                }
                try {
                    long size = cu.getLong(sizeIndex);
                    int dotIndex = docPath.lastIndexOf(".");
                    if (dotIndex == -1) {
                        continue;
                    }
                    String ext = docPath.substring(dotIndex + 1, docPath.length());

                    /*文件类型：1 doc，2 xls，3 ppt，4 pdf，5 txt*/
                    int type;
                    // The checks use contains and run in this order, so "docx" maps to 1 like
                    // "doc", "xlsx" to 2 and "pptx" to 3. For example,
                    // "/sdcard/Download/plan.docx" gives ext "docx" and type 1.
                    if (ext.contains("doc")) {
                        type = 1;
                    } else if (ext.contains("xls")) {
                        type = 2;
                    } else if (ext.contains("ppt")) {
                        type = 3;
                    } else if (ext.contains("pdf")) {
                        type = 4;
                    } else if (ext.contains("txt")) {
                        type = 5;
                    } else {
                        continue;
                    }

                    // The display name is the text after the last separator, for example
                    // "plan.docx" from the path above.
                    int nameIndex = docPath.lastIndexOf(File.separator);
                    if (nameIndex == -1) {
                        continue;
                    }
                    String displayName = docPath.substring(nameIndex + 1, docPath.length());
                    int id = cu.getInt(idIndex);
                    long modifiedDate = cu.getLong(modifiedIndex);

                    new StringBuilder("id = ").append(id).append(" , size = ").append(size)
                            .append(" , displayName = ").append(displayName).append(" , path = ").append(docPath)
                            .append(" , modified_date = ").append(modifiedDate);

                    // The third argument is always an empty string. The record otherwise carries
                    // the row id, display name, full path, size in bytes, the DATE_MODIFIED value
                    // and the type code.
                    records.add(new TransferRecord(id, displayName, "", docPath, size, modifiedDate, type));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            cu.close();
        }
        return records;
    }

    /**
     * 加载目标目录及其直接子目录下的图片
     *
     * @param applicationContext App上下文
     * @param path 目录路径
     * @param albums 图片信息
     */
    public static void loadImagesInDir(Context applicationContext , final String path ,
            LinkedHashMap<String, MediaCatalog> albums) {
        if (null == albums) {
            return ;
        }
        // The worker thread captures the application context rather than the context passed in.
        final Context appContext = applicationContext.getApplicationContext();
        // The map is cleared even when storage is not mounted, which leaves the caller with an
        // empty map and no begin or end message.
        albums.clear();
        String state = Environment.getExternalStorageState();

        if (state.equals(Environment.MEDIA_MOUNTED)) {
            // BEGIN is sent on the calling thread before the worker thread is created.
            HandlerManager.getInstance().sendEmptyMessage(What.SCANALBUMS_BEGIN);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    String[] IMG_PROJECTION = { Images.Media._ID, Images.Media.DATA,
                            Images.Media.BUCKET_DISPLAY_NAME, Images.Media.DISPLAY_NAME,
                            Images.Media.DATE_TAKEN, Images.Media.SIZE };

                    ContentResolver cr = appContext.getContentResolver();
                    // The query keeps rows with one of four image MIME types, a size above 0 and a
                    // path under path at any depth, sorted newest first by date taken. The loop
                    // below then cuts the depth to one level.
                    Cursor cu = cr.query(Images.Media.EXTERNAL_CONTENT_URI, IMG_PROJECTION,
                            "(" + Images.ImageColumns.MIME_TYPE + "=? or "
                                    + Images.ImageColumns.MIME_TYPE + "=?" + " or "
                                    + Images.ImageColumns.MIME_TYPE + "=?" + " or "
                                    + Images.ImageColumns.MIME_TYPE + "=?)" + " and "
                                    + Images.Media.DATA + " like ?" + " and "
                                    + Images.Media.SIZE + " > " + 0, new String[] { "image/jpg",
                                    "image/png", "image/jpeg", "image/gif", path + "/%" },
                            "datetaken desc");
                    // With no cursor from the provider the scan ends with no images.
                    if (cu == null) cu = new MatrixCursor(IMG_PROJECTION);

                    new StringBuilder().append(cu.getCount());

                    // The all-images entry is put first, so the LinkedHashMap lists it before any
                    // directory. Its count starts at 0 and rises with each image accepted below.
                    String pathAll = appContext.getText(R.string.snapshot_all).toString();

                    albums.put(pathAll, new MediaCatalog(pathAll, pathAll, 0));

                    while (cu.moveToNext()) {
                        int id = cu.getInt(cu.getColumnIndex(Images.Media._ID));
                        String imgPath = cu.getString(cu.getColumnIndex(Images.Media.DATA));
                        String bucket = cu.getString(cu.
                                getColumnIndex(Images.Media.BUCKET_DISPLAY_NAME));
                        String title = cu.getString(cu.getColumnIndex(Images.Media.DISPLAY_NAME));
                        long dateTaken = cu.getLong(cu.getColumnIndex(Images.Media.DATE_TAKEN));
                        int size = cu.getInt(cu.getColumnIndex(Images.Media.SIZE));

                        // A path with no parent cannot be grouped and is skipped.
                        File parent = (new File(imgPath)).getParentFile();
                        if (null == parent) {
                            continue;
                        }

                        // With path "/sdcard/DCIM", "/sdcard/DCIM/a.jpg" passes because its parent
                        // equals path. "/sdcard/DCIM/Camera/b.jpg" passes through its grandparent,
                        // and "/sdcard/DCIM/Camera/x/c.jpg" is dropped. The comparison with
                        // getAbsolutePath is exact and case-sensitive, and a non-null grandparent
                        // is required even for the parent match.
                        File grandparent = parent.getParentFile();

                        /*只显示目标目录及其直接子目录下的图片*/
                        if (null != grandparent
                                && (grandparent.getAbsolutePath().equals(path) || parent
                                        .getAbsolutePath().equals(path))) {
                            // Keys are lower-cased, so directories whose paths differ only in case
                            // share one entry. The first image seen supplies the entry's bucket
                            // display name, and because of the sort that is the newest image.
                            String dirKey = parent.getAbsolutePath().toLowerCase();

                            /*把目录当作键，把该目录下的所有文件作为值，组成映射关系*/
                            if (!albums.containsKey(dirKey)) {
                                albums.put(
                                        dirKey,
                                        new MediaCatalog(dirKey, bucket, 0));
                            }

                            // The same TrackInfo object goes into both the directory entry and the
                            // all entry. Both counts rise by one per accepted image, so the all
                            // count equals the sum of the directory counts.
                            MediaCatalog.TrackInfo trackInfo = new MediaCatalog.TrackInfo(
                                    imgPath, imgPath, title, dateTaken, size);
                            albums.get(dirKey).tracks.add(trackInfo);
                            albums.get(dirKey).count++;

                            albums.get(pathAll).tracks.add(trackInfo);
                            albums.get(pathAll).count++;
                        }
                    }
                    // END is sent only after the cursor is closed and every entry has been filled.
                    cu.close();
                    HandlerManager.getInstance().sendEmptyMessage(
                            What.SCANALBUMS_END);
                }
            }).start();
        }
    }

    /**
     * 加载用户所有视频文件
     *
     * @param applicationContext App上下文
     * @param videos 视频信息
     */
    public static void loadVideos( Context applicationContext , HashMap<String, MediaCatalog> videos) {
        if (null == videos) {
            return ;
        }
        final Context appContext = applicationContext.getApplicationContext();
        videos.clear();
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            // Unlike the image loaders, BEGIN uses the two-argument sendEmptyMessage with the hash
            // code of VideoAudioListActivity's class as its first argument. END below uses the
            // one-argument form.
            HandlerManager.getInstance().sendEmptyMessage(
                    VideoAudioListActivity.class.hashCode(), What.SCANALBUMS_BEGIN);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    String[] VIDEO_PROJECTION = { Video.Media._ID, Video.Media.DATA,
                            Video.Media.DISPLAY_NAME, Video.Media.TITLE, Video.Media.DURATION,
                            Video.Media.DATE_TAKEN, Video.Media.SIZE };

                    ContentResolver cr = appContext.getContentResolver();
                    // The selection is built inline with no arguments: MIME types starting with
                    // "video/" and a size above 0, newest first by date taken.
                    Cursor cu = cr.query(Video.Media.EXTERNAL_CONTENT_URI, VIDEO_PROJECTION,
                            Video.Media.MIME_TYPE + " like \"video/%\" and "
                                    + Video.Media.SIZE + " > " + 0 + " ",
                            null, "datetaken desc");
                    // With no cursor from the provider the scan ends with no videos.
                    if (cu == null) cu = new MatrixCursor(VIDEO_PROJECTION);

                    new StringBuilder().append(cu.getCount());

                    String pathAll = appContext.getText(R.string.video_all).toString();

                    // The all entry's count starts at the row count and drops by one for each row
                    // skipped in the loop, so it ends equal to the number of channels added. For
                    // example, 10 rows of which 2 have duration 0 leave a count of 8.
                    videos.put(pathAll, new MediaCatalog(pathAll, pathAll, cu.getCount()));

                    while (cu.moveToNext()) {
                        int id = cu.getInt(cu.getColumnIndex(Video.Media._ID));
                        String videoPath = cu.getString(cu.getColumnIndex(Video.Media.DATA));
                        String title = cu.getString(cu.getColumnIndex(Video.Media.DISPLAY_NAME));
                        String albumName = cu.getString(cu.getColumnIndex(Video.Media.TITLE));
                        int duration = cu.getInt(cu.getColumnIndex(Video.Media.DURATION));
                        long dateTaken = cu.getLong(cu.getColumnIndex(Video.Media.DATE_TAKEN));

                        // Rows whose duration reads as 0 or less are left out and lower the count
                        // instead.
                        if (duration > 0) {
                            // The first argument is always an empty string. DISPLAY_NAME is passed
                            // as the title and TITLE as the album name.
                            MediaCatalog.ChannelInfo video = new MediaCatalog.ChannelInfo(
                                    "", videoPath, title, albumName, duration, dateTaken);
                            videos.get(pathAll).channels.add(video);
                        } else {
                            videos.get(pathAll).count--;
                        }
                    }
                    cu.close();
                    HandlerManager.getInstance().sendEmptyMessage(
                            What.SCANALBUMS_END);
                }
            }).start();
        }
    }

    /**
     * 加载用户所有图片文件
     *
     * @param applicationContext App上下文
     * @param albums 图片信息
     */
    public static void loadImages( Context applicationContext , LinkedHashMap<String, MediaCatalog> albums) {
        if ( null == albums) {
            return ;
        }
        final Context appContext = applicationContext.getApplicationContext();
        albums.clear();
        String state = Environment.getExternalStorageState();

        if (state.equals(Environment.MEDIA_MOUNTED)) {
            HandlerManager.getInstance().sendEmptyMessage(What.SCANALBUMS_BEGIN);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    String[] IMG_PROJECTION = { Images.Media._ID, Images.Media.DATA,
                            Images.Media.BUCKET_DISPLAY_NAME, Images.Media.DISPLAY_NAME,
                            Images.Media.DATE_TAKEN, Images.Media.SIZE };

                    ContentResolver cr = appContext.getContentResolver();
                    // Uses the same four MIME types and size filter as loadImagesInDir but no path
                    // condition, so every image on external storage is read.
                    Cursor cu = cr.query(Images.Media.EXTERNAL_CONTENT_URI, IMG_PROJECTION,
                            "(" + Images.ImageColumns.MIME_TYPE + "=? or "
                                    + Images.ImageColumns.MIME_TYPE + "=?" + " or "
                                    + Images.ImageColumns.MIME_TYPE + "=?" + " or "
                                    + Images.ImageColumns.MIME_TYPE + "=? )" + " and "
                                    + Images.Media.SIZE + " > " + 0 ,
                            new String[] { "image/jpg", "image/png", "image/jpeg", "image/gif" },
                            "datetaken desc");
                    // With no cursor from the provider the scan ends with no images.
                    if (cu == null) cu = new MatrixCursor(IMG_PROJECTION);

                    new StringBuilder().append(cu.getCount());

                    String pathAll = appContext.getText(R.string.pic_all).toString();

                    // Here the all entry's count is preset to the cursor's row count and is not
                    // changed in the loop, so it also counts rows skipped below for having no
                    // parent.
                    albums.put(pathAll, new MediaCatalog(pathAll, pathAll, cu.getCount()));

                    while (cu.moveToNext()) {
                        int id = cu.getInt(cu.getColumnIndex(Images.Media._ID));
                        String imgPath = cu.getString(cu.getColumnIndex(Images.Media.DATA));
                        String bucket = cu.getString(cu.
                                getColumnIndex(Images.Media.BUCKET_DISPLAY_NAME));
                        String title = cu.getString(cu.getColumnIndex(Images.Media.DISPLAY_NAME));
                        long dateTaken = cu.getLong(cu.getColumnIndex(Images.Media.DATE_TAKEN));
                        int size = cu.getInt(cu.getColumnIndex(Images.Media.SIZE));

                        // Every image is grouped under its own parent directory, with no depth
                        // limit, keyed by the lower-cased absolute path.
                        File parent = (new File(imgPath)).getParentFile();
                        if (null == parent) {
                            continue;
                        }
                        /*把目录当作键，把该目录下的所有文件作为值，组成映射关系*/
                        String dirKey = parent.getAbsolutePath().toLowerCase();
                        // An entry is created on the first image of a directory and takes that
                        // image's bucket name. Because of the newest-first sort, that is the
                        // newest image in the directory.
                        if (!albums.containsKey(dirKey)) {
                            albums.put(
                                    dirKey,
                                    new MediaCatalog(dirKey, bucket, 0));
                        }
                        MediaCatalog.TrackInfo trackInfo = new MediaCatalog.TrackInfo(
                                imgPath, imgPath, title, dateTaken, size);

                        // The directory count rises with each image, but the all entry only gains
                        // the track, since its count was set up front.
                        albums.get(dirKey).tracks.add(trackInfo);
                        albums.get(dirKey).count++;

                        albums.get(pathAll).tracks.add(trackInfo);
                    }
                    cu.close();
                    HandlerManager.getInstance().sendEmptyMessage(
                            What.SCANALBUMS_END);
                }
            }).start();
        }
    }

    /**
     * 加载设备上所有音频文件
     *
     * @param applicationContext App上下文
     * @param audios 音频信息
     */
    public static void loadAudios( Context applicationContext , HashMap<String, MediaCatalog> audios) {
        if (null == audios) {
            return ;
        }
        final Context appContext = applicationContext.getApplicationContext();
        audios.clear();
        String state = Environment.getExternalStorageState();

        if (state.equals(Environment.MEDIA_MOUNTED)) {
            HandlerManager.getInstance().sendEmptyMessage(
                    VideoAudioListActivity.class.hashCode(), What.SCANALBUMS_BEGIN);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    String[] AUDIO_PROJECTION = { Audio.Media._ID, Audio.Media.DATA,
                            Audio.Media.DISPLAY_NAME, Audio.Media.TITLE, Audio.Media.ARTIST,
                            Audio.Media.ALBUM, Audio.Media.DISPLAY_NAME, Audio.Media.DURATION };
                    ContentResolver cr = appContext.getContentResolver();
                    // No selection is applied, so every audio row is read whatever its size or
                    // MIME type, sorted by the title key column.
                    Cursor cu = cr.query(Audio.Media.EXTERNAL_CONTENT_URI, AUDIO_PROJECTION,
                            null,
                            null, Audio.Media.TITLE_KEY);
                    // With no cursor from the provider the scan ends with no audio.
                    if (cu == null) cu = new MatrixCursor(AUDIO_PROJECTION);

                    new StringBuilder().append(cu.getCount());

                    String pathAll = appContext.getText(R.string.audio_all).toString();

                    // As with videos, the all count starts at the row count and loses one for each
                    // row without a positive duration.
                    audios.put(pathAll, new MediaCatalog(pathAll, pathAll, cu.getCount()));

                    while (cu.moveToNext()) {
                        int pos = cu.getPosition();

                        int id = cu.getInt(cu.getColumnIndex(Audio.Media._ID));
                        String audioPath = cu.getString(cu.getColumnIndex(Audio.Media.DATA));
                        String title = cu.getString(cu.getColumnIndex(Audio.Media.DISPLAY_NAME));
                        String mediaName = cu.getString(cu.getColumnIndex(Audio.Media.TITLE));
                        String author = cu.getString(cu.getColumnIndex(Audio.Media.ARTIST));
                        String dir = cu.getString(cu.getColumnIndex(Audio.Media.ALBUM));
                        /*显示名为null时，从路径中截取文件名*/
                        if (null == title) {
                            // For example, "/sdcard/Music/song.mp3" gives "song.mp3". A path with
                            // no separator leaves the title null.
                            int index = audioPath.lastIndexOf(File.separator);
                            if (index != -1) {
                                title = audioPath.substring(index + 1, audioPath.length());
                            }
                        }
                        int duration = cu.getInt(cu.getColumnIndex(Audio.Media.DURATION));

                        // Only rows with a positive duration become ItemInfo entries. DISPLAY_NAME
                        // serves as the title, TITLE as the media name, ARTIST as the author and
                        // ALBUM as dir.
                        if (duration > 0) {
                            MediaCatalog.ItemInfo audio = new MediaCatalog.ItemInfo(
                                    audioPath, title, mediaName, author, dir, duration);
                            audios.get(pathAll).entries.add(audio);
                        } else {
                            audios.get(pathAll).count--;
                        }
                    }
                    cu.close();
                    HandlerManager.getInstance().sendEmptyMessage(
                            What.SCANALBUMS_END);
                }
            }).start();
        }
    }

}
