/*
 * Runs the SIP core inside an Android service and queues its lifecycle steps on a dedicated
 * HandlerThread. onStartCommand queues INIT, and scheduleDeinit and scheduleFinish queue DEINIT
 * and FINISH on the same ServiceHandler. These synchronized schedule methods inspect the queue: a
 * waiting DEINIT defers a new INIT through initPending, and a waiting INIT blocks FINISH. init
 * takes two Wi-Fi locks, registers a receiver for the deinit broadcast, initializes and configures
 * SipCore, starts audio and broadcasts a status action. deinit undoes these steps and then replays
 * any deferred INIT, and onDestroy deinits and quits the thread.
 */
package com.dalromex.visafone.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.HandlerThread;
import android.os.IBinder;

import com.dalromex.visafone.VippieApplication;
import com.dalromex.visafone.service.core.LocalBinder;
import com.dalromex.visafone.service.core.ServiceException;
import com.dalromex.visafone.service.core.SipCore;
import com.voipswitch.media.audio.AudioController;
import com.voipswitch.util.Logger;

public class SipService extends Service {

	/**
	 * The locks are static, so they outlive a single service instance; a field is cleared only
	 * after a held lock is released.
	 */
	private static WifiManager.WifiLock wifiLockFull;
	private static WifiManager.WifiLock wifiLockHighPerf;

	/**
	 * The same binder is returned from every onBind call, so all clients of this service object
	 * share it.
	 */
	private final LocalBinder binder = new LocalBinder();

	private AudioController audio;

	/**
	 * Null whenever no receiver is registered, which keeps both registering and unregistering
	 * idempotent.
	 */
	private BroadcastReceiver deinitReceiver;

	/**
	 * Bound to handlerThread's looper; INIT, DEINIT and FINISH messages and status broadcasts all
	 * go through it.
	 */
	private ServiceHandler handler;

	private HandlerThread handlerThread = null;

	/**
	 * Set when INIT is requested while DEINIT is queued; deinit clears it and sends the INIT, and
	 * scheduleDeinit clears it to drop the request.
	 */
	private boolean initPending;

	/**
	 * Carries the delay as an int extra named delay, under the same action string that
	 * registerDeinitReceiver filters on.
	 */
	public static Intent createDeinitIntent(final int delay) {
		final Intent intent = new Intent("com.dalromex.visafone.service.SERVICE_DEINIT");
		intent.putExtra("delay", delay);
		return intent;
	}

	private void registerDeinitReceiver() {
		// Registers at most once; on any failure the field is reset to null, so a later init tries
		// again.
		if (this.deinitReceiver == null) {
			try {
				final IntentFilter filter = new IntentFilter();
				filter.addAction("com.dalromex.visafone.service.SERVICE_DEINIT");
				this.deinitReceiver = new DeinitReceiver(this);
				// From Android 13 the not-exported flag is passed, and below it a signature permission,
				// so this receiver accepts only this app's broadcasts.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
					registerReceiver(this.deinitReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
				else
					registerReceiver(this.deinitReceiver, filter, "com.dalromex.visafone.permission.DEINIT", null);
			} catch (final Exception ex) {
				Logger.error("SipService error while registering receiver");
				this.deinitReceiver = null;
			}
		}
	}

	private void unregisterDeinitReceiver() {
		if (this.deinitReceiver != null) {
			try {
				unregisterReceiver(this.deinitReceiver);
			} catch (final Exception ex) {
				Logger.error("SipService error while unregistering receiver");
			}
			// The field is cleared even when unregisterReceiver threw, so the next registration
			// starts afresh.
			this.deinitReceiver = null;
		}
	}

	@Override public synchronized void onCreate() {
		Logger.info("SipService: onCreate pid: " + android.os.Process.myPid());
		super.onCreate();
		installCrashHandler();
		// An existing thread is reused, but a fresh ServiceHandler is bound to its looper on every
		// onCreate.
		if (this.handlerThread == null) {
			this.handlerThread = new HandlerThread("SipServiceThread", android.os.Process.THREAD_PRIORITY_DEFAULT);
			this.handlerThread.start();
		}
		this.handler = new ServiceHandler(this, this.handlerThread.getLooper());
	}

	// Handler messages: 1 = INIT, 2 = DEINIT, 3 = FINISH
	private synchronized void scheduleInit() {
		// A queued FINISH is removed first, so it cannot run after this new start request.
		if (this.handler.hasMessages(0x03)) {
			Logger.debug("SipService removed FINISH requests");
			this.handler.removeMessages(0x03);
		}
		// Example: scheduleDeinit(5000) followed by onStartCommand leaves one DEINIT queued and
		// initPending true, so INIT waits until deinit runs.
		if (this.handler.hasMessages(0x02)) {
			this.initPending = true;
			Logger.debug("SipService INIT will be scheduled after pending DEINIT will be finished");
		} else {
			this.handler.sendEmptyMessage(0x01);
		}
	}

	/** Schedules DEINIT on the service thread after the given delay,
	  * unless a DEINIT is already pending. Drops any INIT waiting for a DEINIT.
	  */
	final synchronized void scheduleDeinit(final int delay) {
		Logger.debug("SipService scheduling DEINIT - delay:" + delay);
		this.initPending = false;
		// A second request while DEINIT is queued keeps the first delay; it does not reschedule.
		// The delay is in milliseconds, as Handler expects.
		if (!this.handler.hasMessages(0x02)) {
			this.handler.sendEmptyMessageDelayed(0x02, delay);
			Logger.debug("SipService scheduled DEINIT");
		} else {
			Logger.error("SipService DEINIT already scheduled");
		}
	}

	/** Schedules FINISH on the service thread unless an INIT is pending.
	  */
	final synchronized void scheduleFinish() {
		Logger.debug("SipService scheduling FINISH");
		if (!this.handler.hasMessages(0x01)) {
			this.handler.sendEmptyMessage(0x03);
			Logger.debug("SipService scheduled finish");
		} else
			Logger.debug("SipService FINISH not scheduled because of pending INIT");
	}

	private void installCrashHandler() {
		final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// The previous default handler is passed to CrashLogHandler instead of being dropped.
		Thread.setDefaultUncaughtExceptionHandler(new CrashLogHandler(this, handler));
	}

	private boolean isInited() {
		return SipCore.isInited();
	}

	@Override
	public void onDestroy() {
		Logger.verbose("SipService: onDestroy");
		// deinit runs on the calling thread before quit; once the looper quits, messages still
		// queued are not delivered.
		deinit();
		this.handlerThread.quit();
		this.handlerThread = null;
		super.onDestroy();
		Logger.verbose("SipService: onDestroy finished");
	}

	@Override
	public IBinder onBind(final Intent intent) {
		Logger.verbose("SipService: onBind: " + intent);
		return this.binder;
	}

	@Override
	public boolean onUnbind(final Intent intent) {
		Logger.verbose("SipService: onUnbind: " + intent);
		return super.onUnbind(intent);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		Logger.verbose("SipService: onStartCommand: " + intent);
		scheduleInit();
		// START_STICKY makes the system recreate the service after it is killed, and
		// onStartCommand then queues INIT again.
		return START_STICKY;
	}

	final void deinit() {
		try {
			// The Wi-Fi locks and the receiver are released even when the core was never inited.
			releaseWifiLocks();
			unregisterDeinitReceiver();
			Logger.debug("SipService deiniting...");
			if (isInited()) {
				release();
				Logger.debug("SipService deinited");
			} else
				Logger.warn("SipService deinit skipped - service not inited");
			// A start request deferred by scheduleInit is replayed here after teardown; the flag
			// is cleared first so the request runs only once.
			if (this.initPending) {
				Logger.debug("SipService scheduling waiting INIT");
				this.initPending = false;
				scheduleInit();
			}
		} catch (final Exception ex) {
			Logger.error("SipService: Error while deiniting:" + ex);
		}
	}

	final void init() {
		// The service is handed to SipCore on every call, before the inited check and including
		// repeated calls.
		SipCore.setService(this);
		try {
			// A ServiceException from any step skips the steps after it and leaves the earlier
			// ones, such as the held locks and the registered receiver, in place.
			if (!isInited() ) {
				Logger.verbose("SipService: Initializing...");
				acquireWifiLocks();
				registerDeinitReceiver();
				SipCore.init();
				VippieApplication.onServiceInitialized();
				SipCore.configure(getApplicationContext());
				startAudio();
				Logger.info("SipService: Initialized");
				postNotification("com.dalromex.visafone.SERVICE_INITED");
			} else {
				Logger.warn("SipService: Already inited");
				postNotification("com.dalromex.visafone.SERVICE_ALREADY_INITED");
			}
		} catch (final ServiceException serviceException) {
			Logger.info(serviceException);
		}
		Logger.verbose("SipService: Initializing - finished");
	}

	private void startAudio() {
		// The controller is created once and reused, so an init after a release restarts the same
		// instance.
		if (this.audio == null)
			this.audio = new AudioController(this);
		this.audio.start();
	}

	/** Broadcasts the given action from the service thread. */
	private void postNotification(final String action) {
		this.handler.post(new BroadcastRunnable(this, action));
	}

	private void release() {
		Logger.verbose("SipService: Releasing...");
		stopAudio();
		try {
			// Audio is stopped before the core is released; a ServiceException here is logged and
			// does not reach deinit's own catch.
			SipCore.release();
		} catch (final ServiceException serviceException) {
			Logger.info(serviceException);
		}
		Logger.verbose("SipService: Releasing - finished");
	}

	private void stopAudio() {
		if (this.audio != null)
			this.audio.stop();
	}

	private synchronized void acquireWifiLocks() {
		final WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// Each lock is created only while its field is null, and acquire is skipped if the lock is
		// already held. A failure resets the field so the next init retries, and both locks use
		// the application class's simple name as tag.
		if (wifiLockFull == null) {
			try {
				Logger.debug("SipService acquiring WIFI_MODE_FULL wifi lock...");
				wifiLockFull = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, VippieApplication.class.getSimpleName());
				if (!wifiLockFull.isHeld()) {
					wifiLockFull.acquire();
					Logger.debug("SipService WIFI_MODE_FULL wifi lock acquired");
				}
			} catch (final Exception ex) {
				Logger.error("SipService Error acquiring WIFI_MODE_FULL wifi lock: " + ex);
				wifiLockFull = null;
			}
		}
		if (wifiLockHighPerf == null) {
			try {
				Logger.debug("SipService acquiring WIFI_MODE_FULL_HIGH_PERF wifi lock...");
				wifiLockHighPerf = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, VippieApplication.class.getSimpleName());
				if (!wifiLockHighPerf.isHeld()) {
					wifiLockHighPerf.acquire();
					Logger.debug("SipService WIFI_MODE_FULL_HIGH_PERF wifi lock acquired");
				}
			} catch (final Exception ex) {
				Logger.error("SipService Error acquiring WIFI_MODE_FULL_HIGH_PERF wifi lock: " + ex);
				wifiLockHighPerf = null;
			}
		}
	}

	private synchronized void releaseWifiLocks() {
		if (wifiLockFull != null) {
			try {
				// If a lock exists but is not held, its field stays set, so acquireWifiLocks will
				// not create that lock again.
				if (wifiLockFull.isHeld()) {
					wifiLockFull.release();
					wifiLockFull = null;
					Logger.debug("SipService WIFI_MODE_FULL wifi lock released");
				}
			} catch (final Exception ex) {
				Logger.error("SipService Error releasing WIFI_MODE_FULL wifi lock: " + ex);
			}
		}
		if (wifiLockHighPerf != null) {
			try {
				if (wifiLockHighPerf.isHeld()) {
					wifiLockHighPerf.release();
					wifiLockHighPerf = null;
					Logger.debug("SipService WIFI_MODE_FULL_HIGH_PERF wifi lock released");
				}
			} catch (final Exception ex) {
				Logger.error("SipService Error releasing WIFI_MODE_FULL_HIGH_PERF wifi lock: " + ex);
			}
		}
	}
}
