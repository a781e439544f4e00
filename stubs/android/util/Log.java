package android.util;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Stand-in for the Android logging class that com.tortevan.rci.util.Logger writes through, so the
 * library runs on a plain JVM: each line goes to the console and, after setLogFileName, is also
 * appended to that file.
 */
public final class Log {
	public static final int VERBOSE = 2;
	public static final int DEBUG = 3;
	public static final int INFO = 4;
	public static final int WARN = 5;
	public static final int ERROR = 6;

	private static String logFileName = null;

	private Log() {
	}

	public static void setLogFileName(String fileName) {
		logFileName = fileName;
	}

	public static void v(String tag, String msg) {
		println("VERBOSE", tag, msg, null);
	}

	public static void v(String tag, String msg, Throwable tr) {
		println("VERBOSE", tag, msg, tr);
	}

	public static void d(String tag, String msg) {
		println("DEBUG", tag, msg, null);
	}

	public static void d(String tag, String msg, Throwable tr) {
		println("DEBUG", tag, msg, tr);
	}

	public static void i(String tag, String msg) {
		println("INFO", tag, msg, null);
	}

	public static void i(String tag, String msg, Throwable tr) {
		println("INFO", tag, msg, tr);
	}

	public static void w(String tag, String msg) {
		println("WARN", tag, msg, null);
	}

	public static void w(String tag, String msg, Throwable tr) {
		println("WARN", tag, msg, tr);
	}

	public static void e(String tag, String msg) {
		println("ERROR", tag, msg, null);
	}

	public static void e(String tag, String msg, Throwable tr) {
		println("ERROR", tag, msg, tr);
	}

	private static synchronized void println(String level, String tag, String msg, Throwable tr) {
		StringWriter text = new StringWriter();
		PrintWriter out = new PrintWriter(text);
		out.println(level + " " + tag + " " + msg);
		if (tr != null) {
			tr.printStackTrace(out);
		}
		out.flush();
		System.err.print(text);
		if (logFileName != null) {
			try (FileWriter file = new FileWriter(logFileName, true)) {
				file.write(text.toString());
			} catch (IOException e) {
				System.err.println("WARN " + Log.class.getName() + " unable to write " + logFileName + ": " + e);
			}
		}
	}
}
