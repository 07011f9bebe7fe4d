package com.dalromex.visafone.service;

import android.content.Context;

import com.voipswitch.util.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Writes an uncaught exception with its stack trace to the crash log in the app's files folder and
 * through Logger, then hands it to the previous handler.
 */
final class CrashLogHandler implements Thread.UncaughtExceptionHandler {

	private final Context context;

	private final Thread.UncaughtExceptionHandler previous;

	CrashLogHandler(final Context context, final Thread.UncaughtExceptionHandler previous) {
		this.context = context;
		this.previous = previous;
	}

	@Override
	public void uncaughtException(final Thread thread, final Throwable ex) {
		final StringWriter trace = new StringWriter();
		ex.printStackTrace(new PrintWriter(trace));
		Logger.error("Uncaught exception in thread " + thread.getName() + ": " + trace);
		try (FileWriter writer = new FileWriter(new File(this.context.getFilesDir(), "crash.log"), true)) {
			writer.write(thread.getName() + ": " + trace);
		} catch (final IOException ioException) {
			Logger.error("CrashLogHandler can't write the crash log: " + ioException);
		}
		if (this.previous != null)
			this.previous.uncaughtException(thread, ex);
	}
}
