package com.sydalia.portal.wsinterface;

/**
 * The answer of a web service: an error code ("0" when all went well) and the response.
 */
public class WSResponse {
	private String m_errorCode;
	private String m_response;

	public WSResponse() {
	}

	public WSResponse(String errorCode, String response) {
		m_errorCode = errorCode;
		m_response = response;
	}

	public String getErrorCode() {
		return m_errorCode;
	}

	public void setErrorCode(String errorCode) {
		m_errorCode = errorCode;
	}

	public String getResponse() {
		return m_response;
	}

	public void setResponse(String response) {
		m_response = response;
	}
}
