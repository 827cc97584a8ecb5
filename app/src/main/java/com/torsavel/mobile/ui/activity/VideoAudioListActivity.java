/*
 * Lists the device's stored videos and audio files in grouped lists and casts a chosen file to a
 * selected receiver. loadMediaFiles checks storage permission and has MediaScanner fill the folder
 * maps. When handleMessages receives SCANALBUMS_END, it calls showListView, which builds the video
 * chart, video list or audio adapter the first time each is shown. Tapping an item passes through
 * onVideoSelected or onAudioClick, which throttle taps, record the file in the shared
 * DeviceManager.nowPlaying and check overlay permission before startCasting. startCasting serves
 * the file through ServerController and either sends the play request or asks for a PIN. Replies
 * arrive as handler messages that open PlayVideoActivity, stop the local server on timeout, or
 * wake threads waiting on the timeout and stop lock objects.
 */
package com.torsavel.mobile.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torsavel.mobile.R;
import com.torsavel.mobile.util.CastController;
import com.torsavel.mobile.base.BaseActivity;
import com.torsavel.mobile.base.HandlerManager;
import com.torsavel.mobile.bean.DeviceInfo;
import com.torsavel.mobile.bean.PlaybackState;
import com.torsavel.mobile.bean.MediaCatalog;
import com.torsavel.mobile.bean.ResultHolder;
import com.torsavel.mobile.bean.TimeLabel;
import com.torsavel.mobile.common.AppStatusManager;
import com.torsavel.mobile.common.DeviceManager;
import com.torsavel.mobile.common.StopLockObject;
import com.torsavel.mobile.common.TimeoutLockObject;
import com.torsavel.mobile.common.What;
import com.torsavel.mobile.component.net.UdpService;
import com.torsavel.mobile.component.net.ServerController;
import com.torsavel.mobile.component.view.sticky.StickyListView;
import com.torsavel.mobile.ui.ClientApplication;
import com.torsavel.mobile.ui.adapter.AudioListAdapter;
import com.torsavel.mobile.ui.adapter.VideoListAdapter;
import com.torsavel.mobile.util.DebugLog;
import com.torsavel.mobile.util.MediaScanner;
import com.torsavel.mobile.util.SystemUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * 媒体列表界面
 */
public class VideoAudioListActivity extends BaseActivity implements View.OnClickListener, VideoListAdapter.VideoClickListener, AudioListAdapter.AudioClickListener {
    /**
     * Log tag, also prefixed to the debug lines written from handleMessages.
     */
    public static final String TAG = VideoAudioListActivity.class.getSimpleName();

    /**
     * Both storage permissions are requested together with request code 1;
     * onRequestPermissionsResult looks only at the first result, the read permission.
     */
    private static String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    // UI elements
    private CastController castController;
    /**
     * Three separate list views hold the video chart mode, the video list mode and the audio list,
     * and showListView keeps exactly one of them visible.
     */
    private StickyListView videoChartList, videoListView;
    private StickyListView audioListView;
    private TextView tipsView;
    private TextView videoTitleView, audioTitleView;
    private ImageView backImageView;
    private ImageView patternImageView;
    private LinearLayout documentListEmptyView;
    private LinearLayout listEmptyView;
    private TextView retryView;
    private TextView emptyFileHintView;

    /**
     * Adapters are created lazily by showListView and then kept, so each list is built only once
     * per activity instance.
     */
    private VideoListAdapter videoChartAdapter, videoListAdapter;
    private AudioListAdapter audioListAdapter;
    /**
     * Backing rows for the two video modes: label rows (type 1) carry a date text, item rows (type
     * 0) carry one or two videos.
     */
    private List<PlaybackState> videoChartItems = new ArrayList<PlaybackState>(), videoListItems = new ArrayList<PlaybackState>();
    private List<TimeLabel> audioItems = new ArrayList<TimeLabel>();
    /**
     * Folder catalogs filled by MediaScanner; showListView and refreshEmptyState read only the
     * entry stored under allLabel, which holds every file of that media type.
     */
    LinkedHashMap<String, MediaCatalog> videoFolders = new LinkedHashMap<String, MediaCatalog>(), audioFolders = new LinkedHashMap<String, MediaCatalog>();
    /**
     * Used as a set of group labels already emitted (key equals value), so each date or letter
     * header is added once; it is shared by all three builders and cleared before each build.
     */
    LinkedHashMap<String, String> shownDateLabels = new LinkedHashMap<String, String>();

    /**
     * Holds a string resource id that works as the current tab flag, either media_video or
     * media_audio.
     */
    private int mediaType;
    /**
     * Key of the all-files entry in the current folder map; it switches between the video and
     * audio "all" strings together with mediaType.
     */
    private String allLabel;

    private SimpleDateFormat dateFormat;
    /**
     * Also records the video display mode: bg_video_list means the chart mode is showing,
     * bg_video_chart means the list mode is showing.
     */
    private int patternResId;

    private ResultHolder playTimer = new ResultHolder();

    /**
     * Set by loadMediaFiles and onRequestPermissionsResult; refreshEmptyState shows the retry view
     * while it is false.
     */
    private boolean permissionGranted;
    /**
     * Result of DeviceManager.checkFloatPermission; 0 is the value the code treats as granted and
     * lets casting start.
     */
    int floatPermissionState = 0;
    /**
     * Set in initHandler; onActivityResult schedules its delayed permission re-check on it and
     * skips the re-check when it is still null.
     */
    private Handler handler = null;

    /**
     * Guards play requests: a second request within 2000 ms of this time is ignored.
     */
    private long lastPlayRequestTime = 0;   //记录上一次播放请求的发起时间毫秒值
    /**
     * lastTapTime and currentTapTime are shared by video and audio taps, so a video tap followed
     * by an audio tap within 500 ms also drops the second one.
     */
    private long clickTime = 0, lastTapTime = 0, currentTapTime = 0; //记录点击播放发起时间毫秒值
    /**
     * startCasting proceeds only when at least 1000 ms have passed since this time.
     */
    private long lastCastTime = 0;   //记录上一次启动投放的时间毫秒值
    private long castTime = 0;

    /**
     * Starts in the video tab with the chart mode and builds no list directly; loadMediaFiles
     * either asks for permission or starts the scan.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_av_list);
        // The date pattern comes from a string resource, and the formatted dates serve both as
        // display text and as the group keys in showListView.
        dateFormat = new SimpleDateFormat(getText(R.string.data_format_ymd).toString());
        // The date format follows the device time zone, so the date labels follow the local day.
        dateFormat.setTimeZone(TimeZone.getDefault());

        // The controller is kept for its toPinyin conversion, which the audio list uses to find
        // each name's index letter.
        castController = CastController.getInstance();
        backImageView = (ImageView) findViewById(R.id.back_imageView);
        videoTitleView = (TextView) findViewById(R.id.title_video_textView);
        audioTitleView = (TextView) findViewById(R.id.title_audio_textView);
        patternImageView = (ImageView) findViewById(R.id.pattern_ImageView);

        tipsView = (TextView) findViewById(R.id.tv_video_tips);
        tipsView.setVisibility(View.GONE);

        documentListEmptyView = (LinearLayout) findViewById(R.id.document_list_empty_view);
        listEmptyView = (LinearLayout) findViewById(R.id.list_empty_view);
        retryView = (TextView) findViewById(R.id.list_retry);
        emptyFileHintView = (TextView) findViewById(R.id.empty_file_hint_view);

        // Retrying runs the permission check again, so a user who first denied access can grant it
        // from the empty screen.
        retryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 重新请求媒体数据
                loadMediaFiles();
            }
        });

        videoChartList = (StickyListView) findViewById(R.id.sticky_listview_video_chart);
        videoListView = (StickyListView) findViewById(R.id.sticky_listview_video_list);
        audioListView = (StickyListView) findViewById(R.id.sticky_listview_audio_list);

        backImageView.setOnClickListener(this);
        tipsView.setOnClickListener(this);
        videoTitleView.setOnClickListener(this);
        audioTitleView.setOnClickListener(this);
        patternImageView.setOnClickListener(this);

        // mediaType, patternResId and allLabel must agree; here they match the video tab in chart
        // mode, which is also the default visible list.
        mediaType = R.string.media_video;
        patternResId = R.drawable.bg_video_list;
        allLabel = getText(R.string.video_all).toString();
        documentListEmptyView.setVisibility(View.GONE);
        videoChartList.setShadowVisible(false);
        videoListView.setShadowVisible(false);
        audioListView.setShadowVisible(false);
        videoChartList.setFastScrollAlwaysVisible(false);
        videoListView.setFastScrollAlwaysVisible(false);
        // Only the audio list shows the fast-scroll bar permanently, which fits its letter-indexed
        // groups.
        audioListView.setFastScrollAlwaysVisible(true);
        videoChartList.setVisibility(View.VISIBLE);
        videoListView.setVisibility(View.GONE);
        audioListView.setVisibility(View.GONE);
        // Runs last so that every view field used by refreshEmptyState and showListView is already
        // assigned.
        loadMediaFiles();
    }

    /**
     * Refreshes the "now playing" tip on each return to the screen, because playback state may
     * have changed while another activity was in front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // nowPlaying.name holds the file display name set by the selection handlers, not a
        // receiver name, and it is inserted into the tip text.
        int tipsRes = DeviceManager.nowPlaying.tipsRes;
        String deviceName = DeviceManager.nowPlaying.name;
        if (AppStatusManager.isPlayingNonMirrorMedia() || AppStatusManager.isPlayedNonMirrorMedia()) {
            if (tipsView != null) {
                tipsView.setVisibility(View.VISIBLE);
                // Hides the tip when no tip string or name was recorded, for example after
                // STOP_MOVIE resets nowPlaying.
                if (tipsRes != 0 && deviceName != null) {
                    String tips = String.format(getText(tipsRes).toString(), deviceName);
                    tipsView.setText(tips);
                } else {
                    tipsView.setVisibility(View.GONE);
                }
            }
        } else {
            if (tipsView != null) {
                tipsView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * flag 0 is the video chart mode, 1 the video list mode and 2 the audio list; any other value
     * only runs the empty-state check.
     */
    private void showListView(int flag) {
        // Stops here when permission is missing or the current media type has no files;
        // refreshEmptyState has already shown the matching empty view.
        if (!refreshEmptyState()) {
            return;
        }

        if (flag == 0) {
            videoChartList.setVisibility(View.VISIBLE);
            videoListView.setVisibility(View.GONE);
            audioListView.setVisibility(View.GONE);

            // Once built, the adapter is kept, so later calls only switch visibility and do not
            // pick up files scanned afterwards.
            if (videoChartAdapter == null) {
                shownDateLabels.clear();
                PlaybackState row = null;
                // Position within the current date group; a new date label resets it to 0, so a
                // row never mixes videos from two dates.
                int slot = 0;
                int size = videoFolders.get(allLabel).count;
                for (int i = 0; i < size; i++) {
                    String modifyTime = null, nowTime = null, yesterdayTime = null;
                    String modifiedDate;
                    MediaCatalog.ChannelInfo currentVideo = videoFolders.get(allLabel).channels.get(i);
                    // Today and yesterday are worked out again for every video, and any other date
                    // keeps the formatted date text as its label.
                    modifiedDate = dateFormat.format(currentVideo.dateTaken);
                    nowTime = dateFormat.format(System.currentTimeMillis());
                    // The date strings are built in the device time zone, so "today" and
                    // "yesterday" are judged by the local day. One day is 86,400,000
                    // milliseconds, which still fits in an int.
                    yesterdayTime = dateFormat.format(System.currentTimeMillis() - 24 * 60 * 60 * 1000);
                    if (modifiedDate.equals(nowTime)) {
                        modifyTime = getText(R.string.data_format_today).toString();
                    } else if (modifiedDate.equals(yesterdayTime)) {
                        modifyTime = getText(R.string.data_format_yestoday).toString();
                    } else {
                        modifyTime = modifiedDate;
                    }

                    // Labels are added once, in the order first met, so files sharing a date are
                    // expected to be next to each other in the catalog to share one header.
                    if (!shownDateLabels.containsKey(modifyTime)) {
                        shownDateLabels.put(modifyTime, modifyTime);
                        videoChartItems.add(new PlaybackState(1, modifyTime));
                        slot = 0;
                    }

                    // Each item row holds up to two videos: slot 0 opens row A with slot 1, the
                    // next video joins row A with slot 2, and the third opens row B with slot 3.
                    if (slot % 2 == 0) {
                        row = new PlaybackState(0, null);
                        slot++;
                        row.update(currentVideo, currentVideo.duration, slot);
                        videoChartItems.add(row);
                    } else if (slot % 2 == 1) {
                        slot++;
                        row.update(currentVideo, currentVideo.duration, slot);
                    }
                }

                videoChartAdapter = new VideoListAdapter(this, videoChartItems, R.layout.item_video_chart);
                videoChartAdapter.setViewMode(flag);
                videoChartAdapter.setClickListener(this);
                videoChartList.setAdapter(videoChartAdapter);
            }

        } else if (flag == 1) {   //视频列表样式
            videoChartList.setVisibility(View.GONE);
            videoListView.setVisibility(View.VISIBLE);
            audioListView.setVisibility(View.GONE);

            // List mode puts one video per row and, instead of pairing, marks the last video of
            // each date.
            if (videoListAdapter == null) {
                shownDateLabels.clear();

                int size = videoFolders.get(allLabel).count;
                for (int i = 0; i < size; i++) {
                    String modifyTime = null, nowTime = null, yesterdayTime = null;
                    String modifiedDate, nextDate;
                    MediaCatalog.ChannelInfo currentVideo = videoFolders.get(allLabel).channels.get(i);
                    modifiedDate = dateFormat.format(currentVideo.dateTaken);
                    nowTime = dateFormat.format(System.currentTimeMillis());
                    yesterdayTime = dateFormat.format(System.currentTimeMillis() - 24 * 60 * 60 * 1000);
                    if (modifiedDate.equals(nowTime)) {
                        modifyTime = getText(R.string.data_format_today).toString();
                    } else if (modifiedDate.equals(yesterdayTime)) {
                        modifyTime = getText(R.string.data_format_yestoday).toString();
                    } else {
                        modifyTime = modifiedDate;
                    }

                    // Adds the header before the first video of its date, so the rows below it
                    // belong to that label.
                    if (!shownDateLabels.containsKey(modifyTime)) { // 添加视频时间标签
                        shownDateLabels.put(modifyTime, modifyTime);
                        videoListItems.add(new PlaybackState(1, modifyTime));
                    }

                    // The last argument to update is 1 for the final video of a date group and 0
                    // otherwise; the very last video of the catalog is always a group end.
                    if (i == size - 1) {  // 最后一个视频
                        PlaybackState row = new PlaybackState(0, null);
                        row.update(currentVideo, currentVideo.duration, 1);
                        videoListItems.add(row);

                    } else {
                        // Group ends are found by comparing raw formatted dates with the next
                        // video, not the today and yesterday labels, which map one to one onto
                        // those dates anyway.
                        MediaCatalog.ChannelInfo nextVideo = videoFolders.get(allLabel).channels.get(i + 1);
                        nextDate = dateFormat.format(nextVideo.dateTaken);
                        if (modifiedDate.equals(nextDate)) {    // 下一个视频日期相同
                            PlaybackState row = new PlaybackState(0, null);
                            row.update(currentVideo, currentVideo.duration, 0);
                            videoListItems.add(row);

                        } else {    // 该日期的最后一个视频
                            PlaybackState row = new PlaybackState(0, null);
                            row.update(currentVideo, currentVideo.duration, 1);
                            videoListItems.add(row);

                        }
                    }

                }

                videoListAdapter = new VideoListAdapter(this, videoListItems, R.layout.item_video_list);
                videoListAdapter.setViewMode(flag);
                videoListAdapter.setClickListener(this);
                videoListView.setAdapter(videoListAdapter);
            }

        } else if (flag == 2) {
            videoChartList.setVisibility(View.GONE);
            videoListView.setVisibility(View.GONE);
            audioListView.setVisibility(View.VISIBLE);

            // Groups audio by the first letter of each name's pinyin form, with "#" used for names
            // whose first character is not A to Z.
            if (audioListAdapter == null) {
                shownDateLabels.clear();

                int size = audioFolders.get(allLabel).count;
                for (int i = 0; i < size; i++) {
                    String nameIndex, firstAlphabetical, partName;
                    MediaCatalog.ItemInfo currentMusic = audioFolders.get(allLabel).entries.get(i);
                    partName = currentMusic.displayName;
                    // Example: a name whose pinyin begins with "m" gives "M"; a name starting with
                    // a digit gives a character outside A to Z and falls into "#".
                    firstAlphabetical = castController.toPinyin(partName).substring(0, 1).toUpperCase();
                    if (firstAlphabetical.matches("[A-Z]")) {
                        nameIndex = firstAlphabetical.toUpperCase();
                    } else {
                        nameIndex = "#";
                    }
                    // Each letter gets one label row with type 1, added when the letter first
                    // appears; the following sort moves it into place.
                    if (!shownDateLabels.containsKey(nameIndex)) {  // 添加首字母标签
                        shownDateLabels.put(nameIndex, nameIndex);
                        audioItems.add(new TimeLabel(1, nameIndex));
                    }

                    // Entry rows carry the same letter as their label, so the comparator sorts
                    // label and entries into one block.
                    TimeLabel currentAudio = new TimeLabel(0, nameIndex);   // 添加音乐条目
                    currentAudio.setItem(currentMusic, currentMusic.duration);
                    audioItems.add(currentAudio);
                    // The sort runs after every added entry, and its result leaves the list
                    // ordered by letter with "#" at the end.
                    Collections.sort(audioItems, new Comparator() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            TimeLabel p1 = (TimeLabel) o1;
                            TimeLabel p2 = (TimeLabel) o2;
                            // Equal letters compare equal, so the stable sort keeps a group's
                            // label before its entries. Otherwise a label with "@" always sorts
                            // first and "#" always sorts last; any other pair falls back to plain
                            // string order on the display letter, so "A" comes before "B".
                            if (p1.display.equals(p2.display)) {
                                return 0;
                            }
                            if (p1.display.equals("@") || p2.display.equals("#")) {
                                return -1;
                            }
                            if (p1.display.equals("#") || p2.display.equals("@")) {
                                return 1;
                            }
                            return p1.display.compareTo(p2.display);
                        }
                    });
                }

                // The same list is passed to the constructor and to setData, so the adapter shows
                // the sorted audioItems.
                audioListAdapter = new AudioListAdapter(this, audioItems, R.layout.item_audio_list);
                audioListAdapter.setClickListener(this);
                audioListAdapter.setData(audioItems);
                audioListView.setAdapter(audioListAdapter);

            }

        }

    }

    /**
     * Sends the cast request over the shared UDP service to the selected receiver and shows a
     * progress dialog that START_MOVIE or REQUEST_TIMEOUT later closes; any other media type sends
     * nothing.
     */
    private void startPlayback(int movieType, String deviceName) {
        if (movieType == UdpService.EnumMovieType.video.value) {
            showProgressDialog();
            ClientApplication.getInstance().udpService.startMovieSession(DeviceManager.selectedIp, deviceName);

        } else if (movieType == UdpService.EnumMovieType.music.value) {
            showProgressDialog();
            ClientApplication.getInstance().udpService.sendMusicPlay(DeviceManager.selectedIp, deviceName);
        }
    }

    /**
     * Returns true only when the current tab has files to list, otherwise it hides all three lists
     * and shows one of two empty states; it relies on the folder map already holding an entry
     * under allLabel.
     */
    private boolean refreshEmptyState() {
        // Missing permission shows the retry view, whose click runs loadMediaFiles again.
        if (!permissionGranted) {
            videoChartList.setVisibility(View.GONE);
            videoListView.setVisibility(View.GONE);
            audioListView.setVisibility(View.GONE);
            documentListEmptyView.setVisibility(View.VISIBLE);
            retryView.setVisibility(View.VISIBLE);
            listEmptyView.setVisibility(View.GONE);
            return false;

        } else if (mediaType == R.string.media_video && videoFolders.get(allLabel).count == 0) {
            // An empty video catalog shows the "no video" hint without the retry view, since
            // rescanning would find nothing more.
            videoChartList.setVisibility(View.GONE);
            videoListView.setVisibility(View.GONE);
            audioListView.setVisibility(View.GONE);
            documentListEmptyView.setVisibility(View.VISIBLE);
            retryView.setVisibility(View.GONE);
            listEmptyView.setVisibility(View.VISIBLE);
            emptyFileHintView.setText(R.string.media_novideo);
            return false;

        } else if (mediaType == R.string.media_audio && audioFolders.get(allLabel).count == 0) {
            videoChartList.setVisibility(View.GONE);
            videoListView.setVisibility(View.GONE);
            audioListView.setVisibility(View.GONE);
            documentListEmptyView.setVisibility(View.VISIBLE);
            retryView.setVisibility(View.GONE);
            listEmptyView.setVisibility(View.VISIBLE);
            emptyFileHintView.setText(R.string.media_noaudio);
            return false;
        }
        // Hides only the empty view; the caller chooses which list becomes visible.
        documentListEmptyView.setVisibility(View.GONE);

        return true;
    }

    /**
     * Handles the back button, the tip banner, the two tab titles and the mode toggle icon.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_imageView:
                finish();
                break;

            // Tapping the tip reopens the player for the media that is already being cast.
            case R.id.tv_video_tips:
                openPlayer();
                break;

            // Switching to video restores the mode that patternResId records rather than resetting
            // to the chart mode.
            case R.id.title_video_textView:
                allLabel = getText(R.string.video_all).toString();
                mediaType = R.string.media_video;
                videoTitleView.setTextColor(getResources().getColor(R.color.bg_top));
                audioTitleView.setTextColor(getResources().getColor(R.color.white));
                videoTitleView.setBackgroundResource(R.drawable.bg_video_press);
                audioTitleView.setBackgroundResource(R.drawable.bg_audio_normal);
                patternImageView.setVisibility(View.VISIBLE);
                // Here bg_video_list means the chart mode was active before the tab switch.
                if (patternResId == R.drawable.bg_video_list) {
                    showListView(0);

                } else {
                    showListView(1);
                }
                break;

            // Switching to audio hides the mode icon because the audio tab has only one layout.
            case R.id.title_audio_textView:
                allLabel = getText(R.string.audio_all).toString();
                mediaType = R.string.media_audio;
                videoTitleView.setTextColor(getResources().getColor(R.color.white));
                audioTitleView.setTextColor(getResources().getColor(R.color.bg_top));
                videoTitleView.setBackgroundResource(R.drawable.bg_video_normal);
                audioTitleView.setBackgroundResource(R.drawable.bg_audio_press);
                patternImageView.setVisibility(View.GONE);
                // An empty audio map means no audio scan has filled it yet, so a scan starts and
                // SCANALBUMS_END shows the list later.
                if (audioFolders.size() <= 0) {
                    loadMediaFiles();
                } else {
                    showListView(2);
                }
                break;

            // Shows the other mode first, then stores and displays the icon for returning to the
            // current one.
            case R.id.pattern_ImageView:
                if (patternResId == R.drawable.bg_video_list) {
                    showListView(1);
                    patternResId = R.drawable.bg_video_chart;
                    patternImageView.setImageResource(patternResId);
                } else {
                    showListView(0);
                    patternResId = R.drawable.bg_video_list;
                    patternImageView.setImageResource(patternResId);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Stores the activity's handler so onActivityResult can post its delayed permission re-check.
     */
    @Override
    public void initHandler() {
        handler = getHandler();
    }

    /**
     * Runs the base class handling first, then ignores every message while the activity is stopped
     * so no dialog or view is touched.
     */
    @Override
    public void handleMessages(Message msg, int msgWhat) {
        super.handleMessages(msg, msgWhat);
        if (isStoped) {
            return;
        }

        switch (msgWhat) {
            // 请求超时
            case What.REQUEST_TIMEOUT:
                // A timed-out request closes the dialog, stops the local media server started in
                // startCasting and tells the user.
                cancelProgressDialog();

                // 超时后停止本地媒体服务
                ServerController mediaPlayServer = ServerController.getInstance();
                new StringBuilder().append(TAG).append(" case What.REQUEST_TIMEOUT");
                mediaPlayServer.stopServer();
                showToast(R.string.request_timeout);

                // notify must run while holding the lock object's monitor; the flag value 1 lets
                // the waiting thread see that the timeout was handled.
                synchronized (TimeoutLockObject.getInstance()) {
                    DebugLog.logDebug(TAG, TAG + " handleMessages() case What.REQUEST_TIMEOUT");
                    TimeoutLockObject.getInstance().setLockFlag(1);
                    TimeoutLockObject.getInstance().notify();
                }
                break;

            // 开始扫描媒体文件
            case What.SCANALBUMS_BEGIN:
                showProgressDialog(R.string.videos_scanning);
                break;

            // 扫描结束
            case What.SCANALBUMS_END:
                // The scan is finished, so the list for the current tab is shown, in chart mode
                // for video.
                cancelProgressDialog();
                if (mediaType == R.string.media_video) {
                    showListView(0);

                } else if (mediaType == R.string.media_audio) {
                    showListView(2);
                }
                break;

            // 没有读写权限
            case What.HAVENO_PERMISSION:
                // After a denied permission the chart list is hidden, and refreshEmptyState shows
                // the retry view because permissionGranted is false.
                showToast(R.string.haveno_permission);
                cancelProgressDialog();
                videoChartList.setVisibility(View.GONE);
                refreshEmptyState();
                break;

            // 发起播放请求
            case What.PIN_CODE_INPUT_OK:
                // Sent after a correct PIN is entered; the request uses the media type and file
                // name that the selection handlers stored in nowPlaying.
                startPlayback(DeviceManager.nowPlaying.mediaType, DeviceManager.nowPlaying.name);
                break;

            // 密码错误
            case What.PIN_CODE_INPUT_ERROR:
                showToast(R.string.pincode_input_error);
                break;

            // 接收到停止电影的成功应答
            case What.STOP_MOVIE:
                // Clears the playback record and the tip, so onResume and the next tap treat the
                // following file as new.
                cancelProgressDialog();
                DeviceManager.nowPlaying.reset();
                if (tipsView != null) {
                    tipsView.setVisibility(View.GONE);
                }

                // Wakes the thread waiting on the stop lock, setting flag 1 in the same way as the
                // timeout case.
                synchronized (StopLockObject.getInstance()) {
                    DebugLog.logDebug(TAG, TAG + " handleMessages() case What.STOP_MOVIE");
                    StopLockObject.getInstance().setLockFlag(1);
                    StopLockObject.getInstance().notify();
                }
                break;

            // 接收到播放电影指令的成功应答
            case What.START_MOVIE:
                // The receiver accepted the play request, so the player screen opens.
                cancelProgressDialog();
                openPlayer();
                break;

            default:
                break;
        }
    }

    /**
     * Opens the player screen, which reads its data from the shared DeviceManager.nowPlaying.
     */
    private void openPlayer() {
        startActivity(new Intent(this, PlayVideoActivity.class));
    }

    /**
     * Checks in order: supported file type, 500 ms double tap guard, at least one known device,
     * UDP service present, 2000 ms request guard; only then does it record the video and cast.
     */
    @Override
    public void onVideoSelected(MediaCatalog.ChannelInfo item) {
        clearToast();

        // The file type check comes first, so an unsupported file shows its toast even during a
        // tap burst.
        if (!SystemUtils.isVideoOrAudio(item.path)) { //是否音视频文件
            showToast(R.string.unsupport_mv);
            return;
        }
        DebugLog.logVerbose("click touping...,path=" + item.path);

        // 这里进行点击连击的判断处理
        currentTapTime = System.currentTimeMillis();
        // Example: taps at 0 ms and 300 ms keep only the first; a tap at 800 ms passes this check
        // but meets the 2000 ms guard below.
        if (currentTapTime - lastTapTime < 500) {
            return;

        } else {
            lastTapTime = currentTapTime;
        }

        // Device and service checks come before the request guard, so a tap rejected here does not
        // start the 2000 ms wait.
        int count = DeviceManager.getDeviceCount();
        if (count <= 0) {
            showToast(R.string.device_unsearched);
            return;
        }

        if (ClientApplication.getInstance().udpService == null) {
            return;
        }

        clickTime = System.currentTimeMillis();

        if (clickTime - lastPlayRequestTime < 2000) {
            DebugLog.logVerbose("-----你点击过快-----,space_time=" + (clickTime - lastPlayRequestTime));
            return;

        } else {
            lastPlayRequestTime = clickTime;
        }

        //播放音视频文件时的代码处理
        boolean moviePlayNew = !item.path.equals(DeviceManager.nowPlaying.path); //如果路径改变了说明播放新文件
        // Playing a different file starts from position 0, while tapping the same path keeps the
        // stored position.
        if (moviePlayNew) {
            DeviceManager.nowPlaying.position = 0;
        }
        // Every nowPlaying field is written before casting because startCasting, startPlayback and
        // the player read them from there.
        DeviceManager.nowPlaying.title = getText(R.string.media_video_title);
        DeviceManager.nowPlaying.name = item.displayName;
        DeviceManager.nowPlaying.path = item.path;
        DeviceManager.nowPlaying.duration = item.duration;
        DeviceManager.nowPlaying.newMedia = moviePlayNew;
        DeviceManager.nowPlaying.tipsRes = R.string.video_playing_tips;
        DeviceManager.nowPlaying.mediaType = UdpService.EnumMovieType.video.value;

        // Tapping the file that is already being cast, while the app is busy, only opens the
        // player and sends no new request.
        if (!moviePlayNew && !AppStatusManager.isFree()) {
            openPlayer();

        } else {
            // Casting needs the overlay permission; without it the settings screen opens and
            // onActivityResult resumes casting when it is granted.
            floatPermissionState = DeviceManager.checkFloatPermission();
            if (floatPermissionState == 0) {
                startCasting();

            } else {
                this.requestOverlayPermission();
                Toast
                        .makeText(this, R.string.haveno_float_permission, Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    /**
     * Same flow as onVideoSelected, and it also stores the song title, artist and album for the
     * player.
     */
    @Override
    public void onAudioClick(MediaCatalog.ItemInfo item) {
        clearToast();

        if (!SystemUtils.isVideoOrAudio(item.path)) { //是否音视频文件
            showToast(R.string.unsupport_mp3);
            return;
        }
        DebugLog.logVerbose("click touping...,path=" + item.path);

        // 这里进行点击连击的判断处理
        currentTapTime = System.currentTimeMillis();
        // Shares lastTapTime with video taps, so a fast switch between the two lists is also
        // treated as a double tap.
        if (currentTapTime - lastTapTime < 500) {
            return;

        } else {
            lastTapTime = currentTapTime;
        }

        int count = DeviceManager.getDeviceCount();
        if (count <= 0) {
            showToast(R.string.device_unsearched);
            return;
        }

        if (ClientApplication.getInstance().udpService == null) {
            return;
        }

        clickTime = System.currentTimeMillis();

        // The 2000 ms request guard also shares its timestamp with video requests.
        if (clickTime - lastPlayRequestTime < 2000) {
            DebugLog.logVerbose("-----你点击过快-----,space_time=" + (clickTime - lastPlayRequestTime));
            return;

        } else {
            lastPlayRequestTime = clickTime;
        }

        //播放音视频文件时的代码处理
        boolean musicPlayNew = !item.path.equals(DeviceManager.nowPlaying.path); //如果路径改变了说明播放新文件
        // A different path resets the playback position to 0, while the same song keeps its stored
        // position.
        if (musicPlayNew) {
            DeviceManager.nowPlaying.position = 0;
        }
        DeviceManager.nowPlaying.title = getText(R.string.media_audio_title);
        DeviceManager.nowPlaying.name = item.displayName;
        DeviceManager.nowPlaying.path = item.path;
        DeviceManager.nowPlaying.duration = item.duration;
        DeviceManager.nowPlaying.newMedia = musicPlayNew;
        DeviceManager.nowPlaying.tipsRes = R.string.audio_playing_tips;
        DeviceManager.nowPlaying.mediaType = UdpService.EnumMovieType.music.value;
        // Only the audio path fills these metadata fields; a later video selection leaves them as
        // they were.
        DeviceManager.nowPlaying.mediaTitle = item.title;
        DeviceManager.nowPlaying.artist = item.artist;
        DeviceManager.nowPlaying.album = item.album;

        // Reopens the player for the song already being cast instead of sending a second play
        // request.
        if (!musicPlayNew && !AppStatusManager.isFree()) {
            openPlayer();

        } else {
            floatPermissionState = DeviceManager.checkFloatPermission();
            if (floatPermissionState == 0) {
                startCasting();

            } else {
                this.requestOverlayPermission();
                Toast
                        .makeText(this, R.string.haveno_float_permission, Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    /**
     * Starts the local file server for nowPlaying.path and then sends the play request, or asks
     * for a PIN when the selected receiver needs one.
     */
    private void startCasting() {
        // Any active or finished screen mirroring is stopped first so the receiver can take the
        // file cast.
        if (AppStatusManager.isPlayingMirror() || AppStatusManager.isPlayedMirror()) {
            ClientApplication.getInstance().udpService.stopRecording();
        }

        castTime = System.currentTimeMillis();
        // Calls less than 1000 ms after the last accepted one do nothing, which also absorbs the
        // extra call from the delayed permission re-check.
        if (castTime - lastCastTime >= 1000) {
            lastCastTime = castTime;
            String fileURL = DeviceManager.nowPlaying.path;
            int mediaType = DeviceManager.nowPlaying.mediaType;
            String fileName = DeviceManager.nowPlaying.name;
            // The request is sent only when the server starts, because the receiver fetches the
            // file from it.
            boolean serverStartedSuccess = ServerController.getInstance().startServer(fileURL);

            if (!serverStartedSuccess) {
                DebugLog.logVerbose("serverStartedSuccess=" + serverStartedSuccess);
                return;
            }

            DebugLog.logVerbose("serverStartedSuccess=" + serverStartedSuccess);
            // Only the device whose address is DeviceManager.selectedIp is used; when it is
            // missing from the device list nothing is sent.
            int count = DeviceManager.getDeviceCount();
            if (count > 0) {
                DeviceInfo device = DeviceManager.getDeviceInfo(DeviceManager.selectedIp);
                if (device != null) {
                    // A device with PIN use off, or with a stored PIN of 0, gets the request right
                    // away.
                    if (device.isUsePinCode == 0 || device.PINCODE == 0) {  // 不需要输入密码
                        startPlayback(mediaType, fileName);

                    } else {
                        // isUsePinCode 1 means the PIN is typed on the phone; the dialog's result
                        // comes back as PIN_CODE_INPUT_OK or PIN_CODE_INPUT_ERROR, and other
                        // values send nothing.
                        if (device.isUsePinCode == 1) { // 手机端输入密码
                            HandlerManager.getInstance().sendMessage(What.DIALOG_INPUT_PINCODE, Integer.valueOf(1));
                        }
                    }
                }

            } else {
                showToast(R.string.device_unsearched);
            }
        }
    }

    /**
     * Opens the system overlay permission screen for this package, and request code 1001 routes
     * the result to onActivityResult.
     */
    private void requestOverlayPermission() {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + this.getPackageName()));
        this.startActivityForResult(intent, 1001);
    }

    /**
     * The settings screen's result code is not used; permission is read again from DeviceManager
     * instead.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DebugLog.logInfo("requestCode=" + requestCode + ", resultCode=" + resultCode + ", data=" + data);

        switch (requestCode) {
            case 1001:
                if (1001 == requestCode) {
                    //重新判断是否授权
                    floatPermissionState = DeviceManager.checkFloatPermission();
                    DebugLog.logVerbose("before floatPermissionState=" + floatPermissionState);

                    // Checks at once and re-checks after 500 ms when the first check fails, giving
                    // the system time to report a just-granted permission.
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                floatPermissionState = DeviceManager.checkFloatPermission();
                                DebugLog.logVerbose("after floatPermissionState=" + floatPermissionState);

                                //授权成功则开始投放
                                if (floatPermissionState == 0) {
                                    // Granted: casting continues with the file recorded in
                                    // nowPlaying before the settings screen opened.
                                    startCasting();

                                } else {
                                    //授权失败
                                    HandlerManager.getInstance().sendEmptyMessage(What.DIALOG_HAVENO_FLOAT_PERMISSION);
                                }
                            }

                        }, floatPermissionState == 0 ? 0 : 500);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only request code 1, sent by loadMediaFiles, is handled here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        DebugLog.logInfo("requestCode=" + requestCode + ", permissions=" + permissions + ", grantResults=" + grantResults);

        switch (requestCode) {
            case 1:
                // Only the first result, the read permission, decides; an empty array, as when the
                // request is interrupted, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { //获得授权
                    DebugLog.logVerbose("获得权限，继续对应的操作");
                    permissionGranted = true;

                    // The scan matches the current tab, so the other media type is scanned later
                    // when its tab is opened.
                    if (mediaType == R.string.media_video) {
                        MediaScanner.loadVideos(this, videoFolders);
                    } else if (mediaType == R.string.media_audio) {
                        MediaScanner.loadAudios(this, audioFolders);
                    }

                } else {// 未能获得权限
                    DebugLog.logVerbose("未能获得权限，取消该操作但不要让应用退出");
                    permissionGranted = false;

                    // Sending the message through the handler lets handleMessages show the empty
                    // state on the UI thread.
                    sendHandlerEmptyMessage(What.HAVENO_PERMISSION);
                }
                break;
        }
    }

    /**
     * Entry point for loading media, called from onCreate, the retry view and the audio tab: it
     * either requests permission or scans the current media type.
     */
    public void loadMediaFiles() {
        /**
         * 判断是否拥有写入权限，如果有，加载媒体数据；否则，弹出权限设置对话框
         */
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            DebugLog.logVerbose("We don't have permission so prompt the user");
            permissionGranted = false;
            // The scan then starts in onRequestPermissionsResult when the user grants access.
            ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
        } else {
            // We have permission so try again
            DebugLog.logVerbose("We have permission so try again");
            // Only the write permission is checked here, and having it counts as full access.
            permissionGranted = true;

            // The loader fills the folder map in place, which is why showListView and
            // refreshEmptyState read the same map objects afterwards.
            if (mediaType == R.string.media_video) {
                MediaScanner.loadVideos(this, videoFolders);

            } else if (mediaType == R.string.media_audio) {
                MediaScanner.loadAudios(this, audioFolders);
            }
        }
    }
}
