/*
 * Stand-in for the i3 server (it can't be had here): answers the requests that ClientRequestor
 * POSTs, by their command (the first command attribute, else the root element's name), from a
 * data file (example: stubs/i3server-data.xml):
 *   <i3-server main="true|false">  - whether this server is the main installation
 *     <user name="…" password="…" id="…"/>
 *     <reply command="…"><root>…</root></reply>  - the reply to that command
 *   </i3-server>
 * login checks the command element's user and password children against the users;
 * getMainInstallation answers rowset-info/affected-rows 1 for a main installation, else 0.
 * Errors are <root><error><code>N</code></error></root>: 11204 for a failed login, 1 for a
 * command with no reply in the data file or a request that isn't XML.
 * Start: I3Server PORT DATA_FILE
 */
package com.sydalia.stubs.i3server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class I3Server implements HttpHandler {
	private Element m_data;
	private HttpServer m_server;

	public I3Server(File dataFile) throws JDOMException, IOException {
		m_data = new SAXBuilder().build(dataFile).getRootElement();
	}

	/**
	 * @param port the port, or 0 for any free one
	 */
	public void start(int port) throws IOException {
		m_server = HttpServer.create(new InetSocketAddress(port), 0);
		m_server.createContext("/", this);
		m_server.start();
	}

	public int getPort() {
		return m_server.getAddress().getPort();
	}

	public void stop() {
		m_server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		Element reply;
		try {
			reply = reply(new SAXBuilder().build(exchange.getRequestBody()).getRootElement());
		} catch (JDOMException e) {
			reply = error("1");
		}
		byte[] body = new XMLOutputter().outputString(new Document(reply)).getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/**
	 * @return the reply's root element
	 */
	protected Element reply(Element request) {
		Element commandElement = findCommand(request);
		String command = commandElement == null ? request.getName() : commandElement.getAttributeValue("command");
		if ("login".equals(command)) {
			for (Element user : (List<Element>) m_data.getChildren("user")) {
				if (user.getAttributeValue("name").equals(commandElement.getChildText("user"))
						&& user.getAttributeValue("password").equals(commandElement.getChildText("password"))) {
					Element row = new Element("row").addContent(new Element("USER_ID").setText(user.getAttributeValue("id")));
					return new Element("root").addContent(new Element("rowset").addContent(row));
				}
			}
			return error("11204");
		}
		if ("getMainInstallation".equals(command)) {
			String rows = "true".equals(m_data.getAttributeValue("main")) ? "1" : "0";
			Element info = new Element("rowset-info").addContent(new Element("affected-rows").setText(rows));
			return new Element("root").addContent(new Element("rowset").addContent(info));
		}
		for (Element reply : (List<Element>) m_data.getChildren("reply")) {
			if (command.equals(reply.getAttributeValue("command"))) {
				return (Element) ((Element) reply.getChildren().get(0)).clone();
			}
		}
		return error("1");
	}

	private static Element findCommand(Element request) {
		if (request.getAttribute("command") != null) {
			return request;
		}
		for (Iterator it = request.getDescendants(); it.hasNext();) {
			Object node = it.next();
			if (node instanceof Element && ((Element) node).getAttribute("command") != null) {
				return (Element) node;
			}
		}
		return null;
	}

	private static Element error(String code) {
		return new Element("root").addContent(new Element("error").addContent(new Element("code").setText(code)));
	}

	public static void main(String[] args) throws Exception {
		I3Server server = new I3Server(new File(args[1]));
		server.start(Integer.parseInt(args[0]));
		System.out.println("i3 stand-in server on port " + server.getPort() + ", data " + args[1]);
	}
}
