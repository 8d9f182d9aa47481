/*
 * Holds one name and value for GenericWS.sdsGetData, filled either through the two-argument
 * constructor or through the setters after the empty one.
 */
package com.sydalia.portal.wsinterface;

/**
 * A named parameter of a web service request.
 */
public class WSParameter {
	private String m_name;
	private String m_value;

	public WSParameter() {
	}

	public WSParameter(String name, String value) {
		m_name = name;
		m_value = value;
	}

	public String getName() {
		return m_name;
	}

	public void setName(String name) {
		m_name = name;
	}

	public String getValue() {
		return m_value;
	}

	public void setValue(String value) {
		m_value = value;
	}

	public String toString() {
		return m_name + "=" + m_value;
	}
}
