/*
 * Stand-in for the i3 client library's (v9.5) CommunicationException (the library can't be had
 * here); it works as the v9 stand-in's.
 */
package com.sydalia.shared.util.communication;

public class CommunicationException extends com.sydalia.shared.communication.CommunicationException {
	private static final long serialVersionUID = 1L;

	public CommunicationException(String message, boolean timeout, boolean interrupted) {
		super(message, timeout, interrupted);
	}
}
