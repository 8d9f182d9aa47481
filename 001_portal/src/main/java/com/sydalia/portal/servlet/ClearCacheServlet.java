/*
 * This servlet answers GET in two modes. If a non-empty getCache parameter is present, it waits
 * for the session attribute named by resourceId and writes that string, or "error". Otherwise it
 * clears the session's cached portlet responses and resets the time parameters for every layout,
 * then writes "success" or "fail". POST returns an empty body.
 */
package com.sydalia.portal.servlet;

import com.liferay.portal.model.Layout;
import com.liferay.portal.service.LayoutLocalServiceUtil;
import com.liferay.portlet.InvokerPortletImpl;
import com.sydalia.portal.timeFrame.TimeFrame;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ClearCacheServlet extends HttpServlet {
	private static final long serialVersionUID = -8262764371297934582L;

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {

		res.setContentType("text/html; charset=UTF-8");
		PrintWriter out = res.getWriter();

		// no-store together with an Expires date of 0 keeps browsers and proxies from reusing
		// either reply.
		res.setHeader("Cache-Control", "no-store");
		res.setDateHeader("Expires", 0);

		String getCache = req.getParameter("getCache");
		if (getCache != null && !"".equals(getCache)) {
			HttpSession httpSession = req.getSession();
			String resId = req.getParameter("resourceId");
			String resXML = getResource(httpSession, resId);

			if (resXML == null)
				resXML = "error";
			// Writes the cached resource into the response.
			out.write(resXML);
			out.flush();
			out.close();
			return;
		} else {
			try {
				HttpSession session = req.getSession();
				InvokerPortletImpl.clearResponses(session);

				// The range 0 to the layout count fetches every layout; each layout id, as a
				// string, keys its time parameters in the session.
				List<Layout> layoutList = LayoutLocalServiceUtil.getLayouts(
						0, LayoutLocalServiceUtil.getLayoutsCount());
				for (Layout l : layoutList) {
					TimeFrame.resetTimeParametersOnSession(req.getSession(),
							String.valueOf(l.getLayoutId()));
				}

				out.write("success");
				out.flush();
				out.close();
			} catch (Throwable e) {
				out.write("fail");
				out.flush();
				out.close();
				e.printStackTrace();
			}

		}
	}

	@Override
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

	}

	/**
	 * This blocks the request thread while it polls. It allows at most 1000 reads spaced 600 ms
	 * apart, so about 600 seconds in the worst case.
	 */
	private String getResource(HttpSession httpSession, String resId) {
		try {
			int attempts = 0;
			String resXML = null;
			// Polls the session for the resource until it appears or the attempts run out.
			while (resXML == null && attempts < 1000) {
				resXML = (String) httpSession.getAttribute(resId);
				if (resXML == null) {
					attempts++;
					Thread.sleep(600L);
				} else {
					// Setting the counter to its limit ends the loop as soon as the value arrives.
					attempts = 1000;
				}
			}
			return (resXML == null) ? "error" : resXML;
		} catch (InterruptedException e) {
			// An interrupted wait also gives "error", the same reply as a timeout.
			return "error";
		}
	}
}
