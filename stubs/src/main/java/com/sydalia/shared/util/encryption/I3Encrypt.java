/*
 * Stand-in for the i3 library's I3Encrypt (the library and its cipher can't be had here).
 * Its scheme is plain and reversible, not a cipher: the "encrypted" text is the Base64 of the
 * UTF-8 text, e.g. "postgres" is "cG9zdGdyZXM=".
 */
package com.sydalia.shared.util.encryption;

import com.sydalia.shared.util.exception.PssInternalException;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class I3Encrypt {

	public String decryptI3Internal(String encrypted) throws PssInternalException {
		try {
			return new String(Base64.getDecoder().decode(encrypted), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			throw new PssInternalException("Cannot decrypt the text", e);
		}
	}
}
