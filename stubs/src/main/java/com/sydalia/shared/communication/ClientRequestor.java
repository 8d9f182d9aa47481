/*
 * Stand-in for the i3 client library's (v9) ClientRequestor (the library can't be had here). It
 * sends the request document to http://server:port/ as an HTTP POST (headers i3-service and
 * i3-product) and reads the reply document. No encryption: the encryption folder is only kept.
 */
package com.sydalia.shared.communication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.jdom.output.XMLOutputter;

public class ClientRequestor {
	private String m_serviceId;
	private String m_server;
	private int m_port;
	private String m_productCode;
	private int m_timeout;
	private String m_encryptionFolder;

	public ClientRequestor(String serviceId, String server, int port, String productCode) {
		m_serviceId = serviceId;
		m_server = server;
		m_port = port;
		m_productCode = productCode;
	}

	/**
	 * @param timeout milliseconds to wait for the connection and for the reply
	 */
	public void setTimeout(int timeout) {
		m_timeout = timeout;
	}

	public void setEncryptionFolder(String folder) {
		m_encryptionFolder = folder;
	}

	/**
	 * Sends the request and puts the reply into data.
	 * @return data
	 */
	public ClientData sendAndReceive(ClientData data) throws CommunicationException {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL("http", m_server, m_port, "/").openConnection();
			conn.setConnectTimeout(m_timeout);
			conn.setReadTimeout(m_timeout);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
			conn.setRequestProperty("i3-service", m_serviceId);
			conn.setRequestProperty("i3-product", m_productCode);
			OutputStream out = conn.getOutputStream();
			new XMLOutputter().output(data.getRequest(), out);
			out.close();
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				reply.write(buffer, 0, n);
			}
			in.close();
			data.setReply(reply.toByteArray());
			return data;
		} catch (ConnectException e) {
			throw new CommunicationConnectException(m_server + ":" + m_port + ": " + e.getMessage());
		} catch (SocketTimeoutException e) {
			throw new CommunicationException("No reply in " + m_timeout + " ms", true, false);
		} catch (InterruptedIOException e) {
			throw new CommunicationException(e.getMessage(), false, true);
		} catch (IOException e) {
			throw new CommunicationException(e.getMessage(), false, false);
		}
	}
}
