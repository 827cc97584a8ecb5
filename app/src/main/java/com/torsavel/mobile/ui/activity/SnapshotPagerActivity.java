/*
 * Requests a screen snapshot from the selected device, stores the returned image as a JPEG in a
 * local snapshot folder, and lets the user browse, rotate and delete the stored snapshots.
 * onCreate starts the snapshot server with snapListener and calls requestSnapshot after 500 ms.
 * The listener decodes the hex payload into snapBitmap and posts message 100. handleMessages then
 * runs saveImage, which writes the file and calls scanAlbums. When SCANALBUMS_END arrives,
 * albumMap is copied into the shared DeviceManager.photoPaths list. A ViewPager and a
 * DiscreteScrollView of thumbnails both read that list and keep each other on the same index.
 */
package com.torsavel.mobile.ui.activity;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.torsavel.mobile.R;
import com.torsavel.mobile.base.BaseActivity;
import com.torsavel.mobile.base.HandlerManager;
import com.torsavel.mobile.bean.DeviceInfo;
import com.torsavel.mobile.bean.MediaCatalog;
import com.torsavel.mobile.common.DeviceManager;
import com.torsavel.mobile.common.What;
import com.torsavel.mobile.component.net.ServerController;
import com.torsavel.mobile.component.net.SnapshotServer;
import com.torsavel.mobile.component.photo.TouchImageView;
import com.torsavel.mobile.ui.ClientApplication;
import com.torsavel.mobile.ui.adapter.ThumbnailAdapter;
import com.torsavel.mobile.util.DebugLog;
import com.torsavel.mobile.util.MediaScanner;
import com.torsavel.mobile.util.StoragePaths;
import com.yarolegovich.discretescrollview.DiscreteScrollView;
import com.yarolegovich.discretescrollview.transform.ScaleTransformer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

public class SnapshotPagerActivity extends BaseActivity implements OnClickListener, TouchImageView.OnTouchImageViewListener {

    public static final String TAG = SnapshotPagerActivity.class.getSimpleName();

    /**
     * Resolved once per instance when the activity object is constructed; every save and every
     * album scan uses the resulting snapshot folder.
     */
    private final String baseDir = StoragePaths.getStoragePath();
    /**
     * The name "snapshot" is appended directly to the storage path; no separator is added here.
     */
    private final String snapshotDir = baseDir + "snapshot";

    /**
     * Maps album names to catalogs. scanAlbums replaces it with a new empty map that MediaScanner
     * fills. Only the entry keyed by the snapshot_all string is read, both when the list is
     * rebuilt and when a file is deleted.
     */
    LinkedHashMap<String, MediaCatalog> albumMap;

    private ImageView backImage;
    private ImageView rotateLeftButton;
    private ImageView rotateRightButton;
    private TextView refreshButton;
    private LinearLayout emptyView;
    private TextView emptyHintView;
    private LinearLayout recycleViewContainer;
    private TextView saveButton;//保存按钮
    private TextView checkButton;
    private TextView deleteButton; //删除按钮

    DiscreteScrollView thumbnailScroller;
    private ThumbnailAdapter thumbnailAdapter;
    private PagerAdapter pagerAdapter;
    private String currentAlbumName;

    Bitmap currentBitmap = null;
    TouchImageView currentImageView;
    /**
     * Total rotation in degrees applied to currentBitmap. Each press rotates the unrotated
     * currentBitmap by this running total, so turns do not stack on an already rotated copy. For
     * example, two right presses give 180 and one more left press gives 90.
     */
    int rotation = 0;
    ViewPager pager = null;

    /**
     * Snapshot indices that have been written to disk. It is created lazily on the first
     * successful save and is only checked by the save button.
     */
    private List<Integer> savedPositions; //标记当前快照图像是否保存
    /**
     * Index the server sent with the last snapshot; it is stored with the bitmap so saveImage can
     * record which snapshot was saved.
     */
    private int snapPosition = 0;//当前显示的图片索引
    /**
     * Sent with each snapshot request. onCreate resets it to 0 and each refresh click raises it
     * before requesting, so the first manual refresh sends 1.
     */
    private int refreshCount = 0; //刷新计数
    /**
     * Last decoded snapshot. It stays null when BitmapFactory cannot decode the bytes, and in that
     * case saveImage writes nothing.
     */
    private Bitmap snapBitmap;

    /**
     * Set from startSnapshotServer's result. requestSnapshot and the PIN-accepted path send
     * nothing while it is false.
     */
    boolean serverStarted = false; //服务是否已经启动

    /**
     * Obtained from the base class in initHandler. Posted messages 100 and 200 and the delayed
     * runnables in onCreate and scanAlbums all go through it.
     */
    private Handler handler = null;

    // 快照回调监听器
    private SnapshotServer.SnapshotListener snapListener = new SnapshotServer.SnapshotListener() {

        /**
         * 接收到服务器快照截屏数据回调,并生成本地bitmap进行显示
         *
         * @param position 快照图像索引
         * @param bytes    快照数据
         */
        @Override
        public final void onSnapshot(final int position, final String bytes) {

            // The payload arrives as a hex string, two characters per byte, and is turned back
            // into raw image bytes before decoding.
            byte[] byteArr = hexToBytes(bytes);
            DebugLog.logInfo(" snapPostListener get byteStr.length = " + bytes.length() + ", byteArr.length = " + byteArr.length);
            // Position and bitmap are stored in fields rather than passed along, because message
            // 100 carries no data and saveImage reads them from here.
            snapPosition = position;
            snapBitmap = BitmapFactory.decodeByteArray(byteArr, 0, byteArr.length);

            DebugLog.logInfo(" snapPostListener  call handler !!! ");
            // Message 100 is handled in handleMessages, which closes the progress dialog and saves
            // the image.
            handler.sendEmptyMessage(100);
        }

    };

    //转16进制 指定字符为索引 返回索引
    private static byte hexDigitValue(char c) {
        // The index in this string is the digit's value, so '0'..'9' map to 0..9 and 'A'..'F' map
        // to 10..15. Input is uppercased beforehand so lowercase digits match too.
        final String hexDigits = "0123456789ABCDEF";
        return (byte) hexDigits.indexOf(c);
    }

    //16进制字符串转成byte数组
    public static byte[] hexToBytes(String str) {
        // Null or empty input returns null instead of an empty array.
        if (str == null || str.equals("")) {
            return null;
        }
        // Uppercasing lets lowercase hex such as "ff" match the uppercase digit table.
        str = str.toUpperCase();//大写
        // Integer division means an odd-length string drops its final character. For example,
        // "ABC" gives one byte.
        int length = str.length() / 2;//得到一个字节
        char hexChars[] = str.toCharArray();//得到每一个字节
        byte[] bytes = new byte[length];//得到每一个字节的值，在得到一个字节所需要的字符串中，第一个字符成为高位字节。
        for (int i = 0; i < length; i++) {
            //字节高4位
            int pos = i * 2;
            // The first character of each pair is the high nibble and the second is the low one.
            // For example, "1F" gives (1 << 4) | 15 = 31.
            bytes[i] = (byte) (hexDigitValue(hexChars[pos]) << 4 | hexDigitValue(hexChars[pos + 1]));
        }

        return bytes;
    }

    /**
     * Last settled page index. It is written both by onPageScrolled and by the pager adapter's
     * setPrimaryItem, and comparing against it detects a page change.
     */
    int prePosition = 0;
    /**
     * Uptime in milliseconds of the last accepted click in onClick, used to ignore clicks closer
     * together than 800 ms.
     */
    long lastClickTime = 0;

    @Override
    public void onTouchImageViewUpdated() {
        if (currentImageView != null && ClientApplication.getInstance().udpService != null) {
            currentImageView.getCurrentZoom();
            float scrollX = currentImageView.getScrollPosition().x;
            float scrollY = currentImageView.getScrollPosition().y;
        }
    }


    /**
     * 页面切换事件监听器
     */
    private final class PageChangeListener implements OnPageChangeListener {

        public PageChangeListener() {
        }


        @Override
        public final void onPageScrollStateChanged(final int state) {
            switch (state) {
                case 2:
                    // 当滑动状态改变时调用
                    DebugLog.logFormat(TAG, " -- onPageScrollStateChanged -- state = " + state);
                    break;
                default:
                    break;
            }
        }


        @Override
        public final void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
            /**当前页面，及你点击滑动的页面*/
            //当前视图在滑动过程中调用
            //position:当前页，及你点击滑动的页面;
            //positionOffset:当前页面偏移的百分比(滑动百分比);
            //positionOffsetPixels:当前页面偏移的像素位置
            if (positionOffset == 0 && positionOffsetPixels == 0) {
                DebugLog.logFormat(TAG, " -- onPageScrolled -- position = " + position + " , prePosition = " + prePosition);

                // The rest of this block only runs once the pager has fully settled, which is when
                // offset and pixel offset are both zero. A change of page puts the saved unrotated
                // bitmap back on the primary view and resets the rotation total.
                if (position != prePosition) {
                    if (currentImageView != null && currentBitmap != null) {
                        currentImageView.setImageBitmap(currentBitmap);
                    }
                    rotation = 0;
                }

                // ImageLoader must be initialised before use. The default configuration is applied
                // lazily here and in instantiateItem, whichever runs first.
                ImageLoader imageLoader = ImageLoader.getInstance();
                if (!imageLoader.isInited()) {
                    imageLoader.init(ImageLoaderConfiguration
                            .createDefault(getApplicationContext()));
                }
                // Loads the settled page's image in the background into currentBitmap, the source
                // the rotate buttons work from. Start, failure and cancel all clear it, so
                // rotation does nothing until a load completes.
                imageLoader.loadImage(
                        DeviceManager.photoPaths.get(position),
                        new ImageLoadingListener() {

                            @Override
                            public void onLoadingStarted(String imageUri,
                                                         View view) {
                                currentBitmap = null;
                            }

                            @Override
                            public void onLoadingFailed(String imageUri,
                                                        View view, FailReason failReason) {
                                currentBitmap = null;
                            }

                            @Override
                            public void onLoadingComplete(String imageUri,
                                                          View view, Bitmap loadedImage) {
                                DebugLog.logFormat(TAG, " -- onLoadingComplete --");
                                currentBitmap = loadedImage;
                            }

                            @Override
                            public void onLoadingCancelled(
                                    String imageUri, View view) {
                                DebugLog.logFormat(TAG, " -- onLoadingCancelled --");
                                currentBitmap = null;
                            }
                        });
                // Records the settled page so the next settle on the same index does not reset the
                // rotation.
                prePosition = position;
            }
        }


        @Override
        public final void onPageSelected(final int position) {
            /** 当前页面及滑动后的页面*/
            // 此方法是页面跳转完后得到调用，position是你当前选中的页面的Position（位置编号）
            /** 当前页面及滑动后的页面*/
            /** position:当前页面，及你点击滑动后的页面*/

            DebugLog.logDebug("debug_pager", "position=" + position);
            // Removing any pending 200 before posting a new one means a quick run of page changes
            // scrolls the thumbnails only once, 80 ms after the last change.
            handler.removeMessages(200);
            handler.sendEmptyMessageDelayed(200, 80);

        }

    }

    MediaScannerConnection mediaScanner = null;

    private String fileTimestamp = "";

    //保存图片
    private boolean saveImage() {
        boolean saveResult = false;
        DebugLog.logFormat(TAG, "saveImage start");
        // File names are a 14-digit stamp down to the second, so two saves within the same second
        // write to the same name.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

        long millis = System.currentTimeMillis();
        fileTimestamp = dateFormat.format(new Date(millis));

        String fileDir = snapshotDir;
        File dir = new File(fileDir);
        // Creates the snapshot folder and any missing parents. The result is not checked, and a
        // folder that cannot be created shows up as an IOException below.
        dir.mkdirs();


        String fileName = fileTimestamp + ".jpg";
        // Without a decoded snapshot the method returns false and shows no toast.
        if (snapBitmap != null) {
            final File file = new File(fileDir, fileName);
            try {
                DebugLog.logFormat(TAG, "saveImage path = " + file.getAbsolutePath());
                FileOutputStream out = new FileOutputStream(file);
                // Written as JPEG at quality 100. The stream is closed only on the success path.
                snapBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
                saveResult = true;
            } catch (IOException e) {
                e.printStackTrace();
                DebugLog.logFormat(TAG, "saveImage error!! IOException , path = " + file.getAbsolutePath());
                saveResult = false;
            }
            // After a successful write, the index is recorded, the image is registered with the
            // gallery in three ways, a toast is shown and the album list is rebuilt.
            if (saveResult) {
                if (savedPositions == null) {
                    savedPositions = new ArrayList<Integer>();
                }
                savedPositions.add(snapPosition);

                // 通知图库更新
                try {
                    // insertImage adds an entry to the system image store. A FileNotFoundException
                    // here is only logged and does not change saveResult.
                    MediaStore.Images.Media.insertImage(this.getContentResolver(), file.getAbsolutePath(), fileName, null);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    DebugLog.logFormat(TAG, "saveImage insertImage  FileNotFoundException! ");
                }

                Uri uri = Uri.fromFile(file);
                // Legacy broadcast asking the media scanner to index the new file.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));

                try {
                    // The scanner is used in order: connect, then scan the file in
                    // onMediaScannerConnected, then disconnect in onScanCompleted. The field is
                    // shared, so a later save replaces the connection held here.
                    mediaScanner = new MediaScannerConnection(this, new MediaScannerConnectionClient() {
                        @Override
                        public final void onScanCompleted(String path, Uri uri) {
                            DebugLog.logFormat(TAG, "saveImage onScanCompleted path = " + path + " , uri = " + uri.getEncodedPath());
                            mediaScanner.disconnect();
                        }

                        @Override
                        public final void onMediaScannerConnected() {
                            DebugLog.logFormat(TAG, "saveImage onMediaScannerConnected ");
                            mediaScanner.scanFile(file.getAbsolutePath(), null);
                        }
                    });
                    // Any exception from creating or connecting the scanner is only logged; the
                    // save still counts as successful.
                    mediaScanner.connect();
                } catch (Exception e) {
                    DebugLog.logFormat(TAG, "saveImage MediaScannerConnection ERROR!! ");
                }

                showToast(R.string.save_file_success);
                // Rebuilds albumMap so the new file appears in the pager and the thumbnails.
                scanAlbums();
            } else {
                showToast(R.string.save_file_failed);
            }
        }
        return saveResult;
    }

    /**
     * 读取屏幕参数
     */
    private void readScreenMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        Point realSize = new Point();

        windowManager.getDefaultDisplay().getRealSize(realSize);
        int screenWidth = metrics.widthPixels;

    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        readScreenMetrics();

        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            int orientation = getResources().getConfiguration().orientation;
        }

        super.onConfigurationChanged(newConfig);
    }

    /**
     * 向服务器发送快照请求.
     */
    final void requestSnapshot() {

        // Looks up the currently selected device. Without a matching DeviceInfo nothing is sent.
        DeviceInfo deviceInfo = DeviceManager.getDeviceInfo(DeviceManager.selectedIp);
        if (deviceInfo != null) {
            StringBuilder sb = new StringBuilder("sendSnapShot --  deviceInfo =  ");
            sb.append(deviceInfo.toString());
            // A device with a PIN in use and a non-zero PIN is never sent a request from here.
            // Only when isUsePinCode is 1 is the PIN dialog requested, and the request is then
            // sent from the PIN_CODE_INPUT_OK case.
            if (deviceInfo.isUsePinCode != 0 && deviceInfo.PINCODE != 0) {
                if (deviceInfo.isUsePinCode == 1) {
                    DebugLog.logVerbose("pincode", "deviceInfo.isUsePinCode == 1,todo sendEmptyMessage(),What.DIALOG_INPUT_PINCODE=4105");
                    HandlerManager.getInstance().sendEmptyMessage(What.DIALOG_INPUT_PINCODE);
                }
                return;
            }
        } else {
            return;
        }

        // No snapshot server means no channel to receive the reply, so nothing is requested.
        if (!serverStarted) {
            return;
        }
        showProgressDialog();

        // The progress dialog opened just before this is closed by message 100, by 4225 or by
        // HAVENO_PERMISSION.
        ClientApplication.getInstance().udpService.sendSnapshotRequest(DeviceManager.selectedIp, refreshCount);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.logVerbose(TAG, " --onCreate--");
        // Title removal and full-screen flags are set before setContentView, the order the window
        // feature API requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_snapshot_pager);

        readScreenMetrics();

        backImage = (ImageView) findViewById(R.id.back_image);
        refreshButton = (TextView) findViewById(R.id.btn_refresh);
        saveButton = (TextView) findViewById(R.id.btn_save);
        checkButton = (TextView) findViewById(R.id.btn_check);
        deleteButton = (TextView) findViewById(R.id.btn_delete);
        rotateLeftButton = (ImageView) findViewById(R.id.rotate_left);
        rotateRightButton = (ImageView) findViewById(R.id.rotate_right);
        pager = (ViewPager) findViewById(R.id.pager);

        emptyView = (LinearLayout) findViewById(R.id.document_list_empty_view);
        emptyHintView = (TextView) findViewById(R.id.empty_file_hint_view);
        recycleViewContainer = (LinearLayout) findViewById(R.id.layout_recycleview_bg);
        thumbnailScroller = (DiscreteScrollView) findViewById(R.id.recyclerview_horizontal);

        emptyHintView.setText(R.string.image_nophoto);
        recycleViewContainer.setVisibility(View.GONE);
        // Until a list is built, the thumbnail strip stays hidden; the save button is hidden for
        // the life of the activity.
        saveButton.setVisibility(View.GONE);

        // 返回按钮
        backImage.setOnClickListener(this);
        // 刷新按钮
        refreshButton.setOnClickListener(this);
        // 保存按钮
        saveButton.setOnClickListener(this);
        checkButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

        //旋转
        rotateLeftButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (currentImageView != null && currentBitmap != null) {

                    // Builds a new rotated copy of currentBitmap with filtering on. Only the view
                    // changes; neither currentBitmap nor the saved file is altered.
                    rotation = rotation - 90;
                    Matrix m = new Matrix();
                    m.setRotate(rotation);
                    int width = currentBitmap.getWidth();
                    int height = currentBitmap.getHeight();
                    Bitmap imgBitmap = Bitmap.createBitmap(currentBitmap, 0, 0, width,
                            height, m, true);
                    currentImageView.setImageBitmap(imgBitmap);
                }
            }
        });

        rotateRightButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (currentImageView != null && currentBitmap != null) {
                    // Mirror of the left button with +90 degrees.
                    rotation = rotation + 90;
                    Matrix m = new Matrix();
                    m.setRotate(rotation);
                    int width = currentBitmap.getWidth();
                    int height = currentBitmap.getHeight();
                    Bitmap imgBitmap = Bitmap.createBitmap(currentBitmap, 0, 0, width,
                            height, m, true);
                    currentImageView.setImageBitmap(imgBitmap);

                }
            }
        });

        findViewById(R.id.back_imageView).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // 返回
                SnapshotPagerActivity.this.finish();
            }
        });

        // The listener must be registered before requestSnapshot runs, because the reply is
        // delivered through it.
        serverStarted = ServerController.getInstance().startSnapshotServer(snapListener);
        DebugLog.logInfo("snap serverStarted success = " + serverStarted);

        //自动触发刷新按钮
        refreshCount = 0;
        // The first snapshot request is sent 500 ms after creation with refreshCount 0.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                requestSnapshot();
            }
        }, 500);
    }


    @Override
    protected void onResume() {
        super.onResume();
        DebugLog.logVerbose(TAG, " --onResume--");
    }


    @Override
    public void finish() {
        super.finish();
        // Every route out of the activity through finish, including the back buttons and the PIN
        // error and cancel cases, stops the snapshot server.
        ServerController.getInstance().stopSnapshotServer();
        DebugLog.logVerbose(TAG, " is finish !! ");
    }


    @Override
    public void handleMessages(Message msg, int what) {
        super.handleMessages(msg, what);
        switch (what) {
            case What.SCANALBUMS_BEGIN:
                showProgressDialog(R.string.ablums_scanning);
                break;
            case What.SCANALBUMS_END:
                // The album key is always the snapshot_all string, and the delete button reads the
                // same key through currentAlbumName.
                currentAlbumName = getText(R.string.snapshot_all).toString();
                String albumName = currentAlbumName;

                // The shared path list is only cleared and refilled when the album entry exists.
                // Tracks and paths are kept in the same order, so one index addresses both lists,
                // which the delete button depends on.
                if (albumMap != null) {
                    if (albumMap.get(albumName) != null) {
                        List<MediaCatalog.TrackInfo> tracks = albumMap.get(albumName).tracks;
                        //默认是第0张
                        DeviceManager.photoPaths.clear();
                        for (int i = 0; i < tracks.size(); i++) {
                            String imageUri = "file://" + tracks.get(i).path;
                            DeviceManager.photoPaths.add(imageUri);
                        }
                    }
                }


                // An empty list swaps the pager for the empty view showing the no-photo hint.
                if (DeviceManager.photoPaths.size() == 0) {
                    pager.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    pager.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }

                // Full-size pages are cached in memory and cleared before each load so a reused
                // view never shows the previous image.
                DisplayImageOptions options = new DisplayImageOptions.Builder().resetViewBeforeLoading(true)
                        .cacheInMemory(true).build();
                DisplayImageOptions thumOptions = new DisplayImageOptions.Builder().build();

                // The pager adapter is built once. Later scans only notify it, because getCount
                // reads DeviceManager.photoPaths live.
                if (pagerAdapter == null) {
                    // 预览适配器pagerAdapter
                    pagerAdapter = new PagerAdapter() {

                        @Override
                        public final boolean isViewFromObject(final View view, final Object obj) {
                            return view == obj;
                        }

                        @Override
                        public final int getCount() {
                            return DeviceManager.photoPaths.size();
                        }

                        @Override
                        public final Object instantiateItem(final ViewGroup container,
                                                            final int position) {
                            DebugLog.logFormat(TAG,
                                    " -- instantiateItem -- position = " + position + ", mViewPager.getCurrentItem = " + pager.getCurrentItem());
                            TouchImageView imageView = new TouchImageView(SnapshotPagerActivity.this);

                            ImageLoader imageLoader = ImageLoader.getInstance();
                            if (!imageLoader.isInited()) {
                                imageLoader.init(ImageLoaderConfiguration
                                        .createDefault(getApplicationContext()));
                            }
                            // Each page is a new TouchImageView filled asynchronously from the
                            // path at the same index.
                            imageLoader.displayImage(DeviceManager.photoPaths.get(position), imageView, options);

                            container.addView(imageView);
                            return imageView;
                        }

                        @Override
                        public final void destroyItem(final ViewGroup container, final int position,
                                                      final Object object) {
                            // 销毁view
                            TouchImageView imageView = (TouchImageView) object;
                            if (imageView != null) {
                                // Zoom and pan are reset before the view is detached.
                                imageView.reset();//恢复初始状态
                            }

                            container.removeView(imageView);

                        }

                        @Override
                        public void setPrimaryItem(ViewGroup container, int position, Object object) {
                            // Called for the page the pager treats as current. It updates
                            // currentImageView and prePosition, resets zoom, allows zooming out
                            // below the fit size and routes touch updates to this activity.
                            prePosition = position;
                            currentImageView = (TouchImageView) object;
                            if (currentImageView != null) {
                                currentImageView.reset();
                                currentImageView.setEnableSuperMin(true);
                                currentImageView.setOnTouchImageViewListener(SnapshotPagerActivity.this);
                            }
                        }

                        // Returning POSITION_NONE for every object makes each notifyDataSetChanged
                        // destroy and rebuild all pages, so deletions and new snapshots show
                        // immediately.
                        @Override
                        public int getItemPosition(Object object) {
                            /* 告诉系统每一次需要刷新 */
                            return PagerAdapter.POSITION_NONE;
                        }
                    };

                    pager.setAdapter(pagerAdapter);

                    // The page listener is only attached when the adapter is first created.
                    pager.setOnPageChangeListener(new PageChangeListener());
                } else {
                    pagerAdapter.notifyDataSetChanged();
                }
                // Every rebuild starts again from the first image.
                pager.setCurrentItem(0);


                // A new thumbnail adapter is made on every rebuild, backed by the same shared path
                // list.
                ThumbnailAdapter thumbAdapter = new ThumbnailAdapter(this, DeviceManager.photoPaths);

                thumbnailAdapter = thumbAdapter;
                thumbAdapter.onAttachedToRecyclerView(thumbnailScroller);




                thumbnailScroller.setAdapter(thumbAdapter);

                thumbnailScroller.setSlideOnFling(true);
                thumbnailScroller.scrollToPosition(0);

                thumbnailScroller.setItemTransitionTimeMillis(150);
                thumbnailScroller.setItemTransformer(
                        new ScaleTransformer.Builder()
                                .setMinScale(0.8f)
                                .build());

                // Two-way sync: a thumbnail change moves the pager, and the pager moves the
                // thumbnails back through message 200.
                thumbnailScroller.addOnItemChangedListener(new DiscreteScrollView.OnItemChangedListener<ThumbnailAdapter.ThumbnailItem>() {
                    @Override
                    public final void onCurrentItemChanged(final int position) {
                        SnapshotPagerActivity.this.pager.setCurrentItem(position);
                    }
                });
                thumbnailScroller.addScrollListener(new DiscreteScrollView.ScrollListener<ThumbnailAdapter.ThumbnailItem>() {
                    @Override
                    public final void onScroll(final int position) {

                        // Scroll positions outside the adapter range are ignored so the pager is
                        // never asked for a missing page.
                        if (position >= 0 && position < SnapshotPagerActivity.this.thumbnailScroller.getAdapter().getItemCount()) {
                            SnapshotPagerActivity.this.pager.setCurrentItem(position);
                        }
                    }
                });
                // Selecting a thumbnail only scrolls the strip, and the item-changed listener
                // above then moves the pager.
                thumbAdapter.setThumbnailSelectListener(new ThumbnailAdapter.ThumbnailSelectListener() {

                    @Override
                    public void onScrollToThumbnail(int position) {
                        SnapshotPagerActivity.this.thumbnailScroller.smoothScrollToPosition(position);
                    }
                });

                recycleViewContainer.setVisibility(View.VISIBLE);

                cancelProgressDialog();
                break;
            case What.HAVENO_PERMISSION:
                showToast(R.string.haveno_permission);
                cancelProgressDialog();
                break;
            // Message 4225 shows the not-allowed toast, closes the progress dialog and still
            // rescans, so already stored snapshots are listed.
            case 4225:

                showToast(R.string.snapshoot_not_allow);
                cancelProgressDialog();

                scanAlbums();
                break;

            case What.PIN_CODE_INPUT_OK:
                DebugLog.logVerbose(TAG, "handleMessage PIN_CODE_INPUT_OK , isInFront = " + isInFront);
                // The request only goes out when the activity is in front and the snapshot server
                // is running. It reuses the current refreshCount.
                if (isInFront && serverStarted) {
                    showProgressDialog();
                    ClientApplication.getInstance().udpService.sendSnapshotRequest(DeviceManager.selectedIp, refreshCount);
                }

                break;
            case What.PIN_CODE_INPUT_ERROR:
                // show error toast and finish current
                DebugLog.logVerbose(TAG, "handleMessage PIN_CODE_INPUT_ERROR , ready to finish");
                showToast(R.string.pincode_input_error);
                finish();
                break;
            case What.PIN_CODE_INPUT_CANCEL:
                // finish current
                DebugLog.logVerbose(TAG, "handleMessage PIN_CODE_INPUT_CANCEL , ready to finish");
                finish();
                break;
            // A received snapshot is saved straight away, with no user action.
            case 100:
                cancelProgressDialog();
                saveImage();

                break;


            // Message 4217 also saves the last received snapshot.
            case 4217:
                saveImage();
                break;
            case 200:
                // Brings the thumbnail strip to the pager's page, posted with a delay from
                // onPageSelected.
                thumbnailScroller.smoothScrollToPosition(pager.getCurrentItem());
            default:
                //do nothing
                break;
        }

    }


    @Override
    public void initHandler() {
        // Runs before the handler is used; onCreate's delayed request and the listener's message
        // 100 both depend on this field being set.
        handler = getHandler();
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public void onClick(View v) {
        // Clicks less than 800 ms after the last accepted one are ignored. For example, with an
        // accepted click at 1000, a click at 1500 is dropped and one at 1900 is taken. Rotate and
        // back-arrow clicks use their own listeners and are not throttled.
        if (SystemClock.uptimeMillis() - lastClickTime < 800) {
            return;
        }
        lastClickTime = SystemClock.uptimeMillis();
        switch (v.getId()) {
            // 刷新
            case R.id.btn_refresh:
                refreshCount++;
                requestSnapshot();
                break;
            // 保存
            case R.id.btn_save:
                // Only shows the already-saved hint when the current snapshot index is in
                // savedPositions.
                if (savedPositions != null && savedPositions.contains(snapPosition)) {
                    showToast(getString(R.string.image_is_saved));
                    break;
                }
                break;
            case R.id.btn_check:
                startActivity(new Intent(this, SnapshotListActivity.class));
                break;
            case R.id.btn_delete:
                //删除快照图像
                int deletePosition = thumbnailScroller.getCurrentItem();
                // Deleting needs a non-empty snapshot album; the index to delete is the thumbnail
                // strip's current item, which is also used for albumMap tracks and photoPaths.
                if (albumMap == null || albumMap.size() == 0 || albumMap.get(currentAlbumName) == null || albumMap.get(currentAlbumName).tracks.size() == 0) {
                    break;
                }

                DebugLog.logInfo(" deletePosition  position = " + deletePosition);
                // Deletion runs on the disk file first, then the image-store row matched by its
                // data path.
                String filePath = albumMap.get(currentAlbumName).tracks.get(deletePosition).path;
                File file = new File(filePath);
                DebugLog.logInfo(" deletefile  filePath = " + filePath);


                // 删除文件
                if (file.exists()) {
                    DebugLog.logInfo(" deletefile : " + file.getAbsolutePath());
                    file.delete();

                    ContentResolver content = this.getContentResolver();
                    // Finds the image-store row whose DATA column equals the path, so the gallery
                    // entry can be removed by its id.
                    Cursor cursor = MediaStore.Images.Media.query(content, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID},
                            MediaStore.Images.ImageColumns.DATA + "=?", new String[]{filePath}, null);

                    boolean result = false;
                    // One deleted row counts as success. When no row matches, the file is deleted
                    // again directly and that result is used.
                    if (cursor != null && cursor.moveToFirst()) {
                        long id = cursor.getLong(0);
                        Uri uri = ContentUris
                                .withAppendedId(
                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                        StringBuilder sb = new StringBuilder("--deleteImage--uri:");
                        sb.append(uri);
                        int count = content.delete(uri, null, null);
                        result = (count == 1);
                    } else {
                        File imgFile = new File(filePath);
                        result = imgFile.delete();
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                    StringBuilder sb = new StringBuilder("--deleteImage--imgPath:");
                    sb.append(filePath);
                    sb.append("--result:");
                    sb.append(result);

                    // On API 19 and above the external root and the file are rescanned. Older
                    // versions get a media-mounted broadcast for the whole external storage
                    // instead.
                    if (Build.VERSION.SDK_INT >= 19) { //适配安卓4.4
                        MediaScannerConnection.scanFile(this, new String[]{Environment.getExternalStorageDirectory().toString()}, null, null);
                        MediaScannerConnection.scanFile(this, new String[]{file.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {

                            }
                        });
                    } else {
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                                Uri.parse("file://"
                                        + Environment.getExternalStorageDirectory())));
                    }
                }


                // Tracks and paths are removed at the same index to keep the two lists parallel,
                // even when the file was already gone from disk.
                albumMap.get(currentAlbumName).tracks.remove(deletePosition);
                DeviceManager.photoPaths.remove(deletePosition);

                if (DeviceManager.photoPaths.size() == 0) {
                    pager.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);

                } else {
                    pager.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }


                // Both thumbnail notifications and the pager notification run after removal; the
                // pager rebuilds every page because of POSITION_NONE.
                thumbnailAdapter.notifyItemRemoved(deletePosition);
                thumbnailAdapter.notifyDataSetChanged();
                pagerAdapter.notifyDataSetChanged();

                break;
            case R.id.back_image:
                finish();
                break;
            default:
                break;
        }

    }


    private void scanAlbums() {
        // A new empty map replaces the old one right away. It is filled 300 ms later on the
        // handler, and SCANALBUMS_END reads whatever it then holds.
        albumMap = new LinkedHashMap<String, MediaCatalog>();

        // 执行媒体库扫描
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // MediaScanner loads the images found in the snapshot folder into albumMap.
                MediaScanner.loadImagesInDir(SnapshotPagerActivity.this, snapshotDir, albumMap);

            }
        }, 300);

    }

}
