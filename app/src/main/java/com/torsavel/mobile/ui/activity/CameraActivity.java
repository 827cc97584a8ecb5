package com.torsavel.mobile.ui.activity;

import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.torsavel.mobile.R;
import com.torsavel.mobile.base.BaseActivity;
import com.torsavel.mobile.util.CameraManager;
import com.torsavel.mobile.util.DebugLog;

/**
 * Camera screen, opened by UserPermissionActivity (target 3) once the camera permission is there:
 * a live preview through CameraManager, with camera switch and flash.
 */
public class CameraActivity extends BaseActivity implements SurfaceHolder.Callback, View.OnClickListener {

    /** Size of the running preview; CameraManager sets them when it opens or switches a camera. */
    public static int previewWidth;
    public static int previewHeight;

    private Handler handler;
    private SurfaceView previewSurfaceView;
    private TextView flashButton;
    private CameraManager cameraManager;
    private int screenWidth;
    private int screenHeight;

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

        // CameraManager.setCameraParameters wants the long side first
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = Math.max(metrics.widthPixels, metrics.heightPixels);
        screenHeight = Math.min(metrics.widthPixels, metrics.heightPixels);
        cameraManager = CameraManager.getInstance();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        cameraManager.cameraFacing = 0;
        cameraManager.flashOn = Boolean.FALSE;
        if (cameraManager.openCamera(holder, null, displayOrientation(0), 0) == null) {
            DebugLog.logVerbose("camera could not be opened");
            finish();
            return;
        }
        DebugLog.logVerbose("preview " + previewWidth + "x" + previewHeight);
        flashButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        cameraManager.releaseCamera();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.back_imageView) {
            finish();
        } else if (id == R.id.btn_camera_switch) {
            if (cameraManager.flashOn) {
                cameraManager.turnOffFlashLight();
            }
            int facing = cameraManager.switchCamera(previewSurfaceView.getHolder(), null,
                    displayOrientation(1 - cameraManager.cameraFacing), screenWidth, screenHeight);
            if (facing == -1) {
                finish();
                return;
            }
            // only the back camera has a flash
            flashButton.setVisibility(cameraManager.isBackCamera() ? View.VISIBLE : View.GONE);
        } else if (id == R.id.btn_camera_flash) {
            if (cameraManager.flashOn) {
                cameraManager.turnOffFlashLight();
            } else {
                cameraManager.turnOnFlashLight();
            }
        }
    }

    /** Degrees to turn the preview of that camera so it stands upright on the screen. */
    private int displayOrientation(int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        try {
            Camera.getCameraInfo(cameraId, info);
        } catch (RuntimeException e) {
            return 90;
        }
        int degrees = getWindowManager().getDefaultDisplay().getRotation() * 90;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }
}
