/*
 * Sends an XML request to an i3 v9 server and turns its reply into a WSResponse holding an error
 * code and the response text. sendAndReceive first fills placeholders through RequestProcessor. It
 * then reads the code, product, timeout and original-message-code routing values from the request
 * root and builds a ClientRequestor. For a server other than the main host, it also requires a
 * crypt folder containing crypt.xml under a per-server data folder. The reply's error code is
 * looked up in three places and prefixed per product, and an OK insight data-request reply is
 * reformatted. Communication and other failures are logged and rethrown as I3V9AdapterException
 * carrying a resource message.
 */
package com.sydalia.portal.webservice.i3v9;

import com.sydalia.portal.shared.Util;
import com.sydalia.portal.webservice.i3v9.core.I3V9AdapterException;
import com.sydalia.portal.webservice.i3v9.core.InsightRequestHandler;
import com.sydalia.portal.webservice.i3v9.core.RequestProcessor;
import com.sydalia.portal.wsinterface.WSResponse;
import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.communication.CommunicationCache;
import com.sydalia.shared.communication.CommunicationConnectException;
import com.sydalia.shared.communication.CommunicationException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.main.MainInformation;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * This class issues requests to the i3 suite (v9) and returns the response to
 * the requester
 * 
 */
public class I3PortalRequest {

	public static final Logger m_logger = Logger.getLogger(I3PortalRequest.class.getName());
	/**
	 * Product codes compared against the request's product attribute and routing value; "0" is the
	 * no-error code in both the i3 reply and the returned WSResponse.
	 */
	public static final String ALERTS_FOCAL_CODE = "PF/FP";
	public static final String INSIGHT_FOCAL_CODE = "IS/FP";
	public static final String I3_OK_RETURN_CODE = "0";

	/**
	 * @param strXml
	 *            - request to the i3 suite (v9)
	 * @param server
	 *            - i3 suite (v9) server
	 * @param port
	 *            - focal point port
	 * @param dataSourceName
	 *            - name of the data source
	 * @return WSResponse - response from the i3 suite (v9)
	 */

	public static WSResponse sendAndReceive(String strXml, String server, int port, String dataSourceName)
			throws I3V9AdapterException {
		// Only server, port and data source are set here, so getInit() returns null in the
		// overload below for calls made through this method.
		Parameters parameters = new Parameters();
		parameters.setServer(server);
		parameters.setPort(port);
		parameters.setDataSource(dataSourceName);

		return sendAndReceive(strXml, parameters);
	}

	/**
	 * Returns a response whose error code is "0" on success or a prefixed code otherwise; every
	 * failure path throws instead of returning a response.
	 */
	public static WSResponse sendAndReceive(String strRequest, Parameters parameters) throws I3V9AdapterException {

		String errorCode = I3_OK_RETURN_CODE;
		WSResponse res = null;

		// A null result from placeholder substitution stops the call before any parsing takes
		// place.
		String strFinalReq = RequestProcessor.replaceParameters(strRequest, parameters);
		if (strFinalReq == null) {
			throw new I3V9AdapterException(WSUtil.getMessageFromResource("parameter_cannot_processed", new Object[] { "request" }));
		}
		m_logger.debug("{request}" + strFinalReq);
		// The request is parsed here only to read root attributes; it is parsed a second time
		// below into the Document that is actually sent.
		Element elmRequest = WSUtil.getElementFromString(strFinalReq);
		String serviceId = getServiceId(elmRequest);
		String productCode = getProductCode(elmRequest);
		// Routing falls back to the product code, so without a routing value the error prefix
		// follows the product attribute.
		String productCodeRouting = getProductCodeRouting(elmRequest, productCode);
		// A timeout in seconds as text; getClientRequestor supplies the default when it is absent.
		String timeout = elmRequest.getAttributeValue("timeout");

		try {
			ClientRequestor requestor = getClientRequestor(serviceId, parameters.getServer(), parameters.getPort(), productCode, timeout,
					parameters.getDataSource());
			SAXBuilder requestBuilder = new SAXBuilder();
			// the request may carry user supplied values, so external entities are not resolved
			requestBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			requestBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document docRequest = requestBuilder.build(new StringReader(strFinalReq));
			ClientData cd = new ClientData(docRequest);
			cd = requestor.sendAndReceive(cd);
			// The reply can arrive as a parsed document or only as a stream; the stream is parsed
			// when no document came back.
			Document doc = cd.getReturnedXml();
			if (doc == null) {
				doc = (new SAXBuilder()).build(cd.getReturnedInputStream());
			}
			
			Element elmRes = doc.getRootElement();

			errorCode = handleResponseError(elmRes);
			String strRes = Util.getStringFromElement(elmRes);
			
			// Example: code "110" routed to "PF/FP" becomes "i3.pu.error.110", code "42" with the
			// same routing becomes "i3.pu.error.general", "IS/FP" gives "i3.is.error.42", and any
			// other routing gives "i3.error.42".
			if (!errorCode.equals(I3_OK_RETURN_CODE)) {
				if (INSIGHT_FOCAL_CODE.equals(productCodeRouting)) {
					errorCode = "i3.is.error." + errorCode;
				} else if (ALERTS_FOCAL_CODE.equals(productCodeRouting)) {
					if (errorCode.equals("110") || errorCode.equals("25114") || errorCode.equals("25130")) {
						errorCode = "i3.pu.error." + errorCode;
					} else {
						errorCode = "i3.pu.error.general";
					}
				} else {
					errorCode = "i3.error." + errorCode;
				}
			} else {
				// Reformatting is chosen by the product attribute, not by routing, and only for a
				// request whose root is data-request.
				String rootName = docRequest.getRootElement().getName();
				if (INSIGHT_FOCAL_CODE.equals(productCode) && rootName.equals("data-request")) {
					strRes = InsightRequestHandler.formatInsightResponse(strRes, parameters.getInit());
				}
			}

			res = new WSResponse(errorCode, strRes);

		} catch (CommunicationConnectException e) {
			// Connection failures are handled ahead of the general CommunicationException handler
			// so they report their own message.
			m_logger.error(Util.getLoggerMessages("web_service_error"));
			throw new I3V9AdapterException(WSUtil.getMessageFromResource("cannot_communicate_focalPoint"));
		} catch (CommunicationException e) {
			// On a timeout the message is picked by product code; an interrupted call instead
			// reports that the data source timed out.
			if (CommunicationException.isTimeoutError(e)) {
				if (productCode.equals(INSIGHT_FOCAL_CODE)) {
					errorCode = WSUtil.getMessageFromResource("cannot_communicate_Insight");
				} else if (productCode.equals(ALERTS_FOCAL_CODE)) {
					errorCode = WSUtil.getMessageFromResource("cannot_communicate_Inform");
				} else {
					errorCode = WSUtil.getMessageFromResource("cannot_retrieve_data_i3");
				}
				m_logger.error(Util.getLoggerMessages("cannot_communicat_FocalPoint"), e);
				throw new I3V9AdapterException(errorCode);
			} else if (e.isInterrupted()) {
				m_logger.error(Util.getLoggerMessages("cannot_communicat_FocalPoint", new Object[] { productCode, parameters.getServer(), parameters.getPort() }));
				throw new I3V9AdapterException(WSUtil.getMessageFromResource("system_timed_out", new Object[] { parameters.getDataSource() }));
			} else  {
				m_logger.error(Util.getLoggerMessages("error_communicate", new Object[] { productCode, parameters.getServer(), parameters.getPort() }), e);
				throw new I3V9AdapterException(WSUtil.getMessageFromResource("cannot_retrieve_data_i3"));
			}
		} catch (I3V9AdapterException e) {

			// Logged with product, server and port, then rethrown unchanged so the generic handler
			// below does not replace its message.
			m_logger.error(Util.getLoggerMessages("error_retrieve_data", new Object[] { productCode, parameters.getServer(), parameters.getPort() }), e);
			throw e;

		} catch (Exception e) {
			// Any other failure, such as a non-numeric timeout attribute or a data folder that
			// resolves outside the base folder, becomes a generic retrieval error.
			m_logger.error(Util.getLoggerMessages("error_retrieve_data", new Object[] { productCode, parameters.getServer(), parameters.getPort() }), e);
			throw new I3V9AdapterException(WSUtil.getMessageFromResource("error_retrieve_data_focalPoint"));
		}

		// res is set on every path that reaches here, because each catch block throws.
		m_logger.debug("error_code" + res.getErrorCode());
		m_logger.debug("response" + res.getResponse());

		return res;
	}

	private static String getServiceId(Element elmRequest) {
		// A missing or empty code attribute falls back to "in-infra".
		String serviceId = elmRequest.getAttributeValue("code");

		if (serviceId != null && !"".equals(serviceId)) {
		} else {
			serviceId = "in-infra";
		}

		return serviceId;
	}

	private static String getProductCode(Element elmRequest) {
		// A missing or empty product attribute falls back to "IN".
		String productCode = elmRequest.getAttributeValue("product");

		if (productCode != null && !"".equals(productCode)) {
		} else {
			productCode = "IN";
		}

		return productCode;
	}

	private static String getProductCodeRouting(Element elmRequest, String productCode) {
		String productCodeRouting = "";
		// The routing value is read from the original-message-code child; when that child or its
		// attribute is missing or empty, the product code is used.
		Element routing = elmRequest.getChild("original-message-code");

		if (routing != null) {
			productCodeRouting = routing.getAttributeValue("routing");
		}

		if (productCodeRouting != null && !"".equals(productCodeRouting)) {
		} else {
			productCodeRouting = productCode;
		}

		return productCodeRouting;
	}

	/**
	 * Looks for a code under error, then rowset/error, then response/error, moving on only while
	 * the code is still "0" or empty. The first non-zero code found wins.
	 */
	private static String handleResponseError(Element elmRes) {
		String errorCode = I3_OK_RETURN_CODE;

		try {
			// When any element on the path is missing, getChild returns null and the resulting
			// exception is swallowed, leaving the code unchanged.
			errorCode = elmRes.getChild("error").getChild("code").getText();
		} catch (Exception e) {
			// continue
		}
		if (errorCode.equals(I3_OK_RETURN_CODE) || errorCode.equals("")) {
			try {
				errorCode = elmRes.getChild("rowset").getChild("error").getChild("code").getText();
			} catch (Exception e) {
				// continue
			}
		}

		if (errorCode.equals(I3_OK_RETURN_CODE) || errorCode.equals("")) {
			try {
				errorCode = elmRes.getChild("response").getChild("error").getChild("code").getText();
			} catch (Exception e) {
				// continue
			}
		}
		
		// An empty code element counts as success.
		if (errorCode.equals("")) {
			errorCode = I3_OK_RETURN_CODE;

		}
		return errorCode;
	}

	/**
	 * A null or empty server throws adapter_parameter_missing before any requestor is created.
	 */
	private static ClientRequestor getClientRequestor(String serviceId, String server, int port, String productCode, String timeout, String dataSourceName)
			throws PssInternalException, I3V9AdapterException {

		if (server != null && !server.equals("")) {
			ClientRequestor req = new ClientRequestor(serviceId, server, port, productCode);
			if (timeout == null || timeout.equals("")) {
				// The timeout is in seconds and is converted to milliseconds: the default "45"
				// gives 45000 and "30" gives 30000. Non-numeric text throws NumberFormatException.
				timeout = "45";
			}
			req.setTimeout(Integer.parseInt(timeout) * 1000);
			
			// Only a server and port that differ from the main host need an encryption folder. The
			// folder path is validated before the crypt cache is cleared.
			if (!isLocalI3(server, port)) {
			
				String dataSourceFolder = getDataSourceConfigFolder(server, port);
				CommunicationCache.clearCryptCache();
				req.setEncryptionFolder(verifyEncryptionFiles(dataSourceFolder, server));
			}
			return req;
		}

		throw new I3V9AdapterException(WSUtil.getMessageFromResource("adapter_parameter_missing"));
	}
	
	private static boolean isLocalI3(String server, int port) throws PssInternalException {
		String mainServer = MainInformation.getMainHost();
		int mainPort = MainInformation.getMainPort();
		// Exact, case-sensitive host comparison combined with port equality.
		if(mainServer.equals(server) && port == mainPort) {
			return true;
		}
		
		return false;
	}

	/**
	 * Creates the data source folder when absent, then requires a crypt subfolder holding a file
	 * named exactly crypt.xml, and returns that crypt folder's path. The error message shows the
	 * server and the folder's last three path segments.
	 */
	private static String verifyEncryptionFiles(String dataSourceFolderPath, String server) throws I3V9AdapterException {
		boolean found = false;
		String cryptFolderName = dataSourceFolderPath + "/crypt";
		File dataSourceFolder = new File(dataSourceFolderPath);
		if (!dataSourceFolder.exists()) {
			dataSourceFolder.mkdirs();
		}

		if (dataSourceFolder.isDirectory()) {
			File cryptFolder = new File(cryptFolderName);
			if (cryptFolder.isDirectory()) {
				File[] resources = cryptFolder.listFiles();
				// Scans every entry; found stays true once crypt.xml is seen.
				for (File file : resources) {

					if ("crypt.xml".equals(file.getName())) {
						found = true;
						continue;
					}
				}

				if (!found) {
					throw new I3V9AdapterException(WSUtil.getMessageFromResource("crypt_files_missing",
							new Object[] { server, getDataSourceConfigFolderForError(dataSourceFolderPath) + "/" }));
				}

			} else {
				throw new I3V9AdapterException(WSUtil.getMessageFromResource("crypt_files_missing",
						new Object[] { server, getDataSourceConfigFolderForError(dataSourceFolderPath) + "/" }));
			}

		} else {
			throw new I3V9AdapterException("Data Source folder not a directory");
		}

		return cryptFolderName;
	}

	/**
	 * Builds <data dir>/data-sources-crypt/<server>-<port>, e.g. server "host" and port 9000 give
	 * ".../data-sources-crypt/host-9000".
	 */
	private static String getDataSourceConfigFolder(String server, int port) {
		StringBuffer path = new StringBuffer();
		path.append(Util.STR_ABS_PRECISE_DATA_DIR_PATH);
		path.append("/data-sources-crypt/");
		String baseFolder = path.toString();
		path.append(server);
		path.append("-");
		path.append(port);
		// Server comes from request parameters; a value such as "../x" resolves outside the base
		// folder and is rejected here.
		if (!isInsideFolder(baseFolder, path.toString())) {
			throw new IllegalArgumentException("Data Source folder is not inside " + baseFolder);
		}
		WSUtil.verifyFolderExists(path.toString());
		return path.toString();
	}

	private static boolean isInsideFolder(String baseFolder, String folder) {
		try {
			String base = new File(baseFolder).getCanonicalPath();
			String target = new File(folder).getCanonicalPath();
			// The trailing separator keeps a sibling such as "/base-other" from matching the base
			// "/base".
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Keeps the last three "/" segments, e.g. "/opt/app/data/data-sources-crypt/host-9000" yields
	 * "data/data-sources-crypt/host-9000".
	 */
	private static String getDataSourceConfigFolderForError(String dataSourceFolderPath) {
		String[] arr = dataSourceFolderPath.split("/");
		StringBuffer ans = new StringBuffer();
		ans.append(arr[arr.length - 3]);
		ans.append("/");
		ans.append(arr[arr.length - 2]);
		ans.append("/");
		ans.append(arr[arr.length - 1]);

		return ans.toString();
	}
}
