package com.sydalia.portal.shared;

import com.sydalia.portal.wsinterface.WSParameter;

import java.io.File;
import java.io.StringReader;
import java.net.URI;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.EscapeStrategy;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Paths, messages and XML helpers that the portal's parts share.
 */
public class Util {
	public static final String STR_ABS_SERVER_PATH = System.getProperty("catalina.home");
	public static final String STR_WEB_APP_PATH = STR_ABS_SERVER_PATH + "/webapps";
	/** The data folder; it holds data-sources-crypt/&lt;host&gt;-&lt;port&gt;/crypt and data-sources.xml. */
	public static final String STR_ABS_PRECISE_DATA_DIR_PATH = STR_ABS_SERVER_PATH + "/data";

	private static final ResourceBundle m_messages = ResourceBundle.getBundle("com.sydalia.portal.shared.messages");

	public static String getLoggerMessages(String key) {
		return m_messages.getString(key);
	}

	public static String getLoggerMessages(String key, Object[] args) {
		return MessageFormat.format(m_messages.getString(key), args);
	}

	/**
	 * Resolves a path relative to the running web app's WEB-INF/classes folder.
	 */
	public static String getFilePath(String relativePath) {
		URI classes = URI.create(Thread.currentThread().getContextClassLoader().getResource("").toString());
		return new File(new File(classes), relativePath).getPath();
	}

	public static class EnhancedEscapeStrategy implements EscapeStrategy {
		public boolean shouldEscape(char ch) {
			// escape the registered sign
			return ch == 174;
		}
	}

	/**
	 * Converts the element to a compact string, with double quotes replaced by single quotes.
	 * @return the string, or an empty string on error
	 */
	public static String getStringFromElement(Element elxRoot) {
		try {
			Format format = Format.getCompactFormat();
			format.setEscapeStrategy(new EnhancedEscapeStrategy());
			return new XMLOutputter(format).outputString(elxRoot).replaceAll("\"", "'");
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Parses the string, without resolving external entities or DTDs.
	 * @return the root element, still in its document, or null if the string can't be parsed
	 */
	public static Element getElementFromString(String strXml) {
		try {
			SAXBuilder builder = new SAXBuilder();
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document doc = builder.build(new StringReader(strXml));
			return doc.getRootElement();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * @param map parameter names to their values (String[]; the first one is taken)
	 */
	public static WSParameter[] getParameterArrayFromMap(Map map) {
		WSParameter[] arr = new WSParameter[map.size()];
		Iterator iter = map.keySet().iterator();
		int i = 0;
		while (iter.hasNext()) {
			String key = (String) iter.next();
			arr[i++] = new WSParameter(key, ((String[]) map.get(key))[0]);
		}
		return arr;
	}
}
