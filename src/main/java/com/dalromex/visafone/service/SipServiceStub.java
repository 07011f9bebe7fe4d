/*
 * Server side of the ISipService binder. It registers itself as the local implementation under the
 * interface descriptor, and onTransact turns each incoming transaction code into a call of the
 * matching abstract method. Arguments are read from the data parcel in a fixed order, and results
 * are written to the reply. Subclasses supply the behavior itself; asInterface is how a client
 * obtains an ISipService from any binder.
 */
package com.dalromex.visafone.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class SipServiceStub extends Binder implements ISipService {

	/**
	 * Attaching under the descriptor is what lets queryLocalInterface in asInterface return this
	 * object to callers in the same process.
	 */
	public SipServiceStub() {
		attachInterface(this, "com.dalromex.visafone.service.ISipService");
	}

	/**
	 * Returns null for a null binder, the object itself when the binder is local, and otherwise a
	 * SipServiceProxy wrapping the remote binder, so callers use one ISipService type either way.
	 */
	public static ISipService asInterface(final IBinder obj) {
		ISipService sipService = null;
		if (obj != null) {
			final IInterface iInterface = obj.queryLocalInterface("com.dalromex.visafone.service.ISipService");
			if (iInterface instanceof ISipService)
				sipService = (ISipService) iInterface;
			else
				sipService = new SipServiceProxy(obj);
		}
		return sipService;
	}

	@Override public IBinder asBinder() {
		return this;
	}

	/**
	 * Each case first calls enforceInterface, which throws SecurityException if the parcel carries
	 * a different interface token. Arguments are then read in exactly the order they were written,
	 * because a parcel holds no field names.
	 */
	@Override public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
		// A return of true tells the binder framework the code was handled; only codes the switch
		// does not list reach the superclass, and its result is returned as is.
		boolean result = true;
		switch (code) {
		// The case order does not matter, but each code number must match the one the caller sends
		// for that method.
		case 24: {
			data.enforceInterface("com.dalromex.visafone.service.ISipService");
			final String _serverAddress = data.readString();
			final int _flags = data.readInt();
			final int _transport = data.readInt();
			setServerAddress(_serverAddress, _flags, _transport);
			// writeNoException must come before any result value, because the reading side checks
			// this header before it reads results.
			reply.writeNoException();
			break;
		}
		case 10: {
			data.enforceInterface("com.dalromex.visafone.service.ISipService");
			final int _field = data.readInt();
			final String _value = data.readString();
			final int _part = data.readInt();
			setAccountValue(_field, _value, _part);
			reply.writeNoException();
			break;
		}
		case 16: {
			data.enforceInterface("com.dalromex.visafone.service.ISipService");
			final int _field = data.readInt();
			final int _value = data.readInt();
			setAccountInt(_field, _value);
			reply.writeNoException();
			break;
		}
		case 15: {
			data.enforceInterface("com.dalromex.visafone.service.ISipService");
			final int _field = data.readInt();
			final String _value = data.readString();
			setAccountString(_field, _value);
			reply.writeNoException();
			break;
		}
		case 11: {
			data.enforceInterface("com.dalromex.visafone.service.ISipService");
			final int _flag = data.readInt();
			// Booleans travel as ints: 0 reads as false, and 1 or any other nonzero value reads as
			// true.
			final boolean _value = data.readInt() != 0;
			setAccountFlag(_flag, _value);
			reply.writeNoException();
			break;
		}
		case 12: {
			data.enforceInterface("com.dalromex.visafone.service.ISipService");
			final int _id = data.readInt();
			final boolean _onReg = data.readInt() != 0;
			setAccountFlagAt(_id, _onReg);
			reply.writeNoException();
			break;
		}
		case 17: {
			data.enforceInterface("com.dalromex.visafone.service.ISipService");
			final int _id = data.readInt();
			final boolean _flag = data.readInt() != 0;
			setCodecEnabled(_id, _flag);
			reply.writeNoException();
			break;
		}
		case 18: {
			data.enforceInterface("com.dalromex.visafone.service.ISipService");
			final int _id = data.readInt();
			final boolean _result = isCodecEnabled(_id);
			reply.writeNoException();
			// A true result is written as 1 and a false result as 0.
			reply.writeInt(_result ? 1 : 0);
			break;
		}
		case 8: {
			data.enforceInterface("com.dalromex.visafone.service.ISipService");
			final int _id = data.readInt();
			deleteAccount(_id);
			reply.writeNoException();
			break;
		}
		case 4: {
			data.enforceInterface("com.dalromex.visafone.service.ISipService");
			final String _login = data.readString();
			final boolean _checkBindingsModified = data.readInt() != 0;
			final int _id = createAccount(_login, _checkBindingsModified);
			reply.writeNoException();
			reply.writeInt(_id);
			break;
		}
		case 5: {
			data.enforceInterface("com.dalromex.visafone.service.ISipService");
			final int _registrationId = data.readInt();
			selectAccount(_registrationId);
			reply.writeNoException();
			break;
		}
		case 27: {
			data.enforceInterface("com.dalromex.visafone.service.ISipService");
			final String _name = data.readString();
			final boolean _audio = data.readInt() != 0;
			final int _result = addCodec(_name, _audio);
			reply.writeNoException();
			reply.writeInt(_result);
			break;
		}
		case 23: {
			data.enforceInterface("com.dalromex.visafone.service.ISipService");
			final String _logFile = data.readString();
			setLogFile(_logFile);
			reply.writeNoException();
			break;
		}
		case 19: {
			data.enforceInterface("com.dalromex.visafone.service.ISipService");
			final boolean _val = data.readInt() != 0;
			setMuted(_val);
			reply.writeNoException();
			break;
		}
		case 20: {
			data.enforceInterface("com.dalromex.visafone.service.ISipService");
			final boolean _result = isMuted();
			reply.writeNoException();
			reply.writeInt(_result ? 1 : 0);
			break;
		}
		case 21: {
			data.enforceInterface("com.dalromex.visafone.service.ISipService");
			final boolean _val = data.readInt() != 0;
			setSpeaker(_val);
			reply.writeNoException();
			break;
		}
		// Code 1 carries eight values in this order: login, password and domain as strings,
		// outboundProxy as an int, displayName and phone as strings, then enabled and hasHostedPBX
		// as ints.
		case 1: {
			data.enforceInterface("com.dalromex.visafone.service.ISipService");
			final String _login = data.readString();
			final String _password = data.readString();
			final String _domain = data.readString();
			final int _outboundProxy = data.readInt();
			final String _displayName = data.readString();
			final String _phone = data.readString();
			final boolean _enabled = data.readInt() != 0;
			final boolean _hasHostedPBX = data.readInt() != 0;
			register(_login, _password, _domain, _outboundProxy, _displayName, _phone, _enabled, _hasHostedPBX);
			reply.writeNoException();
			break;
		}
		case 2: {
			data.enforceInterface("com.dalromex.visafone.service.ISipService");
			unregisterAll();
			reply.writeNoException();
			break;
		}
		case 13: {
			data.enforceInterface("com.dalromex.visafone.service.ISipService");
			final int _id = data.readInt();
			removeAccount(_id);
			reply.writeNoException();
			break;
		}
		case 7: {
			data.enforceInterface("com.dalromex.visafone.service.ISipService");
			final int _id = data.readInt();
			final String _result = getAccountName(_id);
			reply.writeNoException();
			// Parcel.writeString accepts null, so a null account name reaches the caller as null.
			reply.writeString(_result);
			break;
		}
		case 25: {
			data.enforceInterface("com.dalromex.visafone.service.ISipService");
			final int _registrationId = data.readInt();
			final String _login = data.readString();
			// The login string read here is passed as findAccount's name argument.
			final int _result = findAccount(_registrationId, _login);
			reply.writeNoException();
			reply.writeInt(_result);
			break;
		}
		case 6: {
			data.enforceInterface("com.dalromex.visafone.service.ISipService");
			final int _id = data.readInt();
			final boolean _value = data.readInt() != 0;
			setAccountEnabled(_id, _value);
			reply.writeNoException();
			break;
		}
		case 9: {
			data.enforceInterface("com.dalromex.visafone.service.ISipService");
			final String _login = data.readString();
			final String _password = data.readString();
			final String _domain = data.readString();
			final String _proxy = data.readString();
			final String _ua = data.readString();
			final boolean _result = checkCredentials(_login, _password, _domain, _proxy, _ua);
			reply.writeNoException();
			reply.writeInt(_result ? 1 : 0);
			break;
		}
		case 14: {
			data.enforceInterface("com.dalromex.visafone.service.ISipService");
			final int _id = data.readInt();
			unregisterAccount(_id);
			reply.writeNoException();
			break;
		}
		case 22: {
			data.enforceInterface("com.dalromex.visafone.service.ISipService");
			final int _id = data.readInt();
			setRegistration(_id);
			reply.writeNoException();
			break;
		}
		case 26: {
			data.enforceInterface("com.dalromex.visafone.service.ISipService");
			final String _login = data.readString();
			final boolean _onlyPBX = data.readInt() != 0;
			final int _result = findAccountByName(_login, _onlyPBX);
			reply.writeNoException();
			reply.writeInt(_result);
			break;
		}
		case 3: {
			data.enforceInterface("com.dalromex.visafone.service.ISipService");
			final int _result = getState();
			reply.writeNoException();
			reply.writeInt(_result);
			break;
		}
		// This case only reports the descriptor and skips enforceInterface, so a caller can learn
		// the interface before it uses any other code.
		case INTERFACE_TRANSACTION: {
			reply.writeString("com.dalromex.visafone.service.ISipService");
			break;
		}
		default:
			// Binder's default handling answers the framework's own codes and returns false for
			// any other unknown code.
			result = super.onTransact(code, data, reply, flags);
		}
		return result;
	}
}
