/*
 * Runs one boot-to-stop pass of the SIP service under Robolectric and prints what it sees instead
 * of asserting it. Each step feeds the next: the intent the boot returns builds the service
 * controller, the controller's service answers the bind, and the stop check reads that same
 * controller.
 */
package com.dalromex.visafone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.dalromex.visafone.service.ISipService;
import com.dalromex.visafone.service.SipService;
import com.dalromex.visafone.service.SipServiceStub;
import com.dalromex.visafone.service.core.LocalBinder;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The start: plays the system's part for the app that the manifest declares, on Robolectric.
 * Saves an account with start-on-boot on, boots, starts and binds the service, then stops it.
 * Run by name, as the README says: mvn -B test -Dtest=StartExample [-Dsip.login=... -Dsip.password=... -Dsip.domain=host:port]
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test public void start() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		final String login = System.getProperty("sip.login", "alice");
		// Each -D property falls back to the default shown when it is absent.
		final Intent started = SipServiceTest.boot(app, true, login, System.getProperty("sip.password", "alicepass"), System.getProperty("sip.domain", "127.0.0.1:5060"));
		// A null intent means the boot started nothing, so the run ends early without failing.
		if (started == null) {
			System.out.println("The boot started no service");
			return;
		}
		System.out.println("The boot started " + started.getComponent().getClassName());
		// startCommand passes flags 0 and start id 1.
		final ServiceController<SipService> controller = Robolectric.buildService(SipService.class, started).create().startCommand(0, 1);
		SipServiceTest.idle(Duration.ZERO);
		for (final Intent broadcast : shadowOf(app).getBroadcastIntents())
			System.out.println("Broadcast: " + broadcast.getAction());
		// Binds by calling onBind directly with the boot intent and wraps the returned binder in
		// the service interface.
		final ISipService sip = SipServiceStub.asInterface(controller.get().onBind(started));
		final int state = sip.getState();
		// Only the registered and failed states get a label; any other state prints as its bare
		// number.
		System.out.println("getState: " + state + (state == LocalBinder.STATE_REGISTERED ? " (registered)" : state == LocalBinder.STATE_FAILED ? " (failed)" : ""));
		// Looks up the account by the same login that was saved at boot.
		System.out.println("getAccountName: " + sip.getAccountName(sip.findAccountByName(login, false)));
		app.sendBroadcast(SipService.createDeinitIntent(0));
		SipServiceTest.idle(Duration.ZERO);
		System.out.println(shadowOf(controller.get()).isStoppedBySelf() ? "The service stopped" : "The service is still running");
		// The service is destroyed whether or not it stopped itself.
		controller.destroy();
	}
}
