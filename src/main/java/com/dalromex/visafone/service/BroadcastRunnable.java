/*
 * Keeps a context and an action name so that a broadcast can be queued as a Runnable and sent
 * later, on whichever thread runs it.
 */
package com.dalromex.visafone.service;

import android.content.Context;
import android.content.Intent;

/** Sends the action as a broadcast. */
final class BroadcastRunnable implements Runnable {

	private final Context context;

	private final String action;

	BroadcastRunnable(final Context context, final String action) {
		this.context = context;
		this.action = action;
	}

	@Override
	public void run() {
		this.context.sendBroadcast(new Intent(this.action));
	}
}
