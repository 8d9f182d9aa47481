/*
 * Looks up adapters' data sources in data-sources.xml, reading the file again on every call. Both
 * public methods go through getDataSources. It keeps the data-source elements whose adapter
 * attribute matches and throws DataSourceNotFoundException when the file can't be read or nothing
 * matches, so callers never receive an empty list.
 */
package com.sydalia.portal.shared.communication;

import com.sydalia.portal.exceptions.DataSourceNotFoundException;
import com.sydalia.portal.shared.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * The adapters' data sources, configured in the data folder's data-sources.xml:
 * <pre>
 * &lt;data-sources&gt;
 *   &lt;data-source adapter="i3v95" name="Precise v9.5"&gt;
 *     &lt;parameter name="i3Server" value="localhost"/&gt; …
 *   &lt;/data-source&gt;
 * &lt;/data-sources&gt;
 * </pre>
 */
public class AdaptersUtil {
	public static final String STR_DATA_SOURCES_FILE = Util.STR_ABS_PRECISE_DATA_DIR_PATH + "/data-sources.xml";

	/**
	 * @return the data sources of the adapters, in the file's order
	 */
	public static List<I3DataSource> getDataSourcesForAllAdapters(String[] adapters) throws DataSourceNotFoundException {
		List<I3DataSource> dataSources = new ArrayList<I3DataSource>();
		for (int i = 0; i < adapters.length; i++) {
			// Each adapter lookup reads the file again, and an adapter with no data source aborts
			// the whole call rather than being skipped.
			for (Element dataSource : getDataSources(adapters[i])) {
				dataSources.add(new I3DataSource(dataSource.getAttributeValue("name")));
			}
		}
		return dataSources;
	}

	/**
	 * @return the data source's parameters, each name with its value
	 */
	public static Map<String, String[]> getDataSourceParameters(String adapter, String name) throws DataSourceNotFoundException {
		for (Element dataSource : getDataSources(adapter)) {
			// The first data source of that adapter with a matching name wins; later ones with the
			// same name are ignored.
			if (name.equals(dataSource.getAttributeValue("name"))) {
				Map<String, String[]> parameters = new HashMap<String, String[]>();
				for (Element parameter : (List<Element>) dataSource.getChildren("parameter")) {
					// A repeated parameter name keeps its last value; each value is wrapped in a
					// one-element array, the shape Util.getParameterArrayFromMap reads.
					parameters.put(parameter.getAttributeValue("name"), new String[] { parameter.getAttributeValue("value") });
				}
				return parameters;
			}
		}
		throw new DataSourceNotFoundException("No data source '" + name + "' for the adapter " + adapter);
	}

	private static List<Element> getDataSources(String adapter) throws DataSourceNotFoundException {
		List<Element> dataSources = new ArrayList<Element>();
		try {
			Element root = new SAXBuilder().build(new File(STR_DATA_SOURCES_FILE)).getRootElement();
			for (Element dataSource : (List<Element>) root.getChildren("data-source")) {
				if (adapter.equals(dataSource.getAttributeValue("adapter"))) {
					dataSources.add(dataSource);
				}
			}
		} catch (Exception e) {
			// Any read or parse failure, a missing file included, becomes this exception carrying
			// the cause's message.
			throw new DataSourceNotFoundException("Cannot read " + STR_DATA_SOURCES_FILE + ": " + e.getMessage());
		}
		if (dataSources.isEmpty()) {
			throw new DataSourceNotFoundException("No data source for the adapter " + adapter);
		}
		return dataSources;
	}
}
