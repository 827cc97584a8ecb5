package com.torsavel.mobile.component.net;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.torsavel.mobile.base.HandlerManager;
import com.torsavel.mobile.bean.CommandInfo;
import com.torsavel.mobile.bean.PacketBuffer;
import com.torsavel.mobile.bean.DeviceInfo;
import com.torsavel.mobile.common.AppStatusHolder;
import com.torsavel.mobile.common.AppStatusManager;
import com.torsavel.mobile.common.AppStatusManager.EnumAppStatus;
import com.torsavel.mobile.common.DeviceManager;
import com.torsavel.mobile.common.PacketPool;
import com.torsavel.mobile.common.SmallBallManager;
import com.torsavel.mobile.common.What;
import com.torsavel.mobile.sdk.TFFMobileApi;
import com.torsavel.mobile.smallball.FeituBoxMasterControlService;
import com.torsavel.mobile.ui.ClientApplication;
import com.torsavel.mobile.ui.activity.MirrorActivity;
import com.torsavel.mobile.util.DebugLog;
import com.torsavel.mobile.util.TransmitPrefs;

import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Network and session service of the phone app and of the SDK facade: finds receiver boxes, keeps
 * the links to the selected one, sends every request and turns every answer into a What message.
 *
 * <pre>
 * PROTOCOL (phone P, receiver box B). All integers little-endian; strings are u16 length + UTF-8.
 *
 * Ports on the box:  UDP 6891 scans and all P->B requests (B answers to the sender's address/port)
 *                    TCP 7890 heartbeat link (HeartBeatTcpThreadMgr), TCP 7889 command link
 *                    (ClientCmdTcpThreadMgr, B->P answers and events), TCP 10013 app list,
 *                    TCP 10014 TV pictures (B pushes frames on connect), UDP 10016 air mouse,
 *                    TCP 10018 mirror stream (P->B frames), TCP 10019 camera stream (P->B frames).
 * Ports on the phone: HTTP 6898 files to play (GET /name), HTTP 6896 snapshot upload (POST).
 * TCP frame on 7889/7890: 00 00 00 00 00 01, u32 body length, 00 00, body.
 * Stream frame on 10014/10018: 00 00 00 00 00 01, u32 data length, 4 zero bytes, data
 *                    (JPEG pictures on 10014, H.264 access units on 10018, JPEG on 10019 where
 *                    byte 10 is 0 for a preview frame and 1 for a picture taken).
 *
 * Message (UDP datagram or TCP frame body) = 13-byte header + payload (payload at most 525 bytes):
 *   0-2 'T' 'F' 'F' | 3-4 u16 command id | 5-6 u16 index (answers echo it) | 7 u8 result |
 *   8-11 u32 payload length | 12 u8 flags (0)
 * Result: 0 ok, 1 wrong PIN (4211), 2 share limit (4104), 3 lock mode (4229), 4 master mode
 *   (4230), 5 name too long (4301), 6 no WPS (4216), 7 document parse error (4228), 8 no memory
 *   (4232), 9 player create error (4233; for media 4298), 10 remote control disabled (4248),
 *   11 snapshot not allowed (4225), 12 screen not shared (4226).
 *
 * id   direction  meaning              payload                                        -> What
 * A1   P->B       scan / device query  -                                              answer A2
 * A2   B->P       device info          str name, u8 pinFlag, u8 caps, u8 type,        4208 (4239)
 *                                      u8 compatibleId, u8 timeoutSec, i32 protocolConfig
 * A3   P->B       connect (hello)      str name, str appVersion, i32 versionCode,     -
 *                                      str osVersion, u16 width, u16 height, u16 dpi, u8 acrossIp
 * A5   P->B 7890  heartbeat            -                                              answer A6
 * A6   B->P 7890  heartbeat answer     u8 state (0 idle, 1 mirror, 2 media)           -
 * A7   P->B       leave                -                                              -
 * B1   P->B       mirror start         i32 pin, u16 width, u16 height, u16 dpi, u8 hd answer B2
 * B2   B->P       mirror answer        u16 stream port                                4205
 * B3   P->B       mirror stop          -                                              answer B4
 * B4   B->P       mirror stopped       -                                              4206
 * B5   P->B       camera cast start    i32 pin, u16 width, u16 height                 answer B6
 * B6   B->P       camera answer        u16 stream port (P sends camera frames there)  4250 arg1=port
 * B7   P->B       camera cast stop     -                                              answer B8
 * B8   B->P       camera stopped       -                                              4227
 * C1   P->B       play media           u8 type (1 video,2 music,3 photo), i32 pin,    answer C2
 *                                      u8 single, str file name (fetched from :6898)
 * C2   B->P       play answer          i32 duration ms                                4297
 * C3   P->B       stop media / exit    -                                              answer C4
 * C4   B->P       media stopped        -                                              4298
 * C5/C6 pause / answer (result)        -                                              4300 Boolean
 * C7/C8 resume / answer (result)       -                                              4299 Boolean
 * C9   P->B       seek                 i32 ms                                         -
 * CB   P->B       volume               u8 mode (0 step down, 1 step up, 2 set), u8 value -
 * CD   B->P       playback position    i32 position ms, i32 duration ms               4107
 * CF   P->B       rotate photo         i32 degrees                                    -
 * D1   P->B       photo transform      f32 x, f32 y, f32 scale                        -
 * D2   B->P       photo transform      f32 x, f32 y, f32 scale [, f32 page dir]       4108
 * D3   P->B       play document        i32 pin, i64 size, i64 mtime, str file name    answer D4
 * D4   B->P       document answer      remote data (as E2)                            4215 Bundle
 * E1   P->B       remote control       i32 pin                                        answer E2
 * E2   B->P       remote answer        u8 maxVol, u8 curVol, u16 width, u16 height    4219 Bundle
 * E3   P->B       key                  i32 key, i32 arg1, i32 arg2                    -
 * E5   P->B       touch packet         72 bytes                                       -
 * E7   P->B       app list request     -                                              answer E8
 * E8   B->P       app list ready       - (then P reads TCP 10013)                     4218
 * E9   P->B       launch app           str package                                    -
 * EB   P->B       snapshot request     i32 pin, i32 snapId                            answer EC
 * EC   B->P       snapshot answer      - (ok: B POSTs the picture to phone:6896)      4225 on 11
 * ED   P->B       TV picture request   i32 pin                                        answer EE
 * EE   B->P       TV picture answer    u16 port (P connects, B pushes frames)         4214 arg1=port
 * F1   P->B       master control       u8 sub, u8 ip3, u8 ip4, u8 lock, u8 host       answer F7
 *                  sub: 1 show that device, 2 toggle its lock, 3 give up / take host, 5 snapshot
 *                  switch, 6 speak switch, 7 panel opened, 9 preview/quarters switch
 * F3   B->P       receiver dialog      str text                                       4102
 * F5   B->P       receiver toast       str text                                       4106
 * F7   B->P       sending devices      u8 snapshotOn, u8 speakOn, u8 previewShown,     ball panel
 *                  (after connect and    u8 quarters, u8 count, count x (u8 ip3, u8 ip4,
 *                  each F1)              str name, u8 type, u8 status, u8 lock, u8 host)
 * A request with an answer that gets none within 5 s posts 4098 (REQUEST_TIMEOUT).
 * </pre>
 * Setting: system property "torsavel.scan.address" (default 255.255.255.255) is where scans go;
 * runs and tests point it at 127.0.0.1.
 */
public class UdpService extends Service {
    static final String TAG = "UdpService";

    /**
     * Box ports and phone ports; the class comment lists what each one carries.
     */
    public static final int BOX_PORT = 6891, CMD_LINK_PORT = 7889, HEARTBEAT_PORT = 7890,
            APP_LIST_PORT = 10013, SCREEN_PIC_PORT = 10014, AIR_MOUSE_PORT = 10016, MIRROR_PORT = 10018,
            CAMERA_PORT = 10019,
            HTTP_MEDIA_PORT = 6898, HTTP_SNAPSHOT_PORT = 6896;
    /**
     * 13 header bytes plus at most 525 payload bytes. request() refuses larger payloads with
     * VIDEONAME_TOO_LONG.
     */
    public static final int HEADER_LEN = 13, MAX_PAYLOAD = 525;
    public static final int CMD_SCAN = 0xA1, CMD_DEVICE_INFO = 0xA2, CMD_CONNECT = 0xA3,
            CMD_HEARTBEAT = 0xA5, CMD_HEARTBEAT_ACK = 0xA6, CMD_LEAVE = 0xA7,
            CMD_MIRROR_START = 0xB1, CMD_MIRROR_ANSWER = 0xB2, CMD_MIRROR_STOP = 0xB3, CMD_MIRROR_STOPPED = 0xB4,
            CMD_CAMERA_START = 0xB5, CMD_CAMERA_ANSWER = 0xB6, CMD_CAMERA_STOP = 0xB7, CMD_CAMERA_STOPPED = 0xB8,
            CMD_SCREEN_PIC = 0xED, CMD_SCREEN_PIC_ANSWER = 0xEE,
            CMD_PLAY = 0xC1, CMD_PLAY_ANSWER = 0xC2, CMD_STOP = 0xC3, CMD_STOPPED = 0xC4,
            CMD_PAUSE = 0xC5, CMD_PAUSE_ANSWER = 0xC6, CMD_RESUME = 0xC7, CMD_RESUME_ANSWER = 0xC8,
            CMD_SEEK = 0xC9, CMD_VOLUME = 0xCB, CMD_POSITION = 0xCD, CMD_ROTATE = 0xCF,
            CMD_TRANSFORM = 0xD1, CMD_TRANSFORM_EVENT = 0xD2, CMD_DOC_PLAY = 0xD3, CMD_DOC_ANSWER = 0xD4,
            CMD_REMOTE = 0xE1, CMD_REMOTE_ANSWER = 0xE2, CMD_KEY = 0xE3, CMD_TOUCH = 0xE5,
            CMD_APP_LIST = 0xE7, CMD_APP_LIST_READY = 0xE8, CMD_LAUNCH_APP = 0xE9,
            CMD_SNAPSHOT = 0xEB, CMD_SNAPSHOT_ANSWER = 0xEC, CMD_MASTER = 0xF1,
            CMD_DIALOG = 0xF3, CMD_TOAST = 0xF5, CMD_MASTER_STATE = 0xF7;
    /** What code for each result byte 1..12 (index = result). */
    static final int[] RESULT_WHAT = {0, What.PIN_CODE_INPUT_ERROR, What.DIALOG_SCREENSHARE_LIMIT,
            What.REFUSE_PLAY_BY_LOCK_MODE, What.REFUSE_PLAY_BY_MASTER_PAPA_MODE, What.VIDEONAME_TOO_LONG,
            What.DOCUMENT_PLAY_NO_WPS, What.DOCUMENT_PLAY_RECEIVER_PARSER_DOC_ERR, What.DOCUMENT_PLAY_NO_MEMORY,
            What.DOCUMENT_PLAY_CREATE_ERROR, What.MSG_DISABLE_REMOTE_CONTROL, What.SNAPSHOT_NOT_ALLWED,
            What.SERVER_NOT_ALLOW};
    /**
     * A scan runs every 3 s and waits 2 s for answers. Heartbeats go every 2 s, so 8 s without an
     * answer is four missed beats.
     */
    static final long REQUEST_TIMEOUT_MS = 5000, SCAN_PERIOD_MS = 3000, SCAN_ANSWER_MS = 2000,
            HEARTBEAT_PERIOD_MS = 2000, HEARTBEAT_LOST_MS = 8000;

    /** Where scans are sent; a setting so runs and tests can point it at 127.0.0.1. */
    public static String scanAddress = System.getProperty("torsavel.scan.address", "255.255.255.255");

    public enum EnumMovieType {
        /**
         * The value is the u8 media type sent in a play request (C1).
         */
        video(1), music(2), photo(3);
        public final int value;

        EnumMovieType(int value) {
            this.value = value;
        }
    }

    /** State listener registered by MainActivity; it has no callbacks of its own. */
    public interface StateListener {
    }

    public class LocalBinder extends Binder {
        public UdpService getService() {
            return UdpService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private StateListener stateListener;
    DatagramSocket udpSocket;
    /**
     * Written before each ScanDeviceTask run. Both writers run on the worker thread.
     */
    short scanIndex;
    private ScheduledExecutorService worker;
    private Thread receiveThread;
    private final HeartBeatTcpThreadMgr heartBeatMgr = new HeartBeatTcpThreadMgr();
    private final ClientCmdTcpThreadMgr clientCmdMgr = new ClientCmdTcpThreadMgr();
    /**
     * The address both TCP links were opened to. Heartbeat-link bodies are attributed to it.
     */
    private volatile String linkIp;
    private volatile long lastHeartbeatAck;
    /**
     * True from an explicit scan() until the first device info arrives or the 2 s timeout fires.
     */
    private volatile boolean scanPending;
    private volatile boolean scanPaused;
    private ScheduledFuture<?> scanTimeout;
    /**
     * Target of the pending across-IP query. It is cleared by its answer or by its timeout,
     * whichever comes first.
     */
    private volatile String acrossIp;
    private volatile int acrossMode;
    private ScheduledFuture<?> acrossTimeout;
    /**
     * One timeout per answer command id. A second request waiting for the same answer replaces the
     * first one's timer.
     */
    private final Map<Integer, ScheduledFuture<?>> pending = new ConcurrentHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private MediaProjection mediaProjection;
    private Intent projectionIntent;
    private MirrorStreamer streamer;

    // Floating Wi-Fi info window (read by ShowFloatRunnable, HideFloatRunnable, FloatDragListener)
    View floatLayout;
    WindowManager windowManager;
    WindowManager.LayoutParams layoutParams;
    View floatView;
    WindowManager.LayoutParams floatParams;
    WindowManager floatWindowManager;
    /** Screen height; FloatDragListener stops the drag 300 px above it. */
    int screenHeight;
    /** Raw y and view y of the finger at ACTION_DOWN (FloatDragListener). */
    float downRawY;
    float downViewY;

    @Override
    public void onCreate() {
        super.onCreate();
        // The SDK only starts this service and never binds it, so the service registers itself.
        ClientApplication.getInstance().udpService = this;
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        // A single worker thread runs all sends, scans, heartbeats and timeouts in submission
        // order, so none of them overlap.
        worker = Executors.newSingleThreadScheduledExecutor();
        try {
            // Bound to a free local port. Boxes answer to the sender's port, so scans, requests
            // and answers all share this one socket.
            udpSocket = new DatagramSocket();
            // Needed to send scans to 255.255.255.255.
            udpSocket.setBroadcast(true);
        } catch (Exception e) {
            // On failure udpSocket stays null. The receive loop then exits at once, and each send
            // fails inside its own catch.
            DebugLog.logDebug(TAG, "onCreate() cannot open the UDP socket: " + e);
        }
        receiveThread = new Thread(new Runnable() {
            @Override
            public void run() {
                receiveLoop();
            }
        }, "UdpService-receive");
        receiveThread.start();
        // The first scan runs at once, then 3 s after each one ends.
        worker.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                periodicScan();
            }
        }, 0, SCAN_PERIOD_MS, TimeUnit.MILLISECONDS);
        // The first heartbeat goes 2 s after create, then 2 s after each one ends.
        worker.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                heartbeat();
            }
        }, HEARTBEAT_PERIOD_MS, HEARTBEAT_PERIOD_MS, TimeUnit.MILLISECONDS);
        keepScreenOn(TransmitPrefs.getInt("spkey_screenon_switch") == 1);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system recreates the service after killing it.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Streaming and overlays stop first. The worker stops before the links close, and the
        // socket closes last, which also ends the receive loop.
        stopMediaProjection();
        removeFloatingLayout();
        worker.shutdownNow();
        heartBeatMgr.exit();
        clientCmdMgr.exit();
        if (udpSocket != null) {
            udpSocket.close();
        }
        // Cleared only if the registration still points at this instance.
        if (ClientApplication.getInstance().udpService == this) {
            ClientApplication.getInstance().udpService = null;
        }
        super.onDestroy();
    }

    public void setStateListener(StateListener listener) {
        stateListener = listener;
    }

    // ---------------------------------------------------------------- encoding

    /** Writes the 13-byte header for cmd into buf; the payload length is buf.length - 13. */
    public static void fillHeader(short cmd, byte[] buf) {
        buf[0] = 'T';
        buf[1] = 'F';
        buf[2] = 'F';
        // The command id goes low byte first: 0xA1 gives A1 00.
        buf[3] = (byte) cmd;
        buf[4] = (byte) (cmd >> 8);
        // Every message takes the next sequence number as its index, and answers echo it.
        int index = DeviceManager.nextSequence();
        buf[5] = (byte) index;
        buf[6] = (byte) (index >> 8);
        buf[7] = 0;
        // For a 5-byte payload (an 18-byte buf), bytes 8-11 become 05 00 00 00.
        ByteBuffer.wrap(buf, 8, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(buf.length - HEADER_LEN);
        buf[12] = 0;
    }

    private static ByteBuffer payload() {
        // Capacity is 589 (525 + 64), so request() can see a payload over 525 and refuse it. Past
        // 589 the put itself throws BufferOverflowException.
        return ByteBuffer.allocate(MAX_PAYLOAD + 64).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static void putString(ByteBuffer b, String s) {
        // Null is sent as an empty string. The length counts UTF-8 bytes, not chars: "é" gives 2.
        byte[] bytes = (s == null ? "" : s).getBytes(java.nio.charset.StandardCharsets.UTF_8);
        b.putShort((short) bytes.length);
        b.put(bytes);
    }

    private static String getString(ByteBuffer b) {
        // The length is read unsigned. A length past the payload end makes get() throw
        // BufferUnderflowException.
        byte[] bytes = new byte[b.getShort() & 0xFFFF];
        b.get(bytes);
        return new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
    }

    private static int cmdOf(byte[] data) {
        // Bytes 3-4, little-endian: A2 00 gives 0xA2.
        return (data[3] & 0xFF) | (data[4] & 0xFF) << 8;
    }

    /** The payload of a message, positioned at its start, limited to its length. */
    private static ByteBuffer body(byte[] data, int len) {
        int n = ByteBuffer.wrap(data, 8, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        // The header's length is clamped to what arrived. A header saying 600 on a 20-byte
        // datagram gives 7 bytes, and a negative value gives 0.
        n = Math.max(0, Math.min(n, len - HEADER_LEN));
        return ByteBuffer.wrap(data, HEADER_LEN, n).order(ByteOrder.LITTLE_ENDIAN);
    }

    // ---------------------------------------------------------------- sending

    /** Sends one message by UDP to ip:6891 on the worker thread. Returns false for no address. */
    private boolean send(final String ip, final int cmd, ByteBuffer payload) {
        if (ip == null || ip.isEmpty() || "0.0.0.0".equals(ip)) {
            DebugLog.logDebug(TAG, "send() no address for cmd 0x" + Integer.toHexString(cmd));
            return false;
        }
        // Only the bytes up to payload.position() are sent, so callers must not flip the buffer.
        final byte[] buf = new byte[HEADER_LEN + (payload == null ? 0 : payload.position())];
        fillHeader((short) cmd, buf);
        if (payload != null) {
            System.arraycopy(payload.array(), 0, buf, HEADER_LEN, payload.position());
        }
        // The datagram leaves on the worker, after anything already queued. True means queued, not
        // delivered.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    udpSocket.send(new DatagramPacket(buf, buf.length, InetAddress.getByName(ip), BOX_PORT));
                    DebugLog.logDebug(TAG, "-> " + ip + " cmd 0x" + Integer.toHexString(cmd) + " " + (buf.length - HEADER_LEN) + " bytes");
                } catch (Exception e) {
                    DebugLog.logDebug(TAG, "send() cmd 0x" + Integer.toHexString(cmd) + " to " + ip + " failed: " + e);
                }
            }
        });
        return true;
    }

    /** Sends a request whose answer must arrive within 5 s, else 4098 is posted. False: not sent. */
    private boolean request(String ip, int cmd, ByteBuffer payload, final int answerCmd) {
        // Too long: nothing is sent and 4301 is posted. True is returned because freeIfStarting
        // has already reset a starting cast.
        if (payload != null && payload.position() > MAX_PAYLOAD) {
            freeIfStarting();
            sendWhat(What.VIDEONAME_TOO_LONG, null);
            return true;
        }
        // The timeout is registered before the packet can leave, so a fast answer always finds it.
        ScheduledFuture<?> old = pending.put(answerCmd, worker.schedule(new Runnable() {
            @Override
            public void run() {
                pending.remove(answerCmd);
                DebugLog.logDebug(TAG, "request timeout, no answer 0x" + Integer.toHexString(answerCmd));
                freeIfStarting();
                sendWhat(What.REQUEST_TIMEOUT, null);
            }
        }, REQUEST_TIMEOUT_MS, TimeUnit.MILLISECONDS));
        // A repeated request for the same answer keeps only the newest timer.
        if (old != null) {
            old.cancel(false);
        }
        // Nothing was queued, so the timer is cancelled and no 4098 follows.
        if (!send(ip, cmd, payload)) {
            answered(answerCmd);
            return false;
        }
        return true;
    }

    /** A cast that was starting or stopping when its request failed is over. */
    private static void freeIfStarting() {
        // Only a cast that is starting or stopping is reset. An established cast keeps its status.
        if (AppStatusManager.isPlayingAny() || AppStatusManager.isStopingAny()) {
            setStatus(EnumAppStatus.free, AppStatusManager.getAddress());
        }
    }

    private void answered(int answerCmd) {
        // Called for every received command id. Ids without a timer are ignored.
        ScheduledFuture<?> f = pending.remove(answerCmd);
        if (f != null) {
            f.cancel(false);
        }
    }

    private static ByteBuffer pin() {
        ByteBuffer b = payload();
        b.putInt(DeviceManager.pinCode);
        return b;
    }

    /** Address of the active session, or the selected receiver when nothing is active. */
    private static String target() {
        // While a cast is active, media commands go to its address even if another receiver is
        // selected.
        return AppStatusManager.isFree() ? DeviceManager.selectedIp : AppStatusManager.getAddress();
    }

    // ---------------------------------------------------------------- handler messages

    /** Posts msg to every registered activity handler and to the SDK's handler. */
    public static void sendHandlerMessage(Message msg) {
        HandlerManager.getInstance().sendMessage(msg);
        Handler oem = TFFMobileApi.getInstance().oemHandler;
        if (oem != null) {
            // A copy is needed because one Message cannot be queued on two handlers at once.
            oem.sendMessage(Message.obtain(msg));
        }
    }

    private static void sendWhat(int what, Object obj) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = obj;
        sendHandlerMessage(msg);
    }

    public static int getAppStatusFlag() {
        return AppStatusHolder.getInstance().flag;
    }

    /** Sets the app status and the OEM play flag: 0 free, 1 mirror, 2 video, 3 music, 4 photo. */
    private static void setStatus(EnumAppStatus status, String address) {
        AppStatusManager.setAppStatusWithAddress(status, address);
        int flag = 0;
        if (status == EnumAppStatus.played_mirror) flag = 1;
        else if (status == EnumAppStatus.played_video) flag = 2;
        else if (status == EnumAppStatus.played_music) flag = 3;
        else if (status == EnumAppStatus.played_photo) flag = 4;
        AppStatusHolder.getInstance().flag = flag;
    }

    // ---------------------------------------------------------------- receiving

    private void receiveLoop() {
        // The one 2048-byte buffer is reused; each datagram is copied out, so handlers may keep
        // the data.
        byte[] buf = new byte[2048];
        while (udpSocket != null && !udpSocket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udpSocket.receive(p);
                // Anything shorter than a header is dropped.
                if (p.getLength() < HEADER_LEN) {
                    continue;
                }
                byte[] data = new byte[p.getLength()];
                System.arraycopy(p.getData(), p.getOffset(), data, 0, data.length);
                String ip = p.getAddress().getHostAddress();
                // Device info has its own handler because it fills DeviceManager and ends scans.
                if (CMD_DEVICE_INFO == cmdOf(data)) {
                    handleDeviceInfo(data, ip);
                } else {
                    dispatchPacket(data, data.length, ip);
                }
            } catch (Exception e) {
                // Closing the socket makes receive() throw, and that ends the loop. Other errors
                // are logged and the loop goes on.
                if (udpSocket.isClosed()) {
                    break;
                }
                DebugLog.logDebug(TAG, "receiveLoop() " + e);
            }
        }
    }

    /** Device info (0xA2) from a scan answer or from the command link: into DeviceManager. */
    public void handleDeviceInfo(byte[] data, String ip) {
        try {
            ByteBuffer b = body(data, data.length);
            String name = getString(b);
            // The fields are read in wire order. A short body throws, is caught below, and the
            // device is left as it was.
            byte pinFlag = b.get(), caps = b.get(), type = b.get(), compat = b.get(), timeout = b.get();
            int protocolConfig = b.getInt();
            DeviceInfo old = DeviceManager.getDeviceInfo(ip);
            // changed decides whether the screens are told. The device entry and its time are
            // updated either way.
            boolean changed = old == null || old.receiverConfig != caps || old.isUsePinCode != pinFlag
                    || old.compatibleId != compat || !name.equals(old.devname == null ? "" : old.devname);
            DeviceManager.updateDevice(name, ip, System.currentTimeMillis(), pinFlag, caps, type, compat, timeout,
                    protocolConfig);
            DebugLog.logDebug(TAG, "<- " + ip + " device info name=" + name + " pin=" + pinFlag + " caps=" + caps
                    + " compatibleId=" + compat);
            // 4208 first: with no box selected, MainActivity selects and connects to this one.
            if (changed || scanPending) {
                scanPending = false;
                if (scanTimeout != null) {
                    scanTimeout.cancel(false);
                }
                sendWhat(What.GET_DEVICE_LIST_OK, null);
            }
            // An across-IP answer is matched by sender address and posts 4239 with the mode given
            // to sendConnectRequest.
            if (ip.equals(acrossIp)) {
                acrossIp = null;
                if (acrossTimeout != null) {
                    acrossTimeout.cancel(false);
                }
                Message msg = Message.obtain();
                msg.what = What.MOBILE_DEV_CONNECT_SUCCESS;
                msg.arg1 = acrossMode;
                msg.obj = ip;
                sendHandlerMessage(msg);
            }
        } catch (RuntimeException e) {
            DebugLog.logDebug(TAG, "handleDeviceInfo() bad device info from " + ip + ": " + e);
        }
    }

    /** A heartbeat-link frame body; the message carries its own length in its header. */
    public void onReceive(byte[] data) {
        if (data.length >= HEADER_LEN) {
            // Bodies on the heartbeat link carry no sender, so they are attributed to linkIp.
            dispatchPacket(data, data.length, linkIp);
        }
    }

    /** Every answer and event other than device info. */
    public void dispatchPacket(byte[] data, int len, String ip) {
        if (len < HEADER_LEN) {
            return;
        }
        int cmd = cmdOf(data);
        int result = data[7] & 0xFF;
        ByteBuffer b = body(data, len);
        DebugLog.logDebug(TAG, "<- " + ip + " cmd 0x" + Integer.toHexString(cmd) + " result " + result);
        // Any incoming id cancels the timer waiting for it, including when the result is an error.
        answered(cmd);
        // Pause and resume answers report their result as a Boolean instead of as an error
        // message.
        if (result != 0 && cmd != CMD_PAUSE_ANSWER && cmd != CMD_RESUME_ANSWER) {
            // Results 1..12 map through RESULT_WHAT, for example 3 gives REFUSE_PLAY_BY_LOCK_MODE.
            // Larger results post 4098.
            int what = result < RESULT_WHAT.length ? RESULT_WHAT[result] : What.REQUEST_TIMEOUT;
            // Result 9 on a play answer posts STOP_MOVIE (4298) rather than 4233.
            if (cmd == CMD_PLAY_ANSWER && result == 9) {
                what = What.STOP_MOVIE;
            }
            freeIfStarting();
            sendWhat(what, null);
            if (cmd == CMD_MIRROR_ANSWER) {
                // A refused mirror start ends the mirror session: screens go back to "not shared".
                sendWhat(What.STOP_MIRROR, null);
            }
            return;
        }
        Message msg = Message.obtain();
        switch (cmd) {
            case CMD_HEARTBEAT_ACK:
                // Only the time is kept; heartbeat() compares against it to notice a lost box.
                lastHeartbeatAck = System.currentTimeMillis();
                return;
            case CMD_MIRROR_ANSWER:
                // A body without a port falls back to 10018.
                int port = b.remaining() >= 2 ? b.getShort() & 0xFFFF : MIRROR_PORT;
                // The status becomes played_mirror before the stream starts.
                setStatus(EnumAppStatus.played_mirror, ip);
                startStreaming(ip, port);
                sendWhat(What.START_MIRROR, null);
                return;
            case CMD_MIRROR_STOPPED:
                stopStreaming();
                setStatus(EnumAppStatus.free, ip);
                sendWhat(What.STOP_MIRROR, null);
                return;
            case CMD_PLAY_ANSWER:
                // Duration is in ms, and 0 when the body is short. The position restarts at 0.
                DeviceManager.nowPlaying.duration = b.remaining() >= 4 ? b.getInt() : 0;
                DeviceManager.nowPlaying.position = 0;
                EnumAppStatus s = AppStatusManager.getAppStatus();
                // playing_music becomes played_music and playing_photo becomes played_photo.
                // played_photo stays as it is, and anything else becomes played_video.
                setStatus(s == EnumAppStatus.playing_music ? EnumAppStatus.played_music
                        : s == EnumAppStatus.playing_photo ? EnumAppStatus.played_photo
                        : s == EnumAppStatus.played_photo ? s : EnumAppStatus.played_video, ip);
                sendWhat(What.START_MOVIE, null);
                return;
            case CMD_STOPPED:
                setStatus(EnumAppStatus.free, ip);
                sendWhat(What.STOP_MOVIE, null);
                return;
            case CMD_PAUSE_ANSWER:
                sendWhat(What.PAUSE_MOVIE, result == 0);
                return;
            case CMD_RESUME_ANSWER:
                sendWhat(What.RESUME_MOVIE, result == 0);
                return;
            case CMD_POSITION:
                // The body must hold 8 bytes; a shorter one throws BufferUnderflowException out of
                // this method.
                int pos = b.getInt();
                DeviceManager.nowPlaying.position = pos;
                DeviceManager.nowPlaying.duration = b.getInt();
                sendWhat(What.UPDATE_POS_UI, pos);
                return;
            case CMD_TRANSFORM_EVENT:
                // As many floats as fit: 12 bytes give x, y and scale, and 16 bytes add the page
                // direction.
                float[] values = new float[b.remaining() / 4];
                for (int i = 0; i < values.length; i++) {
                    values[i] = b.getFloat();
                }
                sendWhat(What.UPDATE_PHOTOSCALE, values);
                return;
            case CMD_DOC_ANSWER:
            case CMD_REMOTE_ANSWER:
                // Document and remote answers share one 6-byte layout: maxVol, curVol, u16 width,
                // u16 height.
                Bundle data2 = new Bundle();
                data2.putInt("max_vol_value", b.get() & 0xFF);
                data2.putInt("cur_vol_value", b.get() & 0xFF);
                data2.putInt("screen_width", b.getShort() & 0xFFFF);
                data2.putInt("screen_height", b.getShort() & 0xFFFF);
                msg.what = cmd == CMD_DOC_ANSWER ? What.DOCUMENT_PLAY_READY : What.REMOTE_CONTROL_READY;
                msg.setData(data2);
                sendHandlerMessage(msg);
                return;
            case CMD_APP_LIST_READY:
                sendWhat(What.GET_APPS_READY, null);
                return;
            case CMD_SCREEN_PIC_ANSWER:
            case CMD_CAMERA_ANSWER:
                msg.what = cmd == CMD_SCREEN_PIC_ANSWER ? What.SERVER_SCREEN_READY : What.CAMERA_PLAY_OK;
                // Port 0 when the body carries no port.
                msg.arg1 = b.remaining() >= 2 ? b.getShort() & 0xFFFF : 0;
                sendHandlerMessage(msg);
                return;
            case CMD_CAMERA_STOPPED:
                sendWhat(What.CAMERA_PLAY_STOP, null);
                return;
            case CMD_DIALOG:
            case CMD_TOAST:
                // These two are handled by DeviceManager.handler, which is not in HandlerManager.
                DeviceManager.handler.obtainMessage(cmd == CMD_DIALOG ? What.DIALOG_BY_RECEIVER : What.TOAST_BY_RECEIVER, getString(b)).sendToTarget();
                return;
            case CMD_MASTER_STATE:
                int snapshotOn = b.get(), speakOn = b.get();
                SmallBallManager.previewAllowed = b.get();
                SmallBallManager.previewMode = b.get();
                // The count is unsigned (0-255). The list is cleared first, so each F7 replaces
                // the whole set.
                int count = b.get() & 0xFF;
                SmallBallManager.clearBalls();
                for (int i = 0; i < count; i++) {
                    int ip3 = b.get() & 0xFF, ip4 = b.get() & 0xFF;
                    // Java evaluates arguments left to right, so the reads follow wire order:
                    // name, type, status, lock, host.
                    SmallBallManager.updateBall(ip3, ip4, getString(b), b.get(), b.get(), b.get(), b.get(), i);
                }
                // Without a registered panel service, only SmallBallManager is updated.
                FeituBoxMasterControlService ball = ClientApplication.getInstance().masterControlService;
                if (ball != null) {
                    ball.applyUiState(snapshotOn, speakOn);
                    ball.refreshData();
                }
                return;
            default:
                // CMD_SNAPSHOT_ANSWER ok: the picture arrives by HTTP POST on 6896.
        }
    }

    // ---------------------------------------------------------------- discovery

    private void periodicScan() {
        try {
            if (!scanPaused) {
                // Mode 0 broadcasts. In any other across-IP mode, a direct device query goes only
                // to the selected receiver.
                if (SmallBallManager.getAcrossIpMode() == 0) {
                    // scan() also writes scanIndex on the worker, so the two never race.
                    scanIndex = (short) DeviceManager.nextSequence();
                    new ScanDeviceTask(this).run();
                } else if (DeviceManager.selectedIp != null) {
                    send(DeviceManager.selectedIp, CMD_SCAN, null);
                }
            }
            // Expiry runs even while scanning is paused.
            int before = DeviceManager.getDeviceCount();
            int selectedGone = DeviceManager.removeExpiredDevices();
            // A 1 means the selected receiver expired, which posts the timeout message. Otherwise
            // a changed count posts 4208.
            if (selectedGone == 1) {
                sendWhat(What.GET_DEVICE_LIST_TIMEOUT_BY_THREAD, null);
            } else if (DeviceManager.getDeviceCount() != before) {
                sendWhat(What.GET_DEVICE_LIST_OK, null);
            }
        } catch (Exception e) {
            // Nothing may escape: an exception thrown from a scheduled task cancels all its later
            // runs.
            DebugLog.logDebug(TAG, "periodicScan() " + e);
        }
    }

    /** Broadcast scan now; 4209 follows when no box answers within 2 s. */
    public void scan() {
        scanPaused = false;
        // Set before the broadcast is queued, so the first answer clears it and cancels the
        // timeout.
        scanPending = true;
        if (scanTimeout != null) {
            scanTimeout.cancel(false);
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                scanIndex = (short) DeviceManager.nextSequence();
                new ScanDeviceTask(UdpService.this).run();
            }
        });
        // 4209 is posted only when no device info arrived within 2 s.
        scanTimeout = worker.schedule(new Runnable() {
            @Override
            public void run() {
                if (scanPending) {
                    scanPending = false;
                    sendWhat(What.GET_DEVICE_LIST_TIMEOUT, null);
                }
            }
        }, SCAN_ANSWER_MS, TimeUnit.MILLISECONDS);
    }

    public void searchDevices() {
        scan();
    }

    public void requestDeviceList() {
        scan();
    }

    /** Device query to one receiver; its 0xA2 answer updates DeviceManager. */
    public void sendGetDeviceInfo(String ip) {
        send(ip, CMD_SCAN, null);
    }

    /** Scanning pauses (e.g. while the QR scanner runs) until the next explicit scan. */
    public void pauseScan() {
        scanPaused = true;
    }

    /**
     * Across-IP connect: a device query sent straight to ip. Its answer posts 4239 (arg1 = mode,
     * obj = ip); no answer within 2 s posts 4240 the same way. Returns 0 when sent, 1 otherwise.
     */
    public int sendConnectRequest(final String ip, final int mode) {
        // An invalid address, or one that cannot be queued, returns 1 with no timer and no
        // message.
        if (!SmallBallManager.isValidIp(ip) || !send(ip, CMD_SCAN, null)) {
            return 1;
        }
        acrossIp = ip;
        acrossMode = mode;
        // A newer query replaces the older one's timer. The old address no longer matches
        // acrossIp, so its answer posts nothing.
        if (acrossTimeout != null) {
            acrossTimeout.cancel(false);
        }
        acrossTimeout = worker.schedule(new Runnable() {
            @Override
            public void run() {
                if (ip.equals(acrossIp)) {
                    acrossIp = null;
                    Message msg = Message.obtain();
                    msg.what = What.MOBILE_DEV_CONNECT_FAILED;
                    msg.arg1 = mode;
                    msg.obj = ip;
                    sendHandlerMessage(msg);
                }
            }
        }, SCAN_ANSWER_MS, TimeUnit.MILLISECONDS);
        return 0;
    }

    public int connectTo(String ip, int mode) {
        return sendConnectRequest(ip, mode);
    }

    // ---------------------------------------------------------------- connect and leave

    /** Connects to a receiver: opens the heartbeat (7890) and command (7889) links and says hello. */
    public void sendConnectNoReply(final String ip) {
        // Any connect resumes scanning, even one without an address.
        scanPaused = false;
        if (ip == null || ip.isEmpty()) {
            return;
        }
        // connectedIp is set at once, while the links open later on the worker.
        DeviceManager.connectedIp = ip;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // The worker runs this before the hello queued below, so A3 leaves only after both
                // link attempts return.
                linkIp = ip;
                // A fresh ack time keeps heartbeat() from ending a cast before the first answer.
                lastHeartbeatAck = System.currentTimeMillis();
                int heartbeatLink = heartBeatMgr.openClientSocket(ip);
                int commandLink = clientCmdMgr.connect(ip);
                DebugLog.logDebug(TAG, "connect " + ip + " heartbeat link=" + heartbeatLink + " command link=" + commandLink);
            }
        });
        ByteBuffer b = payload();
        putString(b, DeviceManager.getSavedDeviceName());
        putString(b, DeviceManager.appVersionName);
        b.putInt(DeviceManager.appVersionCode);
        putString(b, DeviceManager.osVersion);
        // Sizes are cast to shorts, so values above 65535 wrap.
        b.putShort((short) DeviceManager.recordWidth);
        b.putShort((short) DeviceManager.recordHeight);
        b.putShort((short) DeviceManager.deviceDpi);
        b.put((byte) SmallBallManager.getAcrossIpMode());
        send(ip, CMD_CONNECT, b);
    }

    /** Leaves a receiver: says so and closes both links. */
    public void leave(String ip) {
        send(ip, CMD_LEAVE, null);
        try {
            // The app may end its process right after leaving: let the queued leave go out first.
            worker.submit(new Runnable() {
                @Override
                public void run() {
                }
            }).get(500, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            // The wait is at most 500 ms; a timeout is logged and leaving goes on.
            DebugLog.logDebug(TAG, "leave() " + e);
        }
        // The links close only when leaving the linked box. Leaving any other address only sends
        // A7.
        if (ip != null && ip.equals(linkIp)) {
            linkIp = null;
            // Closing on the worker keeps it after the leave packet in the queue.
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    heartBeatMgr.exit();
                    clientCmdMgr.exit();
                }
            });
        }
    }

    public void disconnect(String ip) {
        leave(ip);
    }

    /** Stops the active cast at ip and leaves that receiver (both roles its callers give it). */
    public void stopAndLeave(String ip) {
        stopCast(ip);
        leave(ip);
    }

    public void sendStop(String ip) {
        stopCast(ip);
    }

    public void stopCastAt(String ip) {
        stopCast(ip);
    }

    /** Asks the receiver at ip to stop whatever this phone casts there. */
    private void stopCast(String ip) {
        if (AppStatusManager.isPlayingMirror() || AppStatusManager.isPlayedMirror()) {
            // The stream stops at once, without waiting for the box to answer.
            stopStreaming();
            setStatus(EnumAppStatus.stoping_mirror, ip);
            // Not sent (no address): the cast is ended locally instead.
            if (!request(ip, CMD_MIRROR_STOP, null, CMD_MIRROR_STOPPED)) {
                endCast();
            }
        } else if (AppStatusManager.isPlayingNonMirrorMedia() || AppStatusManager.isPlayedNonMirrorMedia()) {
            EnumAppStatus s = AppStatusManager.getAppStatus();
            setStatus(s == EnumAppStatus.playing_music || s == EnumAppStatus.played_music ? EnumAppStatus.stoping_music
                    : s == EnumAppStatus.playing_photo || s == EnumAppStatus.played_photo ? EnumAppStatus.stoping_photo
                    : EnumAppStatus.stoping_video, ip);
            if (!request(ip, CMD_STOP, null, CMD_STOPPED)) {
                endCast();
            }
        }
    }

    /** The cast ended without an answer from the box: tell the screens and free the status. */
    private void endCast() {
        // Read before setStatus below turns the status to free.
        boolean mirror = AppStatusManager.isPlayingMirror() || AppStatusManager.isPlayedMirror()
                || AppStatusManager.isStopingMirror();
        boolean free = AppStatusManager.isFree();
        stopStreaming();
        setStatus(EnumAppStatus.free, AppStatusManager.getAddress());
        // A status that was already free has nothing to report.
        if (!free) {
            sendWhat(mirror ? What.STOP_MIRROR : What.STOP_MOVIE, null);
        }
    }

    public void reset() {
        lastHeartbeatAck = System.currentTimeMillis();
    }

    public void touchHeartbeat() {
        lastHeartbeatAck = System.currentTimeMillis();
    }

    /** Every 2 s on the heartbeat link; a cast whose box stops answering for 8 s is ended. */
    private void heartbeat() {
        // Heartbeats go only while the heartbeat link reports connected (flag 1).
        if (linkIp == null || HeartBeatTcpThreadMgr.getConnectedFlag() != 1) {
            return;
        }
        CommandInfo info = new CommandInfo();
        fillHeader((short) CMD_HEARTBEAT, info.data);
        // fillHeader wrote info.data.length - 13 here. The heartbeat has no payload, so the field
        // is 0 and packLen is 13.
        ByteBuffer.wrap(info.data, 8, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(0);
        info.cmdId = (short) CMD_HEARTBEAT;
        info.packLen = HEADER_LEN;
        HeartBeatTcpThreadMgr.sendCmd(info);
        // Only a cast is ended; an idle link without answers is kept.
        if (!AppStatusManager.isFree() && System.currentTimeMillis() - lastHeartbeatAck > HEARTBEAT_LOST_MS) {
            DebugLog.logDebug(TAG, "heartbeat lost with " + linkIp);
            endCast();
        }
    }

    // ---------------------------------------------------------------- mirror

    public int checkMediaProjection() {
        // 0 when a projection exists, 1 otherwise.
        return mediaProjection != null ? 0 : 1;
    }

    public MediaProjection getMediaProjection() {
        return mediaProjection;
    }

    /** Keeps the screen-capture consent; the projection is made from it when first needed. */
    public void setProjectionIntent(Intent data) {
        projectionIntent = data;
    }

    public void onProjectionResult(Intent data) {
        setProjectionIntent(data);
    }

    public void startMirror(String ip, MediaProjection projection) {
        sendMirrorPlay(ip, projection);
    }

    /** Asks ip to show this phone's screen; the stream starts when the box accepts (0xB2). */
    public void sendMirrorPlay(String ip, MediaProjection projection) {
        if (projection != null) {
            mediaProjection = projection;
        } else if (mediaProjection == null && projectionIntent != null) {
            try {
                mediaProjection = ((MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE))
                        .getMediaProjection(android.app.Activity.RESULT_OK, projectionIntent);
            } catch (Exception e) {
                DebugLog.logDebug(TAG, "sendMirrorPlay() no projection: " + e);
            }
        }
        // playing_mirror is set before the request. A send failure or timeout resets it through
        // freeIfStarting.
        setStatus(EnumAppStatus.playing_mirror, ip);
        // Record size and DPI for the current orientation (and the GL quad that goes with them).
        ClientApplication.initScreenParams();
        ByteBuffer b = pin();
        b.putShort((short) DeviceManager.recordWidth);
        b.putShort((short) DeviceManager.recordHeight);
        b.putShort((short) DeviceManager.deviceDpi);
        // The HD setting; 1 also selects 6 Mbit/s in MirrorStreamer.
        b.put((byte) TransmitPrefs.getInt("spkey_hd_switch"));
        if (!request(ip, CMD_MIRROR_START, b, CMD_MIRROR_ANSWER)) {
            freeIfStarting();
        }
    }

    public void sendMirrorStop() {
        if (AppStatusManager.isFree()) {
            return;
        }
        stopCast(AppStatusManager.getAddress());
    }

    public void stopMirroring() {
        sendMirrorStop();
    }

    public void stopPlaying() {
        sendMirrorStop();
    }

    public void stopRecording() {
        sendMirrorStop();
    }

    /** OEM stop_mirror broadcast. */
    public void oemStopMirror() {
        sendMirrorStop();
    }

    /** OEM start_mirror broadcast: MirrorActivity asks for consent and starts the mirror. */
    public void openMirror() {
        Intent intent = new Intent(this, MirrorActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void stopMediaProjection() {
        stopStreaming();
        if (mediaProjection != null) {
            try {
                mediaProjection.stop();
            } catch (Exception e) {
                DebugLog.logDebug(TAG, "stopMediaProjection() " + e);
            }
            mediaProjection = null;
        }
    }

    /**
     * Synchronized with stopStreaming, because the receive thread starts streams while other
     * threads stop them.
     */
    private synchronized void startStreaming(String ip, int port) {
        // Any earlier streamer is halted first, so at most one runs.
        stopStreaming();
        if (mediaProjection != null) {
            streamer = new MirrorStreamer(ip, port, mediaProjection);
            streamer.start();
        }
    }

    private synchronized void stopStreaming() {
        if (streamer != null) {
            streamer.halt();
            streamer = null;
        }
    }

    /** MediaProjection -> VirtualDisplay -> H.264 encoder -> TCP frames to the box's mirror port. */
    final class MirrorStreamer extends Thread {
        final String ip;
        final int port;
        final MediaProjection projection;
        volatile boolean running = true;
        Socket socket;

        MirrorStreamer(String ip, int port, MediaProjection projection) {
            super("UdpService-mirror");
            this.ip = ip;
            this.port = port;
            this.projection = projection;
        }

        /**
         * Closing the socket unblocks a pending write. The loop also stops at its next check of
         * running.
         */
        void halt() {
            running = false;
            try {
                if (socket != null) socket.close();
            } catch (Exception ignored) {
            }
        }

        @Override
        public void run() {
            MediaCodec codec = null;
            VirtualDisplay display = null;
            Surface input = null;
            PacketBuffer packet = null;
            try {
                // Size is rounded down to a multiple of 16: 1082 gives 1072, and 720 stays 720.
                int w = DeviceManager.recordWidth & ~15, h = DeviceManager.recordHeight & ~15;
                MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h);
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                // 6 Mbit/s with HD on, otherwise 2 Mbit/s.
                format.setInteger(MediaFormat.KEY_BIT_RATE, TransmitPrefs.getInt("spkey_hd_switch") == 1 ? 6000000 : 2000000);
                format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
                // One key frame per second.
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
                codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                input = codec.createInputSurface();
                // Android 14 captures only for a projection that has a callback.
                projection.registerCallback(new MediaProjection.Callback() {
                }, mainHandler);
                // DPI is at least 1.
                display = projection.createVirtualDisplay("mirror", w, h, Math.max(1, DeviceManager.deviceDpi),
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, input, null, null);
                codec.start();
                // The socket opens only after the encoder starts. A connect failure ends the
                // thread through the finally block.
                socket = new Socket(ip, port);
                OutputStream out = socket.getOutputStream();
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                packet = PacketPool.obtain();
                while (running) {
                    // A 100 ms timeout means running is checked at least ten times a second.
                    // Negative indexes (no output, format or buffer changes) are skipped.
                    int index = codec.dequeueOutputBuffer(info, 100000);
                    if (index < 0) {
                        continue;
                    }
                    // Stream frame: 00 00 00 00 00 01, u32 length, 4 zero bytes, one access unit.
                    ByteBuffer data = codec.getOutputBuffer(index);
                    data.position(info.offset).limit(info.offset + info.size);
                    packet.buffer.clear();
                    // For a 4000-byte unit: 00 00 00 00 00 01, A0 0F 00 00, 00 00 00 00, then the
                    // data.
                    packet.buffer.order(ByteOrder.LITTLE_ENDIAN).put(new byte[]{0, 0, 0, 0, 0, 1}).putInt(info.size)
                            .putInt(0).put(data);
                    codec.releaseOutputBuffer(index, false);
                    out.write(packet.buffer.array(), 0, packet.buffer.position());
                }
            } catch (Exception e) {
                DebugLog.logDebug(TAG, "mirror stream to " + ip + ":" + port + " ended: " + e);
            } finally {
                if (display != null) display.release();
                if (input != null) input.release();
                if (codec != null) codec.release();
                if (packet != null) PacketPool.recycle(packet);
                // Any exit, including an error, also closes the socket.
                halt();
            }
        }
    }

    // ---------------------------------------------------------------- media

    private void play(int type, String ip, String name, boolean single) {
        DeviceManager.nowPlaying.name = name;
        DeviceManager.nowPlaying.mediaType = type;
        // A photo sent while a photo is shown keeps played_photo instead of going back to
        // playing_photo.
        if (!AppStatusManager.isPlayedPhoto() || type != EnumMovieType.photo.value) {
            setStatus(type == EnumMovieType.music.value ? EnumAppStatus.playing_music
                    : type == EnumMovieType.photo.value ? EnumAppStatus.playing_photo : EnumAppStatus.playing_video, ip);
        }
        ByteBuffer b = payload();
        b.put((byte) type);
        b.putInt(DeviceManager.pinCode);
        b.put((byte) (single ? 1 : 0));
        putString(b, name);
        if (!request(ip, CMD_PLAY, b, CMD_PLAY_ANSWER)) {
            freeIfStarting();
        }
    }

    public void startMovieSession(String ip, String name) {
        play(EnumMovieType.video.value, ip, name, true);
    }

    public void sendMusicPlay(String ip, String name) {
        play(EnumMovieType.music.value, ip, name, true);
    }

    public void sendMoviePlay(int type, String ip, String name) {
        play(type, ip, name, true);
    }

    public void sendPhotoPlay(String ip, String name, boolean single) {
        play(EnumMovieType.photo.value, ip, name, single);
    }

    public void playPhoto(String ip, String name, boolean single) {
        play(EnumMovieType.photo.value, ip, name, single);
    }

    /** Document cast; size and mtime let the box tell a changed file from a cached one. */
    public void sendPlayRequest(String ip, String name, long size, long mtime) {
        ByteBuffer b = pin();
        b.putLong(size);
        b.putLong(mtime);
        putString(b, name);
        request(ip, CMD_DOC_PLAY, b, CMD_DOC_ANSWER);
    }

    public void sendMovieStop() {
        stopCast(target());
    }

    public void stopPlayback() {
        sendMovieStop();
    }

    public void sendExit() {
        sendMovieStop();
    }

    public void sendMoviePause() {
        request(target(), CMD_PAUSE, null, CMD_PAUSE_ANSWER);
    }

    public void sendMovieResume() {
        request(target(), CMD_RESUME, null, CMD_RESUME_ANSWER);
    }

    public void sendMoviePos(int ms) {
        ByteBuffer b = payload();
        b.putInt(ms);
        send(target(), CMD_SEEK, b);
    }

    private void volume(int mode, int value) {
        ByteBuffer b = payload();
        b.put((byte) mode);
        b.put((byte) value);
        send(target(), CMD_VOLUME, b);
    }

    public void sendMovieVolSub() {
        volume(0, 0);
    }

    /** 0 = one step up, else set the volume to value (0-100). */
    public void sendMovieVolumeAdd(int value) {
        // 0 sends mode 1 with value 0; 40 sends mode 2 with value 40.
        volume(value == 0 ? 1 : 2, value);
    }

    public void sendRotation(String ip, int degrees) {
        ByteBuffer b = payload();
        b.putInt(degrees);
        send(ip, CMD_ROTATE, b);
    }

    public void sendScrollPosition(float x, float y, float scale) {
        ByteBuffer b = payload();
        b.putFloat(x);
        b.putFloat(y);
        b.putFloat(scale);
        send(target(), CMD_TRANSFORM, b);
    }

    public void sendTransform(float x, float y, float scale) {
        sendScrollPosition(x, y, scale);
    }

    // ---------------------------------------------------------------- remote control, apps, snapshots

    public void requestRemoteControl(String ip) {
        request(ip, CMD_REMOTE, pin(), CMD_REMOTE_ANSWER);
    }

    public void sendKeyEvent(String ip, int key, int arg1, int arg2) {
        ByteBuffer b = payload();
        b.putInt(key);
        b.putInt(arg1);
        b.putInt(arg2);
        send(ip, CMD_KEY, b);
    }

    public void sendTouchPacket(String ip, byte[] touchPacket) {
        ByteBuffer b = payload();
        b.put(touchPacket);
        send(ip, CMD_TOUCH, b);
    }

    public void requestAppList(String ip) {
        request(ip, CMD_APP_LIST, null, CMD_APP_LIST_READY);
    }

    public void launchApp(String ip, String pkg) {
        ByteBuffer b = payload();
        putString(b, pkg);
        send(ip, CMD_LAUNCH_APP, b);
    }

    /** Asks ip for its TV pictures; 4214 (arg1 = port) says where to read them. */
    public void requestScreenPictures(String ip) {
        request(ip, CMD_SCREEN_PIC, pin(), CMD_SCREEN_PIC_ANSWER);
    }

    /** Asks ip to show this phone's camera; 4250 (arg1 = port) says where to send the frames. */
    public void sendCameraStart(String ip, int width, int height) {
        ByteBuffer b = pin();
        b.putShort((short) width);
        b.putShort((short) height);
        request(ip, CMD_CAMERA_START, b, CMD_CAMERA_ANSWER);
    }

    public void sendCameraStop(String ip) {
        request(ip, CMD_CAMERA_STOP, null, CMD_CAMERA_STOPPED);
    }

    public void sendSnapshotRequest(String ip, int snapId) {
        ByteBuffer b = pin();
        b.putInt(snapId);
        request(ip, CMD_SNAPSHOT, b, CMD_SNAPSHOT_ANSWER);
    }

    /** Master-control ("small ball") command to the selected receiver. */
    public void sendCommand(byte sub, int ip3, int ip4, int lock, int host) {
        ByteBuffer b = payload();
        b.put(sub);
        b.put((byte) ip3);
        b.put((byte) ip4);
        b.put((byte) lock);
        b.put((byte) host);
        // Always sent to the selected receiver, not to the casting address.
        send(DeviceManager.selectedIp, CMD_MASTER, b);
    }

    public void sendDeviceCommand(byte sub, int ip3, int ip4, int lock, int host) {
        sendCommand(sub, ip3, ip4, lock, host);
    }

    // ---------------------------------------------------------------- floating Wi-Fi info

    /** Shows the scanned receiver Wi-Fi name and password in a small draggable overlay. */
    public void showWifiInfo(final String ssid, final String password) {
        // Without the overlay permission nothing is shown.
        if (DeviceManager.checkFloatPermission() != 0) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The view is built once; later calls only change its text.
                    if (floatLayout == null) {
                        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                                WindowManager.LayoutParams.WRAP_CONTENT,
                                Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                                        : WindowManager.LayoutParams.TYPE_PHONE,
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
                        layoutParams.gravity = Gravity.TOP | Gravity.START;
                        TextView text = new TextView(UdpService.this);
                        text.setBackgroundColor(0xCC000000);
                        text.setTextColor(0xFFFFFFFF);
                        text.setPadding(24, 16, 24, 16);
                        // floatLayout and floatView are the same TextView, and floatParams and
                        // floatWindowManager share this view's objects.
                        floatLayout = floatView = text;
                        floatParams = layoutParams;
                        floatWindowManager = windowManager;
                        text.setOnTouchListener(new FloatDragListener(UdpService.this));
                        windowManager.addView(floatLayout, layoutParams);
                    }
                    ((TextView) floatLayout).setText(ssid + "\n" + password);
                    new ShowFloatRunnable(UdpService.this).run();
                } catch (Exception e) {
                    DebugLog.logDebug(TAG, "showWifiInfo() " + e);
                }
            }
        });
    }

    private View screenOnWindow;

    /** The keep-screen-on setting: a 1 px transparent overlay with FLAG_KEEP_SCREEN_ON, or none. */
    public void keepScreenOn(final boolean on) {
        // Window changes run on the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                try {
                    // The window is added once; a repeated "on" is ignored.
                    if (on && screenOnWindow == null && DeviceManager.checkFloatPermission() == 0) {
                        screenOnWindow = new View(UdpService.this);
                        wm.addView(screenOnWindow, new WindowManager.LayoutParams(1, 1,
                                Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                                        : WindowManager.LayoutParams.TYPE_PHONE,
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, PixelFormat.TRANSPARENT));
                    } else if (!on && screenOnWindow != null) {
                        wm.removeView(screenOnWindow);
                        screenOnWindow = null;
                    }
                } catch (Exception e) {
                    DebugLog.logDebug(TAG, "keepScreenOn() " + e);
                }
            }
        });
    }

    public void removeFloatingLayout() {
        if (floatLayout == null) {
            return;
        }
        try {
            // Uses the windowManager stored when showWifiInfo first built the view.
            windowManager.removeView(floatLayout);
        } catch (Exception e) {
            DebugLog.logDebug(TAG, "removeFloatingLayout() " + e);
        }
        floatLayout = floatView = null;
    }
}
