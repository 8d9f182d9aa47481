/*
 * Stand-in for the Liferay 5.2.3 portal that hosts 001_portal (it can't be had here). It does the
 * portal's part and no more: GroupLocalServiceUtil, LayoutLocalServiceUtil and PortalUtil get
 * in-memory services built from a data file (example: stubs/portal/portal-data.xml):
 *   <portal default-path="/asd/web/home">
 *     <user id="1"><group private-pages="true|false" public-pages="true|false"/>…</user>
 *     <layout id="1"/>…
 *   </portal>
 * and the extension's web.xml runs in embedded Jetty at "/", beside
 *   /c/portal/login?userId=N  - runs the login.events.post actions of portal-ext.properties, then
 *                               redirects to the session's LAST_PATH, else the default path;
 *   /c/portal/logout          - invalidates the session;
 *   /asd/*                    - the portal's pages: answers the page's path.
 * Start: PortalHost PORT DATA_FILE WEBAPP_DIR
 */
package com.sydalia.stubs.portal;

import com.liferay.portal.kernel.events.Action;
import com.liferay.portal.model.Group;
import com.liferay.portal.model.Layout;
import com.liferay.portal.service.GroupLocalService;
import com.liferay.portal.service.GroupLocalServiceUtil;
import com.liferay.portal.service.LayoutLocalService;
import com.liferay.portal.service.LayoutLocalServiceUtil;
import com.liferay.portal.struts.LastPath;
import com.liferay.portal.util.Portal;
import com.liferay.portal.util.PortalUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BiFunction;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class PortalHost {
	/** The request attribute that holds the logged-in user's id. */
	public static final String USER_ID = "USER_ID";
	private Element m_data;
	private Server m_server;

	public PortalHost(File dataFile) throws Exception {
		m_data = new SAXBuilder().build(dataFile).getRootElement();
		new GroupLocalServiceUtil().setService(stub(GroupLocalService.class, (method, args) ->
				"getUserGroups".equals(method) ? getUserGroups((Long) args[0]) : null));
		final List<Layout> layouts = new ArrayList<Layout>();
		for (Element layout : (List<Element>) m_data.getChildren("layout")) {
			final long id = Long.parseLong(layout.getAttributeValue("id"));
			layouts.add(stub(Layout.class, (method, args) -> "getLayoutId".equals(method) ? id : null));
		}
		new LayoutLocalServiceUtil().setService(stub(LayoutLocalService.class, (method, args) ->
				"getLayoutsCount".equals(method) ? layouts.size()
						: "getLayouts".equals(method) ? layouts.subList((Integer) args[0], (Integer) args[1]) : null));
		new PortalUtil().setPortal(stub(Portal.class, (method, args) ->
				"getUserId".equals(method) && args[0] instanceof HttpServletRequest
						? ((HttpServletRequest) args[0]).getAttribute(USER_ID) : null));
	}

	private List<Group> getUserGroups(long userId) {
		List<Group> groups = new ArrayList<Group>();
		for (Element user : (List<Element>) m_data.getChildren("user")) {
			if (String.valueOf(userId).equals(user.getAttributeValue("id"))) {
				for (final Element group : (List<Element>) user.getChildren("group")) {
					groups.add(stub(Group.class, (method, args) ->
							"hasPrivateLayouts".equals(method) ? "true".equals(group.getAttributeValue("private-pages"))
									: "hasPublicLayouts".equals(method) ? "true".equals(group.getAttributeValue("public-pages")) : null));
				}
			}
		}
		return groups;
	}

	/**
	 * @return an implementation of the type whose methods answer as the function does, or throw
	 *         UnsupportedOperationException where it answers null
	 */
	private static <T> T stub(Class<T> type, BiFunction<String, Object[], Object> answer) {
		// Any method whose answer is null throws UnsupportedOperationException, so these services
		// and models support only the few methods the constructor names. The real Liferay services
		// and models implement every method of their interfaces.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, (proxy, method, args) -> {
			Object result = answer.apply(method.getName(), args);
			if (result == null) {
				throw new UnsupportedOperationException(method.toString());
			}
			return result;
		}));
	}

	/**
	 * @param port the port, or 0 for any free one
	 */
	public void start(int port, String webAppDir) throws Exception {
		m_server = new Server(port);
		WebAppContext context = new WebAppContext(webAppDir, "/");
		context.setParentLoaderPriority(true);
		context.addServlet(new ServletHolder(new LoginServlet()), "/c/portal/login");
		context.addServlet(new ServletHolder(new HttpServlet() {
			protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
				HttpSession session = req.getSession(false);
				if (session != null) {
					session.invalidate();
				}
				res.sendRedirect(m_data.getAttributeValue("default-path"));
			}
		}), "/c/portal/logout");
		context.addServlet(new ServletHolder(new HttpServlet() {
			protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
				res.setContentType("text/plain");
				res.getWriter().println(req.getRequestURI());
			}
		}), "/asd/*");
		m_server.setHandler(context);
		m_server.start();
	}

	public int getPort() {
		return ((ServerConnector) m_server.getConnectors()[0]).getLocalPort();
	}

	public void stop() throws Exception {
		m_server.stop();
	}

	private class LoginServlet extends HttpServlet {
		protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
			HttpSession session = req.getSession(false);
			if (session != null) {
				session.invalidate();
			}
			// The user named by the userId parameter is logged in with no password or user check,
			// and this is the attribute the stubbed PortalUtil.getUserId reads. The real portal's
			// login authenticates the user's credentials first.
			req.setAttribute(USER_ID, Long.valueOf(req.getParameter("userId")));
			session = req.getSession();
			try {
				Properties properties = new Properties();
				properties.load(Thread.currentThread().getContextClassLoader().getResourceAsStream("portal-ext.properties"));
				for (String action : properties.getProperty("login.events.post", "").split(",")) {
					if (!action.trim().isEmpty()) {
						((Action) Class.forName(action.trim(), true, Thread.currentThread().getContextClassLoader())
								.getDeclaredConstructor().newInstance()).run(req, res);
					}
				}
			} catch (Exception e) {
				throw new ServletException(e);
			}
			LastPath lastPath = (LastPath) session.getAttribute("LAST_PATH");
			res.sendRedirect(lastPath != null ? lastPath.getPath() : m_data.getAttributeValue("default-path"));
		}
	}

	public static void main(String[] args) throws Exception {
		PortalHost host = new PortalHost(new File(args[1]));
		host.start(Integer.parseInt(args[0]), args[2]);
		System.out.println("Portal stand-in on port " + host.getPort() + ", data " + args[1] + ", web app " + args[2]);
		host.m_server.join();
	}
}
