package com.voipswitch.util;

import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;

/**
 * Stand-in for the maker's logging library, which can't be had here: the calls that the service
 * makes go to android.util.Log and, after setLogFile, are appended to that file as well.
 */
public final class Logger {

	private static final String TAG = "Visafone";

	private static String logFile;

	public static void setLogFile(final String path) {
		logFile = path;
	}

	public static void verbose(final String message) {
		log(Log.VERBOSE, message);
	}

	public static void debug(final String message) {
		log(Log.DEBUG, message);
	}

	public static void info(final String message) {
		log(Log.INFO, message);
	}

	public static void info(final Throwable ex) {
		log(Log.INFO, Log.getStackTraceString(ex));
	}

	public static void warn(final String message) {
		log(Log.WARN, message);
	}

	public static void error(final String message) {
		log(Log.ERROR, message);
	}

	private static synchronized void log(final int priority, final String message) {
		Log.println(priority, TAG, message);
		if (logFile != null) {
			try (FileWriter writer = new FileWriter(logFile, true)) {
				writer.write(message + "\n");
			} catch (final IOException ex) {
				Log.e(TAG, "Logger can't write to " + logFile + ": " + ex);
			}
		}
	}
}
