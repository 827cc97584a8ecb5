/*
 * Tests mirroring to the box and the MarkService overlay. The nested shadows form a frame loop:
 * HostProjectionManager turns a granted consent into a MediaProjection, and HostProjection paints
 * a new picture every 100 ms into the encoder's input surface. HostSurface then copies each
 * picture into a MediaCodec input buffer, and the encoder registered in setUp turns it into output
 * that the box logs as numbered frames. HostProjection.stopped is static and shared by these
 * shadows and the tests that check it. The mark tests need native graphics mode so drawn pixels
 * can be read back.
 */
package com.torsavel.mobile.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

import com.torsavel.box.ReceiverBox;
import com.torsavel.mobile.Host;
import com.torsavel.mobile.R;
import com.torsavel.mobile.base.DialogManager;
import com.torsavel.mobile.common.AppStatusManager;
import com.torsavel.mobile.common.DeviceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;

/**
 * Issue 7: mirror the screen to the box and draw marks. The host's part (nested shadows below) is
 * what a phone's system gives the app: the capture consent and MediaProjection, the compositor that
 * draws the screen into the projection's virtual display, and the hardware H.264 encoder.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {MirrorJobTest.HostProjectionManager.class, MirrorJobTest.HostProjection.class,
        MirrorJobTest.HostEncoder.class})
public class MirrorJobTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        // The host's encoder "compresses" by marking each input as an H.264 access unit.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(16384, 16384,
                (in, out) -> out.put(in).put(0, (byte) 0).put(1, (byte) 0).put(2, (byte) 0).put(3, (byte) 1)));
        ReceiverBox.LOG.clear();
        DeviceManager.selectedIp = null;
        DeviceManager.pinCode = 1;
        AppStatusManager.setAppStatus(AppStatusManager.EnumAppStatus.free);
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    private MainActivity startApp(String... boxArgs) throws Exception {
        Host.startBox(boxArgs);
        Host.startUdpService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Any selected box and a fully opaque mirror tile are awaited before a test presses
        // anything.
        assertTrue(Host.runUntil(() -> DeviceManager.selectedIp != null
                && activity.findViewById(R.id.ll_mirror_func).getAlpha() == 1.0f, 15000));
        return activity;
    }

    /** Presses the mirror button and gives consent in the system's capture prompt. */
    private void pressMirrorAndConsent(MainActivity activity) {
        activity.findViewById(R.id.screen_projection_control_textView).performClick();
        // Robolectric records the start-for-result instead of showing a screen, and its intent is
        // the consent prompt.
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        // RESULT_OK with non-null data is what HostProjectionManager.getMediaProjection needs to
        // give a projection instead of null.
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, new Intent("consent"));
    }

    private void enterPin(String pin) {
        Host.run(300);
        // The dialog is given time to appear first; the PIN field is reached through
        // DialogManager's static reference, and the latest dialog's OK button submits it.
        DialogManager.pinCodeInput.setText(pin);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
    }

    private static String screenState(Activity activity) {
        return ((android.widget.TextView) activity.findViewById(R.id.screen_projection_state_textView)).getText()
                .toString();
    }

    @Test
    public void mirrorStartsWithPinStreamsAndStopsFromMainActivity() throws Exception {
        MainActivity activity = startApp("--pin", "1234");
        pressMirrorAndConsent(activity);
        enterPin("1234");

        // The loop paints one picture per 100 ms, so frame #3 takes at least about 300 ms of run
        // time.
        assertTrue(Host.runUntil(() -> Host.boxGot("mirror start pin=1234"), 5000));
        assertTrue(Host.runUntil(() -> Host.boxGot("mirror frame #3"), 8000));
        assertTrue(Host.runUntil(() -> "Screen is being shared".equals(screenState(activity)), 5000));
        assertEquals("Screen sharing started", ShadowToast.getTextOfLatestToast());
        // getAllStartedServices lists every startService call, so this shows MarkService was
        // started with the mirror.
        assertTrue(shadowOf(app).getAllStartedServices().stream()
                .anyMatch(i -> MarkService.class.getName().equals(i.getComponent().getClassName())));

        activity.findViewById(R.id.screen_projection_control_textView).performClick();
        assertTrue(Host.runUntil(() -> Host.boxGot("0xB3 mirror stop"), 5000));
        assertTrue(Host.runUntil(() -> "Screen is not shared".equals(screenState(activity)), 5000));
        assertTrue(AppStatusManager.isFree());
        // getNextStoppedService returns the first recorded stop, so MarkService must be the first
        // service stopped.
        assertEquals(MarkService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The flag is set only by HostProjection.stop, so it shows the app released the
        // projection.
        assertTrue(HostProjection.stopped);
    }

    @Test
    public void wrongPinShowsItsMessageAndEndsTheStart() throws Exception {
        MainActivity activity = startApp("--pin", "1234");
        pressMirrorAndConsent(activity);
        enterPin("4321");

        // The box refuses the PIN, and the app must then show the toast, reset the state and free
        // the status.
        assertTrue(Host.runUntil(() -> Host.boxGot("REFUSED: pin"), 5000));
        assertTrue(Host.runUntil(() -> "Wrong PIN code".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(Host.runUntil(() -> "Screen is not shared".equals(screenState(activity)), 5000));
        assertTrue(AppStatusManager.isFree());
        assertFalse(Host.boxGot("mirror stream opened"));
    }

    @Test
    public void shareLimitRefusalReturnsTheScreenToNotShared() throws Exception {
        // Without --pin, the box refuses the start for its limit, so no PIN dialog takes part.
        MainActivity activity = startApp("--refuse", "limit");
        pressMirrorAndConsent(activity);

        assertTrue(Host.runUntil(() -> Host.boxGot("REFUSED: limit"), 5000));
        assertTrue(Host.runUntil(() -> "Screen is not shared".equals(screenState(activity))
                && activity.findViewById(R.id.screen_projection_control_textView).isClickable(), 5000));
        assertTrue(AppStatusManager.isFree());
        assertTrue(HostProjection.stopped);
        assertTrue(Host.runUntil(() -> DialogManager.getCurrentDialogIndex() == 5, 3000)); // 4104's dialog
        DialogManager.dismissCurrentDialog();
    }

    @Test
    public void oemBroadcastsStartReportAndStopTheMirror() throws Exception {
        startApp();
        // The app answers this action by starting MirrorActivity, which is only recorded, so the
        // test builds it from that intent to run its flow.
        app.sendBroadcast(new Intent("com.torsavel.mobile.action.start_mirror"));
        Host.run(200);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MirrorActivity.class.getName(), started.getComponent().getClassName());
        MirrorActivity mirror = Robolectric.buildActivity(MirrorActivity.class, started).setup().get();
        Intent prompt = shadowOf(mirror).getNextStartedActivityForResult().intent;
        shadowOf(mirror).receiveResult(prompt, Activity.RESULT_OK, new Intent("consent"));

        assertTrue(Host.runUntil(() -> Host.boxGot("mirror frame #2"), 8000));
        // The play status is 1 while the mirror runs and 0 after the stop broadcast.
        assertEquals(1, playStatus());

        app.sendBroadcast(new Intent("com.torsavel.mobile.action.stop_mirror"));
        assertTrue(Host.runUntil(() -> Host.boxGot("0xB3 mirror stop"), 5000));
        assertTrue(Host.runUntil(() -> AppStatusManager.isFree(), 5000));
        assertEquals(0, playStatus());
        assertTrue(HostProjection.stopped);
    }

    @Test
    public void oemStartWaitsForTheOverlayPermissionThenForTheConsent() throws Exception {
        startApp();
        // With the overlay permission off, MirrorActivity first asks for it through a settings
        // screen started for result.
        ShadowSettings.setCanDrawOverlays(false);
        app.sendBroadcast(new Intent("com.torsavel.mobile.action.start_mirror"));
        Host.run(200);
        MirrorActivity mirror = Robolectric.buildActivity(MirrorActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        Intent settings = shadowOf(mirror).getNextStartedActivityForResult().intent;
        ShadowSettings.setCanDrawOverlays(true);
        // The permission is granted before the result comes back as CANCELED, yet the flow goes
        // on. So MirrorActivity goes by the permission itself rather than by the result code.
        shadowOf(mirror).receiveResult(settings, Activity.RESULT_CANCELED, null);
        Host.run(100);
        // It is still open because it now asks for capture consent.
        assertFalse(mirror.isFinishing());
        Intent prompt = shadowOf(mirror).getNextStartedActivityForResult().intent;
        shadowOf(mirror).receiveResult(prompt, Activity.RESULT_OK, new Intent("consent"));
        assertTrue(Host.runUntil(() -> Host.boxGot("mirror frame #2"), 8000));
        assertTrue(mirror.isFinishing());
    }

    /** Asks for the play status by the OEM broadcast and returns the answer's value. */
    private int playStatus() {
        // Earlier broadcasts are cleared so that findFirst finds this request's answer and not an
        // older one.
        shadowOf(app).clearBroadcastIntents();
        app.sendBroadcast(new Intent("com.torsavel.mobile.action.get_play_status1"));
        Host.run(100);
        // The method returns -1 if the answer lacks the extra, and get throws if no answer
        // broadcast came at all.
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.torsavel.mobile.action.get_play_status2".equals(i.getAction())).findFirst().get()
                .getIntExtra("get_play_status", -1);
    }

    @Test
    public void markPanelDrawsAStrokeInTheChosenColour() {
        MarkService service = Robolectric.buildService(MarkService.class).create().startCommand(0, 1).get();
        service.showMark();
        service.panelLayout.findViewById(R.id.btn_color_blue).performClick();
        View panel = service.panelLayout;
        // The panel is in no laid-out window here, so it is measured and laid out by hand at 400
        // by 400 before touches can land at real coordinates.
        panel.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        panel.layout(0, 0, 400, 400);
        // This is a horizontal stroke at y=100 from x=50 to x=250, sent as down, move and up.
        float[][] stroke = {{50, 100}, {150, 100}, {250, 100}};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            service.paintView.dispatchTouchEvent(MotionEvent.obtain(0, i, actions[i], stroke[i][0], stroke[i][1], 0));
        }
        Bitmap shot = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        service.paintView.draw(new Canvas(shot));
        // (150, 100) lies on the stroke and is blue, while (150, 300) is 200 pixels below it and
        // fully transparent, so only the stroke is painted.
        assertEquals(Color.BLUE, shot.getPixel(150, 100));
        assertEquals(0, Color.alpha(shot.getPixel(150, 300)));
    }

    @Test
    public void aFingerOnTheMarkButtonTogglesMarkingAndDragsTheBar() {
        MarkService service = Robolectric.buildService(MarkService.class).create().startCommand(0, 1).get();
        // Runs work posted to the main looper when the service started, before the finger
        // gestures.
        shadowOf(Looper.getMainLooper()).idle();
        // With 0 as the last argument, each finger toggles marking; with 100, the bar moves down
        // past 50 and marking is left off.
        Host.finger(service.buttonsLayout, service.startMarkButton, 0);
        assertTrue(service.isMarking);
        Host.finger(service.buttonsLayout, service.startMarkButton, 0);
        assertFalse(service.isMarking);
        Host.finger(service.buttonsLayout, service.startMarkButton, 100);
        assertTrue(service.buttonsLayoutParams.y > 50);
        assertFalse(service.isMarking);
    }

    @Test
    public void markWindowsAreAddedOnceAndARotationBeforeThemChangesNothing() {
        ServiceController<MarkService> controller = Robolectric.buildService(MarkService.class).create();
        // A rotation arrives before startCommand, while no window has been added; it must not fail
        // or add them.
        controller.get().onConfigurationChanged(new Configuration(app.getResources().getConfiguration()));
        controller.startCommand(0, 1);
        View first = controller.get().buttonsLayout;
        // A second start is followed by destroy: the layout made by the first start must end with
        // no parent, so it was added once and removed on destroy.
        controller.startCommand(0, 2).destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(first.getParent());
    }

    // ------------------------------------------------------------ the host's part

    /** The system's capture consent: a granted prompt gives a projection. */
    @Implements(MediaProjectionManager.class)
    public static class HostProjectionManager {
        @Implementation
        protected Intent createScreenCaptureIntent() {
            return new Intent("android.media.projection.CAPTURE_CONSENT");
        }

        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent data) {
            // stopped is static, so it is reset for each new projection; otherwise a stop from an
            // earlier test would end the new frame loop at once.
            HostProjection.stopped = false;
            // A cancelled result or one with no data gives null.
            return resultCode == Activity.RESULT_OK && data != null ? Shadow.newInstanceOf(MediaProjection.class) : null;
        }
    }

    /** The projection: makes the virtual display and composes a picture of the screen into its surface. */
    @Implements(MediaProjection.class)
    public static class HostProjection {
        /**
         * The field is volatile, so a stop from any thread is seen by the frame loop on the main
         * looper.
         */
        static volatile boolean stopped;

        @Implementation
        protected void registerCallback(MediaProjection.Callback callback, Handler handler) {
        }

        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                Surface surface, VirtualDisplay.Callback callback, Handler handler) {
            Handler main = new Handler(Looper.getMainLooper());
            main.post(new Runnable() {
                // Counts pictures: even counts paint dark gray and odd ones light gray, so each
                // frame differs from the last (0 dark, 1 light, 2 dark).
                int n;

                @Override
                public void run() {
                    // The cast assumes the surface came from HostEncoder.createInputSurface. Once
                    // the projection stops or the surface is released, the runnable returns
                    // without reposting, which ends the loop.
                    if (stopped || ((HostSurface) surface).released) return;
                    Canvas canvas = surface.lockCanvas(null);
                    canvas.drawColor(n++ % 2 == 0 ? Color.DKGRAY : Color.LTGRAY);
                    surface.unlockCanvasAndPost(canvas);
                    main.postDelayed(this, 100);
                }
            });
            return RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class)
                    .createVirtualDisplay(name, width, height, dpi, surface, flags);
        }

        @Implementation
        protected void stop() {
            stopped = true;
        }
    }

    /** The hardware encoder: what is drawn into its input surface becomes an input frame. */
    @Implements(MediaCodec.class)
    public static class HostEncoder extends ShadowMediaCodec {
        @RealObject
        MediaCodec codec;

        @Implementation
        protected Surface createInputSurface() {
            // The surface is bound to the real codec, so pictures drawn on it become that codec's
            // input buffers.
            return new HostSurface(codec);
        }
    }

    static class HostSurface extends Surface {
        final MediaCodec codec;
        /**
         * Each picture is 64 × 36 × 4 = 9216 bytes, within the 16384-byte input buffers set in
         * setUp.
         */
        final Bitmap picture = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        volatile boolean released;

        HostSurface(MediaCodec codec) {
            this.codec = codec;
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            // The dirty rectangle is ignored, and each canvas draws over the same bitmap in full.
            return new Canvas(picture);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            try {
                // A timeout of 0 does not wait: with no free input buffer the index is negative
                // and the picture is dropped.
                int index = codec.dequeueInputBuffer(0);
                if (index >= 0) {
                    ByteBuffer in = codec.getInputBuffer(index);
                    // copyPixelsToBuffer advances the buffer's position, so in.position() is the
                    // byte count written, 9216 for this bitmap.
                    picture.copyPixelsToBuffer(in);
                    codec.queueInputBuffer(index, 0, in.position(), System.nanoTime() / 1000, 0);
                }
            } catch (IllegalStateException notStartedOrReleased) {
                // the encoder is not running: the frame is dropped, as a real input surface does
            }
        }

        @Override
        public void release() {
            // Only marks the surface, so the frame loop ends on its next tick.
            released = true;
        }
    }
}
