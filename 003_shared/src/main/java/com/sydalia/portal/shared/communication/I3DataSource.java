package com.sydalia.portal.shared.communication;

/**
 * A data source configured for an i3 adapter.
 */
public class I3DataSource {
	private String m_name;

	public I3DataSource(String name) {
		m_name = name;
	}

	public String getName() {
		return m_name;
	}
}
