/*
 * Stand-in for the i3 client library's (v9) ClientData (the library can't be had here): a request
 * document and, once sent, the reply.
 */
package com.sydalia.shared.communication;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;

public class ClientData {
	private Document m_request;
	private byte[] m_reply;

	public ClientData(Document request) {
		m_request = request;
	}

	Document getRequest() {
		return m_request;
	}

	void setReply(byte[] reply) {
		m_reply = reply;
	}

	/**
	 * @return the reply document, or null where the reply isn't XML
	 */
	public Document getReturnedXml() {
		try {
			return new SAXBuilder().build(getReturnedInputStream());
		} catch (Exception e) {
			return null;
		}
	}

	public InputStream getReturnedInputStream() {
		return new ByteArrayInputStream(m_reply);
	}
}
