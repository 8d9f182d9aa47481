/*
 * Stand-in for the i3 library's (v9) PssInternalException (the library can't be had here).
 */
package com.sydalia.shared.exception;

public class PssInternalException extends Exception {
	private static final long serialVersionUID = 1L;

	public PssInternalException(String message) {
		super(message);
	}
}
