/*
 * Tests the service end to end under Robolectric. Each test starts SipService through a controller
 * and runs its service thread by hand. It then talks to the service either through the local
 * binder or through a Binder wrapper that forces every call through the proxy and onTransact. A
 * registrar process, launched once for the class on a free loopback port, answers the real
 * REGISTER exchanges. The helpers idle, start and boot fix the order in which broadcasts, queued
 * messages and service starts are delivered, and the assertions depend on that order.
 */
package com.dalromex.visafone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.dalromex.visafone.VippieApplication.Settings;
import com.dalromex.visafone.service.ISipService;
import com.dalromex.visafone.service.SipService;
import com.dalromex.visafone.service.SipServiceProxy;
import com.dalromex.visafone.service.SipServiceStub;
import com.dalromex.visafone.service.core.LocalBinder;
import com.dalromex.visafone.service.core.SipCore;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The service's jobs, each through the manifest, the started service and its binder; registration against kamailio. */
@RunWith(RobolectricTestRunner.class)
public class SipServiceTest {

	/**
	 * Shared by all tests: started in startRegistrar and destroyed in stopRegistrar.
	 */
	private static Process kamailio;

	/**
	 * The host:port of that registrar, used both as the SIP domain and as the server address.
	 */
	private static String domain;

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Set by start and destroyed after each test, so every test begins with no running service.
	 */
	private ServiceController<SipService> controller;

	/** Starts the project's kamailio.cfg on a free loopback port. */
	@BeforeClass public static void startRegistrar() throws Exception {
		final int port;
		// Opens and closes a socket on port 0 only to learn a port number that the system
		// considers free.
		try (DatagramSocket free = new DatagramSocket(0)) {
			port = free.getLocalPort();
		}
		final File run = Files.createTempDirectory("kamailio").toFile();
		// Runs the registrar in the foreground with the chosen port, and with a temporary folder
		// for its working files, its pid and its log.
		kamailio = new ProcessBuilder("kamailio", "-f", "kamailio.cfg", "-DD", "-E", "-A", "SIPPORT=" + port, "-Y", run.getPath(), "-P", run + "/pid", "-w", run.getPath(), "-m", "16", "-M", "4")
				.redirectErrorStream(true).redirectOutput(new File(run, "log")).start();
		domain = "127.0.0.1:" + port;
		// Tries a TCP connect every 100 ms until the registrar accepts. After 51 failed tries,
		// about five seconds, it rethrows the last exception.
		for (int i = 0; ; i++) {
			try (Socket probe = new Socket("127.0.0.1", port)) {
				break;
			} catch (final IOException ex) {
				if (i == 50)
					throw ex;
				Thread.sleep(100);
			}
		}
	}

	@AfterClass public static void stopRegistrar() {
		kamailio.destroy();
	}

	@After public void destroyService() {
		// Null when a test never started the service.
		if (this.controller != null)
			this.controller.destroy();
	}

	/** Delivers the broadcasts, runs what the service thread has queued, then delivers the broadcasts that it sent. */
	static void idle(final Duration time) {
		// The first pass delivers pending broadcasts, such as a deinit request, that post work to
		// the service thread.
		shadowOf(Looper.getMainLooper()).idle();
		// Only a live thread named SipServiceThread is advanced. idleFor also fires messages
		// delayed by up to the given time, so Duration.ZERO runs only what is already due.
		for (final Looper looper : ShadowLooper.getAllLoopers())
			if (looper.getThread().getName().equals("SipServiceThread") && looper.getThread().isAlive())
				shadowOf(looper).idleFor(time);
		// The second pass delivers the broadcasts that the service thread sent while it ran.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private SipService start(final Intent intent) {
		// create followed by startCommand with flags 0 and start id 1 matches a first start, and
		// idle then lets INIT run.
		this.controller = Robolectric.buildService(SipService.class, intent).create().startCommand(0, 1);
		idle(Duration.ZERO);
		return this.controller.get();
	}

	private List<String> initedBroadcasts() {
		final List<String> actions = new ArrayList<>();
		// Collects, in the order they were sent, the actions of this app's broadcasts that end in
		// INITED.
		for (final Intent intent : shadowOf(this.app).getBroadcastIntents())
			if (intent.getAction().endsWith("INITED"))
				actions.add(intent.getAction());
		return actions;
	}

	/** The service bound from another process: every call crosses the proxy and onTransact. */
	private ISipService bindForeign() {
		final IBinder local = start(null).onBind(new Intent());
		// Wrapping the binder in a plain Binder hides the local interface, so asInterface builds a
		// proxy. Each call is then packed by the proxy and unpacked by the stub.
		return SipServiceStub.asInterface(new Binder() {
			@Override protected boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
				return local.transact(code, data, reply, flags);
			}
		});
	}

	/** Saves the account as the settings screen would, delivers BOOT_COMPLETED and gives the service start that it asked for. */
	static Intent boot(final Application app, final boolean startOnBoot, final String login, final String password, final String domain) {
		// commit writes at once, so the boot receiver sees the values.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(Settings.START_ON_BOOT, startOnBoot).putString(Settings.LOGIN, login)
				.putString(Settings.PASSWORD, password).putString(Settings.DOMAIN, domain).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Running the main looper delivers the boot broadcast to the app's receiver.
		shadowOf(Looper.getMainLooper()).idle();
		// Null when the receiver started no service, which the skip test relies on.
		return shadowOf(app).getNextStartedService();
	}

	@Test public void bootRegistersTheSavedAccount() throws Exception {
		final Intent started = boot(this.app, true, "alice", "alicepass", domain);
		assertEquals(SipService.class.getName(), started.getComponent().getClassName());
		final ISipService sip = SipServiceStub.asInterface(start(started).onBind(started));
		// getState reports the selected account, and the boot registration selects the saved one.
		assertEquals(LocalBinder.STATE_REGISTERED, sip.getState());
		assertEquals("alice", sip.getAccountName(sip.findAccountByName("alice", false)));
	}

	@Test public void bootIsSkippedUnlessStartOnBootAutoStartAndAnAccount() {
		// Three separate conditions each prevent the start: start-on-boot off, no saved login, and
		// background restriction.
		assertNull(boot(this.app, false, "alice", "alicepass", domain));
		assertNull(boot(this.app, true, null, null, domain));
		shadowOf((ActivityManager) this.app.getSystemService(Context.ACTIVITY_SERVICE)).setBackgroundRestricted(true);
		assertNull(boot(this.app, true, "alice", "alicepass", domain));
	}

	@Test public void startInitsOnceAndDeinitStopsTheService() {
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
		final SipService service = start(null);
		assertNotNull(shadowOf(this.app).getRegisteredReceivers().get(1).broadcastPermission);
		final AudioManager audio = (AudioManager) this.app.getSystemService(Context.AUDIO_SERVICE);
		final WifiManager wifi = (WifiManager) this.app.getSystemService(Context.WIFI_SERVICE);
		assertTrue(SipCore.isInited());
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
		// Init is expected to hold two Wi-Fi locks, and the deinit below is expected to release
		// both.
		assertEquals(2, shadowOf(wifi).getActiveLockCount());
		// A second start while the core is up is expected to report SERVICE_ALREADY_INITED rather
		// than init again.
		this.controller.startCommand(0, 2);
		idle(Duration.ZERO);
		assertEquals(List.of("com.dalromex.visafone.SERVICE_INITED", "com.dalromex.visafone.SERVICE_ALREADY_INITED"), initedBroadcasts());
		// With delay 0 the DEINIT is due at once, so a single idle runs DEINIT and then the FINISH
		// that stops the service.
		this.app.sendBroadcast(SipService.createDeinitIntent(0));
		idle(Duration.ZERO);
		assertFalse(SipCore.isInited());
		assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
		assertEquals(0, shadowOf(wifi).getActiveLockCount());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test public void startDuringPendingDeinitInitsAgainInsteadOfFinishing() {
		final SipService service = start(null);
		// A 1000 ms delay keeps the DEINIT pending when the next start arrives.
		this.app.sendBroadcast(SipService.createDeinitIntent(1000));
		shadowOf(Looper.getMainLooper()).idle();
		this.controller.startCommand(0, 2);
		// Advancing one second fires the pending DEINIT, and the second idle runs what followed.
		// The test expects a second SERVICE_INITED and a running service, meaning the start inits
		// again instead of finishing.
		idle(Duration.ofSeconds(1));
		idle(Duration.ZERO);
		assertEquals(List.of("com.dalromex.visafone.SERVICE_INITED", "com.dalromex.visafone.SERVICE_INITED"), initedBroadcasts());
		assertTrue(SipCore.isInited());
		assertFalse(shadowOf(service).isStoppedBySelf());
	}

	@Test public void bindingGivesTheLocalObjectOrAProxyThatCarriesEachArgument() throws Exception {
		final IBinder local = start(null).onBind(new Intent());
		// Within the same process, asInterface returns the binder object itself, with no proxy.
		assertSame(local, SipServiceStub.asInterface(local));
		final ISipService sip = bindForeign();
		assertTrue(sip instanceof SipServiceProxy);
		// enabled false means no exchange, so the account stays unregistered; hostedPBX true lets
		// the PBX-only search find it.
		sip.register("carol", "pw", domain, 7, "Carol", "100", false, true);
		final int id = sip.findAccountByName("carol", true);
		assertEquals("carol", sip.getAccountName(id));
		assertEquals(LocalBinder.STATE_UNREGISTERED, sip.getState());
	}

	@Test public void accountsKeepTheirValuesUnderFieldNumbers() throws Exception {
		final ISipService sip = bindForeign();
		final int first = sip.createAccount("dave", false);
		final int second = sip.createAccount("erin", false);
		// -5 is not an account id, so the lookup falls back to the login.
		assertEquals(second, sip.findAccount(-5, "erin"));
		assertEquals(first, sip.findAccount(first, "nobody"));
		// No account has HOSTED_PBX set yet, so the PBX-only search finds nothing.
		assertEquals(-1, sip.findAccountByName("erin", true));
		sip.selectAccount(second);
		// The flag, int, string and value setters act on the selected account, which here is the
		// second one.
		sip.setAccountFlag(LocalBinder.HOSTED_PBX, true);
		assertEquals(second, sip.findAccountByName("erin", true));
		sip.setAccountString(LocalBinder.LOGIN, "frank");
		assertEquals("frank", sip.getAccountName(second));
		sip.setAccountValue(LocalBinder.LOGIN, "grace", 0);
		// Part 1 is stored under its own key, so the login written by part 0 stays intact.
		sip.setAccountValue(LocalBinder.LOGIN, "other part", 1);
		assertEquals("grace", sip.getAccountName(second));
		// STATE is an ordinary field, so setAccountInt can overwrite it directly.
		sip.setAccountInt(LocalBinder.STATE, LocalBinder.STATE_FAILED);
		assertEquals(LocalBinder.STATE_FAILED, sip.getState());
		sip.deleteAccount(first);
		sip.removeAccount(second);
		assertNull(sip.getAccountName(first));
		assertNull(sip.getAccountName(second));
		// The selected account has been removed, so getState gives -1.
		assertEquals(-1, sip.getState());
	}

	@Test public void registrationWithTheRegistrar() throws Exception {
		final ISipService sip = bindForeign();
		// Enabled with no server address set, so the REGISTER goes over UDP to the domain.
		sip.register("alice", "alicepass", domain, 0, null, null, true, false);
		assertEquals(LocalBinder.STATE_REGISTERED, sip.getState());
		final int alice = sip.findAccountByName("alice", false);
		sip.unregisterAccount(alice);
		assertEquals(LocalBinder.STATE_UNREGISTERED, sip.getState());
		// Switches to TCP on the same registrar, so the next registration opens a stream
		// connection.
		sip.setServerAddress(domain, 0, SipCore.TRANSPORT_TCP);
		sip.setRegistration(alice);
		assertEquals(LocalBinder.STATE_REGISTERED, sip.getState());
		sip.unregisterAll();
		assertEquals(LocalBinder.STATE_UNREGISTERED, sip.getState());
		// A wrong password draws a second 401 after the digest, which gives FAILED.
		sip.register("bob", "wrong", domain, 0, null, null, true, false);
		assertEquals(LocalBinder.STATE_FAILED, sip.getState());
		// Still over the TCP transport set above. The first check sends to the given proxy, and
		// the second, with a null proxy, falls back to the domain.
		assertTrue(sip.checkCredentials("bob", "bobpass", domain, domain, "Visafone"));
		assertFalse(sip.checkCredentials("bob", "wrong", domain, null, null));
	}

	@Test public void codecsHaveIdsAndCanBeDisabled() throws Exception {
		final ISipService sip = bindForeign();
		final int opus = sip.addCodec("opus", true);
		final int h264 = sip.addCodec("H264", false);
		sip.setCodecEnabled(opus, false);
		assertFalse(sip.isCodecEnabled(opus));
		assertTrue(sip.isCodecEnabled(h264));
		// An id past the end of the table reads as disabled.
		assertFalse(sip.isCodecEnabled(h264 + 1));
	}

	@Test public void muteAndSpeakerReachTheAudioSystem() throws Exception {
		final ISipService sip = bindForeign();
		sip.setMuted(true);
		sip.setSpeaker(true);
		assertTrue(sip.isMuted());
		assertTrue(((AudioManager) this.app.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
	}

	@Test public void logLinesFollowToTheLogFile() throws Exception {
		final ISipService sip = bindForeign();
		final File log = new File(this.app.getFilesDir(), "sip.log");
		sip.setLogFile(log.getPath());
		// onUnbind is expected to log a line, which has to reach the file set just before.
		this.controller.get().onUnbind(new Intent());
		sip.setLogFile(null);
		assertTrue(new String(Files.readAllBytes(log.toPath())).contains("SipService: onUnbind"));
	}

	@Test public void anUncaughtExceptionGoesToTheCrashLogThenThePreviousHandler() throws Exception {
		final List<Throwable> previous = new ArrayList<>();
		final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
		// A handler that records what it receives becomes the default before the service starts,
		// so the service's crash handler wraps it as the previous one.
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> previous.add(ex));
		start(null);
		final IllegalStateException crash = new IllegalStateException("boom");
		// Calls the current default handler, which is expected to be the service's crash handler.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
		// Restored before the assertions, so a failing assertion does not leave the recording
		// handler installed.
		Thread.setDefaultUncaughtExceptionHandler(original);
		assertEquals(List.of(crash), previous);
		assertTrue(new String(Files.readAllBytes(new File(this.app.getFilesDir(), "crash.log").toPath())).contains("IllegalStateException: boom"));
	}
}
