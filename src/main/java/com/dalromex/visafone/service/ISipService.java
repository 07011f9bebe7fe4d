/*
 * Declares the remote interface of the SIP service: account creation, lookup, registration and
 * removal, per-account settings addressed by integer field or flag ids, codec toggles, mute and
 * speaker state, the log file and the server address. Every method declares RemoteException
 * because a caller may reach it across a process boundary. SipServiceStub.onTransact decodes each
 * incoming transaction and calls the matching method here. SipServiceStub.asInterface gives
 * callers either the local object or a SipServiceProxy around a remote binder.
 */
package com.dalromex.visafone.service;

import android.os.IInterface;
import android.os.RemoteException;

public interface ISipService extends IInterface {
	/**
	 * The stub receives isAudio as an int, with any nonzero value meaning true, and writes the
	 * returned int back to the caller unchanged.
	 */
	public int addCodec(java.lang.String name, boolean isAudio) throws android.os.RemoteException;

	/**
	 * The id returned here is what the stub writes into the reply parcel for transaction 4.
	 */
	public int createAccount(final String login, final boolean checkBindingsModified) throws android.os.RemoteException;

	public int findAccount(final int registrationId, final String name) throws android.os.RemoteException;

	public int findAccountByName(final String name, final boolean onlyPBX) throws android.os.RemoteException;

	public java.lang.String getAccountName(final int id) throws android.os.RemoteException;

	public int getState() throws android.os.RemoteException;

	public boolean isCodecEnabled(final int id) throws android.os.RemoteException;

	public boolean isMuted() throws android.os.RemoteException;

	public boolean checkCredentials(final String login, final String password, final String domain, final String proxy, final String ua) throws android.os.RemoteException;

	public void deleteAccount(final int id) throws android.os.RemoteException;

	/**
	 * The outbound proxy is an int here, while checkCredentials takes its proxy as a String.
	 */
	public void register(final String login, final String password, final String domain, final int outboundProxy, final String displayName, final String phone, final boolean enabled, final boolean hasHostedPBX) throws android.os.RemoteException;

	public void removeAccount(final int id) throws android.os.RemoteException;

	public void selectAccount(final int registrationId) throws android.os.RemoteException;

	public void setAccountEnabled(final int id, final boolean value) throws android.os.RemoteException;

	public void setAccountFlag(final int flag, final boolean value) throws android.os.RemoteException;

	public void setAccountFlagAt(final int id, final boolean onReg) throws android.os.RemoteException;

	public void setAccountInt(final int flag, final int value) throws android.os.RemoteException;

	public void setAccountString(final int flag, final String value) throws android.os.RemoteException;

	/**
	 * The stub reads these as int, String, int, in that order, under transaction 10.
	 */
	public void setAccountValue(final int field, final String value, final int part) throws android.os.RemoteException;

	public void setCodecEnabled(final int id, final boolean val) throws android.os.RemoteException;

	public void setLogFile(final java.lang.String logFile) throws android.os.RemoteException;

	public void setMuted(final boolean val) throws android.os.RemoteException;

	public void setRegistration(final int id) throws android.os.RemoteException;

	public void setServerAddress(final java.lang.String serverAddress, final int flags, final int transport) throws android.os.RemoteException;

	public void setSpeaker(final boolean val) throws android.os.RemoteException;

	public void unregisterAccount(final int id) throws android.os.RemoteException;

	public void unregisterAll() throws android.os.RemoteException;
}
