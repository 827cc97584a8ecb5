/*
 * Scans the Android MediaStore for images, videos and audio files on external storage and fills
 * the shared lists ClientConfig.photoBeanList, videoBeanList and audioBeanList with bean objects.
 * Each query method runs a ContentResolver query from the application context and walks the
 * cursor. It drops rows that fail its own checks on path, size, duration or file extension, copies
 * the kept columns into a new bean and closes the cursor at the end. The methods run synchronously
 * on the calling thread and write into static lists shared with the rest of the app.
 */
package com.quatetor.testtffmobilesdk.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

import com.quatetor.testtffmobilesdk.MyApplication;
import com.quatetor.testtffmobilesdk.bean.AudioBean;
import com.quatetor.testtffmobilesdk.bean.PhotoBean;
import com.quatetor.testtffmobilesdk.bean.VideoBean;
import com.quatetor.testtffmobilesdk.common.ClientConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * 【函数作用】：多媒体资源扫描。便于大家能直接去访问到对应的多媒体资源。
 */
public class MediaBrowserUtil {
    private static final String TAG = MediaBrowserUtil.class.getSimpleName();

    /**
     * Lower-case extensions accepted by queryVideos; a path's extension is lower-cased before the
     * lookup, so "MP4" matches.
     */
    private static List<String> videoFormatList=new ArrayList<>();

    static{
        videoFormatList.add("mp4");
        videoFormatList.add("avi");
        videoFormatList.add("mov");
        videoFormatList.add("mkv");
        videoFormatList.add("3gp");
    }

    /**
     * 【函数作用】：查询手机中存在的jpg/png图片
     */
    public static void queryImages(){
        Context mContext=MyApplication.getInstance().getApplicationContext();
        ContentResolver mContentResolver = mContext.getContentResolver();
        ClientConfig.photoBeanList.clear();

        String[] projection = new String[]{
                MediaStore.Images.Media._ID,		/*图片ID*/
                MediaStore.Images.Media.DATA,		/*文件路径*/
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,	/*所在文件夹名字*/
                MediaStore.Images.Media.DISPLAY_NAME,   /*图片名字*/
                MediaStore.Images.Media.DATE_TAKEN,     /*拍照时间*/
                MediaStore.Images.Media.SIZE};		/*图片大小*/

        // Results are sorted by DATE_TAKEN descending, and photoBeanList is emptied before
        // filling, so it ends up holding only this scan's photos, newest first.
        Cursor mCursor = mContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                "(" + MediaStore.Images.Media.MIME_TYPE + "=? or "
                        + MediaStore.Images.Media.MIME_TYPE + "=? or "
                        + MediaStore.Images.Media.MIME_TYPE + "=? or "
                        + MediaStore.Images.Media.MIME_TYPE + "=? ) "
                        + "and " + MediaStore.Images.Media.SIZE + " > " + 0,
                new String[]{"image/jpg", "image/png", "image/jpeg"},
                MediaStore.Images.Media.DATE_TAKEN+" desc");

        // 保存数据
        ClientConfig.photoBeanList.clear();
        // Rows are read in cursor order, so the list keeps the newest-first ordering.
        while (mCursor.moveToNext()) {
            PhotoBean photoBean =new PhotoBean();
            //获取图片id
            int image_id = mCursor.getInt(mCursor.getColumnIndex(MediaStore.Images.Media._ID));
            //获取图片路径
            String image_path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));
            //获取图片名字
            String image_name = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
            //获取图片时间
            long image_date = mCursor.getLong(mCursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
            //获取图片大小
            int image_size = mCursor.getInt(mCursor.getColumnIndex(MediaStore.Images.Media.SIZE));

            // Rows with no file path or a size of 0 are skipped; accepted rows keep ID, path,
            // name, date taken and size, but not the folder name that is also projected.
            if (image_path != null && image_size > 0) {
                photoBean.setImage_id(image_id);
                photoBean.setImage_path(image_path);
                photoBean.setImage_name(image_name);
                photoBean.setImage_date(image_date);
                photoBean.setImage_size(image_size);
                ClientConfig.photoBeanList.add(photoBean);
            }
        }

        if (mCursor!=null) {
            mCursor.close();
        }
    }

    /**
     * 【函数作用】：查询系统中的视频文件
     */
    public static void queryVideos(){
        Context mContext=MyApplication.getInstance().getApplicationContext();

        String[] thumbColumns = new String[] {
                MediaStore.Video.Thumbnails.DATA,
                MediaStore.Video.Thumbnails.VIDEO_ID
        };

        // 视频信息
        String[] mediaColumns = new String[] {
                MediaStore.Video.VideoColumns._ID,
                MediaStore.Video.VideoColumns.DATA,
                MediaStore.Video.VideoColumns.DISPLAY_NAME,
                MediaStore.Video.VideoColumns.TITLE,
                MediaStore.Video.VideoColumns.DURATION,
                MediaStore.Video.VideoColumns.DATE_TAKEN,
                MediaStore.Video.VideoColumns.SIZE
        };

        ContentResolver mContentResolver = mContext.getContentResolver();
        Cursor mCursor=null;
        // Only rows whose MIME type starts with video/ and whose size is above 0 are returned,
        // newest DATE_TAKEN first.
        mCursor = mContentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                mediaColumns,
                MediaStore.Video.Media.MIME_TYPE + " like \"video/%\" " +
                        "and " + MediaStore.Images.Media.SIZE + " > " + 0 +" "  ,
                null,
                MediaStore.Video.VideoColumns.DATE_TAKEN+" desc");

        if(mCursor==null){
            Log.e(TAG, "queryVideos() failed. mCursor=null");
            return;
        }
        int size  = mCursor.getCount();
        Log.e(TAG, "queryVideos(). mCursor.getCount()="+size);

        if(size <=0 ){
            Log.e(TAG, "queryVideos() failed. mCursor.getCount()<=0");
            // The cursor is closed here because the close at the end of the method is not reached
            // on this path.
            mCursor.close();
            return;
        }

        // The list is cleared only after a non-empty cursor is obtained; on the early returns
        // above, videoBeanList keeps its earlier contents.
        ClientConfig.videoBeanList.clear();
        while (mCursor.moveToNext()) {
            int video_id = mCursor.getInt(mCursor.getColumnIndex(MediaStore.Video.VideoColumns._ID));
            String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA));
            String display_name=mCursor.getString(mCursor.getColumnIndex(MediaStore.Video.VideoColumns.DISPLAY_NAME));
            String title = mCursor.getString(mCursor.getColumnIndex(MediaStore.Video.VideoColumns.TITLE));
            int duration = mCursor.getInt(mCursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION));

            // Videos of one second or less are dropped: 1000 ms is skipped, 1001 ms is kept.
            if(duration <=1000 ){
                Log.e(TAG, "queryVideos() error. duration <= 0");
                continue;
            }

            if(path==null){
                Log.e(TAG, "queryVideos() error. path == null");
                continue;
            }

            // 通过path的后缀url来判断是否支持该视频文件的播放。
            int lastIndex = path.lastIndexOf(".");
            // A path with no dot at all has no extension and is skipped.
            if(lastIndex<0){
                Log.e(TAG, "queryVideos() error.lastIndex < 0");
                continue;
            }
            // The extension is the text after the last dot anywhere in the path: "/m/Clip.MP4"
            // gives "MP4", which is lowered to "mp4" and accepted, while "/a.b/file" gives
            // "b/file" and is rejected.
            String suffix = path.substring(lastIndex+1,path.length());
            if(suffix==null){
                Log.e(TAG, "queryVideos() error.suffix == null");
                continue;
            }

            suffix = suffix.toLowerCase();

           // Accepted videos keep ID, path, display name, title and duration; DATE_TAKEN and SIZE
           // serve only the query's ordering and filter.
           if(videoFormatList.contains(suffix)){
                VideoBean videoBean = new VideoBean();
                videoBean.setVideo_id(video_id);
                videoBean.setVideo_path(path);
                videoBean.setVideo_displayName(display_name);
                videoBean.setVideo_title(title);
                videoBean.setVideo_duration(duration);
                ClientConfig.videoBeanList.add(videoBean);
                Log.e(TAG, "queryVideos() success.");
            }else {
                Log.e(TAG, "queryVideos() error.video format is not supported.");
                continue;
            }
        }

        if (mCursor!=null) {
            mCursor.close();
        }

    }

    /**
     * 【函数作用】：扫描系统的音频信息（①音频时长必须大于5秒；②音频后缀必须是.mp3）。
     */
    public static void queryAudios(){
        Context mContext=MyApplication.getInstance().getApplicationContext();
        String[] mediaColumns = new String[] {
                MediaStore.Audio.Media._ID,		/*音频ID*/
                MediaStore.Audio.Media.DATA,		/*文件路径*/
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,/*声音作者*/
                MediaStore.Audio.Media.ALBUM,/*声音专辑*/
                MediaStore.Audio.Media.DISPLAY_NAME,/*音频名字*/
                MediaStore.Audio.Media.DURATION	/*音频时长：大于5秒才显示，否则认为是通知音频不显示*/
        };

        ContentResolver mContentResolver = mContext.getContentResolver();
        // No selection is given, so every audio row is returned, ordered by TITLE_KEY; all
        // filtering happens in the loop below.
        Cursor mCursor = mContentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                mediaColumns,
                null,
                null,
                MediaStore.Audio.Media.TITLE_KEY);
        // Cleared before the loop, so the list ends up with just this scan's results.
        ClientConfig.audioBeanList.clear();
        while (mCursor.moveToNext()) {
            int audio_id = mCursor.getInt(mCursor.getColumnIndex(MediaStore.Audio.Media._ID));
            String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.DATA));
            String display_name = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
            String title = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
            String artist = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
            String album = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
            int duration = mCursor.getInt(mCursor.getColumnIndex(MediaStore.Audio.Media.DURATION));

            // Clips of 5 seconds or less are skipped: 5000 ms is dropped, 5001 ms is kept.
            if(duration<= 5000){
                continue;
            }
            // The .mp3 check ignores case, so "Song.MP3" is accepted; a row with a null path is
            // skipped.
            if (path != null && path.toLowerCase().endsWith(".mp3")) {
                AudioBean audioBean=new AudioBean();
                audioBean.setAudio_id(audio_id);
                audioBean.setAudio_path(path);
                audioBean.setAudio_display_name(display_name);
                audioBean.setAudio_title(title);
                audioBean.setAudio_artist(artist);
                audioBean.setAudio_album(album);
                audioBean.setAudio_duration(duration);
                ClientConfig.audioBeanList.add(audioBean);
            }
        }

        if (mCursor!=null) {
            mCursor.close();
        }
    }
}
