package com.sydalia.portal.webservice.i3v9.core;

import com.sydalia.portal.shared.Util;
import com.sydalia.portal.webservice.i3v9.I3PortalRequest;
import com.sydalia.portal.webservice.i3v9.Parameters;
import com.sydalia.portal.webservice.i3v9.WSUtil;
import com.sydalia.portal.wsinterface.WSResponse;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jdom.filter.ElementFilter;

/**
 * Fetches the i3 site map once per server, port, user and password, caches the raw response, and
 * builds env, apptier or instance rows from it.
 */
public class SiteMapRequestHandler
{
    /**
     * Instance of the Logger object.
     */
    public static final Logger m_logger = Logger.getLogger(SiteMapRequestHandler.class.getName());
    
    private static Map<String, SiteMapResponse> _hashEnvResponse = new ConcurrentHashMap<String, SiteMapResponse> ();    
    
    /**
     * Cache lifetime: 10*1000*60 = 600,000 ms, i.e. ten minutes.
     */
    private static long EXPIRATION_RANGE = 10*1000*60;
    
    
    /**
     * getSiteMapResponse function.
     * This function returns the site map response.
     * @param parameters Request parameters
     * @param strRequest Request to i3
     * @return String with formatted site map response.
     * @throws I3V9AdapterException Error getting response
     */
    public static String getSiteMapResponse(Parameters parameters, String strRequest)
        throws I3V9AdapterException
    {
        String userId = null;
        
        // The cache key joins server, port, user and password, so each credential set has its own
        // entry.
        String key = parameters.getServer() + parameters.getPort() + parameters.getI3User() + parameters.getI3Password();
        
        SiteMapResponse singleEnvRes = _hashEnvResponse.get(key);
            
        if (singleEnvRes == null)
        {
            // First request for this key: check that the data source is primary and log in to get
            // a user id.
            userId = verifyIsMainAndLogin(parameters);
            m_logger.debug("userId_key"+userId);
        }
        else
        {
            // check time duration
            if (System.currentTimeMillis() - singleEnvRes.getTime() <= EXPIRATION_RANGE)
            {
                return formatSiteMapResponse(parameters, singleEnvRes.getResponse());
            }
            
            // An expired entry keeps its user id, so no new login or primary check is made before
            // refetching.
            userId = singleEnvRes.getUserId();
        }
    
        parameters.setloginUserId(userId);
        WSResponse res = I3PortalRequest.sendAndReceive(strRequest, parameters); // call API
        
        // An error reply is not cached, and drops the entry, so that the next request logs in again.
        if (!res.getErrorCode().equals(I3PortalRequest.I3_OK_RETURN_CODE))
        {
            _hashEnvResponse.remove(key);
            throw new I3V9AdapterException(res.getErrorCode());
        }
        
        // The timestamp is taken after the call returns, so the ten minutes count from the
        // refetch.
        singleEnvRes = new SiteMapResponse(res.getResponse(), userId, new Date().getTime());
        
        // insert for the entry (server:port:user:password)
        _hashEnvResponse.put(key, singleEnvRes);
        
        return formatSiteMapResponse(parameters, singleEnvRes.getResponse());
    }
    
    /**
     * This function verifies that the data source is the primary one, and returns the user_id.
     * @param parameters Request parameters
     * @return String with user id if successfull.
     * @throws I3V9AdapterException Error verifying data source is primary.
     */
    public static String verifyIsMainAndLogin(Parameters parameters)
            throws I3V9AdapterException
    {
        // The primary check runs before login, so a non-primary source is never logged into.
        if (!verifyIsI3Main(parameters.getServer(), parameters.getPort(),
                parameters.getI3User(), parameters.getI3Password(), parameters.getDataSource()))
        {
            throw new I3V9AdapterException(WSUtil.getMessageFromResource("data_source_not_primary"));
        }
        
        String loginRes = sendLoginRequest(parameters.getServer(), parameters.getPort(),
                parameters.getI3User(), parameters.getI3Password(), parameters.getDataSource());
        
        try
        {
            // Takes the text between the first USER_ID tags; a missing tag or a null response ends
            // here as cannot_retrieve_userID.
            return loginRes.split("<USER_ID>")[1].split("</USER_ID>")[0];
        }
        catch (Exception e)
        {
            throw new I3V9AdapterException(WSUtil.getMessageFromResource("cannot_retrieve_userID"));
        }
    }
    
    /**
     * Logs into i3 using specific credentials and configuration file details.
     * Returns the login response.
     * @param server Server name
     * @param port Server port name
     * @param userName User name to connect to i3 with
     * @param password Password to connect to i3 with
     * @param dataSourceName Data source name
     * @return login response
     * @throws I3V9AdapterException Error while sending login request
     */
    private static String sendLoginRequest(String server, int port, String userName,
            String password, String dataSourceName)
                throws I3V9AdapterException
    {
        Parameters parameters = new Parameters();
        parameters.addGeneralParameter("userName", WSUtil.escapeXml(userName));
        parameters.addGeneralParameter("password", WSUtil.escapeXml(password));
        String loginRequest = RequestProcessor.getRequest("login",parameters);
        
        WSResponse res = I3PortalRequest.sendAndReceive(loginRequest, server, port, dataSourceName);
        
        // Only this error code is reported as a login failure; other errors return their body to
        // the caller.
        if (res.getErrorCode().equals("i3.error.11204"))
        {
            throw new I3V9AdapterException(WSUtil.getMessageFromResource(
                    "cannot_log_into_i3", new String[] {dataSourceName} ));
        }
        
        return res.getResponse();
    }
    
    /**
     * This function verifies that the data source is the primary one.
     * @param server Server name
     * @param port Server port name
     * @param userName User name to connect to i3 with
     * @param password Password to connect to i3 with
     * @param dataSourceName Data source name
     * @return Boolean
     * @throws I3V9AdapterException Error verifying data source is primary.
     */
    private static boolean verifyIsI3Main(String server, int port, String userName, String password,
            String dataSourceName)
        throws I3V9AdapterException
    {
    	
        String isMainInstallationRequest = RequestProcessor.getRequest(
                "getMainInstallation");
        WSResponse wsResponse = I3PortalRequest.sendAndReceive(isMainInstallationRequest,
        		server, port, dataSourceName);
        
        // Any error code other than "0" aborts with the response text.
        if (!wsResponse.getErrorCode().equals(I3PortalRequest.I3_OK_RETURN_CODE))
        {
            throw new I3V9AdapterException("Error retiving main indication - "+wsResponse.getResponse());
        }
        
        Element installations = WSUtil.getElementFromString(wsResponse.getResponse());
        String affectedRows = installations.getChild("rowset").getChild("rowset-info")
                .getChildText("affected-rows");
        
        // Only the text "0" means not primary; any other count, or a missing affected-rows
        // element, counts as primary.
        if ("0".equals(affectedRows))
        {
            return false;
        }
        
        return true;        
    }
    
    /**
     * Builds the rows for the requested level (env, apptier or instance) from the site map response.
     * @param parameters Request parameters
     * @param origRes original response
     * @return Formatted response
     * @throws I3V9AdapterException Error formatting site map response
     */
    public static String formatSiteMapResponse(Parameters parameters, String origRes)
            throws I3V9AdapterException
    {
        Element rows = WSUtil.getElementFromString("<rows></rows>");
        Element elemResponse = WSUtil.getElementFromString(origRes);
        
        @SuppressWarnings("unchecked")
        ElementFilter filter = new ElementFilter("environment");
        // The same iterator serves all branches; request ids are distinct, so at most one branch
        // consumes it.
        Iterator<Element> iterEnv =  elemResponse.getDescendants(filter);
        
        if ("env".equals(parameters.getRequestId()))
        {
            while (iterEnv.hasNext())
            {
                Element elemEnv = iterEnv.next();

                List<Element> apptiers = elemEnv.getChild("app-tiers").getChildren("app-tier");

                // A null technology means no filter.
                if ((parameters.getTechnology() != null) && (!isTechIncluded(apptiers, parameters.getTechnology()) ))
                {
                    continue;
                }

                Element row = new Element("row");
                // Children are cloned because a JDOM element may have only one parent.
                row.addContent((Element) elemEnv.getChild("ENV_ID").clone());
                row.addContent((Element) elemEnv.getChild("ENV_NAME").clone());
                row.addContent((Element) elemEnv.getChild("PROXY_ID").clone());    

                rows.addContent(row);
            }
            
            // Only the env level treats an empty result as an error; apptier and instance may
            // return an empty rows element.
            if (rows.getChildren().size() == 0)
            {
                throw new I3V9AdapterException(WSUtil.getMessageFromResource(
                        "data_source_not_include_AppTier"));
            }
        }
        
        
        if ("apptier".equals(parameters.getRequestId()))
        {
            while (iterEnv.hasNext())
            {
                Element elemEnv = iterEnv.next();

                // Only the first environment with this ENV_ID is used; the break below stops the
                // search.
                if (elemEnv.getChildText("ENV_ID").equals(parameters.getEnvId()))
                {
                    List<Element> apptiers = elemEnv.getChild("app-tiers").getChildren("app-tier");

                    for (int i=0; i<apptiers.size(); i++)
                    {
                        Element apptier = apptiers.get(i);
                        // Technology is compared exactly here; the "*" wildcard of isTechIncluded
                        // is not applied.
                        if( (parameters.getTechnology() != null) && !apptier.getChildText("APPTIER_TECHNOLOGY").equals(parameters.getTechnology()))
                        {
                            continue;
                        }

                        Element row = new Element("row");
                        row.addContent((Element) apptier.getChild("APPTIER_ID").clone());
                        row.addContent((Element) apptier.getChild("APPTIER_NAME").clone());
                        rows.addContent(row);    
                    }
                    break;
                }
            }    
        }
        if ("instance".equals(parameters.getRequestId()))
        {
            while (iterEnv.hasNext())
            {
                Element elemEnv = iterEnv.next();

                if (elemEnv.getChildText("ENV_ID").equals(parameters.getEnvId()))
                {                    
                    List<Element> apptiers = elemEnv.getChild("app-tiers").getChildren("app-tier");
                    for (int i=0; i<apptiers.size(); i++)
                    {
                        Element apptier = apptiers.get(i);
                        if (apptier.getChildText("APPTIER_ID").equals(parameters.getApptierId()))
                        {
                            Element instancesElement = apptier.getChild("instances");
                            List<Element> instances = instancesElement.getChildren("instance");

                            for (int j=0; j<instances.size(); j++)
                            {
                                Element instance = instances.get(j);

                                Element row = new Element("row");
                                
                                //add display
                                Element display = new Element("display");
                                // Display text is the name followed by the server, e.g. "inst1
                                // (host1)".
                                display.setText(instance.getChild("INSTANCE_NAME").getText()+
                                        " ("+instance.getChild("INSTANCE_SERVER_NAME").getText()+")");
                                row.addContent(display);                                
                                
                                //instance
                                Element instanceIdElement = new Element("INSTANCE_ID");
                                // The row's INSTANCE_ID carries the proxy id; the main id moves to
                                // INSTANCE_ID_IN_MAIN.
                                instanceIdElement.setText(instance.getChild("INSTANCE_ID_IN_PROXY").getText());
                                row.addContent(instanceIdElement);
                                row.addContent((Element) instance.getChild("INSTANCE_NAME").clone());
                                
                                Element instanceIdInMainElement = new Element("INSTANCE_ID_IN_MAIN");
                                instanceIdInMainElement.setText(instance.getChild("INSTANCE_ID").getText());
                                row.addContent(instanceIdInMainElement);
                                
                                rows.addContent(row);    
                            }
                            break;
                        }
                    }
                    break;
                }
            }    
        }
        
        // convert row to string
        return Util.getStringFromElement(rows);
    }

    /**
     * Validates whether site contains desired technology/
     * @param apptiers App tiers of the current site
     * @param tech Current technology
     * @return boolean value is site contains requested technology
     */
    private static boolean isTechIncluded(List<Element> apptiers, String tech)
    {
        for (Element apptier:apptiers)
        {
            // "*" matches any environment with at least one app tier; an environment with none
            // never matches.
            if (apptier.getChildText("APPTIER_TECHNOLOGY").equals(tech) || "*".equals(tech) )
            {
                return true;
            }
        }
        
        return false;
    }
}
