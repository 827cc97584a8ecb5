package com.torsavel.mobile.component.net;

import com.torsavel.mobile.util.DebugLog;

import java.io.File;
import java.io.IOException;

public class ServerController {
	private static final String TAG = ServerController.class.getSimpleName();
	/**
	 * The JVM runs this field's initializer once, on the first getInstance call.
	 */
	private static interface Holder {
		ServerController INSTANCE = new ServerController();
	}

	public static ServerController getInstance() {
		return Holder.INSTANCE;
	}

	private ServerController() {

	}

	private SnapshotServer task;

	private StaticFileServer server;

	/**
	 * 启动快照服务
	 * 如果服务已经启动，则不会重新启动
	 * @return 启动服务是否成功
	 */
	public final boolean startTask(SnapshotServer.SnapshotListener listener) {
		// Also returns false when a task is already running.
		if (task == null || !task.isAlive()) {
			task = new SnapshotServer();
			task.listener = listener;
			try {
				task.start();
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	public final void stopTask() {
		if (task != null && task.isAlive()) {
			DebugLog.logInfo("-------关闭SNAP-HTTP服务--------");
			task.stop();
			task = null;
		}
	}

	public final void stopServer() {
		if (server != null && server.isAlive()) {
			server.stop();
			server = null;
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
		// A running server keeps its port and only switches root.
		if (server != null && server.isAlive()) {
			server.setRootDir(fileRootDir);
			return true;
		} else {
			server = new StaticFileServer(fileRootDir);

			try {
				server.start();
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
	}
}
