/*
 * Passes a deinit request broadcast on to its SipService with the intent's delay extra. An intent
 * without that extra gives a delay of 0.
 */
package com.dalromex.visafone.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives SipService.createDeinitIntent and schedules the DEINIT after its delay. */
final class DeinitReceiver extends BroadcastReceiver {

	private final SipService service;

	DeinitReceiver(final SipService service) {
		this.service = service;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		this.service.scheduleDeinit(intent.getIntExtra("delay", 0));
	}
}
