package com.sydalia.portal.webservice.i3v9.core;

import com.sydalia.portal.shared.FileIO;
import com.sydalia.portal.shared.Util;
import com.sydalia.portal.webservice.i3v9.Parameters;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Request processor.
*/
public class RequestProcessor
{
    /**
     * Instance of the Logger object.
     */
    public static final Logger m_logger = Logger.getLogger(RequestProcessor.class.getName());
    
    /**
     * Folder in which the mapping files are resides.
     */
    public static final String REQUESTS_FOLDER = "../config/requests/";
    
    
    
    /**
     * Returns the request
     * @param requestName Request name to read
     * @return Request
     * @throws I3V9AdapterException Error getting request
     */
    public static String getRequest(String requestName)
        throws I3V9AdapterException
    {
        try
        {
            // Reads <requestName>.xml from the requests folder; an IOException is rethrown with
            // the request name.
            return FileIO.read(Util.getFilePath(REQUESTS_FOLDER+requestName+".xml"));
        }
        catch (IOException e)
        {
            throw new I3V9AdapterException("Unexpected error reading '"+requestName+"'", e);
        }
    }
    
    /**
     * This function sets all the parameters for a request.
     * @param requestName Request name
     * @param parameters Values to parameters in the request
     * @return String
     * @throws I3V9AdapterException Error getting request
     */
    public static String getRequest(String requestName, Parameters parameters)
            throws I3V9AdapterException
    {
        String request = getRequest(requestName);
        return replaceParameters(request, parameters);
    }
    
    
    
    /**
     * This function sets all the parameters for an API.
     * @param request request xml
     * @param parameters Values to parameters in the request
     * @return String
     */
    public static String replaceParameters(String request, Parameters parameters)
    {
        // Placeholders are written as !~name!~; after splitting, odd indexes hold names and even
        // indexes the literal text between them, e.g. "a!~x!~b" gives a, x, b.
        String[] arrString = request.split("!~");
        StringBuffer api = new StringBuffer();
        api.append(arrString[0]);
        
        for (int i=1; i<arrString.length; i+=2)
        {
            String argument = arrString[i]; 
            
            // This name is filled from the apptierId value.
            if ("apptierIdInProxy".equals(argument))
            {
                argument = "apptierId";
            }
            
            // Basic parameters win over additional ones with the same name.
            String paramVal = parameters.getBasicParameters().get(argument);
            if (paramVal == null)
            {
                paramVal = parameters.getAdditionalParameters().get(argument);
                if(paramVal==null){
                    m_logger.debug("cannot_translate_parameter"+argument);
                    // An unknown name makes the whole result null rather than leaving the
                    // placeholder in place.
                    return null;
                }
            }
            api.append(paramVal);
            api.append(arrString[i+1]);
        }
        
        return api.toString();
    }
    
}
