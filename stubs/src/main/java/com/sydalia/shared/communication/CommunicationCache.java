/*
 * Stand-in for the i3 client library's (v9) CommunicationCache (the library can't be had here).
 * The stand-in encrypts nothing, so it caches no keys: clearing has nothing to forget.
 */
package com.sydalia.shared.communication;

public class CommunicationCache {

	public static void clearCryptCache() {
	}
}
