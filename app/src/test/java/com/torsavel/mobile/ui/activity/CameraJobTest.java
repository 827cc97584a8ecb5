/*
 * Tests the camera screen against a Robolectric camera shadow that can refuse to open a chosen
 * camera id and that returns a real 64×48 JPEG when a picture is taken. openCamera grants the
 * permissions, opens the camera tile through the permission trampoline and creates the preview
 * surface. The tests then cast, push a preview frame, take a picture, and check for a locked box
 * and a busy camera. The shadow's static fields are shared between tests, so teardown resets them.
 */
package com.torsavel.mobile.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.widget.TextView;

import com.torsavel.mobile.Host;
import com.torsavel.mobile.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

/** Issue 12: the camera tile opens the preview; casting sends preview frames and a picture taken to the box. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraJobTest.PictureCamera.class)
public class CameraJobTest {

    /** The host's camera: Robolectric's stand-in, which also hands out a real JPEG when a picture is taken. */
    @Implements(Camera.class)
    public static class PictureCamera extends ShadowCamera {
        /**
         * Holds the shadow that most recently got a preview callback, so tests can push frames and
         * check previewing on the camera the activity is using.
         */
        static PictureCamera current;
        /** The id of a camera that another app holds, so opening it fails; -1 for none. */
        static int busy = -1;

        /**
         * Opening the id held in busy throws the exception the camera service raises. Any other id
         * opens through ShadowCamera.
         */
        @Implementation
        protected static Camera open(int id) {
            if (id == busy) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            return ShadowCamera.open(id);
        }

        @Implementation
        @Override
        protected void setPreviewCallback(Camera.PreviewCallback cb) {
            // The shadow records itself before delegating, so current always refers to the camera
            // that has an active callback.
            current = this;
            super.setPreviewCallback(cb);
        }

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                Camera.PictureCallback jpeg) {
            // A 64×48 red bitmap compressed at quality 80 gives the JPEG the box reports as "(JPEG
            // 64x48)".
            Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.RED);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.JPEG, 80, out);
            // Preview is stopped before the callbacks run, so the test can see the activity
            // restart it.
            stopPreview();
            shutter.onShutter();
            // The raw callback is never called. The JPEG callback gets the bytes and a null
            // Camera.
            jpeg.onPictureTaken(out.toByteArray(), null);
        }
    }

    @After
    public void tearDown() {
        // busy is static, so it is reset here to keep a busy camera from leaking into the next
        // test.
        PictureCamera.busy = -1;
        Host.stop();
    }

    private static CameraActivity openCamera(String... boxArgs) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Tapping the camera tile leads to UserPermissionActivity, which forwards to
        // CameraActivity through the next started intent.
        Intent permission = RemoteControlJobTest.openTile(R.string.function_carema, boxArgs);
        UserPermissionActivity trampoline = Robolectric.buildActivity(UserPermissionActivity.class, permission)
                .setup().get();
        Intent intent = shadowOf(trampoline).getNextStartedActivity();
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        SurfaceView preview = camera.findViewById(R.id.sv_camera_preview);
        // The surface callback is called directly so preview starts the way it would when the real
        // surface appears.
        camera.surfaceCreated(preview.getHolder()); // the host's surface appears
        assertTrue(PictureCamera.current.isPreviewing());
        return camera;
    }

    @Test
    public void previewAndPictureAreCastToTheBox() throws Exception {
        CameraActivity camera = openCamera();
        camera.findViewById(R.id.btn_camera_cast).performClick();
        final TextView cast = camera.findViewById(R.id.btn_camera_cast);
        assertTrue(Host.runUntil(() -> cast.getText().toString().equals(camera.getString(R.string.stop_screen)), 6000));
        // The frame is sized width × height × 3/2, a 12-bits-per-pixel YUV buffer. A 640×480
        // preview, for example, would need 460800 bytes.
        PictureCamera.current.invokePreviewCallback(
                new byte[CameraActivity.previewWidth * CameraActivity.previewHeight * 3 / 2]);
        // After this first frame, the box must log preview frame #1.
        assertTrue(RemoteControlJobTest.boxLogged("camera preview frame #1"));
        camera.findViewById(R.id.btn_camera_take).performClick();
        assertTrue(RemoteControlJobTest.boxLogged("camera picture taken"));
        assertTrue(RemoteControlJobTest.boxLogged("(JPEG 64x48)"));
        // Preview must be back on after the picture, because takePicture stopped it.
        assertTrue(Host.runUntil(() -> PictureCamera.current.isPreviewing(), 3000));
        // A second click on the same button stops casting, and its label goes back to label_cast.
        cast.performClick();
        assertTrue(RemoteControlJobTest.boxLogged("0xB7 camera cast stop"));
        assertTrue(Host.runUntil(() -> cast.getText().toString().equals(camera.getString(R.string.label_cast)), 3000));
    }

    @Test
    public void pictureWithoutCastFails() throws Exception {
        CameraActivity camera = openCamera();
        camera.findViewById(R.id.btn_camera_take).performClick();
        // Taking a picture without casting shows camera_cast_failed and leaves the preview
        // running.
        assertTrue(Host.runUntil(() -> camera.getString(R.string.camera_cast_failed)
                .equals(ShadowToast.getTextOfLatestToast()), 3000));
        assertTrue(PictureCamera.current.isPreviewing());
    }

    @Test
    public void lockedBoxRefusesTheCast() throws Exception {
        // With the box refusing because of lock, the lockmode_playing toast appears and the button
        // keeps its cast label.
        CameraActivity camera = openCamera("--refuse", "lock");
        camera.findViewById(R.id.btn_camera_cast).performClick();
        assertTrue(Host.runUntil(() -> camera.getString(R.string.lockmode_playing)
                .equals(ShadowToast.getTextOfLatestToast()), 6000));
        assertEquals(camera.getString(R.string.label_cast),
                ((TextView) camera.findViewById(R.id.btn_camera_cast)).getText().toString());
    }

    @Test
    public void busyFrontCameraClosesTheScreen() throws Exception {
        CameraActivity camera = openCamera();
        // Camera 1 is made busy, so the switch button's attempt to open it throws. The test
        // expects the screen to close.
        PictureCamera.busy = 1;
        camera.findViewById(R.id.btn_camera_switch).performClick();
        assertTrue(camera.isFinishing());
    }
}
