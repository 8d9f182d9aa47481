/*
 * Runs I3v95.sdsGetData and the Export servlet against an I3Server started on a free port, which
 * keeps each parsed request in s_lastRequest so a test can check what was actually sent.
 * startServer must run first. It points the context class loader's root resource at the webapp
 * config folder, aims the i3.main.host and i3.main.port properties at the server, and writes a
 * data-sources.xml with the server's real port. call() puts the four connection parameters ahead
 * of the test's own.
 */
package com.sydalia.portal.webservice.i3v95;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import com.sydalia.portal.shared.Util;
import com.sydalia.portal.wsinterface.WSParameter;
import com.sydalia.portal.wsinterface.WSResponse;
import com.sydalia.stubs.i3server.I3Server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * I3v95 and Export against the stand-in i3 server, the main installation.
 */
public class I3v95Test {
	/**
	 * Set on the server's handler thread, then overwritten by each request. A test reads it right
	 * after its call returns, so it holds that call's last request.
	 */
	static Element s_lastRequest;
	private static I3Server s_server;

	@BeforeClass
	public static void startServer() throws Exception {
		// RequestProcessor's templates are read from WEB-INF/config/requests, beside WEB-INF/classes
		final URL config = new File("src/main/webapp/WEB-INF/config/").toURI().toURL();
		// Only the empty name is sent to the config folder; every other lookup goes to the test
		// class's loader as usual.
		Thread.currentThread().setContextClassLoader(new ClassLoader(I3v95Test.class.getClassLoader()) {
			public URL getResource(String name) {
				return name.isEmpty() ? config : super.getResource(name);
			}
		});
		// The relative path resolves against the working directory, so the tests must run from the
		// module folder. The override records the request before super.reply builds the answer.
		s_server = new I3Server(new File("../stubs/i3server-data.xml")) {
			protected Element reply(Element request) {
				s_lastRequest = request;
				return super.reply(request);
			}
		};
		// Port 0 takes any free port, so the properties and the data-sources file below must use
		// getPort(), which is only known after start.
		s_server.start(0);
		System.setProperty("i3.main.host", "localhost");
		System.setProperty("i3.main.port", String.valueOf(s_server.getPort()));
		// Files.write does not create missing folders, so without mkdirs a fresh data dir fails
		// with NoSuchFileException.
		new File(Util.STR_ABS_PRECISE_DATA_DIR_PATH).mkdirs();
		Files.write(new File(Util.STR_ABS_PRECISE_DATA_DIR_PATH, "data-sources.xml").toPath(),
				("<data-sources><data-source adapter='i3v95' name='ds'><parameter name='i3Server' value='localhost'/>"
						+ "<parameter name='i3Port' value='" + s_server.getPort() + "'/><parameter name='i3User' value='admin'/>"
						+ "<parameter name='i3Password' value='secret'/></data-source></data-sources>").getBytes());
	}

	@AfterClass
	public static void stopServer() {
		s_server.stop();
	}

	/**
	 * Each extra parameter is "name=value", split at its first '=': "i3Password=a&b" gives the
	 * name i3Password and the value a&b. A string with no '=' makes substring(0, -1) throw
	 * StringIndexOutOfBoundsException.
	 */
	private static WSResponse call(String request, String... params) throws Exception {
		WSParameter[] all = new WSParameter[params.length + 4];
		all[0] = new WSParameter("i3Server", "localhost");
		all[1] = new WSParameter("i3Port", String.valueOf(s_server.getPort()));
		all[2] = new WSParameter("i3User", "admin");
		all[3] = new WSParameter("i3Password", "secret");
		for (int i = 0; i < params.length; i++) {
			all[i + 4] = new WSParameter(params[i].substring(0, params[i].indexOf('=')), params[i].substring(params[i].indexOf('=') + 1));
		}
		return new I3v95().sdsGetData(request, all);
	}

	@Test
	public void connectionTestAnswersTheUserId() throws Exception {
		WSResponse res = call("TEST_ADAPTER_CONNECTION");
		assertEquals("0", res.getErrorCode());
		assertEquals("1001", res.getResponse());
		// The user ids come from the server's user entries. The guest login matches only if the
		// '&' in the password reaches the server unchanged inside the XML request.
		assertEquals("1002", call("TEST_ADAPTER_CONNECTION", "i3User=guest", "i3Password=a&b").getResponse());
	}

	@Test
	public void siteMapRows() throws Exception {
		// an error reply is answered as such, and not cached in place of the site map
		assertEquals("i3.error.1", call("<root product='IN'><site-map command='noSuchCommand'/></root>", "requestId=apptier", "envId=2").getErrorCode());
		// The error code asserted above is "i3.error." followed by the server's code 1, which it
		// gives to a command with no reply in its data.
		WSResponse res = call("<root product='IN'><site-map command='getSiteMap'/></root>", "requestId=apptier", "envId=2");
		assertEquals("0", res.getErrorCode());
		assertEquals("<rows><row><APPTIER_ID>21</APPTIER_ID><APPTIER_NAME>Database</APPTIER_NAME></row></rows>", res.getResponse());
	}

	@Test
	public void dataRequestSendsFilterValuesEscaped() throws Exception {
		WSResponse res = call("<root product='IN' command='getInstanceStats'>!~filter!~</root>", "filter_NAME=a<b&\"c'", "apptierId=1>2");
		assertEquals("0", res.getErrorCode());
		// The server has already parsed the body, so its text equals the raw value only if the
		// request was well-formed XML with <, & and quotes escaped. Otherwise the server answers
		// error 1 and the error code would not be "0".
		Element predicate = s_lastRequest.getChild("predicates").getChild("predicate");
		assertEquals("a<b&\"c'", predicate.getChildText("value"));
		assertEquals("1>2", predicate.getAttributeValue("apptierId"));
	}

	@Test
	public void exportAnswersTheReportAsCsv() throws Exception {
		HttpServletRequest req = exportRequest("2026-12-16");
		HttpServletResponse res = mock(HttpServletResponse.class);
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		when(res.getOutputStream()).thenReturn(new ServletOutputStream() {
			public void write(int b) {
				body.write(b);
			}
		});
		new Export().doGet(req, res);
		verify(res).setContentType("text/csv");
		// Each double quote in the value becomes an underscore in the file name: Prod&"1" gives
		// Prod&_1_. The classification value sent to the server, checked below, keeps the quotes.
		verify(res).setHeader("Content-Disposition", "attachment; filename=\"InstanceList_Env_Prod&_1__Up_2026-12-16.csv\"");
		assertEquals("INSTANCE_NAME,SERVER,STATUS\nweb1,host1,Up\nweb2,host2,Down\n", body.toString());
		assertEquals("Prod&\"1\"", s_lastRequest.getChild("request").getChild("Ops-Dashboard").getChildText("classification-value"));
	}

	@Test
	public void exportWithAParameterMissingWritesNothing() throws Exception {
		HttpServletResponse res = mock(HttpServletResponse.class);
		new Export().doGet(exportRequest(null), res);
		// With the date missing, no header or content type is set and the output stream is never
		// fetched.
		verifyNoInteractions(res);
	}

	private static HttpServletRequest exportRequest(String date) {
		HttpServletRequest req = mock(HttpServletRequest.class);
		when(req.getParameter("class")).thenReturn("Env");
		when(req.getParameter("value")).thenReturn("Prod&\"1\"");
		when(req.getParameter("status")).thenReturn("Up");
		when(req.getParameter("date")).thenReturn(date);
		when(req.getParameter("gmtDate")).thenReturn("2026-12-16T00:00:00Z");
		return req;
	}
}
