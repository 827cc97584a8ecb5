/*
 * Keeps one TCP command link to a server and runs a sender thread and a reader thread on it.
 * connect() halts any earlier threads and opens a blocking SocketChannel on a helper thread while
 * the caller waits. It then copies the channel out under the state lock and starts both threads on
 * that copy. Outgoing commands pass through the static sendQueue and are framed with a 12-byte
 * header; the reader parses the same framing and hands each payload to the application's
 * UdpService. The static connected flag is 1 only after a full connect, and drops to 0 on exit, at
 * the start of a new connect, or when the reader's link fails.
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
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class ClientCmdTcpThreadMgr {
  static String logTag = "ClientCmdTcpThreadMgr";
  /**
   * Shared by every instance, with room for 128 commands. halt() also offers its stop marker here,
   * so a full queue makes that offer fail.
   */
  private static BlockingQueue<CommandInfo> sendQueue = new ArrayBlockingQueue<CommandInfo>(128);
  private static int connected = 0;

  private ReadCmdThread readThread;
  private SendCmdThread sendThread;

  /**
   * Returns 1 after a successful connect(), otherwise 0.
   */
  public static int getConnected() {
		return connected;
	}

  /**
   * Current channel, its ip and a count of successful opens. The lock keeps openSocket on the
   * helper thread apart from connect() and exit().
   */
  private final class ConnectionState {
    private SocketChannel channel = null;
    int sequence = 0;
    String ip = "";
    private Lock lock = new ReentrantLock();
  }

  
  /**
   * Copy of the connection state, taken under the lock so that the threads can be started after it
   * is released.
   */
  private final class ConnectionSnapshot {
    private SocketChannel channel = null;
    int sequence = -1;
    String ip = "";
  }

  ConnectionState connState = new ConnectionState();
  /**
   * Upper bound for the sequence: a successful open that would make it 10001 sets it back to 1.
   */
  int maxSequence = 10000;

  private BlockingQueue<String> ipQueue = new ArrayBlockingQueue<String>(4);

  /**
   * Returns 0 when connected, 1 if connect() reports false and 2 on any exception. The lock is
   * held through the whole blocking connect, so connect() and exit() wait on it until this
   * returns.
   */
  final int openSocket(String ip, int port) {
    connState.lock.lock();
    if (null != connState.channel) {
      try {
        connState.channel.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    // State is cleared before the new attempt, so a failed open leaves the channel null.
    connState.channel = null;
    connState.ip = "";

    InetSocketAddress address = new InetSocketAddress(ip, port);

    SocketChannel channel = null;
    DebugLog.logVerbose("server_ip=" + ip + ",port=" + port);
    int rc = 0;
    try {
      channel = SocketChannel.open();
      // TCP_NODELAY turns off Nagle batching so small command frames are sent at once.
      channel.socket().setReuseAddress(true);
      channel.socket().setTcpNoDelay(true);
      // IP type of service: low delay
      channel.socket().setTrafficClass(16);

      if (channel.connect(address)) {
        connState.channel = channel;
        connState.ip = ip;
        // The sequence only advances when the connect succeeds.
        connState.sequence++;
        if (maxSequence < connState.sequence)
          connState.sequence = 1;
      } else
        rc = 1;
    } catch (Exception e) {
      e.printStackTrace();
      rc= 2;
    }
    connState.lock.unlock();
    return rc;
  }

  public static void init() {
    DebugLog.logDebug(logTag, "ClientCmdTcpThreadMgr.init() enter.");
  }

  private Thread connectThread = null;
  /**
   * Monitor the connect thread notifies once it has stored its result.
   */
  Object syncLock = 0;
  
  /**
   * Returns 0 if openSocket returned 0, 1 for its other results and 2 if the wait was interrupted.
   * connectResult is a one-slot array so the Runnable can write it; -1 marks "not finished" and
   * openSocket never returns it.
   */
  private int openSocketThread(final String ip) {
    final int[] connectResult = { -1 };
    final int port = UdpService.CMD_LINK_PORT;
    // Interrupting a thread blocked in SocketChannel.connect closes that channel and aborts its
    // connect.
    if (connectThread != null){
    	connectThread.interrupt();
    	connectThread = null;
    }
    connectThread = new Thread(new Runnable() {
      @Override
      public void run() {
        connectResult[0] = openSocket(ip, port);
        // The result is written before this notify, and the waiter rechecks it in a loop under the
        // same monitor, so a notify sent before the wait starts is not lost.
        synchronized (syncLock) {
          syncLock.notifyAll();
        }
      }
    });
    
    connectThread.start();
    int callCode = 0;

    try {
      synchronized (syncLock) {
        // wait for the connecting thread to finish, however long the link takes
        while (-1 == connectResult[0])
          syncLock.wait();
        if (0 == connectResult[0])
          callCode = 0;
        else
          callCode = 1;
      }
    } catch (InterruptedException ex) {
      callCode= 2;
      ex.printStackTrace();
    }

       // The connect has ended by now, so this interrupt no longer cuts it short.
       if(connectThread != null)connectThread.interrupt();
    
    return callCode;
  }

  /**
   * Returns 0 on success, 1 for an unusable ip, 2 if opening failed and 3 if no channel is found
   * after the open.
   */
  public final int connect(String ip) {
    connected = 0;

    if ((null == ip) || ip.isEmpty() || ip.equals("0.0.0.0")) {
      DebugLog.logDebug(logTag, "openClientSocket() failed, server_ip=" + ip + ",rstCode=1");
      return 1;
    }

    if (null != sendThread) {
      // The sender's halt discards any queued commands. The reader's halt closes its channel so
      // that its blocked read fails.
      sendThread.halt();
      sendThread = null;
    }
    if (null != readThread) {
      readThread.halt();
      readThread = null;
    }

    int callCode = openSocketThread(ip);
    if (callCode != 0) {
      DebugLog.logDebug(logTag, "createTcpConnect() failed,server_ip=" + ip + ",callCode=" + callCode
          + ",rstCode=2");
      return 2;
    }

    // get socket
    ConnectionSnapshot snapshot = new ConnectionSnapshot();
    snapshot.channel = null;
    snapshot.sequence = 0;
    snapshot.ip = "";
    connState.lock.lock();
    if (null != connState.channel) {
      snapshot.channel = connState.channel;
      snapshot.sequence = connState.sequence;
      snapshot.ip = connState.ip;
    }

    connState.lock.unlock();

    if (null == snapshot.channel) {
      DebugLog.logDebug(logTag, "createTcpConnect() failed,server_ip=" + ip + ",callCode=" + callCode
          + ",rstCode=3");
      return 3;
    }

    // create send and receive thread
    sendThread = new SendCmdThread(ip, snapshot.channel);
    sendThread.start();

    readThread = new ReadCmdThread(ip, snapshot.channel);
    readThread.start();
    
    if(ClientApplication.getInstance().udpService != null)
    	ClientApplication.getInstance().udpService.touchHeartbeat();
      
    connected = 1;
    return 0;
  }

  /**
   * The channel is closed under the lock first, which makes the reader's pending read fail. The
   * threads are halted after that.
   */
  public final void exit() {
    DebugLog.logDebug(logTag, "ClientCmdTcpThreadMgr.exit() enter.");

    connState.lock.lock();
    if (null != connState.channel) {
      try {
        connState.channel.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    connState.channel = null;
    connState.ip = "";
    connState.lock.unlock();

    if (null != sendThread) {
      sendThread.halt();
      sendThread = null;
    }

    if (null != readThread) {
      readThread.halt();
      readThread = null;
    }

    connected = 0;
  }

  final class SendCmdThread extends Thread {
    String remoteIp = "";
    SocketChannel channel = null;
    int running = 1;
    
    SendCmdThread(String ip, SocketChannel channel) {
      this.remoteIp = ip;
      this.channel = channel;
    }

    /**
     * poll can still return null if the sender took the item between the size check and the poll.
     */
    private void clearQueue() {
    	 
      DebugLog.logDebug(logTag, "ClientCmdTcpThreadMgr.SendCmdThread.clearQueue() enter,ip=" + remoteIp);
      while (sendQueue.size() > 0){
        CommandInfo cmdInfo = sendQueue.poll();
        if(cmdInfo != null)
        	PacketPool.recycle(cmdInfo);
      }

    }

    /**
     * running = 0 alone does not wake a sender blocked in take(), so a command with stopTag 1 is
     * queued to end it. If the pool gives no command or the queue is full, no marker is sent. The
     * 50 ms sleep gives the sender time to take the marker before clearQueue recycles whatever is
     * left.
     */
    public final void halt() {
      DebugLog.logDebug(logTag, "ClientCmdTcpThreadMgr.SendCmdThread.exit() enter");
      DebugLog.logDebug(logTag, "ClientCmdTcpThreadMgr.SendCmdThread.stopThread() enter");

      running = 0;
      CommandInfo cmd = PacketPool.obtain();
      DebugLog.logDebug(logTag, "ClientCmdTcpThreadMgr.SendCmdThread.sendStopData() enter,ip=" + remoteIp);
      if (null == cmd) {
        DebugLog.logDebug(
            logTag,
            "ClientCmdTcpThreadMgr.SendCmdThread.sendStopData() call allocateGeneralCmdInfoObj() failed,ip="
                + remoteIp);
      } else {
        cmd.stopTag = 1;
        if(!sendQueue.offer(cmd) ){
          DebugLog.logDebug(logTag,
              "ClientCmdTcpThreadMgr.SendCmdThread.sendStopData() call generalTcpCmd_queue.offer() error");
          PacketPool.recycle(cmd);
        } 
      }

      SystemClock.sleep(50);
      clearQueue();
    }

    @Override
    public final void run() {
      // 12-byte frame header: five zero bytes, a 1, then the little-endian payload length
      ByteBuffer headerBuf = ByteBuffer.wrap(new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 0x00,
          0x00, 0x00, 0x00, 0x00, 0x00 });

      // Reused staging buffer; each command's first packLen bytes of data are copied into it.
      ByteBuffer packetBuf = ByteBuffer.allocate(1024);

      while (1 == running) {
        CommandInfo cmd = null;
        try {
          // An interrupt leaves cmd null, so the loop just checks running again.
          cmd = sendQueue.take();
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        if (null == cmd)
          continue;
        if (1 == cmd.stopTag) {
          DebugLog.logDebug(logTag, logTag
              + ", ClientCmdTcpThreadMgr.SendThread.run() exit,for accept stop_tag,remote_ip="
              + remoteIp);
          PacketPool.recycle(cmd);
          break;
        }

        // Without a channel each command is recycled, and the queue keeps being drained.
        if (null == channel) {
          DebugLog.logDebug(
              logTag,
              logTag
                  + ", ClientCmdTcpThreadMgr.SendThread.run() exit, client_socket == null,remote_ip="
                  + remoteIp);
          PacketPool.recycle(cmd);
          continue;
        }

        // The header is patched in place through its backing array, and only bytes 6 to 9 change.
        // It is then rewound to position 0, limit 12, because the previous write left its position
        // at 12.
        byte[] headerBytes = headerBuf.array();
        byte[] lengthBytes = ByteUtil.toBytes(cmd.packLen);
        System.arraycopy(lengthBytes, 0, headerBytes, 6, 4);

        ((Buffer) headerBuf).position(0);
        ((Buffer) headerBuf).limit(12);
        try {
          channel.write(headerBuf);
        } catch (Exception e) {
          e.printStackTrace();
          DebugLog.logDebug(logTag,
              "ClientCmdTcpThreadMgr.SendCmdThread_1() write  cmd_data_head  ERROR,ip=" + remoteIp);
          // If the header write fails, the payload is skipped for this command, but the thread
          // keeps running.
          PacketPool.recycle(cmd);
          continue;
        }

        System.arraycopy(cmd.data, 0, packetBuf.array(), 0, cmd.packLen);  
        ((Buffer) packetBuf).position(0);
        ((Buffer) packetBuf).limit(cmd.packLen);

        try {
          channel.write(packetBuf);
        } catch (Exception e) {
          e.printStackTrace();
          DebugLog.logDebug(logTag,
              "ClientCmdTcpThreadMgr.SendCmdThread_2() write  cmd_data  ERROR,ip=" + remoteIp);
       
        }
        // The command goes back to the pool whether or not the payload write succeeded.
        PacketPool.recycle(cmd);
      }
    }
  }

  final class ReadCmdThread extends Thread {
    String remoteIp = "";
    SocketChannel channel = null;
    int running = 1;

    ReadCmdThread(String ip, SocketChannel channel) {
      this.remoteIp = ip;
      this.channel = channel;
    }

    /**
     * This closes the same channel the sender writes to, so the sender's later writes fail as
     * well.
     */
    public final void halt() {
      running = 0;

      if (null != channel)
        try {
          channel.close();
        } catch (Exception ex) {
          // a failed close is ignored
        }

    }

    @Override
	public final void run() {
      // Expected first six header bytes, the same prefix the sender writes.
      byte[] checkBytes = new byte[] { 0, 0, 0, 0, 0, 1 };

      ByteBuffer headerBuf =  ByteBuffer.allocate(12);
      int packetLen = 0;
      ByteBuffer packetBuf =  ByteBuffer.allocate(1024);
      int readBytes = 0;
      int readFailed = 0;

      int badHeader = 0;

      while (1 == running) {
      
        readFailed = 0;
        ((Buffer) headerBuf).clear();
        ((Buffer) headerBuf).position(0);
        ((Buffer) headerBuf).limit(12);
        readBytes = 12;
        // A read may return fewer bytes than asked, so the count is reduced until all 12 arrive. A
        // return of -1 means the peer closed the stream.
        while (readBytes > 0) {
          try {
            int rc = channel.read(headerBuf);
            if (-1 != rc) {
              readBytes -= rc;
            } else {
              readFailed = 1;
              break;
            }
          } catch (IOException e) {
            e.printStackTrace();
            DebugLog.log(3,
                logTag
                    + ",ClientCmdTcpThreadMgr.ReadCmdThread()_1 call m_client_socket.read(break_frame_tag_data) failed,ip="
                    + remoteIp);

            readFailed = 1;
            break;
          }
        }
        if (1 == readFailed) {
          break;
        }
        ((Buffer) headerBuf).flip();
        byte[] headerBytes = headerBuf.array();
        badHeader = 0;
        if ((headerBytes[0] != checkBytes[0]) || (headerBytes[1] != checkBytes[1])
            || (headerBytes[2] != checkBytes[2]) || (headerBytes[3] != checkBytes[3])
            || (headerBytes[4] != checkBytes[4]) || (headerBytes[5] != checkBytes[5])) {
          badHeader = 1;
        } else {
          // Bytes 6 to 9 are decoded as a little-endian length. For example, 0x10, 0x02, 0x00,
          // 0x00 gives 0x0210 = 528.
          packetLen = ((headerBytes[9] & 0xFF) << 24) | ((headerBytes[8] & 0xFF) << 16)
              | ((headerBytes[7] & 0xFF) << 8) | (headerBytes[6] & 0xFF);

          // Only lengths from 1 to 1024000 are accepted.
          if ((packetLen <= 0) || (packetLen > 1024000)) {
            badHeader = 1;
          }
        }

        // After a bad header, the next 12 bytes are read as a new header, with no scan for the
        // prefix.
        if (1 == badHeader) {
          continue;
        }

        // The buffer grows to the exact frame length and keeps that size for later frames.
        if (packetLen > packetBuf.capacity()) {
          packetBuf = ByteBuffer.allocate(packetLen);
        }
       
        ((Buffer) packetBuf).clear();
        ((Buffer) packetBuf).position(0);
        ((Buffer) packetBuf).limit(packetLen);
        readBytes = packetLen;
        readFailed = 0;
        while (readBytes > 0) {
          try {
            int rc = channel.read(packetBuf);
            if (-1 != rc) {
              readBytes -= rc;
            } else {
              readFailed = 1;
              break;
            }
          } catch (IOException ex) {
            ex.printStackTrace();
            readFailed = 1;
            break;
          }
        }
        if (1 == readFailed) {
          break;
        }
        // The command id is read from two bytes starting at offset 3 of the payload.
        int cmdId = ByteUtil.readUnsigned(packetBuf.array(), 3, 2);

        // Both handlers receive the whole backing array, which can be longer than the frame. Only
        // dispatchPacket is also given packetLen. Frames are dropped while there is no udpService.
        if (ClientApplication.getInstance().udpService != null) {
          // device info takes its own handler
          if (UdpService.CMD_DEVICE_INFO == cmdId) {
            ClientApplication.getInstance().udpService
                .handleDeviceInfo(packetBuf.array(), remoteIp);
          } else {
            ClientApplication.getInstance().udpService
                .dispatchPacket(packetBuf.array(), packetLen, remoteIp);
          }
        }
      }
      // A failed read or end of stream ends the link; a halted thread leaves the flag to its caller.
      if (1 == running)
        connected = 0;
    }
  }
}
