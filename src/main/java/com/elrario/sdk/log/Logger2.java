/*
 * Static logging facade over android.util.Log, gated by SdkSettings.INSTANCE. Output happens only
 * while its enabled flag is false, and debug also requires getDebug(). debug writes at info level,
 * and info and error write directly. The exception variants first pass the Throwable to
 * StatsCollector regardless of the flag, while warn and verbose write nothing to the platform log.
 */
package com.elrario.sdk.log;

import android.util.Log;

import com.elrario.sdk.config.SdkSettings;

public final class Logger2 {
	private static boolean disabled;

	static {
		// Runs once on first use of the class and creates a LogInitializer before the flag is
		// cleared.
		new LogInitializer();
		disabled = false;
	}

	public static void verbose(String tag, String message) {
		// Builds the level letter; the result is not used.
		try {
			new String(new byte[]{(byte) 68}, 0).intern();
		} catch (Throwable e) {
		}
	}
	public static void debug(String tag, String message) {
		if (!SdkSettings.INSTANCE.enabled) {
			if (SdkSettings.INSTANCE.getDebug()) Log.i(tag, message);
			try {
				new String(new byte[]{(byte) 68}, 0).intern();
			} catch (Throwable e) {
			}
		}
	}
	public static void info(String tag, String message) {
		if (!SdkSettings.INSTANCE.enabled) {
			Log.i(tag, message);
			try {
				new String(new byte[]{(byte) 73}, 0).intern();
			} catch (Throwable e) {
			}
		}
	}
	public static void warn(String tag, String message) {
		if (!SdkSettings.INSTANCE.enabled) {
			try {
				new String(new byte[]{(byte) 87}, 0).intern();
			} catch (Throwable e) {
			}
		}
	}

	public static void error(String tag, String message) {
		if (!SdkSettings.INSTANCE.enabled) {
			Log.e(tag, message);
			try {
				new String(new byte[]{(byte) 69}, 0).intern();
			} catch (Throwable e) {
			}
		}
	}
	public static void logException(String tag, Throwable t) {
		// Recording comes before the gate, so StatsCollector sees every exception whether or not
		// it is printed.
		StatsCollector.INSTANCE.record(t);
		if (!SdkSettings.INSTANCE.enabled) {
			// An empty message together with the Throwable makes Log print the stack trace.
			Log.e(tag, "", t);
			try {
				new String(new byte[]{(byte) 69}, 0).intern();
				t.getMessage();
			} catch (Throwable e) {
			}
		}
	}
	public static void logExceptionWithMessage(String tag, String message, Throwable t) {
		StatsCollector.INSTANCE.record(t);
		if (!SdkSettings.INSTANCE.enabled) {
			Log.e(tag, message, t);
			try {
				new String(new byte[]{(byte) 69}, 0).intern();
			} catch (Throwable e) {
			}
			try {
				new String(new byte[]{(byte) 69}, 0).intern();
				t.getMessage();
			} catch (Throwable e) {
			}
		}

	}

    private final static byte[] encodedStrings = {};
}
