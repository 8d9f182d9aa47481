/*
 * Static helpers shared by the adapter: config and folder paths, request XML parsing, XML escaping
 * for values placed into generated predicates, and resource message lookup through
 * Util.getLoggerMessages.
 */
package com.sydalia.portal.webservice.i3v9;

import com.sydalia.portal.shared.Util;

import java.io.File;
import java.io.StringReader;
import java.net.URL;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Represents an i3 WS utils.
 * 
 */
public class WSUtil {
	/**
	 * Path segment of the web application that holds this adapter's config folder.
	 */
	private static String ADAPTER_VERSION = "i3v9";

	public static final Logger m_logger = Logger.getLogger(WSUtil.class.getName());

	public static String getConfigFolder() {
		StringBuffer path = new StringBuffer();
		// Yields <web app path>/i3v9/WEB-INF/config/, created at its last level when missing.
		path.append(Util.STR_WEB_APP_PATH + "/" + ADAPTER_VERSION + "/WEB-INF/config/");
		verifyFolderExists(path.toString());
		return path.toString();
	}

	/**
	 * mkdir creates only the last level and its result is ignored, so a missing parent leaves the
	 * folder uncreated without an error.
	 */
	public static void verifyFolderExists(String folder) {
		File configFolder = new File(folder);
		if (!configFolder.exists()) {
			configFolder.mkdir();
		}

	}

	/**
	 * Returns the second-to-last segment of the code source location, e.g. ".../x.jar" inside lib
	 * gives "lib", and ".../WEB-INF/classes/" gives "WEB-INF" because split drops the trailing
	 * empty segment.
	 */
	public static String getFolderName(Class classObject) {
		URL url = classObject.getProtectionDomain().getCodeSource().getLocation();
		String[] arrFile = url.getFile().split("/");
		String strDirName = arrFile[arrFile.length - 2];

		return strDirName;

	}

	/**
	 * Returns null on any parse failure, after logging the input at debug level.
	 */
	public static Element getElementFromString(String strXml) {
		try {
			SAXBuilder builder = new SAXBuilder();
			// external entities are not resolved while parsing request XML
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = builder.build(new StringReader(strXml));
			return doc.getRootElement();
		} catch (Exception e) {
			m_logger.debug(strXml, e);
		}

		return null;
	}

	// Escapes the XML special characters of a parameter value
	public static String escapeXml(String value) {
		// Null stays null instead of becoming ""; e.g. a<"b" becomes a&lt;&quot;b&quot;.
		if (value == null) {
			return null;
		}
		// "&" is replaced first so that the entities produced afterwards are not escaped a second time.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	public static String getMessageFromResource(String resourceName) {
		return Util.getLoggerMessages(resourceName);
	}
	
	public static String getMessageFromResource(String resourceName, Object[] msgParams) {
		return Util.getLoggerMessages(resourceName, msgParams);
	}

}
