/*
 * Entry point for i3 web service calls: sdsGetData wraps the incoming WSParameter array in
 * Parameters and picks one of three paths. Request text containing TEST_ADAPTER_CONNECTION checks
 * the main server login, and a request id of env, apptier or instance goes to the site map
 * handler. Everything else goes to I3PortalRequest once its filter placeholders are filled. Errors
 * are never thrown to the caller but returned as a WSResponse carrying the message as error code
 * and a null response.
 */
package com.sydalia.portal.webservice.i3v95;

import com.sydalia.portal.shared.Util;
import com.sydalia.portal.webservice.i3v9.Parameters;
import com.sydalia.portal.webservice.i3v9.WSUtil;
import com.sydalia.portal.webservice.i3v95.core.I3V95AdapterException;
import com.sydalia.portal.webservice.i3v95.core.SiteMapRequestHandler;
import com.sydalia.portal.wsinterface.GenericWS;
import com.sydalia.portal.wsinterface.WSParameter;
import com.sydalia.portal.wsinterface.WSResponse;

import java.rmi.RemoteException;
import java.util.Map;

import org.apache.log4j.Logger;

public class I3v95 extends GenericWS {
	public static final Logger m_loggerI3v95 = Logger.getLogger(I3v95.class
			.getName());

	public WSResponse sdsGetData(String strRequest, WSParameter[] params)
			throws RemoteException {
		WSResponse res = null;

		try {
			Parameters parameters = new Parameters(params);
			// The test-connection check runs first, so a request containing that marker is never
			// handled as a site map request.
			if (isTestConnectionRequest(strRequest)) {
				res = new WSResponse(I3PortalRequest.I3_OK_RETURN_CODE, SiteMapRequestHandler
						.verifyIsMainAndLogin(parameters));
			} else if (isSiteMapRequest(parameters)) {
				String siteMapResponse = SiteMapRequestHandler
						.getSiteMapResponse(parameters, strRequest);
				res = new WSResponse(I3PortalRequest.I3_OK_RETURN_CODE,
						siteMapResponse);
			} else {
				// Each placeholder found in the request text makes the matching filter string be
				// built and stored on parameters. sendAndReceive then passes parameters to
				// RequestProcessor.replaceParameters.
				if (strRequest.indexOf("!~filter!~") > -1) {
					createFilter(parameters);
				}
				if (strRequest.indexOf("!~" + parameters.J2EE_FILTER + "!~") > -1) {
					parameters.setJ2eeFilter(getJ2eeFilter(parameters));
				}
				res = I3PortalRequest.sendAndReceive(strRequest, parameters);
			}
		} catch (I3V95AdapterException exc) {
			// The adapter exception's own message becomes the error code; any other Throwable gets
			// the generic error_retrieve_data message.
			res = new WSResponse(exc.getMessage(), null);
			m_loggerI3v95.error(Util.getLoggerMessages("web_service_error"),
					exc);
		} catch (Throwable r) {
			res = new WSResponse(WSUtil
					.getMessageFromResource("error_retrieve_data"), null);
			m_loggerI3v95.error(Util.getLoggerMessages("web_service_error"), r);
		}

		return res;

	}

	private boolean isSiteMapRequest(Parameters parameters) {
		if (parameters.getRequestId() != null
				&& (parameters.getRequestId().equals("env")
						|| parameters.getRequestId().equals(
								"apptier") || parameters
						.getRequestId().equals("instance"))) {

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
	 * Builds the predicates of the non-empty filters, wrapped in the given
	 * prefix and suffix.
	 */
	private String getFilter(Parameters parameters, String prefix,
			String suffix, boolean isInsightV7) {
		String apptier = "";
		String tech = "";
		StringBuffer strFilter = new StringBuffer();

		String techId = parameters.getFilterTechnology();

		if (techId == null) {
			techId = parameters.getTechnology();
		}
		for (Map.Entry<String, String> filter : parameters.getFilters()
				.entrySet()) {
			// Empty filter values are skipped. The prefix is written only before the first kept
			// filter and the suffix only if something was kept, so with no non-empty filters the
			// result is an empty string.
			if (!"".equals(filter.getValue())) {
				if (strFilter.length() == 0)
					strFilter.append(prefix);
				if (parameters.getApptierId() != null) {
					apptier = new StringBuffer().append("apptierId=\"")
							.append(WSUtil.escapeXml(parameters.getApptierId())).append("\"")
							.toString();
				}
				if (techId != null) {
					tech = new StringBuffer().append("apptierTech=\"").append(
							WSUtil.escapeXml(techId)).append("\"").toString();
				}
				// The key loses its first seven characters, so each filter key must be at least
				// seven characters long; for example, "abcdefgHost" gives the predicate key
				// "Host".
				strFilter.append(getPredicate(apptier, tech, filter.getKey()
						.substring(7), filter.getValue()));
			}
		}
		if (strFilter.length() > 0)
			strFilter.append(suffix);
		return strFilter.toString();
	}

	/**
	 * Builds the J2EE predicate for the instance, or for the apptier when no
	 * instance is set.
	 */
	private String getJ2eeFilter(Parameters parameters) {
		StringBuffer strFilter = new StringBuffer();

		// A null J2EE filter also passes this test, since only the empty string is excluded. A
		// non-empty instance id wins; otherwise the apptier id is used.
		if (!"".equals(parameters.getJ2eeFilter())) {
			if (parameters.getInstanceId() != null
					&& !"".equals(parameters.getInstanceId())) {
				strFilter
						.append(getJ2eePredicate("INSTANCE_ID", parameters.getInstanceId()));
			} else {
				strFilter
						.append(getJ2eePredicate("APPTIER_ID", parameters.getApptierId()));
			}
		}

		return strFilter.toString();
	}

	private void createFilter(Parameters parameters) {
		String strFilter = getFilter(parameters,
				"<predicates op=\"and\">", "</predicates>", false);
		parameters.setFilter(strFilter);
	}

	private String getPredicate(String apptier, String tech, String key,
			String value) {
		// The key and value are XML-escaped here. The apptier and tech attributes arrive already
		// escaped and may be empty strings.
		return new StringBuffer().append("<predicate key=\"")
				.append(WSUtil.escapeXml(key))
				.append("\" op=\"lk\" ")
				.append(apptier)
				.append(" ")
				.append(tech)
				.append("><value>")
				.append(WSUtil.escapeXml(value))
				.append("</value></predicate>").toString();
	}

	private String getJ2eePredicate(String predicate, String value) {
		return new StringBuffer().append("<predicate key=\"").append(predicate)
				.append("\">\n").append("<value>").append(WSUtil.escapeXml(value)).append(
						"</value>\n").append("</predicate>").toString();
	}
}
