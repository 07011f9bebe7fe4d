/*
 * Runs the service's lifecycle messages on the looper it is given, so init, deinit and stop happen
 * on that thread in the order they are queued.
 */
package com.dalromex.visafone.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** Runs the service's messages on its thread: 1 = INIT, 2 = DEINIT, 3 = FINISH. */
final class ServiceHandler extends Handler {

	private final SipService service;

	ServiceHandler(final SipService service, final Looper looper) {
		super(looper);
		this.service = service;
	}

	@Override
	public void handleMessage(final Message msg) {
		// A message number other than 1, 2 or 3 is ignored.
		switch (msg.what) {
		case 0x01:
			this.service.init();
			break;
		case 0x02:
			this.service.deinit();
			this.service.scheduleFinish();
			break;
		case 0x03:
			this.service.stopSelf();
			break;
		}
	}
}
