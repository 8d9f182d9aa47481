/*
 * Stand-in for the i3 client library's (v9) CommunicationException (the library can't be had here).
 */
package com.sydalia.shared.communication;

public class CommunicationException extends Exception {
	private static final long serialVersionUID = 1L;
	private boolean m_timeout;
	private boolean m_interrupted;

	public CommunicationException(String message, boolean timeout, boolean interrupted) {
		super(message);
		m_timeout = timeout;
		m_interrupted = interrupted;
	}

	public static boolean isTimeoutError(CommunicationException e) {
		return e.m_timeout;
	}

	public boolean isInterrupted() {
		return m_interrupted;
	}
}
