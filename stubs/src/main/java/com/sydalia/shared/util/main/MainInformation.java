/*
 * Stand-in for the i3 library's MainInformation (the library can't be had here): the host and
 * port of the main i3 installation, from the system properties i3.main.host (default localhost)
 * and i3.main.port (default 2702).
 */
package com.sydalia.shared.util.main;

public class MainInformation {

	public static String getMainHost() {
		return System.getProperty("i3.main.host", "localhost");
	}

	public static int getMainPort() {
		return Integer.getInteger("i3.main.port", 2702);
	}
}
