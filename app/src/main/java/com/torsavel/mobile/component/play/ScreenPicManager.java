package com.torsavel.mobile.component.play;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.os.SystemClock;

import com.torsavel.mobile.bean.PacketBuffer;
import com.torsavel.mobile.common.DeviceManager;
import com.torsavel.mobile.common.PacketPool;
import com.torsavel.mobile.base.HandlerManager;
import com.torsavel.mobile.component.net.UdpService;
import com.torsavel.mobile.util.DebugLog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class ScreenPicManager {
    private Lock lock;
    private SocketDataInfo socketInfo;
    private int readRunning = 1;
    private int refreshRunning = 1;
    private int timeoutRunning = 1;
    String logTag = "ScreenPicThread";
    ReadScreenDataThread readThread;
    RefreshSurfaceThread refreshThread;
    TimeoutCheckThread timeoutThread;
    /**
     * Holds at most 10 decoded-pending frames between the reader and the refresh thread.
     */
    BlockingQueue<PacketBuffer> picQueue = new ArrayBlockingQueue<PacketBuffer>(10);

    public long lastRecvTime = -1;
    public ScreenPicManager() {
        this.socketInfo = new SocketDataInfo();
        this.lock = new ReentrantLock();
    }

    final class ReadScreenDataThread extends Thread {
        @Override
        public final void run() {
            // Every frame starts with a fixed 14-byte header. Only bytes 0..9 are checked, and
            // bytes 10..13 are read but ignored.
            final ByteBuffer headerBuffer = ByteBuffer.allocate(14);
            SocketDataInfo socketInfo = new SocketDataInfo();
            PacketBuffer mPicDataInfo = null;
            boolean mPicDataInfo_isValid = false;
            boolean lenRes;

            DebugLog.logVerbose(ScreenPicManager.this.logTag, "ReadScreenDataThread-->enter run.");

            int packetLen = 0;
            // The flag is only tested between frames. A thread blocked in read() exits once
            // closeSocket in stopThreads closes the channel and the read fails.
            while (1 == ScreenPicManager.this.readRunning) {
                // Copies the shared socket state under the lock, so reads below use one consistent
                // channel and segId even if openSocket2 or closeSocket runs meanwhile.
                ScreenPicManager.this.fillSocketInfo(socketInfo);
                if (socketInfo.channel == null) {
                    SystemClock.sleep(500);
                } else {
                    ByteBuffer buffer = headerBuffer;
                    ((Buffer) buffer).clear();
                    ((Buffer) buffer).position(0);
                    ((Buffer) buffer).limit(14);
                    //读入14个字节
                    System.currentTimeMillis();
                    int diff = 14;
                    int errorFlag = 0;
                    while (diff > 0) {
                        try {

                            int ret = socketInfo.channel.read(buffer);

                            if (-1 != ret) {
                                diff -= ret;
                            } else {
                                DebugLog.logVerbose(ScreenPicManager.this.logTag, "ReadScreenDataThread-->call socketChannelDataInfo.cur_client_socket.read(break_frame_tag_data),-1 == readBytes");
                                errorFlag = 1;
                            }
                        } catch (IOException e2) {
                            e2.printStackTrace();
                            DebugLog.logVerbose(ScreenPicManager.this.logTag, "ReadScreenDataThread-->call socketChannelDataInfo.cur_client_socket.read(break_frame_tag_data) failed");
                            DebugLog.log(3, ScreenPicManager.this.logTag + ", ReadScreenDataThread-->call socketChannelDataInfo.cur_client_socket.read(break_frame_tag_data) failed,e=" + e2);
                            errorFlag = 1;
                        }
                        if (1 == errorFlag) {
                            break;
                        }
                    }

                    // Any read error or end-of-stream closes the channel and posts 4235 with the
                    // current segId, then loops. The next pass waits for a new channel.
                    if (1 == errorFlag) {
                        ScreenPicManager.this.closeSocket();
                        Message msg = Message.obtain();
                        msg.what = 4235;
                        msg.arg1 = socketInfo.segId;
                        HandlerManager.getInstance().sendMessage(msg);
                        DebugLog.logVerbose(ScreenPicManager.this.logTag, "ReadScreenDataThread() failed_1,socket read error,1 == tag_read_err,after send exit msg to screen activity,segId = " + socketInfo.segId);
                        continue;
                    }

                    ((Buffer) headerBuffer).flip();
                    byte[] buf = headerBuffer.array();

                    // Header: five zero bytes, a 1, then the little-endian payload length
                    if (buf[0] == 0 && buf[1] == 0 && buf[2] == 0 && buf[3] == 0 && buf[4] == 0 && 1 == buf[5]) {
                        // Payload length is little-endian in bytes 6..9. For example, bytes 0x10,
                        // 0x27, 0x00, 0x00 give 0x2710 = 10000. The mask on each byte stops sign
                        // extension.
                        packetLen = (buf[9] & 0xff) << 24 | (buf[8] & 0xff) << 16 | (buf[7] & 0xff) << 8 | (buf[6] & 0xff);
                        // Only lengths from 1 to 1024000 are accepted. Any other length, or a bad
                        // prefix, drops these 14 bytes, and the next 14 are read as a fresh header
                        // with no byte-by-byte resync.
                        if (packetLen > 0 && packetLen <= 1024000) {
                            lenRes = false;
                        } else {
                            lenRes = true;
                        }
                    } else {
                        lenRes = true;
                    }

                    if (lenRes) {
                        continue;
                    }

                    // A pooled buffer that was not queued, after a bad read or an interrupted put,
                    // is kept and reused, so the pool is not drained by errors.
                    if (mPicDataInfo_isValid == false) {
                        mPicDataInfo = PacketPool.obtain();
                        if (mPicDataInfo == null) {
                            DebugLog.logVerbose(ScreenPicManager.this.logTag, "ReadScreenDataThread-->ObjectManager.allocatePicDataInfoObj is null");
                            continue;
                        }
                        ((Buffer) mPicDataInfo.buffer).clear();
                        mPicDataInfo_isValid = true;
                    }

                    ((Buffer) mPicDataInfo.buffer).clear();
                    ((Buffer) mPicDataInfo.buffer).position(0);
                    ((Buffer) mPicDataInfo.buffer).limit(packetLen);

                    System.currentTimeMillis();
                    boolean z_errorFlag = false;

                    int middleSize = packetLen;
                    while (middleSize > 0) {
                        try {

                            int ret1 = socketInfo.channel.read(mPicDataInfo.buffer);

                            if (-1 != ret1) {
                                middleSize -= ret1;
                            } else {
                                DebugLog.logVerbose(ScreenPicManager.this.logTag, "ReadScreenDataThread-->call socketChannelDataInfo.cur_client_socket.read(mPicDataInfo.picData.data),-1 == readBytes");
                                z_errorFlag = true;
                            }
                        } catch (IOException e3) {
                            DebugLog.logVerbose(ScreenPicManager.this.logTag, "ReadScreenDataThread（）-->call socketChannelDataInfo.cur_client_socket.read(mPicDataInfo.picData) caught IOException,ex_name=" + e3.toString() + ",ex_Message=" + e3.getMessage());
                            e3.printStackTrace();
                            z_errorFlag = true;
                        }
                        if (true == z_errorFlag) {
                            break;
                        }
                    }

                    // 出错
                    if (true == z_errorFlag) {
                        ScreenPicManager.this.closeSocket();
                        Message msg12 = Message.obtain();
                        msg12.what = 4235;
                        msg12.arg1 = socketInfo.segId;
                        HandlerManager.getInstance().sendMessage(msg12);
                        DebugLog.logVerbose(ScreenPicManager.this.logTag, "ReadScreenDataThread() failed_2,socket read error,1 == tag_read_err,after send exit msg to screen activity,segId = " + socketInfo.segId);
                        continue;
                    }

                    // Updated only after a whole payload arrives, so the timeout thread measures
                    // time since the last complete frame.
                    ScreenPicManager.this.lastRecvTime = System.currentTimeMillis();

                    // Consumers read the frame from offset 0 for length bytes, after the flip
                    // below.
                    mPicDataInfo.offset = 0;
                    mPicDataInfo.length = packetLen;

                    ((Buffer) mPicDataInfo.buffer).flip();

                    try {
                        // put() blocks while all 10 slots are full, which throttles the socket
                        // reader. Once queued the packet belongs to the consumer, so the local
                        // reference is dropped and the next frame allocates anew.
                        ScreenPicManager.this.picQueue.put(mPicDataInfo);
                        mPicDataInfo = null;
                        mPicDataInfo_isValid = false;
                    } catch (InterruptedException e4) {
                        e4.printStackTrace();
                        DebugLog.logVerbose(ScreenPicManager.this.logTag, "ReadScreenDataThread-->call decode_h264_data_msg_queue.put(mPicDataInfo) failed.");
                        ((Buffer) mPicDataInfo.buffer).clear();
                    }
                }
            }
            DebugLog.logVerbose(ScreenPicManager.this.logTag, "ReadScreenDataThread-->exit run.");
        }
    }

    final class RefreshSurfaceThread extends Thread {
        @Override
        public final void run() {
            super.run();
            DebugLog.logVerbose(ScreenPicManager.this.logTag, "RefreshSurfaceThread() enter run.");
            BlockingQueue<PacketBuffer> queue = ScreenPicManager.this.picQueue;
            PacketBuffer packet = null;
            while (1 == ScreenPicManager.this.refreshRunning) {
                try {
                    // If take() is interrupted, the previous packet reference may still be set.
                    // The marker and recycle checks below then act on it again.
                    packet = queue.take();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (packet == null) {
                    continue;
                }
                // A packet with exitFlag 1 ends the loop. It is still recycled so the pool keeps its
                // count.
                if (1 == packet.exitFlag) {
                    PacketPool.recycle(packet);
                    new StringBuilder().append(ScreenPicManager.this.logTag).append(", RefreshSurfaceThread() accept exit_tag msg...");
                    break;
                }
                // Only the newest frame is decoded. If more are waiting, this one is returned to
                // the pool unseen.
                if (queue.size() > 0) {
                    PacketPool.recycle(packet);
                } else if (DeviceManager.tapCount == 0) {
                    PacketPool.recycle(packet);
                } else {
                    final byte[] picData = packet.buffer.array();
                    final int picLen = packet.length;

                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // First pass reads only the image size. Bitmap data is not allocated, so the
                    // result is normally null.
                    opts.inJustDecodeBounds = true;
                    opts.inSampleSize = 1;

                    Bitmap old = null;
                    old = BitmapFactory.decodeByteArray(picData, 0, picLen, opts);

                    // Picks a sample size so neither side exceeds about 960 px. For example,
                    // 3000x2000 gives ceil(3.125)=4 and ceil(2.08)=3, so the image is decoded at
                    // 1/4 scale, about 750x500.
                    int aa = (int) Math.ceil(opts.outHeight / 960.0F);
                    int bb = (int) Math.ceil(opts.outWidth / 960.0F);

                    if (aa > 1 || bb > 1) {
                        if (aa > bb) {
                            opts.inSampleSize = aa;
                        } else {
                            opts.inSampleSize = bb;
                        }
                    }

                    opts.inJustDecodeBounds = false;
                    if (old != null) {
                        old.recycle();
                    }

                    // The decoded image is published through DeviceManager.icon, and 4234 is
                    // posted only when decoding succeeded.
                    if ((DeviceManager.icon = BitmapFactory.decodeByteArray(picData, 0, picLen, opts)) != null) {
                        HandlerManager.getInstance().sendEmptyMessage(4234);
                    }
                    PacketPool.recycle(packet);
                    packet = null;
                }
            }

            DebugLog.logVerbose(ScreenPicManager.this.logTag, "RefreshSurfaceThread() exit.");
        }
    }

    final class TimeoutCheckThread extends Thread {
        @Override
        public final void run() {
            new ArrayList<>();
            new StringBuilder().append(ScreenPicManager.this.logTag).append("SendThreadMgr.CheckTimeOutThread() enter loop.");

            while (1 == ScreenPicManager.this.timeoutRunning) {
                // 流状态检查
                if (DeviceManager.tapCount == 0 ||
                    ScreenPicManager.this.lastRecvTime < 0) {
                    SystemClock.sleep(1 * 1000);
                    continue;
                }
                // After 10 s without a complete frame, 4303 is sent once per one-second pass until
                // data resumes or the socket closes.
                if (System.currentTimeMillis() - ScreenPicManager.this.lastRecvTime >= 10 * 1000) {
                    Message msg = Message.obtain();
                    msg.what = 4303;
                    msg.arg1 = 0;
                    UdpService.sendHandlerMessage(msg);
                }
                SystemClock.sleep(1 * 1000);
            }
            new StringBuilder().append(ScreenPicManager.this.logTag).append(", SendThreadMgr.CheckTimeOutThread() exit.");
        }
    }

    /**
     * Returns every packet still queued to the pool, so nothing leaks across a stop and start.
     */
    private void drainPicQueue() {
        BlockingQueue<PacketBuffer> queue = ScreenPicManager.this.picQueue;
        PacketBuffer tp = queue.poll();
        while (queue.size() > 0) {
            if (tp != null) {
                PacketPool.recycle(tp);
            }
            tp = queue.poll();
        }
        if (tp != null) {
            PacketPool.recycle(tp);
        }
    }

    public final void stopThreads() {
        new StringBuilder().append(ScreenPicManager.this.logTag).append(", stopThread() enter...");
        // Flags are cleared before the socket closes, so a reader woken by the close sees
        // readRunning 0 and leaves.
        ScreenPicManager.this.readRunning = 0;
        ScreenPicManager.this.refreshRunning = 0;
        ScreenPicManager.this.timeoutRunning = 0;
        ScreenPicManager.this.closeSocket();
        PacketBuffer info = PacketPool.obtain();
        if (info == null) {
            DebugLog.logVerbose(ScreenPicManager.this.logTag, "sendExitMsgToPicQ call ObjectManager.allocatePicDataInfoObj() is null.");
        } else {
            // offer() does not block. If the queue is full the exit packet is not queued, and the
            // drain below reclaims the packets.
            info.exitFlag = 1;
            ScreenPicManager.this.picQueue.offer(info);
            // Gives the refresh thread time to take the exit packet before the queue is drained.
            SystemClock.sleep(200);
        }
        drainPicQueue();
        new StringBuilder().append(ScreenPicManager.this.logTag).append(", stopThread() exit...");
    }

    public final void startThreads() {
        new StringBuilder().append(ScreenPicManager.this.logTag).append(", startThread() enter...");
        // stopThreads cleared these, so a start after a stop sets them again.
        ScreenPicManager.this.readRunning = 1;
        ScreenPicManager.this.refreshRunning = 1;
        ScreenPicManager.this.timeoutRunning = 1;

        ScreenPicManager.this.readThread = new ReadScreenDataThread();
        ScreenPicManager.this.readThread.start();
        ScreenPicManager.this.refreshThread = new RefreshSurfaceThread();
        ScreenPicManager.this.refreshThread.start();
        ScreenPicManager.this.timeoutThread = new TimeoutCheckThread();
        ScreenPicManager.this.timeoutThread.start();
        new StringBuilder().append(ScreenPicManager.this.logTag).append(", startThread() exit...");
    }

    /**
     * Returns 0 when connected, 1 when connect() reports false, and 2 when opening or connecting
     * throws. Any previous channel is closed first.
     */
    public final int openSocket2(String server_ip, int port, int segId) {
        int rstResult = 0;

        // The lock is held across the blocking connect. fillSocketInfo callers wait until the new
        // channel, or null, is in place.
        ScreenPicManager.this.lock.lock();
        if (ScreenPicManager.this.socketInfo.channel != null) {
            try {
                ScreenPicManager.this.socketInfo.channel.close();
            } catch (IOException e31) {

                e31.printStackTrace();
            }
        }

        ScreenPicManager.this.socketInfo.channel = null;
        InetSocketAddress socket_addr_server = new InetSocketAddress(server_ip, port);
        DebugLog.logVerbose("server_ip=" + server_ip + ",port=" + port);

        try {

            SocketChannel ch1 = SocketChannel.open();
            ch1.socket().setReuseAddress(true);
            ch1.socket().setTcpNoDelay(true);
            ch1.socket().setTrafficClass(16);
            // In blocking mode connect() returns only when connected or on an exception.
            ch1.configureBlocking(true);
            ch1.socket().setReceiveBufferSize(65536);
            boolean isOK = ch1.connect(socket_addr_server);

            if (isOK) {
                ScreenPicManager.this.socketInfo.channel = ch1;
                ScreenPicManager.this.socketInfo.ip = server_ip;
                ScreenPicManager.this.socketInfo.port = port;
                ScreenPicManager.this.socketInfo.segId = segId;
                rstResult = 0;
            } else {
                DebugLog.logVerbose(ScreenPicManager.this.logTag, "openSocket call connect() failed,rstResult=1");
                rstResult = 1;
            }
        } catch (Exception e) {
            rstResult = 2;
            e.printStackTrace();
            DebugLog.logVerbose(ScreenPicManager.this.logTag, "openSocket call connect() cause Exception,rstResult=" + 2);
        }


        ScreenPicManager.this.lock.unlock();
        // Every failure posts 4235 with the requested segId, the same message the reader posts on
        // read errors.
        if (rstResult != 0) {
            Message msg = Message.obtain();
            msg.what = 4235;
            msg.arg1 = segId;
            HandlerManager.getInstance().sendMessage(msg);
            DebugLog.logVerbose(ScreenPicManager.this.logTag, "openSocket() failed,after send exit msg to screen activity,segId = " + segId);
        } else {
            // Resets the timeout reference so the 10 s window starts at connection time, not at
            // the last frame of an earlier socket.
            ScreenPicManager.this.lastRecvTime = System.currentTimeMillis();
        }
        return rstResult;
    }

    /**
     * The copy is reset first, so a caller sees a null channel and default fields whenever no
     * socket is open.
     */
    final void fillSocketInfo(SocketDataInfo z_socketDataInfo) {
        z_socketDataInfo.channel = null;
        z_socketDataInfo.ip = "";
        z_socketDataInfo.port = 0;
        z_socketDataInfo.segId = 0;

        this.lock.lock();
        if (ScreenPicManager.this.socketInfo.channel != null) {
            z_socketDataInfo.channel = ScreenPicManager.this.socketInfo.channel;
            z_socketDataInfo.ip = ScreenPicManager.this.socketInfo.ip;
            z_socketDataInfo.port = ScreenPicManager.this.socketInfo.port;
            z_socketDataInfo.segId = ScreenPicManager.this.socketInfo.segId;
        }
        this.lock.unlock();
    }

    final class SocketDataInfo {
        SocketChannel channel = null;
        String ip = "";
        int port = 0;
        int segId = 0;
    }

    public final void closeSocket() {
        // Set before locking, which pauses timeout checks straight away.
        ScreenPicManager.this.lastRecvTime = -1;

        this.lock.lock();
        if (ScreenPicManager.this.socketInfo.channel != null) {
            try {
                ScreenPicManager.this.socketInfo.channel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // segId is left unchanged here. Readers ignore it while the channel is null, since
        // fillSocketInfo copies only when a channel exists.
        ScreenPicManager.this.socketInfo.channel = null;
        ScreenPicManager.this.socketInfo.ip = "";
        ScreenPicManager.this.socketInfo.port = 0;
        this.lock.unlock();
    }
}
