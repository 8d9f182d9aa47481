/*
 * Answers site-map requests for the i3 v9.5 adapter from a static cache shared by all callers and
 * keyed by server, port, user and password. A missing entry triggers the primary check and login.
 * An entry at most ten minutes old is formatted without contacting the server, and an older one
 * reuses its user id and refetches. Each fresh reply replaces the entry, an error reply removes
 * it, and formatting is handed to the i3v9 handler.
 */
package com.sydalia.portal.webservice.i3v95.core;

import com.sydalia.portal.webservice.i3v9.Parameters;
import com.sydalia.portal.webservice.i3v9.WSUtil;
import com.sydalia.portal.webservice.i3v9.core.I3V9AdapterException;
import com.sydalia.portal.webservice.i3v9.core.RequestProcessor;
import com.sydalia.portal.webservice.i3v9.core.SiteMapResponse;
import com.sydalia.portal.webservice.i3v95.I3PortalRequest;
import com.sydalia.portal.wsinterface.WSResponse;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * The i3v9 site map handler's work through the i3 suite (v9.5): the site map is fetched once per
 * server, port, user and password, cached for ten minutes, and formatted by the i3v9 handler.
 */
public class SiteMapRequestHandler
{
    public static final Logger m_logger = Logger.getLogger(SiteMapRequestHandler.class.getName());

    /**
     * A ConcurrentHashMap, since concurrent requests read and replace entries; each entry holds
     * the raw reply, the user id and the time it was stored.
     */
    private static Map<String, SiteMapResponse> _hashEnvResponse = new ConcurrentHashMap<String, SiteMapResponse> ();

    /**
     * In milliseconds: 10*1000*60 = 600000, ten minutes.
     */
    private static long EXPIRATION_RANGE = 10*1000*60;

    public static String getSiteMapResponse(Parameters parameters, String strRequest)
        throws I3V95AdapterException
    {
        String userId = null;
        // Plain concatenation with no separator: server "host", port 8080, user "admin" and
        // password "pw" give "host8080adminpw".
        String key = parameters.getServer() + parameters.getPort() + parameters.getI3User() + parameters.getI3Password();
        SiteMapResponse singleEnvRes = _hashEnvResponse.get(key);

        if (singleEnvRes == null)
        {
            userId = verifyIsMainAndLogin(parameters);
            m_logger.debug("userId_key"+userId);
        }
        else
        {
            // An entry stored 300000 ms ago is served from the cache; one stored 700000 ms ago
            // falls through to a refetch with its saved user id.
            if (System.currentTimeMillis() - singleEnvRes.getTime() <= EXPIRATION_RANGE)
            {
                return formatSiteMapResponse(parameters, singleEnvRes.getResponse());
            }
            userId = singleEnvRes.getUserId();
        }

        // On the stale path the id comes from the cache, so no new login is made before the
        // refetch.
        parameters.setloginUserId(userId);
        WSResponse res = I3PortalRequest.sendAndReceive(strRequest, parameters);
        if (!res.getErrorCode().equals(I3PortalRequest.I3_OK_RETURN_CODE))
        {
            // Dropping the entry makes the next call go through verifyIsMainAndLogin again.
            _hashEnvResponse.remove(key);
            throw new I3V95AdapterException(res.getErrorCode());
        }
        singleEnvRes = new SiteMapResponse(res.getResponse(), userId, new Date().getTime());
        _hashEnvResponse.put(key, singleEnvRes);

        return formatSiteMapResponse(parameters, singleEnvRes.getResponse());
    }

    /**
     * Verifies that the data source is the primary one, logs in and returns the user id.
     */
    public static String verifyIsMainAndLogin(Parameters parameters)
            throws I3V95AdapterException
    {
        String server = parameters.getServer();
        int port = parameters.getPort();
        String dataSourceName = parameters.getDataSource();

        // The primary check uses a template with no parameters and is sent by server, port and
        // data source, before any login.
        WSResponse wsResponse = I3PortalRequest.sendAndReceive(getRequest("getMainInstallation", new Parameters()),
                server, port, dataSourceName);
        if (!wsResponse.getErrorCode().equals(I3PortalRequest.I3_OK_RETURN_CODE))
        {
            throw new I3V95AdapterException("Error retiving main indication - "+wsResponse.getResponse());
        }
        Element installations = WSUtil.getElementFromString(wsResponse.getResponse());
        // A reply counting zero affected rows means this installation is not the primary one.
        if ("0".equals(installations.getChild("rowset").getChild("rowset-info").getChildText("affected-rows")))
        {
            throw new I3V95AdapterException(WSUtil.getMessageFromResource("data_source_not_primary"));
        }

        Parameters loginParameters = new Parameters();
        // User and password are XML-escaped because they are placed inside the login request XML,
        // where a password such as a&b would otherwise break it.
        loginParameters.addGeneralParameter("userName", WSUtil.escapeXml(parameters.getI3User()));
        loginParameters.addGeneralParameter("password", WSUtil.escapeXml(parameters.getI3Password()));
        WSResponse res = I3PortalRequest.sendAndReceive(getRequest("login", loginParameters), server, port, dataSourceName);
        // Only this error code maps to cannot_log_into_i3; other failures reach the extraction
        // below.
        if (res.getErrorCode().equals("i3.error.11204"))
        {
            throw new I3V95AdapterException(WSUtil.getMessageFromResource(
                    "cannot_log_into_i3", new String[] {dataSourceName} ));
        }

        try
        {
            // Takes the text between the first USER_ID tags, e.g. 1001 from
            // <row><USER_ID>1001</USER_ID></row>; a reply without the tag, or a null reply, throws
            // here and becomes cannot_retrieve_userID.
            return res.getResponse().split("<USER_ID>")[1].split("</USER_ID>")[0];
        }
        catch (Exception e)
        {
            throw new I3V95AdapterException(WSUtil.getMessageFromResource("cannot_retrieve_userID"));
        }
    }

    private static String getRequest(String requestName, Parameters parameters)
            throws I3V95AdapterException
    {
        try
        {
            return RequestProcessor.getRequest(requestName, parameters);
        }
        catch (I3V9AdapterException e)
        {
            throw new I3V95AdapterException(e.getMessage(), e);
        }
    }

    private static String formatSiteMapResponse(Parameters parameters, String origRes)
            throws I3V95AdapterException
    {
        try
        {
            return com.sydalia.portal.webservice.i3v9.core.SiteMapRequestHandler.formatSiteMapResponse(parameters, origRes);
        }
        catch (I3V9AdapterException e)
        {
            throw new I3V95AdapterException(e.getMessage(), e);
        }
    }
}
