/*
 * Stand-in for the i3 client library's (v9.5) ClientData (the library can't be had here); it works
 * as the v9 stand-in's.
 */
package com.sydalia.shared.util.communication;

import org.jdom.Document;

public class ClientData extends com.sydalia.shared.communication.ClientData {

	public ClientData(Document request) {
		super(request);
	}
}
