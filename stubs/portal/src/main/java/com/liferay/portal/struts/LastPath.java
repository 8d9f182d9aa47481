/*
 * Stand-in for Liferay 5.2.3's portal-impl LastPath (portal-impl is not served): the path that the
 * portal sends a user to after login.
 */
package com.liferay.portal.struts;

import java.util.Map;

public class LastPath {
	private String m_path;

	public LastPath(String contextPath, String path, Map<String, String[]> parameters) {
		m_path = path;
	}

	public String getPath() {
		return m_path;
	}
}
