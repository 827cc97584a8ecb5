/*
 * Receives length-prefixed image frames over a TCP socket and turns them into bitmaps for display,
 * using three worker threads that share this object's state. openSocket installs a channel under
 * the lock. The reader thread copies it through fillSocketInfo, reads a 14-byte header and its
 * payload into a pooled PacketBuffer, and queues the packet on picQueue. The refresh thread takes
 * packets, skips all but the newest, decodes it scaled toward 960 pixels and publishes it through
 * DeviceManager.screenPicture. The timeout thread watches lastRecvTime, which openSocket and the
 * reader set and closeSocket resets to -1; startThreads must run before frames flow, and
 * stopThreads ends all three loops.
 */
package com.torsavel.mobile.component.play;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.os.SystemClock;

import com.torsavel.mobile.bean.PacketBuffer;
import com.torsavel.mobile.common.DeviceManager;
import com.torsavel.mobile.common.PacketPool;
import com.torsavel.mobile.common.What;
import com.torsavel.mobile.base.HandlerManager;
import com.torsavel.mobile.component.net.UdpService;
import com.torsavel.mobile.util.DebugLog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class ScreenPicManager {
    /**
     * Guards the shared socketInfo; openSocket, closeSocket and fillSocketInfo take it, while the
     * reader thread works only on its own copy.
     */
    private Lock lock;
    private SocketDataInfo socketInfo;
    /**
     * Loop flags for the three threads: 1 keeps a loop running and 0 ends it at its next check;
     * startThreads sets them to 1 and stopThreads to 0.
     */
    private int readRunning = 1;
    private int refreshRunning = 1;
    private int timeoutRunning = 1;
    String logTag = "ScreenPicThread";
    ReadScreenDataThread readThread;
    RefreshSurfaceThread refreshThread;
    TimeoutCheckThread timeoutThread;
    /**
     * Holds up to 10 filled packets between the reader and the refresh thread; when it is full,
     * put blocks the reader until a packet is taken.
     */
    BlockingQueue<PacketBuffer> picQueue = new ArrayBlockingQueue<PacketBuffer>(10);

    /**
     * Wall-clock time of the last complete frame or successful connect, or -1 once the socket is
     * closed; -1 keeps the timeout thread idle.
     */
    public long lastRecvTime = -1;
    public ScreenPicManager() {
        this.socketInfo = new SocketDataInfo();
        this.lock = new ReentrantLock();
    }

    final class ReadScreenDataThread extends Thread {
        @Override
        public final void run() {
            final ByteBuffer headerBuffer = ByteBuffer.allocate(14);
            SocketDataInfo socketInfo = new SocketDataInfo();
            PacketBuffer packet = null;
            // havePacket keeps one pooled packet across passes, so after a failed payload read the
            // same packet is reused instead of taking another from PacketPool.
            boolean havePacket = false;
            boolean badHeader;

            DebugLog.logVerbose(logTag, "ReadScreenDataThread-->enter run.");

            int packetLen = 0;
            while (1 == readRunning) {
                // Copies the shared socket state under the lock, so reads below use one consistent
                // channel and segId even if openSocket or closeSocket runs meanwhile.
                fillSocketInfo(socketInfo);
                if (socketInfo.channel == null) {
                    // No channel yet, so the loop polls every half second until openSocket
                    // installs one.
                    SystemClock.sleep(500);
                } else {
                    ((Buffer) headerBuffer).clear();
                    ((Buffer) headerBuffer).position(0);
                    ((Buffer) headerBuffer).limit(14);
                    //读入14个字节
                    int headerLeft = 14;
                    int errorFlag = 0;
                    // A single read can return fewer bytes than asked, so reading repeats until
                    // all 14 header bytes have arrived or a read fails.
                    while (headerLeft > 0) {
                        try {

                            int count = socketInfo.channel.read(headerBuffer);

                            if (-1 != count) {
                                headerLeft -= count;
                            } else {
                                DebugLog.logVerbose(logTag, "ReadScreenDataThread-->call socketChannelDataInfo.cur_client_socket.read(break_frame_tag_data),-1 == readBytes");
                                errorFlag = 1;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            DebugLog.logVerbose(logTag, "ReadScreenDataThread-->call socketChannelDataInfo.cur_client_socket.read(break_frame_tag_data) failed");
                            DebugLog.log(3, logTag + ", ReadScreenDataThread-->call socketChannelDataInfo.cur_client_socket.read(break_frame_tag_data) failed,e=" + e);
                            errorFlag = 1;
                        }
                        if (1 == errorFlag) {
                            break;
                        }
                    }

                    // Any read error or end-of-stream closes the channel and posts
                    // MSG_OPEN_SOCKET_FAILED with the current segId, then loops. The next pass
                    // waits for a new channel.
                    if (1 == errorFlag) {
                        closeSocket();
                        Message msg = Message.obtain();
                        msg.what = What.MSG_OPEN_SOCKET_FAILED;
                        msg.arg1 = socketInfo.segId;
                        HandlerManager.getInstance().sendMessage(msg);
                        DebugLog.logVerbose(logTag, "ReadScreenDataThread() failed_1,socket read error,1 == tag_read_err,after send exit msg to screen activity,segId = " + socketInfo.segId);
                        continue;
                    }

                    ((Buffer) headerBuffer).flip();
                    byte[] buf = headerBuffer.array();

                    // Header: five zero bytes, a 1, then the little-endian payload length
                    if (buf[0] == 0 && buf[1] == 0 && buf[2] == 0 && buf[3] == 0 && buf[4] == 0 && 1 == buf[5]) {
                        // Bytes 6 to 9 hold the length, low byte first: for example 00 10 00 00
                        // gives 4096. Bytes 10 to 13 are read but not used.
                        packetLen = (buf[9] & 0xff) << 24 | (buf[8] & 0xff) << 16 | (buf[7] & 0xff) << 8 | (buf[6] & 0xff);
                        // A length of zero, a negative value (top bit set) or more than 1024000
                        // marks the header bad.
                        if (packetLen > 0 && packetLen <= 1024000) {
                            badHeader = false;
                        } else {
                            badHeader = true;
                        }
                    } else {
                        badHeader = true;
                    }

                    // A bad header is skipped without reading a payload; the next pass reads the
                    // following 14 bytes as a new header.
                    if (badHeader) {
                        continue;
                    }

                    if (havePacket == false) {
                        packet = PacketPool.obtain();
                        // If the pool has no free packet, this header is dropped and the loop
                        // starts another pass.
                        if (packet == null) {
                            DebugLog.logVerbose(logTag, "ReadScreenDataThread-->ObjectManager.allocatePicDataInfoObj is null");
                            continue;
                        }
                        ((Buffer) packet.buffer).clear();
                        havePacket = true;
                    }

                    ((Buffer) packet.buffer).clear();
                    ((Buffer) packet.buffer).position(0);
                    ((Buffer) packet.buffer).limit(packetLen);

                    boolean readFailed = false;

                    int payloadLeft = packetLen;
                    while (payloadLeft > 0) {
                        try {

                            int count = socketInfo.channel.read(packet.buffer);

                            if (-1 != count) {
                                payloadLeft -= count;
                            } else {
                                DebugLog.logVerbose(logTag, "ReadScreenDataThread-->call socketChannelDataInfo.cur_client_socket.read(mPicDataInfo.picData.data),-1 == readBytes");
                                readFailed = true;
                            }
                        } catch (IOException e) {
                            DebugLog.logVerbose(logTag, "ReadScreenDataThread（）-->call socketChannelDataInfo.cur_client_socket.read(mPicDataInfo.picData) caught IOException,ex_name=" + e.toString() + ",ex_Message=" + e.getMessage());
                            e.printStackTrace();
                            readFailed = true;
                        }
                        if (true == readFailed) {
                            break;
                        }
                    }

                    // 出错
                    if (true == readFailed) {
                        closeSocket();
                        Message msg = Message.obtain();
                        msg.what = What.MSG_OPEN_SOCKET_FAILED;
                        // The segId comes from this thread's snapshot, so the message names the
                        // connection the read was made on even if openSocket has since installed
                        // another.
                        msg.arg1 = socketInfo.segId;
                        HandlerManager.getInstance().sendMessage(msg);
                        DebugLog.logVerbose(logTag, "ReadScreenDataThread() failed_2,socket read error,1 == tag_read_err,after send exit msg to screen activity,segId = " + socketInfo.segId);
                        continue;
                    }

                    // Records a complete frame, which resets the timeout thread's 10-second
                    // window.
                    lastRecvTime = System.currentTimeMillis();

                    packet.offset = 0;
                    packet.length = packetLen;

                    ((Buffer) packet.buffer).flip();

                    try {
                        // After put the refresh thread owns the packet, so the reference is
                        // dropped and the next frame takes a fresh one; if put is interrupted, the
                        // packet stays held and is reused.
                        picQueue.put(packet);
                        packet = null;
                        havePacket = false;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        DebugLog.logVerbose(logTag, "ReadScreenDataThread-->call decode_h264_data_msg_queue.put(mPicDataInfo) failed.");
                        ((Buffer) packet.buffer).clear();
                    }
                }
            }
            DebugLog.logVerbose(logTag, "ReadScreenDataThread-->exit run.");
        }
    }

    final class RefreshSurfaceThread extends Thread {
        @Override
        public final void run() {
            super.run();
            DebugLog.logVerbose(logTag, "RefreshSurfaceThread() enter run.");
            BlockingQueue<PacketBuffer> queue = picQueue;
            PacketBuffer packet = null;
            while (1 == refreshRunning) {
                try {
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
                    break;
                }
                // Newer frames are already waiting, so this one goes back to the pool undecoded
                // and only the latest queued frame is shown; frames are also dropped while
                // serverScreenShown is 0.
                if (queue.size() > 0) {
                    PacketPool.recycle(packet);
                } else if (DeviceManager.serverScreenShown == 0) {
                    PacketPool.recycle(packet);
                } else {
                    final byte[] picData = packet.buffer.array();
                    final int picLen = packet.length;

                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // The first decode reads only the image size, so the sample size can be chosen
                    // before any pixels are decoded.
                    opts.inJustDecodeBounds = true;
                    opts.inSampleSize = 1;

                    Bitmap old = BitmapFactory.decodeByteArray(picData, 0, picLen, opts);

                    // Each ratio is a dimension divided by 960 and rounded up: 1920x1080 gives 2
                    // and 2, while 1280x720 gives width 2 and height 1.
                    int heightRatio = (int) Math.ceil(opts.outHeight / 960.0F);
                    int widthRatio = (int) Math.ceil(opts.outWidth / 960.0F);

                    // The larger ratio becomes inSampleSize, shrinking the image toward 960 on its
                    // larger side; images up to 960 in both dimensions keep sample size 1.
                    if (heightRatio > 1 || widthRatio > 1) {
                        if (heightRatio > widthRatio) {
                            opts.inSampleSize = heightRatio;
                        } else {
                            opts.inSampleSize = widthRatio;
                        }
                    }

                    opts.inJustDecodeBounds = false;
                    if (old != null) {
                        old.recycle();
                    }

                    // The decoded image is published through DeviceManager.screenPicture, and
                    // MSG_REFRESH_IMAGE is posted only when decoding succeeded.
                    if ((DeviceManager.screenPicture = BitmapFactory.decodeByteArray(picData, 0, picLen, opts)) != null) {
                        HandlerManager.getInstance().sendEmptyMessage(What.MSG_REFRESH_IMAGE);
                    }
                    // Once decoding has been tried the bytes are no longer needed, so the packet
                    // returns to the pool whether or not a bitmap was made.
                    PacketPool.recycle(packet);
                    packet = null;
                }
            }

            DebugLog.logVerbose(logTag, "RefreshSurfaceThread() exit.");
        }
    }

    final class TimeoutCheckThread extends Thread {
        @Override
        public final void run() {

            while (1 == timeoutRunning) {
                // 流状态检查
                if (DeviceManager.serverScreenShown == 0 ||
                    lastRecvTime < 0) {
                    // lastRecvTime below zero means no open connection, so there is nothing to
                    // measure.
                    SystemClock.sleep(1 * 1000);
                    continue;
                }
                // Ten seconds or more without a frame sends message 4303 with arg1 0 through
                // UdpService, repeated each second until a frame arrives or the socket is closed.
                if (System.currentTimeMillis() - lastRecvTime >= 10 * 1000) {
                    Message msg = Message.obtain();
                    msg.what = 4303;
                    msg.arg1 = 0;
                    UdpService.sendHandlerMessage(msg);
                }
                SystemClock.sleep(1 * 1000);
            }
        }
    }

    /**
     * Polls every queued packet and returns each to the pool; the last one polled is recycled
     * after the loop.
     */
    private void drainPicQueue() {
        BlockingQueue<PacketBuffer> queue = picQueue;
        PacketBuffer packet = queue.poll();
        while (queue.size() > 0) {
            if (packet != null) {
                PacketPool.recycle(packet);
            }
            packet = queue.poll();
        }
        if (packet != null) {
            PacketPool.recycle(packet);
        }
    }

    /**
     * Order matters: the flags are cleared first so each loop ends at its next check, closeSocket
     * makes the reader's blocked read fail, and the exit packet wakes the refresh thread from
     * take.
     */
    public final void stopThreads() {
        readRunning = 0;
        refreshRunning = 0;
        timeoutRunning = 0;
        closeSocket();
        // With an empty pool no exit packet is queued, and the refresh thread stays in take until
        // some other packet arrives.
        PacketBuffer exitPacket = PacketPool.obtain();
        if (exitPacket == null) {
            DebugLog.logVerbose(logTag, "sendExitMsgToPicQ call ObjectManager.allocatePicDataInfoObj() is null.");
        } else {
            exitPacket.exitFlag = 1;
            picQueue.offer(exitPacket);
            // Gives the refresh thread time to take the exit packet; if it has not, drainPicQueue
            // below recycles that packet with the rest.
            SystemClock.sleep(200);
        }
        drainPicQueue();
    }

    public final void startThreads() {
        // stopThreads cleared these, so a start after a stop sets them again.
        readRunning = 1;
        refreshRunning = 1;
        timeoutRunning = 1;

        // Each call creates three new threads, so calling it again without stopThreads leaves the
        // earlier threads running alongside.
        readThread = new ReadScreenDataThread();
        readThread.start();
        refreshThread = new RefreshSurfaceThread();
        refreshThread.start();
        timeoutThread = new TimeoutCheckThread();
        timeoutThread.start();
    }

    /**
     * Returns 0 when connected, 1 if connect returns false, and 2 if opening, configuring or
     * connecting throws; any earlier channel is closed first, so socketInfo holds at most one
     * channel.
     */
    public final int openSocket(String serverIp, int port, int segId) {
        int result = 0;

        lock.lock();
        if (socketInfo.channel != null) {
            try {
                socketInfo.channel.close();
            } catch (IOException e) {

                e.printStackTrace();
            }
        }

        socketInfo.channel = null;
        InetSocketAddress serverAddress = new InetSocketAddress(serverIp, port);
        DebugLog.logVerbose("server_ip=" + serverIp + ",port=" + port);

        try {

            SocketChannel channel = SocketChannel.open();
            channel.socket().setReuseAddress(true);
            channel.socket().setTcpNoDelay(true);
            channel.socket().setTrafficClass(16);
            // Blocking mode makes connect wait for the outcome and lets the reader's read calls
            // wait until data arrives.
            channel.configureBlocking(true);
            channel.socket().setReceiveBufferSize(65536);
            boolean connected = channel.connect(serverAddress);

            if (connected) {
                // The shared fields are set only after a successful connect and while the lock is
                // held, so fillSocketInfo never copies a half-set record.
                socketInfo.channel = channel;
                socketInfo.ip = serverIp;
                socketInfo.port = port;
                socketInfo.segId = segId;
                result = 0;
            } else {
                DebugLog.logVerbose(logTag, "openSocket call connect() failed,rstResult=1");
                result = 1;
            }
        } catch (Exception e) {
            result = 2;
            e.printStackTrace();
            DebugLog.logVerbose(logTag, "openSocket call connect() cause Exception,rstResult=" + 2);
        }


        lock.unlock();
        // Every failure posts MSG_OPEN_SOCKET_FAILED with the requested segId, the same message
        // the reader posts on read errors.
        if (result != 0) {
            Message msg = Message.obtain();
            msg.what = What.MSG_OPEN_SOCKET_FAILED;
            msg.arg1 = segId;
            HandlerManager.getInstance().sendMessage(msg);
            DebugLog.logVerbose(logTag, "openSocket() failed,after send exit msg to screen activity,segId = " + segId);
        } else {
            // Starts the timeout clock at connect time, so a server that never sends a frame still
            // trips the 10-second check.
            lastRecvTime = System.currentTimeMillis();
        }
        return result;
    }

    /**
     * copy is reset first, so when no channel is open the caller gets a null channel and segId 0
     * even if it held values from an earlier pass.
     */
    final void fillSocketInfo(SocketDataInfo copy) {
        copy.channel = null;
        copy.ip = "";
        copy.port = 0;
        copy.segId = 0;

        this.lock.lock();
        if (socketInfo.channel != null) {
            copy.channel = socketInfo.channel;
            copy.ip = socketInfo.ip;
            copy.port = socketInfo.port;
            copy.segId = socketInfo.segId;
        }
        this.lock.unlock();
    }

    /**
     * Plain holder for one connection's state, used both as the shared record and as the reader
     * thread's snapshot.
     */
    final class SocketDataInfo {
        SocketChannel channel = null;
        String ip = "";
        int port = 0;
        int segId = 0;
    }

    /**
     * Can be called by both the reader and stopThreads; a second call finds the channel null and
     * only clears fields. segId is kept, but fillSocketInfo hides it while the channel is null.
     */
    public final void closeSocket() {
        lastRecvTime = -1;

        this.lock.lock();
        if (socketInfo.channel != null) {
            try {
                socketInfo.channel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        socketInfo.channel = null;
        socketInfo.ip = "";
        socketInfo.port = 0;
        this.lock.unlock();
    }
}
