/*
 * Sends an XML request to an i3 server and turns the reply into a WSResponse. sendAndReceive fills
 * placeholders from Parameters and reads the code, product, routing and timeout attributes from
 * the request root. It then builds a ClientRequestor for the server and port and sends the parsed
 * request. The reply's error code is looked up under several paths and given a message-key prefix
 * chosen by the routing code. For a server other than the main host and port, the requestor uses a
 * per-server crypt folder that must hold crypt.xml, and failures are logged and rethrown as
 * I3V95AdapterException.
 */
package com.sydalia.portal.webservice.i3v95;

import com.sydalia.portal.shared.Util;
import com.sydalia.portal.webservice.i3v9.Parameters;
import com.sydalia.portal.webservice.i3v9.WSUtil;
import com.sydalia.portal.webservice.i3v95.core.I3V95AdapterException;
import com.sydalia.portal.webservice.i3v9.core.InsightRequestHandler;
import com.sydalia.portal.webservice.i3v9.core.RequestProcessor;
import com.sydalia.portal.wsinterface.WSResponse;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.communication.CommunicationCache;
import com.sydalia.shared.util.communication.CommunicationConnectException;
import com.sydalia.shared.util.communication.CommunicationException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.main.MainInformation;

import java.io.File;
import java.io.StringReader;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class I3PortalRequest {

	public static final Logger m_logger = Logger
			.getLogger(I3PortalRequest.class.getName());

	public static final String ALERTS_FOCAL_CODE = "PF/FP";

	public static final String INSIGHT_FOCAL_CODE = "IS/FP";

	public static final String I3_OK_RETURN_CODE = "0";

	/**
	 * Wraps server, port and data source name in a new Parameters and delegates to the
	 * two-argument form.
	 */
	public static WSResponse sendAndReceive(String strXml, String server,
			int port, String dataSourceName) throws I3V95AdapterException {
		Parameters parameters = new Parameters();
		parameters.setServer(server);
		parameters.setPort(port);
		parameters.setDataSource(dataSourceName);
		return sendAndReceive(strXml, parameters);
	}

	public static WSResponse sendAndReceive(String strXml, Parameters parameters)
			throws I3V95AdapterException {

		String errorCode = I3_OK_RETURN_CODE;
		// A null result from placeholder replacement stops the call before any parsing or network
		// work.
		String strFinalReq = RequestProcessor.replaceParameters(strXml, parameters);
		if (strFinalReq == null) {
			throw new I3V95AdapterException(WSUtil.getMessageFromResource(
					"parameter_cannot_processed", new Object[] { "request" }));
		}
		m_logger.debug("{request}" + strFinalReq);
		Element elmRequest = WSUtil.getElementFromString(strFinalReq);
		WSResponse res;
		ClientRequestor requestor;
		// Each lookup below falls back to a default: code "in-infra", product "IN", and routing
		// the product code. For example, a request with product="IN" and no original-message-code
		// element routes as "IN".
		String serviceId = getServiceId(elmRequest);
		String productCode = getProductCode(elmRequest);
		String productCodeRouting = getProductCodeRouting(elmRequest,
				productCode);
		// The timeout is read as text in seconds; a missing or empty value becomes 45 in
		// getClientRequestor.
		String timeout = elmRequest.getAttributeValue("timeout");
		try {
			requestor = getClientRequestor(serviceId,
					parameters.getServer(), parameters.getPort(), productCode,
					timeout, parameters.getDataSource());

			// External general and parameter entities are not loaded, both for the request and for
			// any reply this builder parses from a stream.
			SAXBuilder builder = new SAXBuilder();
			builder.setFeature(
					"http://xml.org/sax/features/external-general-entities",
					false);
			builder.setFeature(
					"http://xml.org/sax/features/external-parameter-entities",
					false);
			Document docRequest = builder.build(new StringReader(strFinalReq));
			ClientData cd = new ClientData(docRequest);
			cd = requestor.sendAndReceive(cd);
			Document doc = cd.getReturnedXml();
			// The requestor returns either a parsed document or a raw stream, and the stream is
			// parsed only when no document came back.
			if (doc == null) {
				doc = builder.build(cd.getReturnedInputStream());
			}
			Element elmRes = doc.getRootElement();
			errorCode = handleResponseError(elmRes);
			String strRes = Util.getStringFromElement(elmRes);
			// A non-zero code gains a prefix chosen by the routing code. Code "110" with routing
			// "PF/FP" becomes "i3.pu.error.110", while "999" with that routing becomes
			// "i3.pu.error.general". Code "42" with "IS/FP" becomes "i3.is.error.42", and any
			// other routing gives "i3.error.42". The raw reply text is kept in the response either
			// way.
			if (!errorCode.equals(I3_OK_RETURN_CODE)) {
				if (INSIGHT_FOCAL_CODE.equals(productCodeRouting)) {
					errorCode = new StringBuffer("i3.is.error.").append(
							errorCode).toString();
				} else if (ALERTS_FOCAL_CODE.equals(productCodeRouting)) {
					if (errorCode.equals("110")
							|| errorCode.equals("25114")
							|| errorCode.equals("25130")) {
						errorCode = new StringBuffer("i3.pu.error.").append(
								errorCode).toString();
					} else {
						errorCode = "i3.pu.error.general";
					}
				} else {
					errorCode = new StringBuffer("i3.error.").append(errorCode)
							.toString();
				}
			} else {
				// Only a successful reply is reformatted with the init value from parameters, and
				// only when the product code, not the routing, is "IS/FP" and the request root is
				// named data-request.
				String rootName = docRequest.getRootElement().getName();
				if (INSIGHT_FOCAL_CODE.equals(productCode)
						&& rootName.equals("data-request")) {
					strRes = InsightRequestHandler.formatInsightResponse(
							strRes, parameters.getInit());
				}
			}
			res = new WSResponse(errorCode, strRes);

		} catch (CommunicationConnectException e) {
			// This branch comes before the general CommunicationException branches, so a failed
			// connection gets its own cannot_communicate_focalPoint message.
			m_logger.error(Util.getLoggerMessages("web_service_error"));
			throw new I3V95AdapterException(WSUtil.getMessageFromResource(
					"cannot_communicate_focalPoint"));
		} catch (CommunicationException e) {
			// A timeout picks its message by product code, and an interrupted call reports the
			// data source name as timed out. Anything else reports that data could not be
			// retrieved.
			if (CommunicationException.isTimeoutError(e)) {
				if (productCode.equals(INSIGHT_FOCAL_CODE)) {
					errorCode = WSUtil
							.getMessageFromResource("cannot_communicate_Insight");
				} else if (productCode.equals(ALERTS_FOCAL_CODE)) {
					errorCode = WSUtil
							.getMessageFromResource("cannot_communicate_Inform");
				} else {
					errorCode = WSUtil
							.getMessageFromResource("cannot_retrieve_data_i3");
				}
				m_logger.error(Util
						.getLoggerMessages("cannot_communicat_FocalPoint"), e);
				throw new I3V95AdapterException(errorCode);

			} else if (e.isInterrupted()) {
				Object[] argsCannotCommInterrupted = new Object[] {
						productCode, parameters.getServer(),
						parameters.getPort() };
				m_logger.error(Util.getLoggerMessages(
						"cannot_communicat_FocalPoint",
						argsCannotCommInterrupted));
				throw new I3V95AdapterException(
						WSUtil
								.getMessageFromResource(
										"system_timed_out",
										new Object[] { parameters.getDataSource() }));
			} else {
				Object[] argsErrorComm = new Object[] { productCode,
						parameters.getServer(), parameters.getPort() };
				m_logger.error(Util.getLoggerMessages("error_communicate",
						argsErrorComm), e);
				throw new I3V95AdapterException(WSUtil
						.getMessageFromResource("cannot_retrieve_data_i3"));
			}
		} catch (I3V95AdapterException e) {
			// Adapter exceptions thrown inside the try, such as a missing server or missing crypt
			// files, are logged and rethrown unchanged. They keep their own message rather than
			// the generic one below.
			Object[] argsErrorComm = new Object[] { productCode,
					parameters.getServer(), parameters.getPort() };
			m_logger.error(Util.getLoggerMessages("error_retrieve_data",
					argsErrorComm), e);
			throw e;
		} catch (Exception e) {
			// Anything else ends here with a generic retrieval message, including a non-numeric
			// timeout attribute that makes Integer.parseInt fail.
			Object[] argsErrorComm = new Object[] { productCode,
					parameters.getServer(), parameters.getPort() };
			m_logger.error(Util.getLoggerMessages("error_retrieve_data",
					argsErrorComm), e);
			throw new I3V95AdapterException(WSUtil
					.getMessageFromResource("error_retrieve_data_focalPoint"));
		}
		m_logger.debug("error_code" + res.getErrorCode());
		m_logger.debug("response" + res.getResponse());
		return res;
	}

	private static String getServiceId(Element elmRequest) {
		String serviceId = elmRequest.getAttributeValue("code");
		if (serviceId == null || "".equals(serviceId)) {
			serviceId = "in-infra";
		}
		return serviceId;
	}

	private static String getProductCode(Element elmRequest) {
		String productCode = elmRequest.getAttributeValue("product");
		if (productCode == null || "".equals(productCode)) {
			productCode = "IN";
		}
		return productCode;
	}

	private static String getProductCodeRouting(Element elmRequest,
			String productCode) {
		String productCodeRouting = "";
		Element elmRouting = elmRequest.getChild("original-message-code");
		if (elmRouting != null) {
			productCodeRouting = elmRouting.getAttributeValue("routing");
		}
		if (productCodeRouting == null || "".equals(productCodeRouting)) {
			productCodeRouting = productCode;
		}
		return productCodeRouting;
	}

	/**
	 * The code is looked for at error/code, then rowset/error/code, then response/error/code. The
	 * next path is tried only while the code is still "0" or empty. A missing element makes the
	 * lookup throw; that is ignored and the previous value stays. An empty final result is turned
	 * into "0".
	 */
	private static String handleResponseError(Element elmRes) {
		String errorCode = I3_OK_RETURN_CODE;
		try {
			errorCode = elmRes.getChild("error").getChild("code").getText();
		} catch (Exception e) {
		}
		if (errorCode.equals(I3_OK_RETURN_CODE) || errorCode.equals("")) {
			try {
				errorCode = elmRes.getChild("rowset").getChild("error")
						.getChild("code").getText();
			} catch (Exception exc) {
			}
		}

		if (errorCode.equals(I3_OK_RETURN_CODE) || errorCode.equals("")) {
			try {
				errorCode = elmRes.getChild("response").getChild("error")
						.getChild("code").getText();
			} catch (Exception e) {
			}
		}
		if (errorCode.equals("")) {
			errorCode = I3_OK_RETURN_CODE;
		}
		return errorCode;
	}

	private static ClientRequestor getClientRequestor(String serviceId,
			String server, int port, String productCode, String timeout,
			String dataSourceName) throws PssInternalException,
			I3V95AdapterException {

		ClientRequestor req;
		// A null or empty server fails with adapter_parameter_missing before any connection is
		// attempted.
		if (server != null && !server.equals("")) {
			req = new ClientRequestor(serviceId, server, port, productCode);
			if (timeout == null || timeout.equals("")) {
				timeout = "45";
			}
			// Seconds become milliseconds, so the default "45" gives 45000 and timeout="300" gives
			// 300000.
			req.setTimeout(Integer.parseInt(timeout) * 1000);

			// Encryption setup is skipped only when both host and port match the main
			// installation. For every other server, the crypt cache is cleared before the
			// requestor gets its folder.
			if (!isLocalI3(server, port)) {
				String dataSourceFolder = getDataSourceConfigFolder(server,
						port);
				CommunicationCache.clearCryptCache();
				req.setEncryptionFolder(verifyEncryptionFiles(dataSourceFolder,
						server));
			}
			return req;
		} else {
			throw new I3V95AdapterException(WSUtil
					.getMessageFromResource("adapter_parameter_missing"));
		}
	}

	private static boolean isLocalI3(String server, int port)
			throws PssInternalException {
		String mainServer = MainInformation.getMainHost();
		int mainPort = MainInformation.getMainPort();
		if (mainServer.equals(server) && port == mainPort) {
			return true;
		}
		return false;
	}

	/**
	 * 
	 * @param dataSourceFolderPath
	 * @param server
	 * @return the crypt folder path
	 * @throws I3V95AdapterException
	 * 
	 */
	private static String verifyEncryptionFiles(String dataSourceFolderPath,
			String server) throws I3V95AdapterException {
		// Creates the data source folder if it is absent. Its crypt subfolder must then be a
		// directory that lists a file named crypt.xml. The crypt folder path is returned and set
		// as the requestor's encryption folder.
		boolean found = false;
		String cryptFolderName = dataSourceFolderPath + "/crypt";
		File dataSourceFolder = new File(dataSourceFolderPath);
		if (!dataSourceFolder.exists()) {
			dataSourceFolder.mkdirs();
		}
		if (dataSourceFolder.isDirectory()) {
			File cryptFolder = new File(cryptFolderName);
			if (cryptFolder.isDirectory()) {
				File[] cryptFiles = cryptFolder.listFiles();
				for (File file : cryptFiles) {
					if ("crypt.xml".equals(file.getName())) {
						found = true;
					}
				}
				if (!found) {
					throw new I3V95AdapterException(WSUtil
							.getMessageFromResource("crypt_files_missing",
									new Object[] {
											server,
											getDataSourceConfigFolderForError(dataSourceFolderPath)
													+ "/" }));
				}
			} else {
				throw new I3V95AdapterException(WSUtil
						.getMessageFromResource("crypt_files_missing",
								new Object[] {
										server,
										getDataSourceConfigFolderForError(dataSourceFolderPath)
												+ "/" }));
			}
		} else {
			throw new I3V95AdapterException(
					"Data Source folder not a directory");
		}
		return cryptFolderName;
	}

	/**
	 * 
	 * @param host
	 * @param port
	 * @return the dataSourceConfigFolder
	 * 
	 */
	private static String getDataSourceConfigFolder(String host, int port) {
		// The path has the form <data dir>/data-sources-crypt/<host>-<port>; for example, host
		// "srv" and port 2000 end in "data-sources-crypt/srv-2000".
		StringBuffer path = new StringBuffer();
		path.append(Util.STR_ABS_PRECISE_DATA_DIR_PATH);
		path.append("/data-sources-crypt/");
		path.append(host);
		path.append("-");
		path.append(port);
		WSUtil.verifyFolderExists(path.toString());
		return path.toString();
	}

	private static String getDataSourceConfigFolderForError(
			String dataSourceFolderPath) {
		// Keeps the last three slash-separated parts for the error message, so
		// ".../data/data-sources-crypt/srv-2000" becomes "data/data-sources-crypt/srv-2000". The
		// path must split into at least three parts.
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
