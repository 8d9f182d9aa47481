/*
 * Integration tests of I3v9.sdsGetData against RecordingServer instances, which store the last
 * request they received in s_lastRequest so that tests can check what the adapter sent. The main
 * server's address is published through the i3.main.host and i3.main.port system properties. The
 * other server reads an inline data file that marks it as not main and answers getAlerts with an
 * error. Every call sends the connection parameters of call followed by the test's own, so a test
 * overrides i3User or i3Password by repeating them.
 */
package com.sydalia.portal.webservice.i3v9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sydalia.portal.shared.Util;
import com.sydalia.portal.wsinterface.WSParameter;
import com.sydalia.portal.wsinterface.WSResponse;
import com.sydalia.stubs.i3server.I3Server;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * I3v9 against the stand-in i3 server: "main" is the main installation; "other" is another
 * installation, not primary, whose crypt.xml is in place.
 */
public class I3v9Test {
	/**
	 * Shared by both servers, so it reflects the latest request to reach either one.
	 */
	static Element s_lastRequest;
	private static I3Server s_main;
	private static I3Server s_other;
	private static String s_deadPort;

	static class RecordingServer extends I3Server {
		RecordingServer(File data) throws Exception {
			super(data);
		}

		protected Element reply(Element request) {
			s_lastRequest = request;
			return super.reply(request);
		}
	}

	@BeforeClass
	public static void startServers() throws Exception {
		// RequestProcessor's templates are read from WEB-INF/config/requests, beside WEB-INF/classes
		final URL config = new File("src/main/webapp/WEB-INF/config/").toURI().toURL();
		// Util.getFilePath resolves paths against getResource(""), so answering the config folder
		// for the empty name makes the adapter's template paths resolve from
		// src/main/webapp/WEB-INF/config; any other name goes to the normal loader.
		Thread.currentThread().setContextClassLoader(new ClassLoader(I3v9Test.class.getClassLoader()) {
			public URL getResource(String name) {
				return name.isEmpty() ? config : super.getResource(name);
			}
		});
		s_main = new RecordingServer(new File("../stubs/i3server-data.xml"));
		s_main.start(0);
		System.setProperty("i3.main.host", "localhost");
		System.setProperty("i3.main.port", String.valueOf(s_main.getPort()));
		File data = File.createTempFile("i3server", ".xml");
		// main='false' makes this server fail the primary check, and its only reply is a getAlerts
		// error carrying code 25114.
		Files.write(data.toPath(), ("<i3-server main='false'><user name='admin' password='secret' id='7'/>"
				+ "<reply command='getAlerts'><root><error><code>25114</code></error></root></reply></i3-server>").getBytes());
		s_other = new RecordingServer(data);
		s_other.start(0);
		// Binding to port 0 and closing again yields a port with nothing listening, used for the
		// communication failure.
		ServerSocket socket = new ServerSocket(0);
		s_deadPort = String.valueOf(socket.getLocalPort());
		socket.close();
		// Empty crypt.xml files are put in place for the other and dead ports only, so those calls
		// go on to the server while port 1 is refused with crypt_files_missing.
		for (String port : new String[] { String.valueOf(s_other.getPort()), s_deadPort }) {
			File crypt = new File(Util.STR_ABS_PRECISE_DATA_DIR_PATH + "/data-sources-crypt/localhost-" + port + "/crypt");
			crypt.mkdirs();
			new File(crypt, "crypt.xml").createNewFile();
		}
	}

	@AfterClass
	public static void stopServers() {
		s_main.stop();
		s_other.stop();
	}

	private static WSResponse call(String request, String port, String... params) throws Exception {
		List<WSParameter> list = new ArrayList<WSParameter>();
		String[] connection = { "i3Server=localhost", "i3Port=" + port, "i3User=admin", "i3Password=secret", "dataSource=ds1" };
		for (String[] group : new String[][] { connection, params }) {
			for (String p : group) {
				list.add(new WSParameter(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1)));
			}
		}
		return new I3v9().sdsGetData(request, list.toArray(new WSParameter[0]));
	}

	private static String mainPort() {
		return String.valueOf(s_main.getPort());
	}

	@Test
	public void connectionTestAnswersTheUserId() throws Exception {
		WSResponse res = call("TEST_ADAPTER_CONNECTION", mainPort());
		assertEquals("0", res.getErrorCode());
		assertEquals("1001", res.getResponse());
		// The ampersand in the password reaches the server intact only if the adapter escapes it
		// inside the login XML.
		assertEquals("1002", call("TEST_ADAPTER_CONNECTION", mainPort(), "i3User=guest", "i3Password=a&b").getResponse());
	}

	@Test
	public void connectionTestFailuresAnswerTheirMessages() throws Exception {
		assertEquals(Util.getLoggerMessages("data_source_not_primary"),
				call("TEST_ADAPTER_CONNECTION", String.valueOf(s_other.getPort())).getErrorCode());
		assertEquals(Util.getLoggerMessages("cannot_log_into_i3", new Object[] { "ds1" }),
				call("TEST_ADAPTER_CONNECTION", mainPort(), "i3Password=wrong").getErrorCode());
		assertEquals(Util.getLoggerMessages("cannot_communicate_focalPoint"),
				call("TEST_ADAPTER_CONNECTION", s_deadPort).getErrorCode());
		// When the crypt files are missing, the response is left null as well.
		WSResponse res = call("TEST_ADAPTER_CONNECTION", "1");
		assertEquals(Util.getLoggerMessages("crypt_files_missing", new Object[] { "localhost", "data/data-sources-crypt/localhost-1/" }),
				res.getErrorCode());
		assertNull(res.getResponse());
	}

	@Test
	public void siteMapRows() throws Exception {
		String request = "<root product='IN' timeout='30'><request><site-map command='getSiteMap' user='!~loginUserId!~'/></request></root>";
		// an error reply is answered as such, and not cached in place of the site map
		assertEquals("i3.error.1", call(request.replace("getSiteMap", "noSuchCommand"), mainPort(), "requestId=apptier", "envId=1").getErrorCode());
		assertEquals("<rows><row><ENV_ID>1</ENV_ID><ENV_NAME>Production</ENV_NAME><PROXY_ID>10</PROXY_ID></row>"
				+ "<row><ENV_ID>2</ENV_ID><ENV_NAME>Test</ENV_NAME><PROXY_ID>20</PROXY_ID></row></rows>",
				call(request, mainPort(), "requestId=env").getResponse());
		// The !~loginUserId!~ placeholder in the request was replaced by the logged-in user's id
		// before sending.
		assertEquals("1001", s_lastRequest.getChild("request").getChild("site-map").getAttributeValue("user"));
		assertEquals("<rows><row><ENV_ID>1</ENV_ID><ENV_NAME>Production</ENV_NAME><PROXY_ID>10</PROXY_ID></row></rows>",
				call(request, mainPort(), "requestId=env", "tech=J2EE").getResponse());
		assertEquals("<rows><row><APPTIER_ID>11</APPTIER_ID><APPTIER_NAME>Web</APPTIER_NAME></row>"
				+ "<row><APPTIER_ID>12</APPTIER_ID><APPTIER_NAME>Database</APPTIER_NAME></row></rows>",
				call(request, mainPort(), "requestId=apptier", "envId=1").getResponse());
		// Each instance row gains a display value built as name (host), placed ahead of the
		// server's columns.
		String instances = call(request, mainPort(), "requestId=instance", "envId=1", "apptierId=11").getResponse();
		assertTrue(instances, instances.startsWith("<rows><row><display>web1 (host1)</display><INSTANCE_ID>5111</INSTANCE_ID>"
				+ "<INSTANCE_NAME>web1</INSTANCE_NAME><INSTANCE_ID_IN_MAIN>111</INSTANCE_ID_IN_MAIN></row><row>"));
	}

	@Test
	public void dataRequestSendsPredicatesAndFormatsInsightValues() throws Exception {
		String request = "<data-request product='IS/FP' timeout='30' command='getInstanceStats'>!~filter!~<j2ee>!~j2ee_filter!~</j2ee></data-request>";
		// filter_ parameters become predicates on the named key, and an empty value such as
		// filter_SERVER yields none. j2ee_filter fills the j2ee placeholder with an APPTIER_ID
		// predicate, and _init names a format for each field of the reply.
		WSResponse res = call(request, mainPort(), "filter_INSTANCE=web1", "filter_SERVER=", "apptierId=11", "tech=J2EE",
				"j2ee_filter=yes", "_init=<fields><field id='CPU' format='percentageFloat'/><field id='AVG_TIME' format='number'/><field id='BYTES' format='byteFloat'/></fields>");
		assertEquals("<data-request product=\"IS/FP\" timeout=\"30\" command=\"getInstanceStats\"><predicates op=\"and\">"
				+ "<predicate key=\"INSTANCE\" op=\"lk\" apptierId=\"11\" apptierTech=\"J2EE\"><value>web1</value></predicate></predicates>"
				+ "<j2ee><predicate key=\"APPTIER_ID\">\n<value>11</value>\n</predicate></j2ee></data-request>",
				new XMLOutputter().outputString(s_lastRequest).replace("\r", ""));
		assertEquals("0", res.getErrorCode());
		assertEquals("<root><rowset><row><INSTANCE_NAME>web1</INSTANCE_NAME><CPU>12.34</CPU><AVG_TIME>250</AVG_TIME><BYTES>1234567890.12</BYTES></row></rowset></root>",
				res.getResponse());
		// Values with &, < and > are inserted as text, not markup, so the server reads them back
		// unchanged.
		assertEquals("0", call(request, mainPort(), "filter_INSTANCE=R&D <web>", "apptierId=1&2").getErrorCode());
		Element predicate = s_lastRequest.getChild("predicates").getChild("predicate");
		assertEquals("R&D <web>", predicate.getChildText("value"));
		assertEquals("1&2", predicate.getAttributeValue("apptierId"));
	}

	@Test
	public void replyErrorCodesAreMapped() throws Exception {
		// The reply's error code is prefixed by product: i3.error. for IN and i3.is.error. for
		// IS/FP.
		assertEquals("i3.error.1", call("<root product='IN' command='noSuchCommand'/>", mainPort()).getErrorCode());
		assertEquals("i3.is.error.1", call("<root product='IS/FP' command='noSuchCommand'/>", mainPort()).getErrorCode());
		String alerts = "<root product='IN' command='getAlerts'><original-message-code routing='PF/FP'/></root>";
		// An original-message-code routed PF/FP switches to the i3.pu.error. prefix; the main
		// server's reply gives general, while the other server's gives its 25114.
		assertEquals("i3.pu.error.general", call(alerts, mainPort()).getErrorCode());
		assertEquals("i3.pu.error.25114", call(alerts, String.valueOf(s_other.getPort())).getErrorCode());
	}
}
