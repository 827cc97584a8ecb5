/*
 * Tests the app's self-update against an UpdateServer started in the test with a chosen version, a
 * download file or a URL. openSettings starts the box and MainActivity, reports Wi-Fi so the daily
 * check can run, then opens Settings from the gear icon. The first test follows a newer version
 * through the dialog, the download and the install intent. The second goes from "no update" to a
 * URL that is refused, and then to a server that is down.
 */
package com.torsavel.mobile.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.torsavel.mobile.Host;
import com.torsavel.mobile.R;
import com.torsavel.mobile.util.TransmitPrefs;
import com.torsavel.update.UpdateServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;

/** Self-update: Settings' update row against the stand-in update server, and the daily check. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Each test sets this field; when a test starts a new server, the old one is stopped first.
     */
    private UpdateServer server;

    @After
    public void stop() {
        // The null check covers a test that failed before it created a server.
        if (server != null) {
            server.stop();
        }
        Host.stop();
    }

    /** MainActivity (daily check already done today unless told otherwise), then Settings from the gear icon. */
    private SettingsActivity openSettings(long tipedTime) throws Exception {
        Host.startBox();
        Host.startUdpService();
        // The value is seconds since the epoch: passing the current time marks today's check as
        // done, and passing 0 makes the check run on start.
        TransmitPrefs.putValue("spkey_tiped_time", tipedTime);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // On Wi-Fi: MainActivity's network change runs the daily update check.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The connectivity broadcast is what makes MainActivity react; setting the network info
        // alone does nothing.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Gives the daily check time to run before Settings opens.
        Host.run(1500);
        main.get().findViewById(R.id.setting_imageView).performClick();
        // The gear click only queues the Settings intent, and Settings is built from it.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        main.pause().stop();
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private static boolean toastSays(String text) {
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newerVersionIsDownloadedAndOfferedForInstall() throws Exception {
        server = new UpdateServer("--version", "2.4.0.22", "--apk", "target/resources.ap_").start();
        Application app = RuntimeEnvironment.getApplication();
        // Storage permissions are granted because the APK is saved to public storage.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Passes the current time so the daily check stays quiet and only the update row starts a
        // check.
        SettingsActivity settings = openSettings(System.currentTimeMillis() / 1000);
        settings.findViewById(R.id.layoutUpdate).performClick();

        String found = settings.getString(R.string.updtae_find);
        // Waits for a showing dialog whose message is updtae_find; only then is OK pressed.
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString().equals(found), 5000));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();

        // getNextStartedActivity takes each intent off the queue, so the VIEW intent is kept in
        // this array and other intents are passed over.
        final Intent[] install = new Intent[1];
        assertTrue(Host.runUntil(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && Intent.ACTION_VIEW.equals(next.getAction())) {
                install[0] = next;
            }
            return install[0] != null;
        }, 10000));
        // The install intent carries the APK mime type, the file name Mobile-rc.apk, and exactly
        // the bytes that were served.
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        File apk = new File(install[0].getData().getPath());
        assertEquals("Mobile-rc.apk", apk.getName());
        assertArrayEquals(Files.readAllBytes(new File("target/resources.ap_").toPath()), Files.readAllBytes(apk.toPath()));
        // The server log shows that the APK download was answered with 200.
        assertTrue(server.log.contains("GET /apk/Mobile-rc.apk 200"));
        // The progress dialog (4101) was shown for the download.
        String updating = settings.getString(R.string.app_updating);
        // getShownDialogs is searched because the app_updating progress dialog may already be gone
        // by now.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.findViewById(R.id.dialog_message) != null
                && updating.equals(((TextView) d.findViewById(R.id.dialog_message)).getText().toString())));
        // Lets the success toast post before it is checked.
        Host.run(200);
        assertTrue(toastSays(settings.getString(R.string.app_update_success)));
        // The APK waiting in public storage is not left writable for other apps to swap.
        assertFalse(Files.getPosixFilePermissions(apk.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
    }

    @Test
    public void latestRefusedAddressAndServerDown() throws Exception {
        // The daily check runs on start (last tip long ago): probe, then the check; same version, so no dialog.
        server = new UpdateServer("--version", "2.4.0.21").start();
        // Passing 0 lets the daily check run: the server log must show the GET / probe with 200
        // first, then the CheckUpdate query.
        SettingsActivity settings = openSettings(0);
        assertTrue(Host.runUntil(() -> server.log.size() >= 2 && server.log.get(1).startsWith("GET /MPAPI/System/CheckUpdate?"), 5000));
        assertEquals("GET / 200", server.log.get(0));

        settings.findViewById(R.id.layoutUpdate).performClick();
        // The same version gives updtae_no.
        assertTrue(Host.runUntil(() -> toastSays(settings.getString(R.string.updtae_no)), 5000));

        // A newer version whose download address UrlValidator refuses is not offered.
        server.stop();
        server = new UpdateServer("--version", "2.4.0.22", "--url", "ftp://127.0.0.1/Mobile-rc.apk").start();
        // Clears the toasts so that the earlier updtae_no cannot satisfy the next wait.
        ShadowToast.reset();
        settings.findViewById(R.id.layoutUpdate).performClick();
        assertTrue(Host.runUntil(() -> toastSays(settings.getString(R.string.updtae_no)), 5000));

        server.stop();
        // With no server listening, the check fails and shows network_cant_use.
        settings.findViewById(R.id.layoutUpdate).performClick();
        assertTrue(Host.runUntil(() -> toastSays(settings.getString(R.string.network_cant_use)), 5000));
    }
}
