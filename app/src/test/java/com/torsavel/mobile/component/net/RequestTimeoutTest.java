/*
 * Checks that a request whose answer is handled before the send returns does not fire a timeout
 * later. By reflection it replaces UdpService's private worker with an executor that runs each
 * send inline and then dispatches a hand-built answer header, so the answer is handled inside
 * sendCameraStop. A main-looper handler registered with HandlerManager records every message code.
 * The clock is then run past REQUEST_TIMEOUT_MS before the codes are checked.
 */
package com.torsavel.mobile.component.net;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.torsavel.mobile.Host;
import com.torsavel.mobile.base.HandlerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class RequestTimeoutTest {

    @Test
    public void anAnswerHandledWhileTheRequestIsSentLeavesNoTimeout() throws Exception {
        UdpService service = Host.startUdpService();
        List<Integer> whats = new CopyOnWriteArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                whats.add(msg.what);
            }
        };
        // Registered under this class's hash code and removed again before the assertions, so it
        // does not keep collecting messages after the test.
        HandlerManager.getInstance().addHandler(getClass().hashCode(), handler);
        // The box answers at once: its answer is handled before the send returns to request().
        Field worker = UdpService.class.getDeclaredField("worker");
        worker.setAccessible(true);
        ((ScheduledExecutorService) worker.get(service)).shutdownNow();
        worker.set(service, new ScheduledThreadPoolExecutor(1) {
            @Override
            public void execute(Runnable send) {
                send.run();
                // The answer is a bare header of HEADER_LEN bytes with no payload; fillHeader
                // writes the command code into it.
                byte[] answer = new byte[UdpService.HEADER_LEN];
                UdpService.fillHeader((short) UdpService.CMD_CAMERA_STOPPED, answer);
                service.dispatchPacket(answer, answer.length, "127.0.0.1");
            }
        });

        service.sendCameraStop("127.0.0.1");
        // Runs one second past the timeout window, so any timeout scheduled by the send would have
        // reached the handler by now.
        Host.run(UdpService.REQUEST_TIMEOUT_MS + 1000);

        HandlerManager.getInstance().removeHandler(handler);
        assertTrue("the answer was not handled", whats.contains(4227));
        assertFalse("a timeout fired after the answer", whats.contains(4098));
    }
}
