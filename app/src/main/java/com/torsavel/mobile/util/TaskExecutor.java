/*
 * Process-wide fixed thread pool that runs background Runnables, created on the first getInstance
 * call.
 */
package com.torsavel.mobile.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TaskExecutor {
	private int threadCount;
	private ExecutorService executor;

	public static TaskExecutor getInstance() {
		return InstanceHolder.instance;
	}

	private TaskExecutor() {
		// Twice the processor count plus one; for example, 4 cores give 9 threads.
		threadCount = Runtime.getRuntime().availableProcessors() * 2 + 1;
		this.executor = Executors.newFixedThreadPool(this.threadCount);
	}

	public final void execute(Runnable command) {
		if (this.executor == null)
			this.executor = Executors.newFixedThreadPool(this.threadCount);
		this.executor.execute(command);
	}
	
	/**
	 * The interface field is initialized on the first getInstance call, and JVM class
	 * initialization makes that creation happen only once.
	 */
	private interface InstanceHolder {
		TaskExecutor instance = new TaskExecutor();
	}

}
