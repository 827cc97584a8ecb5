/*
 * Keeps one TCP heartbeat connection to a server on UdpService.HEARTBEAT_PORT and moves framed
 * packets over it with two worker threads. openClientSocket stops any existing send and read
 * threads and opens a channel through connect() on a helper thread. It then gives that channel to
 * a HeartBeatSendThread, which drains the static cmdQueue filled by sendCmd, and to a
 * HeartBeatReadThread, which passes each received body to the application's udpService. In both
 * directions each body follows a 12-byte header: five zero bytes, a 1, then a four-byte body
 * length. ConnectionState holds the current channel under its lock, and exit() closes that channel
 * and stops both threads.
 */
package com.torsavel.mobile.component.net;

import android.os.SystemClock;

import com.torsavel.mobile.bean.CommandInfo;
import com.torsavel.mobile.common.PacketPool;
import com.torsavel.mobile.ui.ClientApplication;
import com.torsavel.mobile.util.ByteUtil;
import com.torsavel.mobile.util.DebugLog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class HeartBeatTcpThreadMgr {
    static String TAG = "HeartBeatTcpThreadMgr";
    //发送到服务器的命令队列
    private static BlockingQueue<CommandInfo> cmdQueue = new ArrayBlockingQueue<CommandInfo>(128);
    //TCP连接状态,为1已连接,为0未连接
    private static int connectedFlag = 0;
    private HeartBeatReadThread readThread;
    private HeartBeatSendThread sendThread;
    /**
     * Shared between connect(), openClientSocket() and exit(); all three touch its fields only
     * while holding its lock.
     */
    ConnectionState connState = new ConnectionState();
    /**
     * Upper bound for connState.count; connect() wraps the counter back to 1 once it would exceed
     * this.
     */
    int maxCount = 10000;
    private BlockingQueue<String> pendingIps = new ArrayBlockingQueue<String>(4);
    /**
     * Monitor used only by openWithTimeout() and its helper thread to hand back the result of
     * connect().
     */
    Object connectMonitor = 0;
    private Thread connectThread = null;

    /**
     * 1 only between a fully successful openClientSocket() and the next openClientSocket() or
     * exit() call; 0 otherwise.
     */
    public static int getConnectedFlag() {
        return connectedFlag;
    }

    /**
     * Closes any previous channel and clears socket and remoteIp before dialing, so a failed
     * attempt leaves connState.socket null. Returns 0 when the channel connects, 1 when connect()
     * returns false, and 2 on any exception. The whole attempt runs under connState.lock, so
     * readers wait for it to finish.
     */
    final int connect(String remoteIp, int remotePort) {
        connState.lock.lock();
        if (connState.socket != null) {
            try {
                connState.socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        connState.socket = null;
        connState.remoteIp = "";
        int rstCode = 0; //0无错,1连接失败，2未知异常
        InetSocketAddress socketAddress = new InetSocketAddress(remoteIp,
                remotePort);

        DebugLog.logVerbose("server_ip=" + remoteIp + ",port=" + remotePort);
        try {
            SocketChannel channel = SocketChannel.open();
            channel.socket().setReuseAddress(true);
            channel.socket().setTcpNoDelay(true);
            channel.socket().setTrafficClass(0x10);
            // SocketChannel.open() gives a blocking channel, so this call waits for the handshake
            // to finish or throws.
            boolean connected = channel.connect(socketAddress);

            if (connected) {
                connState.socket = channel;
                connState.remoteIp = remoteIp;
                // count runs from 1 to maxCount. When it would pass 10000 it restarts at 1.
                connState.count++;
                if (maxCount < connState.count)
                    connState.count = 1;
            } else {
                rstCode = 1; //连接失败
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            rstCode = 2; //未知异常
        }

        connState.lock.unlock();

        return rstCode;
    }

    public static void init() {
        DebugLog.logVerbose(TAG, "HeartBeatTcpThreadMgr.init() enter.");
    }

    /**
     * The queue takes ownership of info; offer() never blocks, and once all 128 slots are taken
     * the command goes straight back to PacketPool, so the caller must not reuse info after this
     * call.
     */
    public static void sendCmd(CommandInfo info) {
        // 命令发送到命令发送队列后,只有等到消息发送出去后才会放回对象池中
        boolean bSuccess = cmdQueue.offer(info);
        if (!bSuccess) {
            DebugLog.logVerbose(
                    TAG,
                    "sendCmd() call HeartBeatTcpCmd_queue.offer(cmd) failed, bSuccess="
                            + bSuccess);
            PacketPool.recycle(info);
        }
    }

    /**
     * Starts connect() on a helper thread and waits on connectMonitor until it has finished.
     * Returns 0 for success, 1 for failure and 2 if the wait is interrupted.
     */
    private int openWithTimeout(final String ip) {
        int result = 1;
        final int[] connectResult = {-1}; // 连接3WHS结果,0为同步连接成功,1为同步连接失败,2为其它错误
        // Any earlier helper is interrupted and dropped before a new one is created, so at most
        // one helper is referenced at a time.
        if (connectThread != null) {
            connectThread.interrupt();
            connectThread = null;
        }
        connectThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Writing connectResult before entering the monitor makes the value visible to the
                // waiting thread when it wakes.
                connectResult[0] = connect(ip, UdpService.HEARTBEAT_PORT);

                synchronized (connectMonitor) {
                    connectMonitor.notifyAll();
                }
            }
        });
        connectThread.start();

        // The helper calls notifyAll on the same monitor once connect() returns, however long the
        // link takes.
        synchronized (connectMonitor) {
            try {
                // Looping on -1 instead of a single wait() covers the case where the helper
                // finishes and notifies before this thread reaches wait().
                while (connectResult[0] == -1)
                    connectMonitor.wait();
                // Codes 1 and 2 from connect() both become 1 here.
                if (connectResult[0] == 0) {
                    result = 0;
                }
            } catch (InterruptedException e) {
                result = 2;
                e.printStackTrace();
            }
        }

        // If the wait was interrupted, the helper may still be inside connect(); interrupting it
        // closes its channel, because SocketChannel is an interruptible channel.
        if (connectThread != null) {
            connectThread.interrupt();
        }
        return result;
    }

    public final int openClientSocket(final String serverIp) {
        int rstCode = 0; // 0为连接服务器成功，1为ip无效，2为连接失败,3为连接后未取得socket
        connectedFlag = 0;
        if (serverIp == null || serverIp.isEmpty()
                || serverIp.equals("0.0.0.0")) {
            DebugLog.logVerbose(TAG, "openClientSocket() failed, server_ip="
                    + serverIp + ",rstCode=" + 1);
            return 1;
        } else {

            if (sendThread != null) {
                sendThread.stopThread();
                sendThread = null;
            }

            if (readThread != null) {
                readThread.halt();
                readThread = null;
            }

            int callCode = openWithTimeout(serverIp);
            if (callCode == 0) {
                // The channel is copied out under the lock so the worker threads use it without
                // holding the lock during I/O; both threads share this one channel.
                SocketSnapshot socketSnapshot = new SocketSnapshot();
                socketSnapshot.socket = null;
                socketSnapshot.count = 0;
                socketSnapshot.remoteIp = "";
                connState.lock.lock();
                if (connState.socket != null) {
                    socketSnapshot.socket = connState.socket;
                    socketSnapshot.count = connState.count;
                    socketSnapshot.remoteIp = connState.remoteIp;
                }
                connState.lock.unlock();
                if (socketSnapshot.socket != null) {

                    if (sendThread == null) {
                        sendThread = new HeartBeatSendThread(serverIp,
                                socketSnapshot.socket);
                        sendThread.start();
                    }

                    if (readThread == null) {
                        readThread = new HeartBeatReadThread(serverIp,
                                socketSnapshot.socket);
                        readThread.start();
                    }
                    if (ClientApplication.getInstance().udpService != null)
                        ClientApplication.getInstance().udpService
                                .reset();

                    connectedFlag = 1;
                } else {
                    rstCode = 3;
                    DebugLog.logVerbose(TAG, "createTcpConnect() failed,"
                            + "server_ip=" + serverIp + ",callCode="
                            + callCode + ",rstCode=" + rstCode);
                }
            } else {
                // 未建立成功TCP连接
                rstCode = 2;
                DebugLog.logVerbose(TAG, "createTcpConnect() failed,"
                        + "server_ip=" + serverIp + ",callCode=" + callCode
                        + ",rstCode=" + rstCode);
            }
        }
        return rstCode;
    }

    /**
     * Closes the channel first so a read thread blocked in read() fails and leaves its loop, then
     * stops both threads. stopThread() sleeps 50 ms, so this call takes at least that long
     * whenever a send thread exists.
     */
    public final void exit() {
        DebugLog.logVerbose(TAG, "HeartBeatTcpThreadMgr.exit() enter.");
        connState.lock.lock();
        if (connState.socket != null) {
            try {
                connState.socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        connState.socket = null;
        connState.remoteIp = "";
        connState.lock.unlock();
        if (sendThread != null) {
            sendThread.stopThread();
            sendThread = null;
        }

        if (readThread != null) {
            readThread.halt();
            readThread = null;
        }
        connectedFlag = 0;
    }

    /**
     * Takes commands from the static cmdQueue one at a time and writes the 12-byte header, then
     * the body, to its channel; it runs until it takes a command whose stopTag is 1.
     */
    final class HeartBeatSendThread extends Thread {
        String remoteIp = "";
        SocketChannel socket = null;
        int running = 1;

        HeartBeatSendThread(String remoteIp, SocketChannel socketChannel) {
            this.remoteIp = remoteIp;
            socket = socketChannel;
        }

        private void clearQueue() {
            DebugLog.logVerbose(
                    TAG,
                    "HeartBeatTcpThreadMgr.SendCmdThread.clearQueue() enter,ip="
                            + remoteIp);
            while (cmdQueue.size() > 0) {
                CommandInfo cmdInfo = cmdQueue.poll();
                if (cmdInfo != null) {
                    PacketPool.recycle(cmdInfo);
                }
            }
        }

        @Override
        public void run() {
            // Bytes 6 to 9 are overwritten for each command with the output of
            // ByteUtil.intToBytes(packLen); bytes 10 and 11 stay zero.
            ByteBuffer dataHead = ByteBuffer.wrap(// 0 0 0 0 0 1
                    new byte[]{0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0});
            ByteBuffer dataBody = ByteBuffer.allocate(1024);
            CommandInfo info = null;
            byte[] cmdHead = null;
            int packLen = 0;
            boolean bError = false;
            while (1 == running) {
                info = null;
                cmdHead = null;
                packLen = 0;

                try {
                    // take() blocks until a command arrives; an interrupt only restarts the loop,
                    // so stopping relies on the stop command queued by stopThread().
                    info = cmdQueue.take();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    continue;
                }
                if (info == null)
                    continue;

                // Checked before the socket, so the stop command ends the loop even when there is
                // no socket.
                if (1 == info.stopTag) {
                    DebugLog.logVerbose(
                            TAG,
                            TAG
                                    + ", HeartBeatTcpThreadMgr.SendThread.run() exit,"
                                    + "for accept stop_tag,remote_ip="
                                    + remoteIp);
                    PacketPool.recycle(info);
                    break;
                }
                // 如果 socket 为空则丢弃该命令
                if (socket == null) {
                    DebugLog.logVerbose(TAG, TAG
                            + ", HeartBeatTcpThreadMgr.SendThread.run() exit,"
                            + " client_socket == null,remote_ip=" + remoteIp);
                    PacketPool.recycle(info);
                    continue;
                }

                // 把要发送数据的数据包大小填充起来
                packLen = info.packLen;
                // array() is the backing array of dataHead, so copying the length into it changes
                // what the next write sends; for packLen 20, bytes 6 to 9 get the four bytes
                // returned for 20.
                cmdHead = dataHead.array();
                byte[] intByte = ByteUtil.intToBytes(packLen);
                System.arraycopy(intByte, 0, cmdHead, 6, 4);

                // A write advances the position to 12, so position and limit are reset each time
                // to send the whole header again.
                dataHead.position(0);
                dataHead.limit(12);
                try {
                    socket.write(dataHead); // 发送数据头
                } catch (Exception e) {
                    e.printStackTrace();
                    DebugLog.logVerbose(
                            TAG,
                            "HeartBeatTcpThreadMgr.SendCmdThread_1() write "
                                    + " cmd_data_head  ERROR,ip=" + remoteIp);
                    bError = true;
                }
                // After a failed header write the body is skipped and the command is recycled; the
                // loop goes on with the next command on the same channel.
                if (bError) {
                    bError = false;
                    PacketPool.recycle(info);
                    continue;
                }

                // The body is copied to offset 0 of the reused buffer and limited to packLen, so
                // only this command's bytes are written.
                System.arraycopy(info.data, 0, dataBody.array(), 0, packLen);

                dataBody.position(0);
                dataBody.limit(packLen);
                try {
                    socket.write(dataBody); // 发送数据
                } catch (Exception e) {
                    e.printStackTrace();
                    DebugLog.logVerbose(TAG,
                            "HeartBeatTcpThreadMgr.SendCmdThread_2() write "
                                    + " cmd_data  ERROR,ip=" + remoteIp);
                }
                // Each non-null command taken from the queue is recycled on exactly one path:
                // here, after a header error, with a null socket, or as the stop command.
                PacketPool.recycle(info);

            }
        }

        /**
         * Setting running to 0 alone would not wake a thread blocked in take(), so a stop command
         * is queued as well. If no pool object is available or the queue is full, the loop sees
         * running only after its next take(). After 50 ms, clearQueue() recycles whatever is left
         * in the shared queue, including commands queued after the stop command.
         */
        public final void stopThread() {
            CommandInfo stopCmdInfo = null;
            DebugLog.logVerbose(TAG, "HeartBeatTcpThreadMgr.SendCmdThread."
                    + "exit() enter");
            DebugLog.logVerbose(TAG, "HeartBeatTcpThreadMgr.SendCmdThread."
                    + "stopThread() enter");
            running = 0;
            stopCmdInfo = PacketPool.obtain();
            DebugLog.logVerbose(TAG, "HeartBeatTcpThreadMgr.SendCmdThread."
                    + "sendStopData() enter,ip=" + remoteIp);
            if (stopCmdInfo == null) {
                DebugLog.logVerbose(
                        TAG,
                        "HeartBeatTcpThreadMgr.SendCmdThread."
                                + "sendStopData() call allocateGeneralCmdInfoObj() "
                                + "failed,ip=" + remoteIp);
            } else {
                stopCmdInfo.stopTag = 1;
                // 命令发送到命令发送队列后,只有等到消息发送出去后才会放回对象池中
                boolean bSuccess = cmdQueue.offer(stopCmdInfo);
                if (!bSuccess) {
                    DebugLog.logVerbose(TAG, "HeartBeatTcpThreadMgr.SendCmdThread"
                            + ".sendStopData() call generalTcpCmd_queue.offer("
                            + "cmd) error");
                    PacketPool.recycle(stopCmdInfo);
                }
            }

            SystemClock.sleep(50);

            clearQueue();
        }
    }

    /**
     * Reads frames from its channel until end of stream or a read error. It checks each header and
     * hands each valid body to udpService.onReceive().
     */
    final class HeartBeatReadThread extends Thread {
        String remoteIp = "";
        SocketChannel socket = null;
        int running = 1;

        HeartBeatReadThread(String remoteIp, SocketChannel socketChannel) {
            this.remoteIp = remoteIp;
            socket = socketChannel;
        }

        @Override
        public void run() {
            ByteBuffer dataHead = ByteBuffer.allocate(12);
            ByteBuffer dataBody = ByteBuffer.allocate(1024);
            boolean bError = false;
            boolean validHeader = false;
            int packLen = 0; // 包数据大小
            byte[] headBuffer = null;
            while (1 == running) {
                bError = false;
                validHeader = false;
                // readBytes counts down from 12 until the header is complete; a read may return
                // fewer bytes than asked for.
                int readBytes = 12;
                dataHead.clear();
                dataHead.position(0);
                dataHead.limit(12);
                while (readBytes > 0) {
                    try {
                        int nbytes = socket.read(dataHead);
                        // -1 means the peer closed the stream, which ends the thread. An
                        // IOException ends it too, including the one thrown when halt() or exit()
                        // closes the channel during a read.
                        if (-1 == nbytes) {
                            bError = true;
                            break;
                        } else {
                            readBytes = readBytes - nbytes;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        bError = true;
                        DebugLog.log(
                                3,
                                TAG
                                        + ",HeartBeatTcpThreadMgr.ReadCmdThread()_1 call "
                                        + "m_client_socket.read(break_frame_tag_data) failed,"
                                        + "ip=" + remoteIp);
                        break;
                    }
                }
                if (bError) {
                    break;
                }

                dataHead.flip();
                headBuffer = dataHead.array();
                // 帧头: 前5字节为0,第6字节为1,第7至10字节为小端序的包长度
                if (headBuffer[0] == 0 && headBuffer[1] == 0 && headBuffer[2] == 0
                        && headBuffer[3] == 0 && headBuffer[4] == 0
                        && 1 == headBuffer[5]) {
                    // Worked example: bytes 6 to 9 equal to 0x00, 0x04, 0x00, 0x00 give 0x400 =
                    // 1024. Lengths from 1 to 1,024,000 are accepted.
                    packLen = ((headBuffer[9] & 0xFF) << 24)
                            | ((headBuffer[8] & 0xFF) << 16)
                            | ((headBuffer[7] & 0xFF) << 8)
                            | (headBuffer[6] & 0xFF);
                    if (packLen > 0 && packLen <= 1024 * 1000) {
                        validHeader = true;
                    }
                }

                // The loop does not search for the next header; the next 12 bytes read are treated
                // as a new header.
                if (false == validHeader) {
                    // 帧头无效,忽略并继续读取下一帧
                    continue;
                }
                readBytes = packLen;
                // The buffer grows to the largest accepted length and keeps that size for later
                // frames.
                if (packLen > dataBody.capacity()) {
                    dataBody = ByteBuffer.allocate(packLen);
                }
                dataBody.clear();
                dataBody.position(0);
                dataBody.limit(packLen);
                // 读取命令数据
                bError = false;
                while (readBytes > 0) {
                    try {
                        int nbytes = socket.read(dataBody);
                        if (-1 == nbytes) {
                            bError = true;
                            break;
                        } else {
                            readBytes = readBytes - nbytes;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        bError = true;
                        break;
                    }
                }

                if (bError) {
                    break;
                }
                // onReceive gets the whole backing array, not a slice, so it gets no length and
                // the array can be longer than packLen.
                if (ClientApplication.getInstance().udpService != null)
                    ClientApplication.getInstance().udpService
                            .onReceive(dataBody.array());

            }
        }

        /**
         * running is checked only between frames, so closing the channel is what makes a blocked
         * read() throw and end run(). This also closes the channel the send thread writes to.
         */
        public final void halt() {
            running = 0;

            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception ex) {
                    // a failed close is ignored
                }
            }
        }
    }

    /**
     * Copy of connState taken under its lock; the field defaults are overwritten in
     * openClientSocket before use.
     */
    private final class SocketSnapshot {
        private SocketChannel socket = null;
        int count = -1;
        String remoteIp = "";
    }

    /**
     * Every read or write of socket, count and remoteIp in connect(), openClientSocket() and
     * exit() happens while holding lock.
     */
    private final class ConnectionState {
        private SocketChannel socket = null;
        /**
         * Increases by one on each successful connect(), running 1, 2, ... up to maxCount and then
         * back to 1.
         */
        int count = 0;
        String remoteIp = "";
        private Lock lock = new ReentrantLock();
    }

}
