/*
 * Integration tests of the portal web app, started once for the class in a PortalHost loaded with
 * portal-data.xml and shared by every test through s_host. The login and session tests go over
 * HTTP with get, which stops at redirects so the Location and Set-Cookie headers can be read. The
 * clear-cache tests skip HTTP and call ClearCacheServlet.doGet directly. They pass it a mocked
 * session whose attributes live in a plain map, which the test inspects afterwards.
 */
package com.sydalia.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.liferay.portlet.InvokerPortletImpl;
import com.sydalia.portal.servlet.ClearCacheServlet;
import com.sydalia.portal.timeFrame.TimeFrame;
import com.sydalia.stubs.portal.PortalHost;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The portal extension in the stand-in portal host, with the data of stubs/portal/portal-data.xml.
 */
public class PortalTest {
	private static PortalHost s_host;

	@BeforeClass
	public static void startPortal() throws Exception {
		s_host = new PortalHost(new File("../stubs/portal/portal-data.xml"));
		// Port 0 leaves the choice of port to the host; get reads the port in use back through
		// getPort.
		s_host.start(0, "src/main/webapp");
	}

	@AfterClass
	public static void stopPortal() throws Exception {
		s_host.stop();
	}

	private static HttpURLConnection get(String path, String cookie) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + s_host.getPort() + path).openConnection();
		// Without this the connection would follow the login redirect, and the Location header the
		// tests check would be lost.
		conn.setInstanceFollowRedirects(false);
		if (cookie != null) {
			conn.setRequestProperty("Cookie", cookie);
		}
		// Reading the response code sends the request, so callers get the headers of a completed
		// exchange.
		conn.getResponseCode();
		return conn;
	}

	@Test
	public void loginSendsUsersWithoutPagesToTheGuestPath() throws Exception {
		assertTrue(get("/c/portal/login?userId=1", null).getHeaderField("Location").endsWith("/asd/web/home"));
		assertTrue(get("/c/portal/login?userId=2", null).getHeaderField("Location").endsWith("/asd/web/guest"));
		assertTrue(get("/c/portal/login?userId=3", null).getHeaderField("Location").endsWith("/asd/web/guest"));
	}

	@Test
	public void sessionFolderComesAndGoesWithTheSession() throws Exception {
		File sessions = new File(System.getProperty("catalina.home") + "/webapps/framework/sessions");
		sessions.mkdirs();
		// The folder names present before login are noted so that the one folder created for the
		// new session can be told apart.
		List<String> before = Arrays.asList(sessions.list());
		// Only the name=value part of Set-Cookie is kept, which is what the Cookie header of the
		// logout request needs.
		String cookie = get("/c/portal/login?userId=1", null).getHeaderField("Set-Cookie").split(";")[0];
		File folder = null;
		for (File f : sessions.listFiles()) {
			if (!before.contains(f.getName())) {
				folder = f;
			}
		}
		assertTrue(folder.isDirectory());
		// A nested folder holding a file checks that logout removes the session folder together
		// with its contents, not just an empty folder.
		new File(folder, "sub").mkdir();
		new File(folder, "sub/file.txt").createNewFile();
		get("/c/portal/logout", cookie);
		assertFalse(folder.exists());
	}

	private static HttpSession session(final Map<String, Object> attributes) {
		HttpSession session = mock(HttpSession.class);
		// getAttribute and removeAttribute read and change the map, so the servlet's removals show
		// up in attributes afterwards.
		when(session.getAttribute(anyString())).thenAnswer(i -> attributes.get(i.getArgument(0)));
		doAnswer(i -> attributes.remove(i.getArgument(0))).when(session).removeAttribute(anyString());
		return session;
	}

	private static String doGet(Map<String, Object> attributes, String getCache, String resourceId) throws Exception {
		HttpServletRequest req = mock(HttpServletRequest.class);
		HttpSession session = session(attributes);
		when(req.getSession()).thenReturn(session);
		when(req.getParameter("getCache")).thenReturn(getCache);
		when(req.getParameter("resourceId")).thenReturn(resourceId);
		HttpServletResponse res = mock(HttpServletResponse.class);
		StringWriter out = new StringWriter();
		when(res.getWriter()).thenReturn(new PrintWriter(out));
		new ClearCacheServlet().doGet(req, res);
		return out.toString();
	}

	@Test
	public void clearCacheDropsCachedResponsesAndTimeFrames() throws Exception {
		Map<String, Object> attributes = new HashMap<String, Object>();
		attributes.put(InvokerPortletImpl.CACHE_PORTLET_RESPONSES, new HashMap<String, Object>());
		attributes.put(TimeFrame.SESSION_KEY_PREFIX + "1", "last week");
		attributes.put(TimeFrame.SESSION_KEY_PREFIX + "3", "today");
		attributes.put("other", "kept");
		assertEquals("success", doGet(attributes, null, null));
		// The cached responses and both TIME_FRAME_ entries are gone, and only the unrelated
		// attribute is left.
		assertEquals(1, attributes.size());
		assertEquals("kept", attributes.get("other"));
	}

	@Test
	public void getCacheAnswersTheSessionsResource() throws Exception {
		Map<String, Object> attributes = new HashMap<String, Object>();
		attributes.put("res1", "<rows/>");
		// With getCache set to true, the servlet writes out the session attribute named by
		// resourceId instead of clearing anything.
		assertEquals("<rows/>", doGet(attributes, "true", "res1"));
	}
}
