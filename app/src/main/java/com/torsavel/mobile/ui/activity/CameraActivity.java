/*
 * The preview surface's lifecycle drives the camera: surfaceCreated opens it through the shared
 * CameraManager and surfaceDestroyed releases it, while clicks, the zoom bar and preview taps call
 * the same manager. A cast runs while castSender is non-null; the cast button only sends a start
 * request, and the CAMERA_PLAY_OK reply carrying the port creates and starts the sender thread.
 * Preview and picture callbacks hand JPEG bytes to that thread's queue, and the thread reports
 * back through HandlerManager messages keyed by this class's hash code, which arrive in
 * handleMessages.
 */
package com.torsavel.mobile.ui.activity;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torsavel.mobile.R;
import com.torsavel.mobile.base.BaseActivity;
import com.torsavel.mobile.base.HandlerManager;
import com.torsavel.mobile.common.DeviceManager;
import com.torsavel.mobile.common.What;
import com.torsavel.mobile.ui.ClientApplication;
import com.torsavel.mobile.util.CameraManager;
import com.torsavel.mobile.util.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Camera screen, opened by UserPermissionActivity (target 3) once the camera permission is there:
 * a live preview through CameraManager, with camera switch, zoom, tap to focus, flash and taking a
 * picture. Cast asks the selected box to show the camera (4250 brings its stream port); preview
 * frames then go there as JPEG, at most five a second, and a picture taken goes there too (4249
 * once sent, 4231 when it cannot be); 4227 ends the cast.
 */
public class CameraActivity extends BaseActivity implements SurfaceHolder.Callback, View.OnClickListener,
        Camera.PreviewCallback {

    /** Size of the running preview; CameraManager sets them when it opens or switches a camera. */
    public static int previewWidth;
    public static int previewHeight;

    private Handler handler;
    private SurfaceView previewSurfaceView;
    private TextView flashButton;
    private CameraManager cameraManager;
    /**
     * Long and short side of the display in pixels, whatever the current orientation; switchCamera
     * receives them.
     */
    private int screenWidth;
    private int screenHeight;
    private TextView castButton;
    private SeekBar zoomSeekBar;
    /**
     * Camera callbacks copy this into a local first, so a stopCast between their check and their
     * use cannot turn it null under them.
     */
    private CastSender castSender;
    /**
     * Uptime of the last frame handed to the sender, used for the 200 ms throttle.
     */
    private long lastFrameTime;

    @Override
    public void initHandler() {
        handler = getHandler();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        findViewById(R.id.back_imageView).setOnClickListener(this);
        findViewById(R.id.setting_imageView).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.title_textView)).setText(R.string.function_carema);
        findViewById(R.id.btn_camera_switch).setOnClickListener(this);
        flashButton = (TextView) findViewById(R.id.btn_camera_flash);
        flashButton.setOnClickListener(this);
        previewSurfaceView = (SurfaceView) findViewById(R.id.sv_camera_preview);
        previewSurfaceView.getHolder().addCallback(this);
        findViewById(R.id.btn_camera_take).setOnClickListener(this);
        castButton = (TextView) findViewById(R.id.btn_camera_cast);
        castButton.setOnClickListener(this);
        zoomSeekBar = (SeekBar) findViewById(R.id.sb_camera_zoom);
        zoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                cameraManager.setZoom(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        previewSurfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the lift counts, and a zero-sized view is skipped so nothing divides by
                // zero; the view's centre maps to (0, 0), and a tap at x 270 of 1080 gives -500.
                if (event.getAction() == MotionEvent.ACTION_UP && v.getWidth() > 0 && v.getHeight() > 0) {
                    // focus areas are in the camera's -1000..1000 space
                    cameraManager.focusAt(new Point((int) (event.getX() * 2000 / v.getWidth()) - 1000,
                            (int) (event.getY() * 2000 / v.getHeight()) - 1000), null);
                    v.performClick();
                }
                // Consuming every event keeps the rest of the gesture, ACTION_UP included, coming
                // to this listener.
                return true;
            }
        });

        // CameraManager.setCameraParameters wants the long side first
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = Math.max(metrics.widthPixels, metrics.heightPixels);
        screenHeight = Math.min(metrics.widthPixels, metrics.heightPixels);
        cameraManager = CameraManager.getInstance();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Each new surface starts again on facing 0 with the flash off.
        cameraManager.cameraFacing = 0;
        cameraManager.flashOn = Boolean.FALSE;
        // A null result means the camera could not be opened, and the screen closes.
        if (cameraManager.openCamera(holder, this, displayOrientation(0), 0) == null) {
            DebugLog.logVerbose("camera could not be opened");
            finish();
            return;
        }
        DebugLog.logVerbose("preview " + previewWidth + "x" + previewHeight);
        flashButton.setVisibility(View.VISIBLE);
        showZoom();
    }

    private void showZoom() {
        int maxZoom = cameraManager.getMaxZoom();
        // A camera without zoom reports 0 or less, so the bar is hidden and its max kept
        // non-negative.
        zoomSeekBar.setVisibility(maxZoom > 0 ? View.VISIBLE : View.GONE);
        zoomSeekBar.setMax(Math.max(maxZoom, 0));
        zoomSeekBar.setProgress(0);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        CastSender sender = castSender;
        // A frame is dropped when no cast runs or when under 200 ms of uptime have passed since
        // the last one; encoding happens only after these checks.
        if (sender == null || data == null || SystemClock.uptimeMillis() - lastFrameTime < 200) {
            return;
        }
        lastFrameTime = SystemClock.uptimeMillis();
        sender.offer(nv21ToJpeg(data, previewWidth, previewHeight), false);
    }

    /** The preview's NV21 frame (Y plane, then interleaved V/U at half size) as a JPEG. */
    static byte[] nv21ToJpeg(byte[] nv21, int width, int height) {
        // Each pixel pairs its own luma with the V/U pair shared by its 2x2 block: for width 4 and
        // height 2, pixel (3, 1) reads V at 8 + 0 * 4 + 2 = 10 and U at 11. The array must hold at
        // least width * height * 3 / 2 bytes.
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = nv21[y * width + x] & 0xFF;
                int uv = width * height + (y >> 1) * width + (x & ~1);
                int v = (nv21[uv] & 0xFF) - 128, u = (nv21[uv + 1] & 0xFF) - 128;
                // Chroma is centred on 128 before the factors apply, and clamp brings each channel
                // back into 0..255.
                int r = clamp(luma + 1.402f * v), g = clamp(luma - 0.344f * u - 0.714f * v), b = clamp(luma + 1.772f * u);
                argb[y * width + x] = 0xFF000000 | r << 16 | g << 8 | b;
            }
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 70, jpeg);
        return jpeg.toByteArray();
    }

    private static int clamp(float value) {
        // Truncates toward zero, then limits to 0..255: -3.2 gives 0 and 261.7 gives 255.
        return Math.max(0, Math.min(255, (int) value));
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera is freed whenever the surface goes, and surfaceCreated opens it again when a
        // new one comes.
        cameraManager.releaseCamera();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.back_imageView) {
            finish();
        } else if (id == R.id.btn_camera_switch) {
            // The flash is turned off before the switch so that the flag does not stay on for the
            // other camera.
            if (cameraManager.flashOn) {
                cameraManager.turnOffFlashLight();
            }
            // 1 - cameraFacing is the camera being switched to, so its orientation is used; a
            // result of -1 means the switch failed, and the screen closes.
            int facing = cameraManager.switchCamera(previewSurfaceView.getHolder(), this,
                    displayOrientation(1 - cameraManager.cameraFacing), screenWidth, screenHeight);
            if (facing == -1) {
                finish();
                return;
            }
            // only the back camera has a flash
            flashButton.setVisibility(cameraManager.isBackCamera() ? View.VISIBLE : View.GONE);
            showZoom();
        } else if (id == R.id.btn_camera_flash) {
            if (cameraManager.flashOn) {
                cameraManager.turnOffFlashLight();
            } else {
                cameraManager.turnOnFlashLight();
            }
        } else if (id == R.id.btn_camera_take) {
            cameraManager.takePicture(this, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    CastSender sender = castSender;
                    // With no cast running or no picture data, the failure message is sent, which
                    // shows a toast and restarts the preview.
                    if (sender == null || data == null || data.length == 0) {
                        HandlerManager.getInstance().sendEmptyMessage(CameraActivity.class.hashCode(), What.CAMERA_PHOTO_PLAY_FAILED);
                    } else {
                        sender.offer(data, true);
                    }
                }
            });
        } else if (id == R.id.btn_camera_cast) {
            if (castSender == null) {
                // Only a request: castSender is made later, when CAMERA_PLAY_OK arrives with the
                // port.
                ClientApplication.getInstance().udpService.sendCameraStart(DeviceManager.selectedIp, previewWidth,
                        previewHeight);
            } else {
                ClientApplication.getInstance().udpService.sendCameraStop(DeviceManager.selectedIp);
                stopCast();
            }
        }
    }

    @Override
    public void handleMessages(Message msg, int what) {
        super.handleMessages(msg, what);
        switch (what) {
            case What.CAMERA_PLAY_OK:
                // the box shows the camera; arg1 is its stream port
                if (castSender == null && !isFinishing()) {
                    castSender = new CastSender(DeviceManager.selectedIp, msg.arg1);
                    castSender.start();
                    castButton.setText(R.string.stop_screen);
                }
                break;
            case What.CAMERA_PLAY_STOP:
                // Sent by the sender thread when its connection ends while it was still meant to
                // run.
                stopCast();
                break;
            case What.REFUSE_PLAY_BY_LOCK_MODE:
                showToast(getString(R.string.lockmode_playing));
                break;
            case What.REFUSE_PLAY_BY_MASTER_PAPA_MODE:
                showToast(getString(R.string.masterpapa_playing));
                break;
            case What.CAMERA_PHOTO_PLAY_FAILED:
                showToast(R.string.camera_cast_failed);
                // The preview is restarted so the camera keeps going after a failed picture.
                cameraManager.startPreview(this);
                break;
            case 4249:
                // the picture is on the box; the preview (stopped by takePicture) goes on
                cameraManager.startPreview(this);
                break;
            default:
                break;
        }
    }

    private void stopCast() {
        if (castSender != null) {
            // halt stops the thread and closes its socket; nulling the field makes the camera
            // callbacks stop offering frames.
            castSender.halt();
            castSender = null;
        }
        castButton.setText(R.string.label_cast);
    }

    @Override
    protected void onDestroy() {
        // The box is told to stop only if a cast is running.
        if (castSender != null) {
            ClientApplication.getInstance().udpService.sendCameraStop(DeviceManager.selectedIp);
            stopCast();
        }
        super.onDestroy();
    }

    /**
     * Sends camera frames to the box's stream port: 14-byte header (00 00 00 00 00 01, u32 length,
     * byte 10 = 1 for a picture taken), then the JPEG. A preview frame is dropped while another waits.
     */
    final class CastSender extends Thread {
        private final String ip;
        private final int port;
        /**
         * Room for four frames; preview frames go only into an empty queue, so the other places
         * hold pictures.
         */
        private final BlockingQueue<byte[]> frames = new ArrayBlockingQueue<byte[]>(4);
        /**
         * volatile so the loop sees halt, called from another thread; after halt the thread
         * reports no failures.
         */
        private volatile boolean running = true;
        private Socket socket;

        CastSender(String ip, int port) {
            super("CameraActivity-cast");
            this.ip = ip;
            this.port = port;
        }

        void offer(byte[] jpeg, boolean picture) {
            // A preview frame waits for an empty queue, while a picture is queued whenever there
            // is room.
            if (!picture && !frames.isEmpty()) {
                return;
            }
            byte[] frame = new byte[14 + jpeg.length];
            // Bytes 0 to 4 stay 0 and the length goes little-endian into bytes 6 to 9, so 1000
            // bytes (0x3E8) become E8 03 00 00; bytes 11 to 13 stay 0.
            frame[5] = 1;
            frame[6] = (byte) jpeg.length;
            frame[7] = (byte) (jpeg.length >> 8);
            frame[8] = (byte) (jpeg.length >> 16);
            frame[9] = (byte) (jpeg.length >> 24);
            frame[10] = (byte) (picture ? 1 : 0);
            System.arraycopy(jpeg, 0, frame, 14, jpeg.length);
            // A picture that does not fit into the full queue is reported as failed at once; a
            // dropped preview frame is not reported.
            if (!frames.offer(frame) && picture) {
                HandlerManager.getInstance().sendEmptyMessage(CameraActivity.class.hashCode(), What.CAMERA_PHOTO_PLAY_FAILED);
            }
        }

        void halt() {
            running = false;
            // interrupt wakes a take waiting on the queue, and closing the socket makes a blocked
            // write fail, so run ends soon after.
            interrupt();
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (Exception ignored) {
            }
        }

        @Override
        public void run() {
            // Holds the frame being sent and is null between sends, so the catch can tell whether
            // a picture was lost.
            byte[] frame = null;
            try {
                socket = new Socket(ip, port);
                OutputStream out = socket.getOutputStream();
                while (running) {
                    frame = frames.take();
                    out.write(frame);
                    // Byte 10 marks a picture; once it is written, the activity gets 4249 and
                    // restarts the preview.
                    if (frame[10] == 1) {
                        HandlerManager.getInstance().sendEmptyMessage(CameraActivity.class.hashCode(), 4249);
                    }
                    frame = null;
                }
            } catch (Exception e) {
                DebugLog.logVerbose("camera cast to " + ip + ":" + port + " ended: " + e);
                // A failure after halt stays quiet; otherwise a picture cut off while writing is
                // reported as failed, and then the cast is stopped.
                if (running && frame != null && frame[10] == 1) {
                    HandlerManager.getInstance().sendEmptyMessage(CameraActivity.class.hashCode(), What.CAMERA_PHOTO_PLAY_FAILED);
                }
                if (running) {
                    HandlerManager.getInstance().sendEmptyMessage(CameraActivity.class.hashCode(), What.CAMERA_PLAY_STOP);
                }
            }
        }
    }

    /** Degrees to turn the preview of that camera so it stands upright on the screen. */
    private int displayOrientation(int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        try {
            Camera.getCameraInfo(cameraId, info);
        } catch (RuntimeException e) {
            // Without camera info, 90 degrees is used.
            return 90;
        }
        // getRotation gives 0 to 3 quarter turns, turned here into degrees.
        int degrees = getWindowManager().getDefaultDisplay().getRotation() * 90;
        // The front camera's preview is mirrored, so its angle is worked out the other way:
        // orientation 270 at rotation 0 gives 90. For the back camera, orientation 90 at rotation
        // 90 gives 0.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }
}
