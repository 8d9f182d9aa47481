/*
 * Stand-in for the i3 library's PssInternalException (the library can't be had here).
 */
package com.sydalia.shared.util.exception;

public class PssInternalException extends Exception {
	private static final long serialVersionUID = 1L;

	public PssInternalException(String message) {
		super(message);
	}

	public PssInternalException(String message, Throwable cause) {
		super(message, cause);
	}
}
