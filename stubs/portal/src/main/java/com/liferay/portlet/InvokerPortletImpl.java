/*
 * Stand-in for Liferay 5.2.3's portal-impl InvokerPortletImpl (portal-impl is not served): only
 * the clearing of the portlet responses that the portal caches in the session.
 */
package com.liferay.portlet;

import javax.servlet.http.HttpSession;

public class InvokerPortletImpl {
	/** The session attribute that holds the cached portlet responses. */
	public static final String CACHE_PORTLET_RESPONSES = "CACHE_PORTLET_RESPONSES";

	public static void clearResponses(HttpSession session) {
		session.removeAttribute(CACHE_PORTLET_RESPONSES);
	}
}
