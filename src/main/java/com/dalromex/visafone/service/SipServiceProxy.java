/*
 * Packs each ISipService call into a Parcel, sends it through a remote IBinder, and reads the
 * reply back as the method's return type. Every public method hands call a transaction code, a
 * one-letter result kind and its arguments. call writes the interface token and the arguments,
 * then unpacks the reply. A new method has to match both the code and the argument order that the
 * stub side reads. Both parcels come from the pool and go back to it on every path.
 */
package com.dalromex.visafone.service;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of ISipService for a binder in another process. Each call uses the code and the
 * argument order that SipServiceStub.onTransact reads.
 */
public class SipServiceProxy implements ISipService {

	/**
	 * The binder that every transaction goes through; asBinder returns it as it is.
	 */
	private final IBinder remote;

	public SipServiceProxy(final IBinder remote) {
		this.remote = remote;
	}

	@Override public IBinder asBinder() {
		return this.remote;
	}

	/**
	 * Writes the interface token and the arguments in order (booleans as 0/1), transacts, reads
	 * the exception marker, then the result: 'I' an int, 'Z' a boolean, 'S' a string, 'V' none.
	 */
	private Object call(final int code, final char result, final Object... args) throws RemoteException {
		final Parcel data = Parcel.obtain();
		final Parcel reply = Parcel.obtain();
		try {
			// The token goes before the arguments because the receiving side reads it first.
			data.writeInterfaceToken("com.dalromex.visafone.service.ISipService");
			// Each argument is written by its runtime type: an Integer as an int, a Boolean as 1
			// or 0, and anything else cast to String, so a null argument goes out as a null
			// string. For example, call(6, 'V', 3, true) writes 3 and then 1.
			for (final Object arg : args) {
				if (arg instanceof Integer)
					data.writeInt((Integer) arg);
				else if (arg instanceof Boolean)
					data.writeInt((Boolean) arg ? 1 : 0);
				else
					data.writeString((String) arg);
			}
			// Flags 0 makes this a two-way call, which blocks until the other side has filled
			// reply.
			this.remote.transact(code, data, reply, 0);
			// Rethrows any exception the other side wrote into the reply, so a result is read only
			// after a call that succeeded.
			reply.readException();
			switch (result) {
			case 'I':
				return reply.readInt();
			case 'Z':
				// A boolean comes back as an int, and any nonzero value means true, the same way
				// booleans are sent.
				return reply.readInt() != 0;
			case 'S':
				return reply.readString();
			default:
				// 'V', and any other letter, reads nothing and gives null, which the void methods
				// discard.
				return null;
			}
		} finally {
			// The finally block returns both parcels to the pool even when transact or
			// readException throws.
			reply.recycle();
			data.recycle();
		}
	}

	@Override public int addCodec(final String name, final boolean isAudio) throws RemoteException {
		return (Integer) call(27, 'I', name, isAudio);
	}

	@Override public int createAccount(final String login, final boolean checkBindingsModified) throws RemoteException {
		return (Integer) call(4, 'I', login, checkBindingsModified);
	}

	@Override public int findAccount(final int registrationId, final String name) throws RemoteException {
		return (Integer) call(25, 'I', registrationId, name);
	}

	@Override public int findAccountByName(final String name, final boolean onlyPBX) throws RemoteException {
		return (Integer) call(26, 'I', name, onlyPBX);
	}

	@Override public String getAccountName(final int id) throws RemoteException {
		return (String) call(7, 'S', id);
	}

	@Override public int getState() throws RemoteException {
		return (Integer) call(3, 'I');
	}

	@Override public boolean isCodecEnabled(final int id) throws RemoteException {
		return (Boolean) call(18, 'Z', id);
	}

	@Override public boolean isMuted() throws RemoteException {
		return (Boolean) call(20, 'Z');
	}

	@Override public boolean checkCredentials(final String login, final String password, final String domain, final String proxy, final String ua) throws RemoteException {
		return (Boolean) call(9, 'Z', login, password, domain, proxy, ua);
	}

	@Override public void deleteAccount(final int id) throws RemoteException {
		call(8, 'V', id);
	}

	@Override public void register(final String login, final String password, final String domain, final int outboundProxy, final String displayName, final String phone, final boolean enabled, final boolean hasHostedPBX) throws RemoteException {
		// The eight arguments go out in declaration order: three strings, an int, two strings,
		// then the two booleans as ints. The receiving side has to read them in that same order.
		call(1, 'V', login, password, domain, outboundProxy, displayName, phone, enabled, hasHostedPBX);
	}

	@Override public void removeAccount(final int id) throws RemoteException {
		call(13, 'V', id);
	}

	@Override public void selectAccount(final int registrationId) throws RemoteException {
		call(5, 'V', registrationId);
	}

	@Override public void setAccountEnabled(final int id, final boolean value) throws RemoteException {
		call(6, 'V', id, value);
	}

	@Override public void setAccountFlag(final int flag, final boolean value) throws RemoteException {
		call(11, 'V', flag, value);
	}

	@Override public void setAccountFlagAt(final int id, final boolean onReg) throws RemoteException {
		call(12, 'V', id, onReg);
	}

	@Override public void setAccountInt(final int flag, final int value) throws RemoteException {
		call(16, 'V', flag, value);
	}

	@Override public void setAccountString(final int flag, final String value) throws RemoteException {
		call(15, 'V', flag, value);
	}

	@Override public void setAccountValue(final int field, final String value, final int part) throws RemoteException {
		// Sends field, value and part in that order; LocalBinder combines field and part into a
		// single key.
		call(10, 'V', field, value, part);
	}

	@Override public void setCodecEnabled(final int id, final boolean val) throws RemoteException {
		call(17, 'V', id, val);
	}

	@Override public void setLogFile(final String logFile) throws RemoteException {
		call(23, 'V', logFile);
	}

	@Override public void setMuted(final boolean val) throws RemoteException {
		call(19, 'V', val);
	}

	@Override public void setRegistration(final int id) throws RemoteException {
		call(22, 'V', id);
	}

	@Override public void setServerAddress(final String serverAddress, final int flags, final int transport) throws RemoteException {
		call(24, 'V', serverAddress, flags, transport);
	}

	@Override public void setSpeaker(final boolean val) throws RemoteException {
		call(21, 'V', val);
	}

	@Override public void unregisterAccount(final int id) throws RemoteException {
		call(14, 'V', id);
	}

	@Override public void unregisterAll() throws RemoteException {
		call(2, 'V');
	}
}
