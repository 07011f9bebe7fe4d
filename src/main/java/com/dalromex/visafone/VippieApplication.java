package com.dalromex.visafone;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dalromex.visafone.service.SipService;
import com.dalromex.visafone.service.core.SipCore;

/** The application: its settings, and the start of the SIP service and of the saved account's registration. */
public class VippieApplication extends Application {

	private static VippieApplication instance;

	private static boolean bootRegistration;

	/** The app's settings, as its settings screen saves them. */
	public static final class Settings {

		public static final String START_ON_BOOT = "start_on_boot";
		public static final String LOGIN = "login";
		public static final String PASSWORD = "password";
		public static final String DOMAIN = "domain";

		private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(instance);

		public boolean isStartOnBootEnabled() {
			return this.preferences.getBoolean(START_ON_BOOT, false);
		}

		public String get(final String key) {
			return this.preferences.getString(key, null);
		}
	}

	@Override public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static Settings getSettings() {
		return new Settings();
	}

	/** False while the system restricts the app's background work. */
	public static boolean isAutoStartAllowed() {
		return !((ActivityManager) instance.getSystemService(ACTIVITY_SERVICE)).isBackgroundRestricted();
	}

	/** True when an account is saved. */
	public static boolean isRegistrationAllowed() {
		return getSettings().get(Settings.LOGIN) != null;
	}

	public static void setBootRegistration(final boolean value) {
		bootRegistration = value;
	}

	public static void startRegistration() {
		instance.startService(new Intent(instance, SipService.class));
	}

	/** Registers the saved account, if any, through the service's own register. */
	public static void onServiceInitialized() {
		final Settings settings = getSettings();
		if (isRegistrationAllowed())
			SipCore.getBinder().register(settings.get(Settings.LOGIN), settings.get(Settings.PASSWORD), settings.get(Settings.DOMAIN), 0, null, null, true, false);
	}
}
