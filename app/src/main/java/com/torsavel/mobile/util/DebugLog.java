/*
 * Debug logging gated by Android log-tag levels: tag WJ sends lines to logcat, and tag WJS appends
 * them with a timestamp to log.txt in the app's files directory. Each public call prefixes its
 * line with the caller's simple class and method name. That name comes from a stack trace at a
 * fixed depth, which matches how many frames separate the call from the caller. File writes share
 * one lock, and the application context comes from init or, failing that, from ActivityThread by
 * reflection.
 */
package com.torsavel.mobile.util;

import android.content.Context;
import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class DebugLog {
	private static Context appContext;
	/**
	 * Read once at class load through Log.isLoggable, so changing a tag's level later has no
	 * effect until the process restarts.
	 */
	private static final boolean debugEnabled = Log.isLoggable("WJ", Log.DEBUG);
	private static final boolean fileLogEnabled = Log.isLoggable("WJS", Log.DEBUG);
	private static final boolean loggingEnabled = debugEnabled || fileLogEnabled;
	private static Lock fileLock;
	private static int callerDepth;

	static {
		DebugLog.callerDepth = 4;
		DebugLog.fileLock = new ReentrantLock();
	}

	private final Context context;

	public DebugLog(final Context context) {
		this.context = context;
	}

	/**
	 * Hands the application's context to the log file path, so it need not be looked up by
	 * reflection.
	 */
	public void init() {
		DebugLog.appContext = context;
	}

	/**
	 * Double-checked, so only the first caller without init pays for reflection on
	 * ActivityThread.currentActivityThread().getApplication(). A failure leaves the context null.
	 */
	private static final Context getAppContext() {
		if (DebugLog.appContext == null) {
			synchronized (DebugLog.class) {
				if (DebugLog.appContext == null) {
					new StringBuilder("LogS.SAVE=").append(DebugLog.fileLogEnabled);
					try {
						final Class activityThreadClass = Class.forName("android.app.ActivityThread");
						final Object activityThread = activityThreadClass.getMethod("currentActivityThread", new Class[0]).invoke(activityThreadClass, new Object[0]);
						DebugLog.appContext = (Context) activityThread.getClass().getMethod("getApplication", new Class[0]).invoke(activityThread, new Object[0]);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return DebugLog.appContext;
	}

	/**
	 * Frame 0 is this method and frame 1 its caller, so n counts outward from there. Example:
	 * class com.a.Foo, method bar gives "[Foo:bar]"; a class name with no dot is kept whole.
	 */
	public static String getCallerTag(final int n) {
		final StackTraceElement stackTraceElement = new Throwable().getStackTrace()[n];
		final String className = stackTraceElement.getClassName();
		final String methodName = stackTraceElement.getMethodName();
		int simpleNameStart;
		final int lastIndex = className.lastIndexOf(".");
		if (lastIndex < 0) {
			simpleNameStart = 0;
		} else {
			simpleNameStart = lastIndex + 1;
		}
		return "[" + className.substring(simpleNameStart) + ":" + methodName + "]";
	}

	private static String stackTraceToString(final Throwable t) {
		final StringWriter stringWriter = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(stringWriter);
		t.printStackTrace(printWriter);
		printWriter.flush();
		printWriter.close();
		return stringWriter.toString();
	}

	/**
	 * Opens the file in append mode for every line and holds fileLock around open, write and close
	 * so concurrent lines do not interleave. Each line is prefixed with the pattern yy-MM-dd
	 * HH:mm:ss:SSS and a space.
	 */
	private static void writeToFile(final String text) {
		final String path = getAppContext().getFilesDir().getAbsolutePath() + "/log.txt";
		final String timestamp = new SimpleDateFormat("yy-MM-dd HH:mm:ss:SSS ").format(new Date(System.currentTimeMillis()));
		try {
			DebugLog.fileLock.lock();
			final FileWriter fileWriter = new FileWriter(path, true);
			fileWriter.write(timestamp + text);
			fileWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			DebugLog.fileLock.unlock();
		}
	}

	/**
	 * The tag uses depth 3 because two frames, log and its public wrapper, sit between this method
	 * and the real caller. With no "%" in message, the first argument is appended to the text. Example:
	 * ("count", 5) gives "count: [Foo:bar]>>>5".
	 */
	public static void log(final int level, final String message, final Object... args) {
		if (DebugLog.loggingEnabled) {
			DebugLog.callerDepth = level;
			String line = getCallerTag(3) + ">>>";
			try {
				if (message.indexOf("%") < 0) {
					if (args != null && args.length > 0) {
						line = message + ": " + line + args[0];
					} else {
						line = line + message;
					}
				} else {
					// String.format throws on a bad pattern or missing arguments, such as "%d"
					// with none. That is caught below.
					line = line + String.format(message, args);
				}
				if (DebugLog.debugEnabled) {
					Log.d("WJ", line);
					DebugLog.callerDepth = 4;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				// On a formatting error the stack trace replaces the line, and the finally block
				// still writes it to the file when file logging is on.
				line = stackTraceToString(ex);
			} finally {
				if (DebugLog.fileLogEnabled) {
					writeToFile(line + "\n");
				}
			}
		}
	}

	public static void logDebug(final String message, final Object... args) {
		log(4, message, args);
	}

	/**
	 * Called directly, so depth 2 reaches the caller. Unlike log, a message with no "%" always
	 * reads args[0]; with an empty array that index throws, and the stack trace is written
	 * instead.
	 */
	public static void logFormat(final String format, final Object... args) {
		if (DebugLog.loggingEnabled) {
			String line = getCallerTag(2) + ">>>";
			try {

				if (format.indexOf("%") < 0) {
					line = format + ": " + line + args[0];
				} else {
					line = line + String.format(format, args);
				}

				if (DebugLog.debugEnabled) {
					Log.d("WJ", line);
					DebugLog.callerDepth = 4;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				line = stackTraceToString(ex);
			} finally {
				if (DebugLog.fileLogEnabled) {
					writeToFile(line + "\n");
				}
			}
		}
	}

	/**
	 * The text is used as is, with no formatting, so a "%" in it appears literally.
	 */
	public static void logInfo(final String format) {
		if (DebugLog.loggingEnabled) {
			final String line = getCallerTag(2) + ">>>" + format;
			if (DebugLog.debugEnabled) {
				Log.d("WJ", line);
				DebugLog.callerDepth = 4;
			}
			if (DebugLog.fileLogEnabled) {
				writeToFile(line + "\n");
			}
		}
	}

	/**
	 * Logs only the caller's tag, marking that this point in the code was reached.
	 */
	public static void logLocation() {
		if (DebugLog.loggingEnabled) {
			final String callerTag = getCallerTag(2);
			if (DebugLog.debugEnabled) {
				Log.d("WJ", callerTag);
				DebugLog.callerDepth = 4;
			}
			if (DebugLog.fileLogEnabled) {
				writeToFile(callerTag + "\n");
			}
		}
	}

	public static void logVerbose(final String message, final Object... args) {
		log(6, message, args);
	}

}
