/*
 * Serves the service interface inside the process. Each account is a map from field number to
 * value, kept under an id that counts up from 1. Calls that take no id act on the selected
 * account, which register and selectAccount set. register stores the credentials and, for an
 * enabled account, runs a REGISTER exchange through SipCore; the outcome becomes the account's
 * STATE field. The server address and transport set here apply to every later exchange, and the
 * audio and log calls pass straight on to the platform and Logger.
 */
package com.dalromex.visafone.service.core;

import android.content.Context;
import android.media.AudioManager;

import com.dalromex.visafone.service.SipServiceStub;
import com.voipswitch.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The service's ISipService: accounts with their values kept under field numbers, their
 * registration through SipCore, the codec table, audio and the log file.
 */
public class LocalBinder extends SipServiceStub {

	// Account fields, by the numbers that setAccountFlag/Int/String/Value are given.
	public static final int LOGIN = 0;
	public static final int PASSWORD = 1;
	public static final int DOMAIN = 2;
	public static final int OUTBOUND_PROXY = 3;
	public static final int DISPLAY_NAME = 4;
	public static final int PHONE = 5;
	public static final int ENABLED = 6;
	public static final int HOSTED_PBX = 7;
	public static final int ON_REG = 8;
	public static final int CHECK_BINDINGS_MODIFIED = 9;
	public static final int STATE = 10;

	// Registration states, as getState gives them.
	public static final int STATE_UNREGISTERED = 0;
	public static final int STATE_REGISTERED = 1;
	public static final int STATE_FAILED = 2;

	/** The Expires of a registration, in seconds. */
	private static final int EXPIRES = 3600;

	/**
	 * Keyed by account id. The insertion order means findAccountByName returns the
	 * earliest-created of several accounts that share a login.
	 */
	private final Map<Integer, Map<Integer, Object>> accounts = new LinkedHashMap<>();

	/** Whether each added codec is enabled, by codec id. */
	private final List<Boolean> codecs = new ArrayList<>();

	/**
	 * Ids start at 1 and are not reused after a deletion, so -1 is free to mean no account.
	 */
	private int nextAccountId = 1;

	/**
	 * Stays -1 until an account is selected. While no account has this id, writes through it are
	 * lost and getState gives -1.
	 */
	private int selectedAccount = -1;

	/**
	 * Null until setServerAddress is called; while null, SipCore sends to the account's domain.
	 */
	private String serverAddress;

	private int transport = SipCore.TRANSPORT_UDP;

	/** The account with that id; for an unknown id a detached one, so reads give null and writes change nothing. */
	private Map<Integer, Object> account(final int id) {
		// getOrDefault builds a new empty map on each call for a missing id, so nothing written to
		// it is kept.
		return this.accounts.getOrDefault(id, new HashMap<>());
	}

	@Override public int addCodec(final String name, final boolean isAudio) {
		// Each codec starts enabled and its id is its index: the first is 0 and the second is 1.
		// The name and kind are not stored.
		this.codecs.add(true);
		return this.codecs.size() - 1;
	}

	@Override public void setCodecEnabled(final int id, final boolean val) {
		// An id out of range is ignored rather than raising an error.
		if (id >= 0 && id < this.codecs.size())
			this.codecs.set(id, val);
	}

	@Override public boolean isCodecEnabled(final int id) {
		// An unknown id reads as disabled.
		return id >= 0 && id < this.codecs.size() && this.codecs.get(id);
	}

	@Override public int createAccount(final String login, final boolean checkBindingsModified) {
		final Map<Integer, Object> account = new HashMap<>();
		account.put(LOGIN, login);
		account.put(CHECK_BINDINGS_MODIFIED, checkBindingsModified);
		// A new account starts unregistered, so getState on it gives 0 before any exchange.
		account.put(STATE, STATE_UNREGISTERED);
		this.accounts.put(this.nextAccountId, account);
		// The post-increment returns the id just used and then advances the counter. After two
		// accounts are created the ids are 1 and 2, and the next one will be 3.
		return this.nextAccountId++;
	}

	@Override public int findAccount(final int registrationId, final String name) {
		// An unknown registration id falls back to a login search. For example, findAccount(-5,
		// name) gives the first account with that login, or -1.
		return this.accounts.containsKey(registrationId) ? registrationId : findAccountByName(name, false);
	}

	@Override public int findAccountByName(final String name, final boolean onlyPBX) {
		for (final Map.Entry<Integer, Map<Integer, Object>> entry : this.accounts.entrySet())
			if (Objects.equals(name, entry.getValue().get(LOGIN)) && (!onlyPBX || Boolean.TRUE.equals(entry.getValue().get(HOSTED_PBX))))
				return entry.getKey();
		return -1;
	}

	@Override public String getAccountName(final int id) {
		return (String) account(id).get(LOGIN);
	}

	@Override public void selectAccount(final int registrationId) {
		// An unknown id leaves the previous selection in place.
		if (this.accounts.containsKey(registrationId))
			this.selectedAccount = registrationId;
	}

	@Override public void setAccountEnabled(final int id, final boolean value) {
		account(id).put(ENABLED, value);
	}

	@Override public void setAccountFlag(final int flag, final boolean value) {
		account(this.selectedAccount).put(flag, value);
	}

	@Override public void setAccountFlagAt(final int id, final boolean onReg) {
		account(id).put(ON_REG, onReg);
	}

	@Override public void setAccountInt(final int flag, final int value) {
		account(this.selectedAccount).put(flag, value);
	}

	@Override public void setAccountString(final int flag, final String value) {
		account(this.selectedAccount).put(flag, value);
	}

	/** Part 0 is the field itself; a further part of it is kept under field | part << 8. */
	@Override public void setAccountValue(final int field, final String value, final int part) {
		// Example: field 0 with part 1 is stored under 0 | 256 = 256, which leaves the login at
		// key 0 untouched, while part 0 writes the field itself. The shift binds tighter than the
		// or, so no parentheses are needed.
		account(this.selectedAccount).put(field | part << 8, value);
	}

	@Override public void deleteAccount(final int id) {
		this.accounts.remove(id);
	}

	@Override public void removeAccount(final int id) {
		// Unregistering comes first because the Expires: 0 exchange reads the account's
		// credentials. Once the account is deleted, unregisterAccount would only see the detached
		// empty map.
		unregisterAccount(id);
		deleteAccount(id);
	}

	@Override public void setServerAddress(final String serverAddress, final int flags, final int transport) {
		// Applies to every account's later exchanges, not only the selected account's.
		this.serverAddress = serverAddress;
		this.transport = transport;
	}

	/** Keeps the values in the account with that login, new or found, selects it and, when enabled, registers it. */
	@Override public void register(final String login, final String password, final String domain, final int outboundProxy, final String displayName, final String phone, final boolean enabled, final boolean hasHostedPBX) {
		// An existing account with this login is updated in place rather than duplicated.
		int id = findAccountByName(login, false);
		if (id < 0)
			id = createAccount(login, false);
		final Map<Integer, Object> account = this.accounts.get(id);
		account.put(PASSWORD, password);
		account.put(DOMAIN, domain);
		account.put(OUTBOUND_PROXY, outboundProxy);
		account.put(DISPLAY_NAME, displayName);
		account.put(PHONE, phone);
		account.put(ENABLED, enabled);
		account.put(HOSTED_PBX, hasHostedPBX);
		// The account becomes the selected one even when it is disabled, so getState then reports
		// that account's current state.
		this.selectedAccount = id;
		if (enabled)
			setRegistration(id);
	}

	@Override public int getState() {
		// -1 means either no selected account or one without a STATE value.
		return (Integer) account(this.selectedAccount).getOrDefault(STATE, -1);
	}

	@Override public void setRegistration(final int id) {
		final Map<Integer, Object> account = this.accounts.get(id);
		// An unknown id is ignored. Otherwise a 200 from the registrar sets REGISTERED, and
		// anything else, including a network error, sets FAILED.
		if (account != null)
			account.put(STATE, exchange(account, EXPIRES) ? STATE_REGISTERED : STATE_FAILED);
	}

	@Override public void unregisterAccount(final int id) {
		final Map<Integer, Object> account = account(id);
		// Only a registered account sends the Expires: 0 request, and its state becomes
		// UNREGISTERED whatever the registrar answers.
		if (Objects.equals(account.get(STATE), STATE_REGISTERED)) {
			exchange(account, 0);
			account.put(STATE, STATE_UNREGISTERED);
		}
	}

	@Override public void unregisterAll() {
		// Iterates the live key set. unregisterAccount only changes values inside each account, so
		// the keys stay as they are during the loop.
		for (final int id : this.accounts.keySet())
			unregisterAccount(id);
	}

	@Override public boolean checkCredentials(final String login, final String password, final String domain, final String proxy, final String ua) {
		// The proxy argument is where the request goes, with the domain used when it is null or
		// empty. It is sent with Expires: 0 over the stored transport, and no account is touched.
		return SipCore.register(proxy, this.transport, login, password, domain, ua, 0);
	}

	private boolean exchange(final Map<Integer, Object> account, final int expires) {
		// No User-Agent is sent. Login, password and domain are read from the map on every
		// exchange, so a later setAccountString on them takes effect at the next one.
		return SipCore.register(this.serverAddress, this.transport, (String) account.get(LOGIN), (String) account.get(PASSWORD), (String) account.get(DOMAIN), null, expires);
	}

	private AudioManager audioManager() {
		// SipCore.context is set by configure, so configure has to run before any audio call.
		return (AudioManager) SipCore.context.getSystemService(Context.AUDIO_SERVICE);
	}

	@Override public void setMuted(final boolean val) {
		audioManager().setMicrophoneMute(val);
	}

	@Override public boolean isMuted() {
		return audioManager().isMicrophoneMute();
	}

	@Override public void setSpeaker(final boolean val) {
		audioManager().setSpeakerphoneOn(val);
	}

	@Override public void setLogFile(final String logFile) {
		Logger.setLogFile(logFile);
	}
}
