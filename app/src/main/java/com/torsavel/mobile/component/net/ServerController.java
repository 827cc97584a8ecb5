/*
 * Keeps one process-wide controller that owns at most one snapshot server and one static file
 * server at a time. getInstance creates the controller lazily through the holder interface. Each
 * start method builds a fresh server only when none is alive, and each stop method stops the
 * server and clears the field so that a later start creates a new one. startServer reuses a
 * running file server by pointing it at a new root folder instead of restarting it.
 */
package com.torsavel.mobile.component.net;

import com.torsavel.mobile.util.DebugLog;

import java.io.File;
import java.io.IOException;

public class ServerController {
	private static final String TAG = ServerController.class.getSimpleName();
	/**
	 * The interface field is initialized the first time the interface is accessed, which is the
	 * first getInstance call, and the JVM's class initialization makes that single creation
	 * thread-safe.
	 */
	private static interface Holder {
		ServerController INSTANCE = new ServerController();
	}

	public static ServerController getInstance() {
		return Holder.INSTANCE;
	}

	private ServerController() {

	}

	/**
	 * This stays null until the first start. stopSnapshotServer sets it back to null, so the alive
	 * check in startSnapshotServer then builds a new server.
	 */
	private SnapshotServer snapshotServer;

	private StaticFileServer fileServer;

	/**
	 * 启动快照服务
	 * 如果服务已经启动，则不会重新启动
	 * @return 启动服务是否成功
	 */
	public final boolean startSnapshotServer(SnapshotServer.SnapshotListener listener) {
		// Also returns false when the snapshot server is already running.
		if (snapshotServer == null || !snapshotServer.isAlive()) {
			snapshotServer = new SnapshotServer();
			snapshotServer.listener = listener;
			try {
				snapshotServer.start();
				return true;
			} catch (IOException e) {
				// After a failed start the unstarted server stays in the field but is not alive,
				// so the next call replaces it.
				e.printStackTrace();
			}
		}
		return false;
	}

	public final void stopSnapshotServer() {
		if (snapshotServer != null && snapshotServer.isAlive()) {
			DebugLog.logInfo("-------关闭SNAP-HTTP服务--------");
			snapshotServer.stop();
			snapshotServer = null;
		}
	}

	public final void stopServer() {
		if (fileServer != null && fileServer.isAlive()) {
			fileServer.stop();
			fileServer = null;
		}
	}

	/**
	 * RootDir设定为视频文件所在的文件夹
	 * 如果服务已经启动,则直接修改RootDir
	 * @param videoPath 视频文件路径
	 * @return 启动服务是否成功
	 */
	public final boolean startServer(String videoPath) {
		// "/sdcard/v/a.mp4" gives "/sdcard/v". A path without "/" has no folder to serve and
		// returns false.
		int position = videoPath.lastIndexOf("/");
		String fileDir = null;
		if (position != -1) {
			fileDir = videoPath.substring(0, position);
		}
		DebugLog.logInfo("fileDir=" + fileDir);
		if (fileDir == null) {
			return false;
		}
		File fileRootDir = new File(fileDir);
		// A live server keeps its port and only gets a new root folder, so later requests resolve
		// against the new folder.
		if (fileServer != null && fileServer.isAlive()) {
			fileServer.setRootDir(fileRootDir);
			return true;
		} else {
			fileServer = new StaticFileServer(fileRootDir);

			try {
				fileServer.start();
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
	}
}
