package com.torsavel.box;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;

/**
 * STAND-IN FOR THE RECEIVER BOX (the TV box the phone app casts to). The box is a device and is
 * not rebuilt; this plain-Java program plays its part on loopback (127.0.0.1 only) so the phone
 * app and the demo app can run end to end on one machine. It speaks the protocol written down at
 * the top of com.torsavel.mobile.component.net.UdpService and prints one line for every message it
 * gets and sends.
 *
 * <pre>
 * java -cp stubs/target/classes com.torsavel.box.ReceiverBox [--name NAME] [--pin 1234]
 *      [--caps 63] [--compat 4] [--type 0] [--timeout 10] [--duration 60000]
 *      [--refuse pin,limit,lock,master,name,wps,parse,memory,create,remote,snapshot,screen,silence,frames]
 *      [--toast TEXT] [--dialog TEXT] [--senders "Laptop,Tablet"]
 * </pre>
 * --pin turns the PIN flag on and sets the PIN; --caps are the capability bits (0 mirror,
 * 1 document, 2 camera, 3 snapshot, 4 remote control, 5 microphone); --refuse makes the box answer
 * the matching requests with that error ("silence": requests get no answer at all; "frames": the TV
 * picture stream stays open but sends nothing); --toast and
 * --dialog are sent to the phone when it connects; --senders adds sending devices besides the phones
 * that connect (the master-control list, 0xF7). Tests use new ReceiverBox(args).start() / stop().
 */
public final class ReceiverBox {
    public static final String HOST = "127.0.0.1";
    public static final int BOX_PORT = 6891, CMD_LINK_PORT = 7889, HEARTBEAT_PORT = 7890, APP_LIST_PORT = 10013,
            SCREEN_PIC_PORT = 10014, AIR_MOUSE_PORT = 10016, MIRROR_PORT = 10018, PHONE_HTTP_PORT = 6898,
            PHONE_SNAPSHOT_PORT = 6896, CAMERA_PORT = 10019;
    static final List<String> RESULTS = Arrays.asList("ok", "pin", "limit", "lock", "master", "name", "wps", "parse",
            "memory", "create", "remote", "snapshot", "screen");
    static final String[] KEYS = {"", "HOME", "BACK", "", "", "", "", "", "", "", "LEFT", "RIGHT", "UP", "DOWN", "OK",
            "VOL+", "VOL-", "PAGE UP", "PAGE DOWN", "CHAR", "DELETE", "ENTER"};
    /** Text typed on the phone's keyboard (keys 19/20) until an ENTER (21). */
    private final StringBuilder typed = new StringBuilder();

    public String name = "Stand-in Box";
    public String pin = null;
    public int caps = 63, compat = 4, type = 0, timeout = 10, duration = 60000;
    public final Set<String> refuse = ConcurrentHashMap.newKeySet();
    public String toast, dialog;
    /** The sending devices of the master-control list (0xF7) and its switches. */
    public final List<Sender> senders = new CopyOnWriteArrayList<>();
    private volatile int snapshotOn, speakOn, quarters;

    public static final class Sender {
        public final String key;
        public String name;
        public final int ip3, ip4;
        public int status, lock, host;

        Sender(String name, int ip3, int ip4) {
            this.name = name;
            this.ip3 = ip3;
            this.ip4 = ip4;
            key = ip3 + "." + ip4;
        }
    }

    private final List<java.io.Closeable> sockets = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "box-timer"));
    private DatagramSocket udp;
    private volatile InetAddress phone;
    private volatile int phonePort;
    private volatile OutputStream cmdLink;
    private volatile Socket cmdSocket, heartbeatSocket;
    private volatile int mediaType, position, volume = 5;
    private volatile boolean paused, mirroring;
    private ScheduledFuture<?> positions;

    public ReceiverBox(String... args) {
        for (int i = 0; i + 1 < args.length; i += 2) {
            String v = args[i + 1];
            switch (args[i]) {
                case "--name": name = v; break;
                case "--pin": pin = v; break;
                case "--caps": caps = Integer.parseInt(v); break;
                case "--compat": compat = Integer.parseInt(v); break;
                case "--type": type = Integer.parseInt(v); break;
                case "--timeout": timeout = Integer.parseInt(v); break;
                case "--duration": duration = Integer.parseInt(v); break;
                case "--refuse": refuse.addAll(Arrays.asList(v.split(","))); break;
                case "--toast": toast = v; break;
                case "--dialog": dialog = v; break;
                case "--senders":
                    for (String n : v.split(",")) senders.add(new Sender(n, 0, 101 + senders.size()));
                    break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        new ReceiverBox(args).start();
        Thread.currentThread().join();
    }

    public ReceiverBox start() throws IOException {
        InetAddress lo = InetAddress.getByName(HOST);
        udp = new DatagramSocket(new InetSocketAddress(lo, BOX_PORT));
        DatagramSocket mouse = new DatagramSocket(new InetSocketAddress(lo, AIR_MOUSE_PORT));
        sockets.add(udp);
        sockets.add(mouse);
        loop("box-udp", () -> {
            DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
            udp.receive(p);
            onRequest(Arrays.copyOf(p.getData(), p.getLength()), p.getAddress(), p.getPort());
        });
        loop("box-mouse", () -> {
            DatagramPacket p = new DatagramPacket(new byte[512], 512);
            mouse.receive(p);
            log("<- air mouse " + new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII).trim()
                    .replace("\r\n", " "));
        });
        accept(HEARTBEAT_PORT, this::heartbeatLink);
        accept(CMD_LINK_PORT, this::commandLink);
        accept(APP_LIST_PORT, this::appList);
        accept(SCREEN_PIC_PORT, this::tvPictures);
        accept(MIRROR_PORT, this::mirrorStream);
        accept(CAMERA_PORT, this::cameraStream);
        log("started on " + HOST + " name=\"" + name + "\" pin=" + pin + " caps=" + caps + " compatibleId=" + compat
                + " refuse=" + refuse);
        return this;
    }

    public void stop() {
        timer.shutdownNow();
        for (java.io.Closeable c : sockets) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
        closeLinks();
        log("stopped");
    }

    // ------------------------------------------------------------------ plumbing

    interface IoTask {
        void run() throws Exception;
    }

    interface Conn {
        void serve(Socket s) throws Exception;
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    /** Every line the box printed, for tests to read what it got and sent. */
    public static final List<String> LOG = new CopyOnWriteArrayList<>();

    private static void log(String line) {
        LOG.add(line);
        System.out.println("[box] " + line);
    }

    /** Runs task again and again on its own thread until the box stops. */
    private void loop(String name, IoTask task) {
        daemon(() -> {
            while (!timer.isShutdown()) {
                try {
                    task.run();
                } catch (Exception e) {
                    if (!timer.isShutdown()) log("!! " + name + ": " + e);
                }
            }
        }, name).start();
    }

    private void accept(int port, Conn conn) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(HOST), port));
        sockets.add(server);
        loop("box-" + port, () -> {
            Socket s = server.accept();
            sockets.add(s);
            daemon(() -> {
                try {
                    conn.serve(s);
                } catch (Exception e) {
                    log("-- link " + port + " closed (" + e.getMessage() + ")");
                } finally {
                    sockets.remove(s);
                    try {
                        s.close();
                    } catch (IOException ignored) {
                    }
                }
            }, "box-" + port + "-conn").start();
        });
    }

    private static ByteBuffer buf() {
        return ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static void putString(ByteBuffer b, String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        b.putShort((short) bytes.length).put(bytes);
    }

    private static String getString(ByteBuffer b) {
        byte[] bytes = new byte[b.getShort() & 0xFFFF];
        b.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** One message: 13-byte header ('TFF', cmd, index, result, payload length, flags) + payload. */
    static byte[] message(int cmd, int index, int result, ByteBuffer payload) {
        int n = payload == null ? 0 : payload.position();
        ByteBuffer m = ByteBuffer.allocate(13 + n).order(ByteOrder.LITTLE_ENDIAN);
        m.put((byte) 'T').put((byte) 'F').put((byte) 'F').putShort((short) cmd).putShort((short) index)
                .put((byte) result).putInt(n).put((byte) 0);
        if (n > 0) m.put(payload.array(), 0, n);
        return m.array();
    }

    /** TCP frame of the 7889/7890 links: 00 00 00 00 00 01, u32 length, 00 00, body. */
    static void writeFrame(OutputStream out, byte[] body, int headerLen) throws IOException {
        ByteBuffer h = ByteBuffer.allocate(headerLen).order(ByteOrder.LITTLE_ENDIAN);
        h.put(5, (byte) 1).putInt(6, body.length);
        synchronized (out) {
            out.write(h.array());
            out.write(body);
            out.flush();
        }
    }

    static byte[] readFrame(DataInputStream in, int headerLen) throws IOException {
        byte[] h = new byte[headerLen];
        in.readFully(h);
        int len = ByteBuffer.wrap(h, 6, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        if (h[5] != 1 || len <= 0 || len > 1024000) throw new IOException("bad frame header");
        byte[] body = new byte[len];
        in.readFully(body);
        return body;
    }

    private String hex(int cmd) {
        return "0x" + Integer.toHexString(cmd).toUpperCase();
    }

    /** Answer to the sender of a request (UDP to its address and port). */
    private void reply(int cmd, int index, int result, ByteBuffer payload, String what) {
        try {
            byte[] m = message(cmd, index, result, payload);
            udp.send(new DatagramPacket(m, m.length, phone, phonePort));
            log("-> " + hex(cmd) + " " + what + (result != 0 ? " REFUSED: " + RESULTS.get(result) : "") + " to "
                    + phone.getHostAddress() + ":" + phonePort);
        } catch (IOException e) {
            log("!! reply " + hex(cmd) + ": " + e);
        }
    }

    /** Event pushed by the box: on the 7889 link when it is open, else by UDP. */
    private void event(int cmd, ByteBuffer payload, String what) {
        OutputStream out = cmdLink;
        try {
            if (out != null) {
                writeFrame(out, message(cmd, 0, 0, payload), 12);
                log("-> " + hex(cmd) + " " + what + " on link 7889");
                return;
            }
        } catch (IOException e) {
            cmdLink = null;
        }
        if (phone != null) reply(cmd, 0, 0, payload, what);
    }

    private ByteBuffer deviceInfo() {
        ByteBuffer b = buf();
        putString(b, name);
        b.put((byte) (pin != null ? 1 : 0)).put((byte) caps).put((byte) type).put((byte) compat).put((byte) timeout)
                .putInt(0);
        return b;
    }

    private ByteBuffer remoteData() {
        ByteBuffer b = buf();
        b.put((byte) 15).put((byte) volume).putShort((short) 1920).putShort((short) 1080);
        return b;
    }

    /** 0 = accept, else the result code of the first refusal that applies. */
    private int check(int givenPin, String... kinds) {
        int expected = pin == null ? 0 : Integer.parseInt(pin) == 0 ? -1 : Integer.parseInt(pin);
        if (refuse.contains("pin") || (pin != null && givenPin != expected)) return 1;
        for (String k : kinds) {
            if (refuse.contains(k)) return RESULTS.indexOf(k);
        }
        return 0;
    }

    // ------------------------------------------------------------------ requests (UDP 6891)

    private void onRequest(byte[] d, InetAddress from, int port) {
        if (d.length < 13) {
            log("<- short datagram of " + d.length + " bytes from " + from.getHostAddress() + ":" + port);
            return;
        }
        phone = from;
        phonePort = port;
        ByteBuffer h = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN);
        int cmd = h.getShort(3) & 0xFFFF, index = h.getShort(5) & 0xFFFF;
        ByteBuffer b = ByteBuffer.wrap(d, 13, d.length - 13).order(ByteOrder.LITTLE_ENDIAN);
        String src = " from " + from.getHostAddress() + ":" + port;
        if (refuse.contains("silence") && cmd != 0xA1 && cmd != 0xA3 && cmd != 0xA7) {
            log("<- " + hex(cmd) + src + " (silence: no answer)");
            return;
        }
        int r;
        switch (cmd) {
            case 0xA1:
                log("<- 0xA1 scan" + src);
                reply(0xA2, index, 0, deviceInfo(), "device info \"" + name + "\" pin=" + (pin != null ? 1 : 0)
                        + " caps=" + caps + " compatibleId=" + compat + " timeout=" + timeout);
                break;
            case 0xA3: {
                String phoneName = getString(b);
                log("<- 0xA3 connect from phone \"" + phoneName + "\" app " + getString(b) + "/" + b.getInt()
                        + " android " + getString(b) + " screen " + b.getShort() + "x" + b.getShort() + " dpi "
                        + b.getShort() + " acrossIp=" + b.get() + src);
                Sender me = sender(from);
                if (me == null) {
                    me = new Sender(phoneName, from.getAddress()[2] & 0xFF, from.getAddress()[3] & 0xFF);
                    me.host = senders.stream().anyMatch(x -> x.host == 1) ? 0 : 1;
                    senders.add(me);
                }
                me.name = phoneName;
                if (toast != null) event(0xF5, string(toast), "toast \"" + toast + "\"");
                if (dialog != null) event(0xF3, string(dialog), "dialog \"" + dialog + "\"");
                masterState();
                break;
            }
            case 0xA7:
                log("<- 0xA7 leave" + src);
                senders.remove(sender(from));
                stopMedia();
                mirroring = false;
                closeLinks();
                break;
            case 0xB1: {
                int p = b.getInt();
                log("<- 0xB1 mirror start pin=" + p + " " + b.getShort() + "x" + b.getShort() + " dpi=" + b.getShort()
                        + " hd=" + b.get() + src);
                r = check(p, "limit", "lock", "master");
                ByteBuffer a = buf();
                if (r == 0) {
                    a.putShort((short) MIRROR_PORT);
                    mirroring = true;
                }
                reply(0xB2, index, r, a, r == 0 ? "mirror answer, stream port " + MIRROR_PORT : "mirror answer");
                break;
            }
            case 0xB3:
                log("<- 0xB3 mirror stop" + src);
                mirroring = false;
                reply(0xB4, index, 0, null, "mirror stopped");
                break;
            case 0xC1: {
                int t = b.get(), p = b.getInt(), single = b.get();
                String file = getString(b);
                log("<- 0xC1 play " + (t == 1 ? "video" : t == 2 ? "music" : "photo") + " \"" + file + "\" pin=" + p
                        + " single=" + single + src);
                r = check(p, "lock", "master", "name");
                if (r == 0 && file.getBytes(StandardCharsets.UTF_8).length > 255) r = 5;
                if (r == 0 && !fetch(file, t == 3)) r = 9;
                ByteBuffer a = buf();
                if (r == 0) {
                    a.putInt(t == 3 ? 0 : duration);
                    startMedia(t);
                }
                reply(0xC2, index, r, a, "play answer, duration " + (t == 3 ? 0 : duration) + " ms");
                break;
            }
            case 0xC3:
                log("<- 0xC3 stop media" + src);
                stopMedia();
                reply(0xC4, index, 0, null, "media stopped");
                break;
            case 0xC5:
            case 0xC7:
                log("<- " + hex(cmd) + (cmd == 0xC5 ? " pause" : " resume") + src);
                paused = cmd == 0xC5;
                reply(cmd + 1, index, mediaType == 0 ? 1 : 0, null, cmd == 0xC5 ? "paused" : "resumed");
                break;
            case 0xC9:
                position = b.getInt();
                log("<- 0xC9 seek to " + position + " ms" + src);
                break;
            case 0xCB: {
                int mode = b.get(), value = b.get() & 0xFF;
                volume = mode == 0 ? Math.max(0, volume - 1) : mode == 1 ? Math.min(15, volume + 1) : value * 15 / 100;
                log("<- 0xCB volume " + (mode == 0 ? "down" : mode == 1 ? "up" : "set " + value) + " -> " + volume
                        + "/15" + src);
                break;
            }
            case 0xCF:
                log("<- 0xCF rotate photo to " + b.getInt() + " degrees" + src);
                break;
            case 0xD1:
                log("<- 0xD1 photo transform x=" + b.getFloat() + " y=" + b.getFloat() + " scale=" + b.getFloat() + src);
                break;
            case 0xD3: {
                int p = b.getInt();
                long size = b.getLong(), mtime = b.getLong();
                String file = getString(b);
                log("<- 0xD3 play document \"" + file + "\" size=" + size + " mtime=" + mtime + " pin=" + p + src);
                r = check(p, "lock", "master", "name", "wps", "parse", "memory", "create");
                if (r == 0 && !fetch(file)) r = 7;
                reply(0xD4, index, r, r == 0 ? remoteData() : null, "document answer");
                break;
            }
            case 0xE1: {
                int p = b.getInt();
                log("<- 0xE1 remote control pin=" + p + src);
                r = check(p, "lock", "master", "remote");
                reply(0xE2, index, r, r == 0 ? remoteData() : null, "remote answer maxVol=15 vol=" + volume
                        + " screen 1920x1080");
                break;
            }
            case 0xE3: {
                int key = b.getInt(), a1 = b.getInt(), a2 = b.getInt();
                String text = "";
                if (key == 19 && Character.isValidCodePoint(a1)) {
                    typed.appendCodePoint(a1);
                    text = " '" + new String(Character.toChars(a1)) + "' text \"" + typed + "\"";
                } else if (key == 20) {
                    if (typed.length() > 0) typed.setLength(typed.offsetByCodePoints(typed.length(), -1));
                    text = " text \"" + typed + "\"";
                } else if (key == 21) {
                    text = " text entered \"" + typed + "\"";
                    typed.setLength(0);
                }
                log("<- 0xE3 key " + key + (key > 0 && key < KEYS.length ? " " + KEYS[key] : "") + text + " args " + a1
                        + "," + a2 + src);
                break;
            }
            case 0xE5:
                if (d.length < 13 + 72) {
                    log("<- 0xE5 touch packet too short (" + (d.length - 13) + " bytes)" + src);
                    break;
                }
                log("<- 0xE5 touch mode=" + d[13 + 62] + " pointers=" + d[13 + 61] + " action=" + h.getInt(13 + 63)
                        + " first x=" + (h.getShort(13 + 3) & 0xFFFF) + " y=" + (h.getShort(13 + 5) & 0xFFFF) + src);
                break;
            case 0xE7:
                log("<- 0xE7 app list request" + src);
                reply(0xE8, index, 0, null, "app list ready on TCP " + APP_LIST_PORT);
                break;
            case 0xE9:
                log("<- 0xE9 launch app " + getString(b) + src);
                break;
            case 0xEB: {
                int p = b.getInt(), snapId = b.getInt();
                log("<- 0xEB snapshot request id=" + snapId + " pin=" + p + src);
                r = check(p, "snapshot");
                reply(0xEC, index, r, null, "snapshot answer");
                if (r == 0) timer.execute(() -> postSnapshot(snapId));
                break;
            }
            case 0xED: {
                int p = b.getInt();
                log("<- 0xED TV picture request pin=" + p + src);
                r = check(p, "lock", "master", "screen");
                ByteBuffer a = buf();
                if (r == 0) a.putShort((short) SCREEN_PIC_PORT);
                reply(0xEE, index, r, a, "TV picture answer, port " + SCREEN_PIC_PORT);
                break;
            }
            case 0xB5: {
                int p = b.getInt();
                log("<- 0xB5 camera cast start pin=" + p + " " + b.getShort() + "x" + b.getShort() + src);
                r = check(p, "limit", "lock", "master");
                ByteBuffer a = buf();
                if (r == 0) a.putShort((short) CAMERA_PORT);
                reply(0xB6, index, r, a, "camera answer, stream port " + CAMERA_PORT);
                break;
            }
            case 0xB7:
                log("<- 0xB7 camera cast stop" + src);
                reply(0xB8, index, 0, null, "camera stopped");
                break;
            case 0xF1: {
                int sub = b.get(), ip3 = b.get() & 0xFF, ip4 = b.get() & 0xFF, lock = b.get(), host = b.get();
                log("<- 0xF1 master control sub=" + sub + " device=" + ip3 + "." + ip4 + " lock=" + lock + " host=" + host
                        + src);
                Sender t = senders.stream().filter(x -> x.key.equals(ip3 + "." + ip4)).findFirst().orElse(null);
                if (sub == 1 && t != null) senders.forEach(x -> x.status = x == t ? 1 : 0);
                if (sub == 2 && t != null) t.lock = lock == 0 ? 1 : 0;
                if (sub == 3 && t != null) {
                    boolean giveUp = t.host == 1;
                    senders.forEach(x -> x.host = !giveUp && x == t ? 1 : 0);
                }
                if (sub == 5) snapshotOn ^= 1;
                if (sub == 6) speakOn ^= 1;
                if (sub == 9) quarters ^= 1;
                masterState();
                break;
            }
            default:
                log("<- unknown " + hex(cmd) + " (" + (d.length - 13) + " payload bytes)" + src);
        }
    }

    private Sender sender(InetAddress a) {
        String key = (a.getAddress()[2] & 0xFF) + "." + (a.getAddress()[3] & 0xFF);
        return senders.stream().filter(x -> x.key.equals(key)).findFirst().orElse(null);
    }

    /** 0xF7: the master-control switches and the sending devices, to the phone's ball panel. */
    private void masterState() {
        ByteBuffer b = buf();
        b.put((byte) snapshotOn).put((byte) speakOn).put((byte) 1).put((byte) quarters).put((byte) senders.size());
        StringBuilder list = new StringBuilder();
        for (Sender x : senders) {
            b.put((byte) x.ip3).put((byte) x.ip4);
            putString(b, x.name);
            b.put((byte) 0).put((byte) x.status).put((byte) x.lock).put((byte) x.host);
            list.append(" [").append(x.name).append(' ').append(x.key).append(x.status == 1 ? " shown" : "")
                    .append(x.lock == 1 ? " locked" : "").append(x.host == 1 ? " host" : "").append(']');
        }
        event(0xF7, b, "sending devices snapshot=" + snapshotOn + " speak=" + speakOn + " quarters=" + quarters + list);
    }

    private static ByteBuffer string(String s) {
        ByteBuffer b = buf();
        putString(b, s);
        return b;
    }

    // ------------------------------------------------------------------ media

    private synchronized void startMedia(int t) {
        // Playback is only simulated. A timer adds 1000 ms to the position once a second and
        // pushes 0xCD with the position and duration. Once the position reaches the --duration
        // value, it stops and pushes 0xC4. That duration is the same for every file, whatever its
        // real length, and the file is never decoded.
        stopMedia();
        mediaType = t;
        position = 0;
        paused = false;
        if (t == 3) return;
        positions = timer.scheduleAtFixedRate(() -> {
            if (paused) return;
            position += 1000;
            if (position >= duration) {
                stopMedia();
                event(0xC4, null, "media stopped (end reached)");
                return;
            }
            ByteBuffer b = buf();
            b.putInt(position).putInt(duration);
            event(0xCD, b, "position " + position + "/" + duration + " ms");
        }, 1, 1, TimeUnit.SECONDS);
    }

    private synchronized void stopMedia() {
        if (positions != null) positions.cancel(false);
        positions = null;
        mediaType = 0;
    }

    /** Fetches the first KB of the file from the phone's HTTP server, as a player would. */
    private boolean fetch(String file) {
        return fetch(file, false);
    }

    /** whole: the whole file, as a picture viewer loads a photo to show it. */
    private boolean fetch(String file, boolean whole) {
        // The phone's HTTP server is only probed here. Videos, music and documents get a Range
        // request for bytes 0-1023, and reading stops after about 1 KB. Photos (whole) are read to
        // the end but not decoded. Any 200 or 206 counts as success, whatever the content.
        String url = "http://" + phone.getHostAddress() + ":" + PHONE_HTTP_PORT + "/" + encode(file);
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            if (!whole) c.setRequestProperty("Range", "bytes=0-1023");
            c.setConnectTimeout(3000);
            c.setReadTimeout(3000);
            int code = c.getResponseCode();
            int n = 0;
            if (code == 200 || code == 206) {
                try (InputStream in = c.getInputStream()) {
                    byte[] tmp = new byte[4096];
                    for (int k; (whole || n < 1024) && (k = in.read(tmp)) > 0; ) n += k;
                }
            }
            log("<- HTTP GET " + url + " -> " + code + " " + n + " bytes "
                    + (c.getHeaderField("Content-Range") != null ? c.getHeaderField("Content-Range") : "")
                    + " type " + c.getContentType());
            c.disconnect();
            return code == 200 || code == 206;
        } catch (IOException e) {
            log("!! HTTP GET " + url + " failed: " + e);
            return false;
        }
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (IOException e) {
            return s;
        }
    }

    /** Posts a picture of the TV screen to the phone's snapshot server (hex text, snapId last). */
    private void postSnapshot(int snapId) {
        String url = "http://" + phone.getHostAddress() + ":" + PHONE_SNAPSHOT_PORT + "/";
        try {
            StringBuilder body = new StringBuilder("byteStart");
            for (byte x : picture(snapId)) body.append(String.format("%02X", x & 0xFF));
            body.append("byteEndsnapId").append(snapId);
            byte[] bytes = body.toString().getBytes(StandardCharsets.US_ASCII);
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("sessionid", "respone_snap");
            c.setRequestProperty("Content-Type", "text/plain");
            c.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = c.getOutputStream()) {
                out.write(bytes);
            }
            log("-> HTTP POST snapshot id=" + snapId + " " + bytes.length + " bytes to " + url + " -> "
                    + c.getResponseCode());
            c.disconnect();
        } catch (IOException e) {
            log("!! HTTP POST snapshot to " + url + " failed: " + e);
        }
    }

    /** A small JPEG "TV picture": a solid colour that changes with n, and a bar that moves. */
    static byte[] picture(int n) throws IOException {
        // The picture is drawn here, not captured from any screen. It is a 320x180 fill whose hue
        // cycles every 12 values of n, with a 20-pixel white square that moves 20 px per step. For
        // example, n = 3 gives hue 0.25 and the square at x = 60.
        BufferedImage img = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((n % 12) / 12f, 0.6f, 0.8f));
        g.fillRect(0, 0, 320, 180);
        g.setColor(Color.WHITE);
        g.fillRect((n * 20) % 300, 80, 20, 20);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ TCP links and streams

    private void closeLinks() {
        cmdLink = null;
        for (Socket s : new Socket[]{cmdSocket, heartbeatSocket}) {
            try {
                if (s != null) s.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** 7890: every heartbeat (0xA5) is answered with 0xA6 and the box state. */
    private void heartbeatLink(Socket s) throws IOException {
        heartbeatSocket = s;
        log("<- heartbeat link 7890 opened from " + s.getInetAddress().getHostAddress());
        DataInputStream in = new DataInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        while (true) {
            byte[] body = readFrame(in, 12);
            int cmd = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN).getShort(3) & 0xFFFF;
            int index = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN).getShort(5) & 0xFFFF;
            log("<- " + hex(cmd) + (cmd == 0xA5 ? " heartbeat" : "") + " on link 7890");
            if (cmd == 0xA5) {
                ByteBuffer b = buf();
                int state = mirroring ? 1 : mediaType != 0 ? 2 : 0;
                b.put((byte) state);
                writeFrame(out, message(0xA6, index, 0, b), 12);
                log("-> 0xA6 heartbeat answer state=" + state + " on link 7890");
            }
        }
    }

    /** 7889: the box's answer and event link; device info is sent when it opens. */
    private void commandLink(Socket s) throws IOException {
        cmdSocket = s;
        cmdLink = s.getOutputStream();
        log("<- command link 7889 opened from " + s.getInetAddress().getHostAddress());
        event(0xA2, deviceInfo(), "device info \"" + name + "\"");
        InputStream in = s.getInputStream();
        while (in.read() >= 0) {
            log("<- unexpected byte on link 7889");
        }
        if (cmdSocket == s) cmdLink = null;
        log("-- command link 7889 closed");
    }

    /** 10013: the installed-app list, then close. */
    private void appList(Socket s) throws IOException {
        // The app list is fixed: two entries, each with a plain 48x48 PNG of a single colour and
        // ids 1 and 2, whatever is installed. 0xE9 launch requests are only logged.
        String[][] apps = {{"Stand-in Player", "com.torsavel.box.player", "1.0"},
                {"Stand-in Browser", "com.torsavel.box.browser", "2.1"}};
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (int i = 0; i < apps.length; i++) {
            for (String f : apps[i]) lengthPrefixed(all, f.getBytes(StandardCharsets.UTF_8));
            lengthPrefixed(all, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(i + 1).array());
            ByteArrayOutputStream icon = new ByteArrayOutputStream();
            BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(i == 0 ? Color.ORANGE : Color.CYAN);
            g.fillRect(0, 0, 48, 48);
            g.dispose();
            ImageIO.write(img, "png", icon);
            lengthPrefixed(all, icon.toByteArray());
        }
        byte[] entries = all.toByteArray();
        try (OutputStream out = s.getOutputStream()) {
            out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(4 + entries.length).array());
            out.write(entries);
        }
        log("-> app list (" + apps.length + " apps, " + (4 + entries.length) + " bytes) on TCP " + APP_LIST_PORT);
    }

    private static void lengthPrefixed(ByteArrayOutputStream out, byte[] b) {
        out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(b.length).array(), 0, 4);
        out.write(b, 0, b.length);
    }

    /** 10014: pushes one TV picture a second in 14-byte-header frames until the phone closes. */
    private void tvPictures(Socket s) throws Exception {
        log("<- TV picture stream opened from " + s.getInetAddress().getHostAddress());
        if (refuse.contains("frames")) {
            s.getInputStream().read();
            return;
        }
        OutputStream out = s.getOutputStream();
        for (int n = 1; ; n++) {
            byte[] jpeg = picture(n);
            writeFrame(out, jpeg, 14);
            log("-> TV picture #" + n + " (" + jpeg.length + " bytes JPEG) on TCP " + SCREEN_PIC_PORT);
            Thread.sleep(1000);
        }
    }

    /** 10019: takes the camera stream (JPEG; header byte 10: 0 preview frame, 1 picture taken). */
    private void cameraStream(Socket s) throws IOException {
        log("<- camera stream opened from " + s.getInetAddress().getHostAddress());
        DataInputStream in = new DataInputStream(s.getInputStream());
        byte[] h = new byte[14];
        for (int n = 1; ; n++) {
            in.readFully(h);
            int len = ByteBuffer.wrap(h, 6, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            if (h[5] != 1 || len <= 0 || len > 8000000) throw new IOException("bad frame header");
            byte[] f = new byte[len];
            in.readFully(f);
            // Each camera frame is decoded only to print its size. A frame that ImageIO cannot
            // read is reported as "not a picture" and does not close the link.
            BufferedImage img = ImageIO.read(new java.io.ByteArrayInputStream(f));
            String size = img == null ? "not a picture" : "JPEG " + img.getWidth() + "x" + img.getHeight();
            log("<- camera " + (h[10] == 1 ? "picture taken" : "preview frame #" + n) + " " + len + " bytes (" + size
                    + ")");
        }
    }

    /** 10018: takes the mirror stream, one line per frame. */
    private void mirrorStream(Socket s) throws IOException {
        log("<- mirror stream opened from " + s.getInetAddress().getHostAddress());
        DataInputStream in = new DataInputStream(s.getInputStream());
        for (int n = 1; ; n++) {
            byte[] f = readFrame(in, 14);
            // Mirror frames are only counted. Each is tested for an H.264 Annex B start code (00
            // 00 01 or 00 00 00 01) and is never decoded or shown.
            boolean h264 = f.length > 4 && f[0] == 0 && f[1] == 0 && (f[2] == 1 || (f[2] == 0 && f[3] == 1));
            log("<- mirror frame #" + n + " " + f.length + " bytes" + (h264 ? " (H.264)" : ""));
        }
    }
}
