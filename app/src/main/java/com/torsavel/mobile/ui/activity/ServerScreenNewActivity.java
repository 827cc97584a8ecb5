package com.torsavel.mobile.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsavel.mobile.R;
import com.torsavel.mobile.base.BaseActivity;
import com.torsavel.mobile.common.DeviceManager;
import com.torsavel.mobile.common.What;
import com.torsavel.mobile.component.net.UdpService;
import com.torsavel.mobile.component.play.ScreenPicManager;
import com.torsavel.mobile.ui.ClientApplication;
import com.torsavel.mobile.util.DebugLog;

/**
 * Shows the receiver's screen on the phone. It asks the selected box for its pictures (4214 brings
 * the picture port, 4226 a refusal); ScreenPicManager reads the pictures the box pushes on that
 * port, decodes each into DeviceManager.screenPicture and posts 4234; pictures are decoded only while
 * DeviceManager.serverScreenShown is not 0, i.e. while this screen is in front.
 */
public class ServerScreenNewActivity extends BaseActivity implements View.OnClickListener {

    /** Each opened stream gets its own segId, so failures of an earlier stream are ignored. */
    private static int lastSegId = 0;

    private Handler handler;
    private ImageView screenImageView;
    private TextView hintTextView;
    private ScreenPicManager screenPicManager;
    private Thread openThread;
    private int segId;

    @Override
    public void initHandler() {
        handler = getHandler();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_screen);
        findViewById(R.id.back_imageView).setOnClickListener(this);
        findViewById(R.id.setting_imageView).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.title_textView)).setText(R.string.function_server_screen);
        screenImageView = (ImageView) findViewById(R.id.iv_server_screen);
        hintTextView = (TextView) findViewById(R.id.tv_server_screen_hint);

        final String ip = DeviceManager.selectedIp;
        // Returning before any thread starts leaves screenPicManager null, so onDestroy has
        // nothing to stop.
        if (ip == null) {
            showToast(R.string.please_choose_device);
            finish();
            return;
        }
        // Pre-increment gives each opened screen a new id from 1 up; if an earlier screen had 1,
        // this one gets 2 and failures tagged 1 are ignored.
        segId = ++lastSegId;
        screenPicManager = new ScreenPicManager();
        screenPicManager.startThreads();
        ClientApplication.getInstance().udpService.requestScreenPictures(ip);
    }

    /** Connects to the picture port off the main thread; the box starts pushing on connect. */
    private void openPictures(final String ip, final int port) {
        // The local copy lets the connect run on this manager even after onDestroy clears the
        // field.
        final ScreenPicManager manager = screenPicManager;
        // A repeated ready message must not open a second socket, and once onDestroy has cleared
        // the manager no new connect starts.
        if (manager == null || openThread != null) {
            return;
        }
        openThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // segId travels with the stream so its failure message can be matched against this
                // screen.
                manager.openSocket(ip, port, segId);
            }
        });
        openThread.start();
    }

    @Override
    public void handleMessages(Message msg, int what) {
        super.handleMessages(msg, what);
        // Messages still queued after finish are dropped, so no second toast or finish follows.
        if (isFinishing()) {
            return;
        }
        switch (what) {
            case What.SERVER_SCREEN_READY:
                // the receiver agreed; arg1 is its picture port
                openPictures(DeviceManager.selectedIp, msg.arg1 > 0 ? msg.arg1 : UdpService.SCREEN_PIC_PORT);
                break;
            case What.MSG_REFRESH_IMAGE:
                // a new picture of the receiver's screen is in DeviceManager.screenPicture
                if (DeviceManager.screenPicture != null) {
                    screenImageView.setImageBitmap(DeviceManager.screenPicture);
                    hintTextView.setVisibility(View.GONE);
                }
                break;
            case What.MSG_OPEN_SOCKET_FAILED:
                // the picture stream could not be opened or broke
                if (msg.arg1 == segId) {
                    showToast(R.string.network_cant_use);
                    finish();
                }
                break;
            case 4303:
                // no picture for 10 s
                showToast(R.string.request_timeout);
                finish();
                break;
            case What.SERVER_NOT_ALLOW:
                // the receiver does not allow its screen to be viewed
                showToast(R.string.screen_noshare);
                finish();
                break;
            case What.SERVER_SCREEN_STOP:
            case What.STOP_SERVER_SCREEN:
            case What.MSG_DISABLE_SERVER_SCREEN:
                // stopped by the receiver, or the host role was given up
                DebugLog.logVerbose("server screen closed by message " + what);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.back_imageView) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pictures are decoded only while this is not 0, so decoding resumes when the screen is
        // back in front.
        DeviceManager.serverScreenShown = 1;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared so no picture is decoded while another screen covers this one.
        DeviceManager.serverScreenShown = 0;
    }

    @Override
    protected void onDestroy() {
        DeviceManager.serverScreenShown = 0;
        if (screenPicManager != null) {
            final ScreenPicManager manager = screenPicManager;
            final Thread opener = openThread;
            // With the field cleared, a late ready message cannot start another connect.
            screenPicManager = null;
            // stopThreads waits for the refresh thread, so it runs off the main thread, after the
            // connect so that the socket it opens is closed too
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (opener != null) {
                            opener.join();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // The threads are stopped even if the wait for the connect was interrupted.
                    manager.stopThreads();
                }
            }).start();
        }
        super.onDestroy();
    }
}
