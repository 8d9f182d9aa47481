/*
 * Stand-in for the i3 client library's (v9.5) ClientRequestor (the library can't be had here): it
 * sends as the v9 stand-in's and throws the v9.5 exceptions.
 */
package com.sydalia.shared.util.communication;

import com.sydalia.shared.communication.CommunicationException;

public class ClientRequestor extends com.sydalia.shared.communication.ClientRequestor {

	public ClientRequestor(String serviceId, String server, int port, String productCode) {
		super(serviceId, server, port, productCode);
	}

	public ClientData sendAndReceive(ClientData data) throws com.sydalia.shared.util.communication.CommunicationException {
		try {
			super.sendAndReceive(data);
			return data;
		} catch (com.sydalia.shared.communication.CommunicationConnectException e) {
			throw new CommunicationConnectException(e.getMessage());
		} catch (CommunicationException e) {
			throw new com.sydalia.shared.util.communication.CommunicationException(e.getMessage(),
					CommunicationException.isTimeoutError(e), e.isInterrupted());
		}
	}
}
