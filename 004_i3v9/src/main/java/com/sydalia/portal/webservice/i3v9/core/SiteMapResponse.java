/*
 * Holds a cached site-map reply, the user id from its login and the millisecond time it was
 * stored, which the handler compares against its expiry range; there are no setters.
 */
package com.sydalia.portal.webservice.i3v9.core;

public class SiteMapResponse
{
    private String _envResponse;
    private String _userId;
    private long _time;
    
    public SiteMapResponse(String envResponse, String userId, long time)
    {
        _envResponse = envResponse;
        _userId = userId;
        _time = time;
    }
    
    public String getResponse()
    {
        return _envResponse;
    }
    
    public String getUserId()
    {
        return _userId;
    }
    
    public long getTime()
    {
        return _time;
    }
    
    
    
    
}
