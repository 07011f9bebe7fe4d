package com.dalromex.visafone.service.core;

/** A failure of the SIP core to come up or go down. */
public class ServiceException extends Exception {

	public ServiceException(final String message) {
		super(message);
	}
}
