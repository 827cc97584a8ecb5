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

/**
 * Logging is controlled by two system log properties read once at class load: "WJ" enables the
 * console path and "WJS" enables appending to a file; with neither set, every log call returns at
 * once.
 */
public final class DebugLog {
	private static Context appContext;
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
	 * Looks up the running Application through ActivityThread reflection so callers need not pass
	 * a Context; double-checked under the class lock. On any reflection failure it stays null and
	 * the next call tries again.
	 */
	private static final Context getAppContext() {
		if (DebugLog.appContext == null) {
			synchronized (DebugLog.class) {
				if (DebugLog.appContext == null) {
					new StringBuilder("LogS.SAVE=").append(DebugLog.fileLogEnabled);
					try {
						final Class activityThread = Class.forName("android.app.ActivityThread");
						final Object invoke = activityThread.getMethod("currentActivityThread", (Class[]) new Class[0]).invoke(activityThread, (Object[]) new Object[0]);
						DebugLog.appContext = (Context) invoke.getClass().getMethod("getApplication", (Class[]) new Class[0]).invoke(invoke, (Object[]) new Object[0]);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return DebugLog.appContext;
	}

	/**
	 * Index n counts frames up from this method: 0 is getCallerTag itself, 1 its caller, and so
	 * on. An n past the stack depth throws ArrayIndexOutOfBoundsException. Example: "a.b.Foo",
	 * "run" gives "[Foo:run]".
	 */
	public static String getCallerTag(final int n) {
		final StackTraceElement stackTraceElement = new Throwable().getStackTrace()[n];
		final String className = stackTraceElement.getClassName();
		final String methodName = stackTraceElement.getMethodName();
		int n2;
		final int lastIndex = className.lastIndexOf(".");
		if (lastIndex < 0) {
			n2 = 0;
		} else {
			n2 = lastIndex + 1;
		}
		return "[" + className.substring(n2) + ":" + methodName + "]";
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
	 * Appends to "log.txt" under the app's files directory. The lock keeps lines from different
	 * threads from interleaving. A null application context makes this throw NullPointerException,
	 * which the IOException catch does not handle.
	 */
	private static void writeToFile(final String s) {
		final String string = getAppContext().getFilesDir().getAbsolutePath() + "/log.txt";
		final String format = new SimpleDateFormat("yy-MM-dd HH:mm:ss:SSS ").format(new Date(System.currentTimeMillis()));
		try {
			DebugLog.fileLock.lock();
			final FileWriter fileWriter = new FileWriter(string, true);
			fileWriter.write(format + s);
			fileWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			DebugLog.fileLock.unlock();
		}
	}

	/**
	 * The tag uses depth 3 because two frames, log and its public wrapper, sit between this method
	 * and the real caller. With no "%" in s, the first argument is appended to the text. Example:
	 * ("count", 5) gives "count: [Foo:bar]>>>5".
	 */
	public static void log(final int level, final String s, final Object... array) {
		if (DebugLog.loggingEnabled) {
			DebugLog.callerDepth = level;
			String string = getCallerTag(3) + ">>>";
			try {
				if (s.indexOf("%") < 0) {
					if (array != null && array.length > 0) {
						string = s + ": " + string + array[0];
					} else {
						string = string + s;
					}
				} else {
					string = string + String.format(s, array);
				}
				if (DebugLog.debugEnabled) {
					Log.d("WJ", string);
					DebugLog.callerDepth = 4;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				// A formatting failure replaces the message with the exception's stack trace, so
				// the file still records something.
				string = stackTraceToString(ex);
			} finally {
				// The write sits in finally so it also runs after a formatting exception.
				if (DebugLog.fileLogEnabled) {
					writeToFile(string + "\n");
				}
			}
		}
	}

	public static void logDebug(final String s, final Object... array) {
		log(4, s, array);
	}

	/**
	 * Called directly, so depth 2 reaches the caller. Unlike log, a message with no "%" always
	 * reads array[0]; with an empty array that index throws, and the stack trace is written
	 * instead.
	 */
	public static void logFormat(final String format, final Object... array) {
		if (DebugLog.loggingEnabled) {
			String string = getCallerTag(2) + ">>>";
			try {

				if (format.indexOf("%") < 0) {
					string = format + ": " + string + array[0];
				} else {
					string = string + String.format(format, array);
				}

				if (DebugLog.debugEnabled) {
					Log.d("WJ", string);
					DebugLog.callerDepth = 4;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				string = stackTraceToString(ex);
			} finally {
				if (DebugLog.fileLogEnabled) {
					writeToFile(string + "\n");
				}
			}
		}
	}

	public static void logInfo(final String format) {
		if (DebugLog.loggingEnabled) {
			final String string = getCallerTag(2) + ">>>" + format;
			if (DebugLog.debugEnabled) {
				Log.d("WJ", string);
				DebugLog.callerDepth = 4;
			}
			if (DebugLog.fileLogEnabled) {
				writeToFile(string + "\n");
			}
		}
	}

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

	public static void logVerbose(final String s, final Object... array) {
		log(6, s, array);
	}

}
