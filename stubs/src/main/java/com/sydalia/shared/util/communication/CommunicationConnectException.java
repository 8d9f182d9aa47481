/*
 * Stand-in for the i3 client library's (v9.5) CommunicationConnectException (the library can't be
 * had here): the server could not be reached.
 */
package com.sydalia.shared.util.communication;

public class CommunicationConnectException extends CommunicationException {
	private static final long serialVersionUID = 1L;

	public CommunicationConnectException(String message) {
		super(message, false, false);
	}
}
