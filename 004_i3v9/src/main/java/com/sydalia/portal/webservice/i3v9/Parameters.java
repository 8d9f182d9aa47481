/*
 * Holds request parameters in three maps. Recognized names go into a basic map read by the typed
 * getters and setters, names starting with filter_ go into a filter map, and all other names go
 * into an additional map. I3v9 fills it from the web service parameters and writes generated
 * filter fragments back into it. I3PortalRequest reads server, port, data source and init from it.
 */
package com.sydalia.portal.webservice.i3v9;

import com.sydalia.portal.wsinterface.WSParameter;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * This class represents the parameters to be passed.
 * 
 * 
 */
public class Parameters {
	/**
	 * Declared as instance fields, not static, so callers reach them through an object, as I3v9
	 * does with J2EE_FILTER.
	 */
	public final String I3_SERVER = "i3Server";
	public final String I3_PORT = "i3Port";
	public final String REQUEST_ID = "requestId";
	public final String REQUEST = "request";
	public final String I3_USER = "i3User";
	public final String I3_USER_ID = "loginUserId";
	public final String I3_PASSWORD = "i3Password";
	public final String INSTANCE = "instance";
	public final String INSTANCE_ID = "instanceId";
	public final String APPTIER_ID = "apptierId";
	public final String ENV_ID = "envId";
	public final String PROXY_ID = "proxyId";
	public final String INSTANCE_NAME = "instanceName";
	public final String FILTER_TECH = "filtertech";
	public final String FILTER = "filter";
	public final String J2EE_FILTER = "j2ee_filter";
	public final String TECHNOLOGY = "tech";
	public final String FILTER_PREFIX = "filter_";
	public final String INIT_CONFIG = "_init";
	public final String DATA_SOURCE = "dataSource";

	/**
	 * Keys keep their "filter_" prefix; I3v9 strips it when building predicates.
	 */
	private Map<String, String> m_filters = new HashMap<String, String>();
	// Additional general parameters
	private Map<String, String> m_additionalParameters = new HashMap<String, String>();
	private Map<String, String> m_basicParameters = new HashMap<String, String>();

	public Parameters() {

	}

	/**
	 * Null array entries are skipped, and a repeated name overwrites the earlier value in its map.
	 */
	public Parameters(WSParameter[] wsParameters) {

		for (int i = 0; i < wsParameters.length; i++) {
			WSParameter wsParameter = wsParameters[i];
			if (wsParameter != null) {
				// Nineteen exact names go to the basic map. "filter", "filtertech" and
				// "j2ee_filter" are matched here, so none of them reaches the filter_ prefix
				// check.
				if (wsParameter.getName().equals(I3_SERVER) || wsParameter.getName().equals(I3_PORT) || wsParameter.getName().equals(REQUEST_ID)
						|| wsParameter.getName().equals(REQUEST) || wsParameter.getName().equals(I3_USER) || wsParameter.getName().equals(I3_USER_ID)
						|| wsParameter.getName().equals(I3_PASSWORD) || wsParameter.getName().equals(INSTANCE) || wsParameter.getName().equals(INSTANCE_ID)
						|| wsParameter.getName().equals(INSTANCE_NAME) || wsParameter.getName().equals(FILTER_TECH) || wsParameter.getName().equals(TECHNOLOGY)
						|| wsParameter.getName().equals(ENV_ID) || wsParameter.getName().equals(PROXY_ID) || wsParameter.getName().equals(APPTIER_ID)
						|| wsParameter.getName().equals(INIT_CONFIG) || wsParameter.getName().equals(FILTER) || wsParameter.getName().equals(DATA_SOURCE)
						|| wsParameter.getName().equals(J2EE_FILTER)) {
					m_basicParameters.put(wsParameter.getName(), wsParameter.getValue());
				} else if (wsParameter.getName().startsWith(FILTER_PREFIX)) {
					m_filters.put(wsParameter.getName(), wsParameter.getValue());
				} else {// not covered filter stuff
					m_additionalParameters.put(wsParameter.getName(), wsParameter.getValue());
				}
			}
		}
	}
	
	public void addGeneralParameter(String key, String value) {
		m_additionalParameters.put(key, value);
	}

	public String getServer() {
		return m_basicParameters.get(I3_SERVER);
	
	}

	public String getDataSource() {
		return m_basicParameters.get(DATA_SOURCE);
	
	}
	public void setDataSource(String dataSourceName) {
		m_basicParameters.put(DATA_SOURCE, dataSourceName);
	}
	
	public void setServer(String Server) {

		m_basicParameters.put(I3_SERVER, Server);
	}

	/**
	 * Returns 0 when the port is absent or not numeric, e.g. "abc" gives 0.
	 */
	public int getPort() {
		try {
			return Integer.valueOf(m_basicParameters.get(I3_PORT));
		} catch (Exception e) {
			return 0;
		}

	}

	public void setPort(int i3Port) {
		m_basicParameters.put(I3_PORT, String.valueOf(i3Port));
	}

	public String getRequestXml() {
		return m_basicParameters.get(REQUEST);
	}

	public void setRequestXml(String request) {

		m_basicParameters.put(REQUEST, request);
	}

	public String getRequestId() {
		return m_basicParameters.get(REQUEST_ID);
	}

	public void setRequestId(String requestId) {

		m_basicParameters.put(REQUEST_ID, requestId);
	}

	public String getI3User() {
		return m_basicParameters.get(I3_USER);
	}

	public void setI3User(String i3User) {

		m_basicParameters.put(I3_USER, i3User);
	}

	public String getloginUserId() {
		return m_basicParameters.get(I3_USER_ID);
	}

	/**
	 * Returns the value previously stored under loginUserId, or null, as Map.put does.
	 */
	public String setloginUserId(String i3UserId) {
		return m_basicParameters.put(I3_USER_ID, i3UserId);
	}

	public String getI3Password() {
		return m_basicParameters.get(I3_PASSWORD);
	}

	public void setI3Password(String i3Password) {

		m_basicParameters.put(I3_PASSWORD, i3Password);
	}

	public String getEnvId() {
		return m_basicParameters.get(ENV_ID);
	}

	public void setEnvId(String envId) {

		m_basicParameters.put(ENV_ID, envId);
	}

	public String getApptierId() {
		return m_basicParameters.get(APPTIER_ID);
	}

	public void setApptierId(String apptierId) {

		m_basicParameters.put(APPTIER_ID, apptierId);
	}

	public String getInstanceId() {
		return m_basicParameters.get(INSTANCE_ID);
	}

	public void setInstanceId(String instanceId) {

		m_basicParameters.put(INSTANCE_ID, instanceId);
	}

	public String getTechnology() {
		return m_basicParameters.get(TECHNOLOGY);
	}

	public void setTechnology(String technology) {

		m_basicParameters.put(TECHNOLOGY, technology);
	}

	public String getFilterTechnology() {
		return m_basicParameters.get(FILTER_TECH);
	}

	public void setFilterTechnology(String filterTechnology) {
		m_basicParameters.put(FILTER_TECH, filterTechnology);
	}

	/**
	 * Returns the internal map itself, so changes made by a caller affect this object.
	 */
	public Map<String, String> getFilters() {
		return m_filters;
	}

	public void setFilters(Map<String, String> filters) {
		this.m_filters = filters;
	}

	public String getProxyId() {
		return m_basicParameters.get(PROXY_ID);
	}

	public void setProxyId(String proxyId) {

		m_basicParameters.put(PROXY_ID, proxyId);
	}

	public Map<String, String> getAdditionalParameters() {
		return m_additionalParameters;
	}

	public void setAdditionalParameters(Map<String, String> additionalParameters) {
		this.m_additionalParameters = additionalParameters;
	}

	public String getInstanceName() {
		return m_basicParameters.get(INSTANCE_NAME);
	}

	public void setInstanceName(String instanceName) {
		m_basicParameters.put(INSTANCE_NAME, instanceName);
	}

	public String getInstance() {

		return m_basicParameters.get(INSTANCE);
	}

	public void setInstance(String instanceName) {
		m_basicParameters.put(INSTANCE, instanceName);
	}

	public String getFilter() {
		return m_basicParameters.get(FILTER);
	}

	public void setFilter(String filter) {
		m_basicParameters.put(FILTER, filter);
	}
	
	public String getJ2eeFilter() {
		return m_basicParameters.get(J2EE_FILTER);
	}

	public void setJ2eeFilter(String j2eefilter) {
		m_basicParameters.put(J2EE_FILTER, j2eefilter);
	}
	
	public String getInit() {
	
		return m_basicParameters.get(INIT_CONFIG);
	}


	public void setInit(String init) {
		m_basicParameters.put(INIT_CONFIG, init);
	}
	
	public Map<String, String> getBasicParameters(){
		return m_basicParameters;
	}
}
