/*
 * Tests the remote-control screen against the box. openTile is the shared start, also used by
 * PinBoxTest: it starts the box and MainActivity, waits for the connected selection, taps a tile
 * and returns the intent the tap started, from which each test builds RemoteControlActivity. touch
 * and drag feed raw touch events and run the looper after each one, and boxLogged waits for a line
 * in the box's log. Together they check keys, touch and mouse pads, the apps grid, the keyboard
 * screen, custom keys, a locked box and the release of the sender thread and socket on close.
 */
package com.torsavel.mobile.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.torsavel.box.ReceiverBox;
import com.torsavel.mobile.Host;
import com.torsavel.mobile.R;
import com.torsavel.mobile.bean.NamedValue;
import com.torsavel.mobile.common.DeviceManager;
import com.torsavel.mobile.util.TransmitPrefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Issue 11: the remote tile, keys, touch and mouse pads, the apps tab and the keyboard, against the box. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RemoteControlJobTest {

    @After
    public void tearDown() {
        Host.stop();
    }

    /** Starts the box and the app, waits until MainActivity is connected to the box, taps the tile, stops the main screen. */
    static Intent openTile(int tileText, String... boxArgs) throws Exception {
        // The log is cleared before the box starts, so only this test's lines can match boxLogged.
        ReceiverBox.LOG.clear();
        Host.startBox(boxArgs);
        Host.startUdpService();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity main = controller.get();
        assertTrue(Host.runUntil(() -> "127.0.0.1".equals(DeviceManager.selectedIp)
                && main.findViewById(R.id.ll_mirror_func).getAlpha() == 1f, 15000));
        main.onFunctionClick(new NamedValue(main.getString(tileText), 0));
        // The tile's screen covers the main screen, which Android then stops.
        controller.pause().stop();
        // Robolectric records the start instead of running it, so callers build the activity from
        // this intent.
        return shadowOf(main).getNextStartedActivity();
    }

    static boolean boxLogged(final String text) throws Exception {
        // Every box-log wait in these tests uses the same fixed bound of 6000.
        return Host.runUntil(() -> Host.boxGot(text), 6000);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        // Posted work runs for 120 ms after each event, so the screen's handlers and sends keep up
        // with the gesture.
        Host.run(120);
    }

    private static void drag(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 20, 20);
        // The move is 40 right and 20 down from the down point.
        touch(view, MotionEvent.ACTION_MOVE, 60, 40);
        touch(view, MotionEvent.ACTION_UP, 60, 40);
    }

    @Test
    public void keysPadsAppsAndKeyboardReachTheBox() throws Exception {
        Intent intent = openTile(R.string.function_remote);
        assertEquals(RemoteControlActivity.class.getName(), intent.getComponent().getClassName());
        final RemoteControlActivity remote = Robolectric.buildActivity(RemoteControlActivity.class, intent).setup().get();
        final ProgressBar volume = remote.findViewById(R.id.progressbar_vol);
        // Waiting for a max of 15 lets the test go on only once the box's volume range has been
        // applied.
        assertTrue(Host.runUntil(() -> volume.getMax() == 15, 6000));
        assertTrue(boxLogged("0xE1 remote control"));

        remote.findViewById(R.id.btn_mouse_mode).performClick();
        drag(remote.findViewById(R.id.mouse_pad));
        assertTrue(boxLogged("air mouse AIRMOUSEEVNET"));
        remote.findViewById(R.id.btn_touch_mode).performClick();
        drag(remote.findViewById(R.id.touch_pad));
        // action=2 is MotionEvent.ACTION_MOVE, from the middle step of drag.
        assertTrue(boxLogged("0xE5 touch mode=0 pointers=1 action=2"));
        remote.findViewById(R.id.btn_key_mode).performClick();
        remote.findViewById(R.id.keycode_dpad_up).performClick();
        remote.findViewById(R.id.btn_key_home).performClick();
        remote.findViewById(R.id.btn_vol_up).performClick();
        assertTrue(boxLogged("key 12 UP"));
        assertTrue(boxLogged("key 1 HOME"));
        assertTrue(boxLogged("key 15 VOL+"));

        remote.findViewById(R.id.btn_get_apps).performClick();
        final GridView grid = remote.findViewById(R.id.app_grid);
        // Two children mean the grid has drawn both apps the box listed.
        assertTrue(Host.runUntil(() -> grid.getAdapter() != null && grid.getChildCount() == 2, 8000));
        String screen = Host.screen(remote, new File("target/remote-apps.png"));
        assertTrue(screen, screen.contains("Stand-in Player") && screen.contains("Stand-in Browser"));
        assertTrue(((ImageView) grid.getChildAt(0).findViewById(R.id.app_icon)).getDrawable() != null);
        // Position 1 is the second app, whose package the box logs at launch.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        assertTrue(boxLogged("0xE9 launch app com.torsavel.box.browser"));

        remote.findViewById(R.id.btn_keyboard).performClick();
        Intent keys = shadowOf(remote).getNextStartedActivity();
        KeyboardActivity keyboard = Robolectric.buildActivity(KeyboardActivity.class, keys).setup().get();
        EditText input = keyboard.findViewById(R.id.et_keyboard_input);
        input.setText("hey");
        // Deleting index 2 from "hey" gives "he", and the append gives "he!", the text the box
        // must log with ENTER.
        input.getText().delete(2, 3);
        input.getText().append("!");
        // Done on the input sends the text and closes the keyboard screen.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(boxLogged("key 21 ENTER text entered \"he!\""));
        assertTrue(keyboard.isFinishing());
    }

    @Test
    public void longPressOnCustomKeySavesAnApp() throws Exception {
        Intent intent = openTile(R.string.function_remote);
        RemoteControlActivity remote = Robolectric.buildActivity(RemoteControlActivity.class, intent).setup().get();
        remote.findViewById(R.id.btn_key_mode).performClick();
        View custom1 = remote.findViewById(R.id.keycode_dpad_custom1);
        custom1.performLongClick();
        final GridView grid = remote.appPopup.getContentView().findViewById(R.id.app_grid);
        assertTrue(Host.runUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2, 8000));
        // Choosing item 0 stores it for custom key 1 as the name and package joined by a bar.
        grid.performItemClick(null, 0, 0);
        assertEquals("Stand-in Player|com.torsavel.box.player", TransmitPrefs.getValue("custom_btn1", ""));
        assertFalse(remote.appPopup.isShowing());
        // A long press on the key that now holds an app chooses anew and launches nothing.
        touch(custom1, MotionEvent.ACTION_DOWN, 5, 5);
        // The touch is held 700 ms between down and up, so the touch path sees a long press and
        // not a tap.
        Host.run(700);
        touch(custom1, MotionEvent.ACTION_UP, 5, 5);
        assertTrue(remote.appPopup.isShowing());
        // Extra time lets a launch, if one were sent, reach the box log before the check.
        Host.run(500);
        assertFalse(Host.boxGot("0xE9 launch app"));
        // A plain click on a key that holds an app launches its package.
        custom1.performClick();
        assertTrue(boxLogged("0xE9 launch app com.torsavel.box.player"));
    }

    @Test
    public void lockedBoxClosesTheScreen() throws Exception {
        Intent intent = openTile(R.string.function_remote, "--refuse", "lock");
        final RemoteControlActivity remote = Robolectric.buildActivity(RemoteControlActivity.class, intent).setup().get();
        // The box refuses with lock, so the screen must finish itself and show lockmode_playing.
        assertTrue(Host.runUntil(remote::isFinishing, 6000));
        assertEquals(remote.getString(R.string.lockmode_playing), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closingReleasesSenderAndSocket() throws Exception {
        Intent intent = openTile(R.string.function_remote);
        ActivityController<RemoteControlActivity> controller =
                Robolectric.buildActivity(RemoteControlActivity.class, intent).setup();
        RemoteControlActivity remote = controller.get();
        // Runs the full close down to destroy, which must release the sender thread and the
        // socket.
        controller.pause().stop().destroy();
        // join bounds the wait at 2000 ms, so a sender that never ends fails the next check
        // instead of hanging the test.
        remote.touchSenderThread.join(2000);
        assertFalse(remote.touchSenderThread.isAlive());
        assertTrue(remote.udpSocket.isClosed());
    }
}
