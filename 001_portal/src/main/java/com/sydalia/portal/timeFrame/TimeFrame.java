package com.sydalia.portal.timeFrame;

import javax.servlet.http.HttpSession;

/**
 * A page's time frame, kept in the session under a key made from the page's layout id.
 */
public class TimeFrame {
	public static final String SESSION_KEY_PREFIX = "TIME_FRAME_";

	/**
	 * Removes the page's time frame from the session.
	 */
	public static void resetTimeParametersOnSession(HttpSession session, String layoutId) {
		session.removeAttribute(SESSION_KEY_PREFIX + layoutId);
	}
}
