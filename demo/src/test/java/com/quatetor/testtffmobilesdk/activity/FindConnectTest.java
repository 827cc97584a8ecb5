/*
 * Drives the demo's MainActivity against the box that DemoHost starts on loopback, and checks each
 * step three ways: the list's rows, the activity intents Robolectric records, and the lines in
 * ReceiverBox.LOG. The long test runs in a fixed order: find the box, pull to rescan, connect,
 * open ConnectedActivity, disconnect, then stop the box and wait for its row to go. The other two
 * tests check calls made before the SDK service is up, and what happens when Wi-Fi is lost while
 * connected.
 */
package com.quatetor.testtffmobilesdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quatetor.testtffmobilesdk.DemoHost;
import com.quatetor.testtffmobilesdk.R;
import com.torsavel.box.ReceiverBox;
import com.torsavel.mobile.Host;
import com.torsavel.mobile.component.net.UdpService;
import com.torsavel.mobile.sdk.TFFMobileApi;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Find and connect through TFFMobileApi: the list shows the box, connect opens ConnectedActivity, disconnect, loss. */
@RunWith(RobolectricTestRunner.class)
public class FindConnectTest {
    /**
     * JUnit runs this after every test, failed ones too, so what Host started in one test does not
     * carry over into the next.
     */
    @After
    public void stop() {
        Host.stop();
    }

    @Test
    public void findsConnectsDisconnectsAndLosesTheBox() throws Exception {
        // The name given to the box here is the text the row must show below.
        MainActivity main = DemoHost.start("--name", "Living room", "--timeout", "4");
        final ListView list = main.findViewById(R.id.device_listview);
        // The adapter can hold the box before the ListView has laid out its row, and getChildAt(0)
        // below needs that row, so both counts must reach 1.
        assertTrue(Host.runUntil(() -> list.getAdapter().getCount() == 1 && list.getChildCount() == 1, 15000));
        assertEquals("Living room", ((TextView) list.getChildAt(0).findViewById(R.id.dev_name_text)).getText());

        // Pull down more than 150 px from just under the box's row: a scan, then the list is read again
        // and the tip returns.
        View root = main.findViewById(R.id.main_root);
        TextView tip = main.findViewById(R.id.finding_dev_textview);
        // The row's bottom is relative to the list, so the list's top is added. The gesture is
        // DOWN at y (t=0 ms), MOVE to y+200 (t=50), UP at y+200 (t=100). That is a 200 px pull.
        float y = list.getTop() + list.getChildAt(0).getBottom() + 10;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(0, i * 50, actions[i], 100, i == 0 ? y : y + 200, 0));
        }
        // 50 ms after the gesture the tip must show the scanning text. Within 6 s it must be back
        // to the pull-to-refresh text, still with one row, so the rescan neither lost the box nor
        // listed it twice.
        Host.run(50);
        assertEquals(main.getString(R.string.scaning_device), tip.getText().toString());
        assertTrue(Host.runUntil(() -> main.getString(R.string.pull_to_refresh).equals(tip.getText().toString()), 6000));
        assertEquals(1, list.getAdapter().getCount());

        list.getChildAt(0).findViewById(R.id.iv_connect).performClick();
        assertTrue(Host.runUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 5000));
        // peekNextStartedActivity left the intent in place; this call takes it.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ConnectedActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("127.0.0.1", TFFMobileApi.getInstance().getCurrentSelectedIp());
        assertTrue(ReceiverBox.LOG.stream().anyMatch(l -> l.startsWith("<- 0xA3 connect")));

        // Robolectric only records started activities and does not launch them, so the recorded
        // intent is built into a ConnectedActivity by hand.
        ActivityController<ConnectedActivity> connected = Robolectric.buildActivity(ConnectedActivity.class, next).setup();
        assertEquals("Living room", ((TextView) connected.get().findViewById(R.id.connected_dev_name_text)).getText());
        connected.get().findViewById(R.id.iv_disconnect).performClick();
        // The screen finishes at once, but the 0xA7 leave reaches the box later, so only that part
        // is waited for.
        assertTrue(connected.get().isFinishing());
        assertTrue(Host.runUntil(() -> ReceiverBox.LOG.stream().anyMatch(l -> l.startsWith("<- 0xA7 leave")), 3000));
        assertEquals(null, TFFMobileApi.getInstance().getCurrentSelectedIp());
        // Takes the hand-built activity through the rest of its lifecycle.
        connected.pause().stop().destroy();

        Host.stopBox();
        // The wait here is 20 s, longer than the 15 s allowed for the first find.
        assertTrue(Host.runUntil(() -> list.getAdapter().getCount() == 0, 20000));
    }

    @Test
    public void callsBeforeTheServiceRunsFailWithoutACrash() {
        // No SDK service yet (startTffMobileService's service is not up): connect says so, stop does nothing.
        assertEquals(1, TFFMobileApi.getInstance().connect("127.0.0.1"));
        assertEquals(0, TFFMobileApi.getInstance().stopTffMovie());
    }

    @Test
    public void wifiLostLeavesTheBoxAndShowsTheWifiPanel() throws Exception {
        MainActivity main = DemoHost.start();
        DemoHost.connect(main);
        // The Wi-Fi goes: from now on scans reach no box (127.0.0.2 is loopback, the box listens on 127.0.0.1
        // only), and a scan answer already on its way is in before Android tells the app.
        UdpService.scanAddress = "127.0.0.2";
        Host.run(300);
        // Clearing the shadow's active network does not notify the app by itself. The
        // CONNECTIVITY_ACTION broadcast is what makes it react: show the Wi-Fi panel, empty the
        // list, clear the selection and leave the box.
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.run(200);
        assertEquals(View.VISIBLE, main.findViewById(R.id.wifi_closed_layout).getVisibility());
        assertEquals(0, ((ListView) main.findViewById(R.id.device_listview)).getAdapter().getCount());
        assertEquals(null, TFFMobileApi.getInstance().getCurrentSelectedIp());
        assertTrue(Host.runUntil(() -> ReceiverBox.LOG.stream().anyMatch(l -> l.startsWith("<- 0xA7 leave")), 3000));
    }
}
