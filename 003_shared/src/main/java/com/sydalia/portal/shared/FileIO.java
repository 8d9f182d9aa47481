/*
 * Reads a whole file at once and decodes its bytes as UTF-8 into one string.
 */
package com.sydalia.portal.shared;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileIO {

	/**
	 * @return the file's text (UTF-8)
	 */
	public static String read(String path) throws IOException {
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}
}
