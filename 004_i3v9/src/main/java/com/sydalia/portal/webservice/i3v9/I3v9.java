/*
 * Web service entry point that routes each portal request. A request containing
 * TEST_ADAPTER_CONNECTION, or one whose request id is env, apptier or instance, is answered by
 * SiteMapRequestHandler; anything else goes to I3PortalRequest.sendAndReceive. Before sending,
 * filter placeholders found in the request cause XML predicate fragments to be built and stored
 * back on the same Parameters for substitution. Failures do not leave sdsGetData as exceptions;
 * they become a WSResponse with the message as error code and a null response.
 */
package com.sydalia.portal.webservice.i3v9;

import com.sydalia.portal.shared.Util;
import com.sydalia.portal.webservice.i3v9.core.I3V9AdapterException;
import com.sydalia.portal.webservice.i3v9.core.SiteMapRequestHandler;
import com.sydalia.portal.wsinterface.GenericWS;
import com.sydalia.portal.wsinterface.WSParameter;
import com.sydalia.portal.wsinterface.WSResponse;

import java.rmi.RemoteException;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 
 * 
 * This class is the entry point for the portal to retrieve data from the i3
 * product.
 * 
 */
public class I3v9 extends GenericWS {

	public static final Logger m_loggerI3v9 = Logger.getLogger(I3v9.class.getName());

	/**
	 * Checks run in order: connection test first, then site map, then the i3 request. A request
	 * matching the test string is never treated as a site map request.
	 */
	public WSResponse sdsGetData(String strRequest, WSParameter[] params) throws RemoteException {
		WSResponse res = null;

		try {
			Parameters parameters = new Parameters(params);
			
			if (isTestConnectionRequest(strRequest)) {
				res = new WSResponse(I3PortalRequest.I3_OK_RETURN_CODE, SiteMapRequestHandler.verifyIsMainAndLogin(parameters));
			} else if (isSiteMapRequest(parameters)) {
				String siteMapResponse = SiteMapRequestHandler.getSiteMapResponse(parameters, strRequest);
				res = new WSResponse(I3PortalRequest.I3_OK_RETURN_CODE, siteMapResponse);
			} else {
				// The "!~filter!~" placeholder is present, so the generic filter is built from the
				// filter_ parameters.
				if (strRequest.indexOf("!~filter!~") > -1) {
					createFilter(parameters);
				}

				// Token is "!~j2ee_filter!~"; the generated fragment overwrites the j2ee_filter
				// parameter it was based on.
				if (strRequest.indexOf("!~" + parameters.J2EE_FILTER + "!~") > -1) {
					parameters.setJ2eeFilter(getJ2eeFilter(parameters));
				}
				
				res = I3PortalRequest.sendAndReceive(strRequest, parameters);
			}
		} catch(I3V9AdapterException e) {
			// The adapter exception's message becomes the error code seen by the portal.
			res = new WSResponse(e.getMessage(), null);
			m_loggerI3v9.error(Util.getLoggerMessages("web_service_error"), e);
		} catch (Throwable r) {
			res = new WSResponse(WSUtil.getMessageFromResource("error_retrieve_data"), null);
			m_loggerI3v9.error(Util.getLoggerMessages("web_service_error"), r);
		}

		return res;
	}

	private boolean isSiteMapRequest(Parameters parameters) {
		if (parameters.getRequestId() != null
				&& (parameters.getRequestId().equals("env") || parameters.getRequestId().equals("apptier") || parameters.getRequestId().equals("instance"))) {
			return true;
		}

		return false;
	}

	private boolean isTestConnectionRequest(String request) {
		if (request != null && request.indexOf("TEST_ADAPTER_CONNECTION") > -1) {
			return true;
		}
		
		return false;
	}

	
	/**
	 * Returns "" when every filter value is empty, without prefix or suffix. Technology comes from
	 * filtertech, falling back to tech.
	 */
	private String getFilter(Parameters parameters, String prefix, String suffix, boolean isInsightV7) {
		
		String apptier = "";
		String tech = "";

		StringBuffer strFilter = new StringBuffer();
		String techId = parameters.getFilterTechnology();
		if (techId == null) {
			techId = parameters.getTechnology();
		}
				
		// Filters sit in a HashMap, so the order of predicates is not defined.
		for (Map.Entry<String, String> filter : parameters.getFilters().entrySet()) {
			if ("".equals(filter.getValue())) {
				continue;
			}
			
			// The prefix is added once, before the first non-empty filter.
			if (strFilter.length() == 0) {
				strFilter.append(prefix);
			} 
		
			if (parameters.getApptierId() != null) {
				apptier = "apptierId=\"" + WSUtil.escapeXml(parameters.getApptierId()) + "\"";
			} 
			if (techId != null) {
				tech = "apptierTech=\"" + WSUtil.escapeXml(techId) + "\"";
			} 
			
			// substring(7) drops "filter_", e.g. "filter_host" becomes key "host".
			strFilter.append(getPredicate(apptier, tech, filter.getKey().substring(7), filter.getValue()));
		}

		// Example: filter_host="web" with apptierId "12" and no technology gives <predicates
		// op="and"><predicate key="host" op="lk" apptierId="12"
		// ><value>web</value></predicate></predicates>.
		if (strFilter.length() > 0) {
			strFilter.append(suffix);
		}

		return strFilter.toString();
	}

	private String getJ2eeFilter (Parameters parameters)
	{
		StringBuffer strFilter = new StringBuffer();
		
		// A null j2ee_filter parameter passes this check too; only an empty string produces "".
		if (!"".equals(parameters.getJ2eeFilter())) {
			// Instance id takes precedence when non-empty; otherwise the apptier id is used.
			if (parameters.getInstanceId() != null && !"".equals(parameters.getInstanceId())) {
				strFilter.append(getJ2eePredicate("INSTANCE_ID", parameters.getInstanceId()));
			} else {
				strFilter.append(getJ2eePredicate("APPTIER_ID", parameters.getApptierId()));
			}
		}

		return strFilter.toString();
	}

	private void createFilter(Parameters parameters) {

		String strFilter = getFilter(parameters, "<predicates op=\"and\">", "</predicates>", false);

		parameters.setFilter(strFilter);
	}

	/**
	 * Key and value are escaped; apptier and tech are already-escaped attribute text, or empty
	 * strings.
	 */
	private String getPredicate(String apptier, String tech, String key, String value) {
		return "<predicate key=\"" + WSUtil.escapeXml(key) + "\" op=\"lk\" " + apptier + " " + tech + "><value>" + WSUtil.escapeXml(value) + "</value></predicate>";
	}

	private String getJ2eePredicate(String predicate, String value) {
		return "<predicate key=\"" + predicate + "\">\n" 
				+ "<value>" + WSUtil.escapeXml(value) + "</value>\n" 
				+ "</predicate>";
	}	
}
