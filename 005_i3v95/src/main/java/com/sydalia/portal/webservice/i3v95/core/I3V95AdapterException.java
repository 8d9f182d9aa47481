/*
 * Checked exception of the i3 v9.5 code, carrying a message and optionally a cause, such as a
 * wrapped I3V9AdapterException.
 */
package com.sydalia.portal.webservice.i3v95.core;

/**
 * I3V95AdapterException class.
 */
public class I3V95AdapterException extends Exception
{
    /** Default serial version UID */
    private static final long serialVersionUID = 1L;

    public I3V95AdapterException(String message, Throwable e)
    {
        super(message, e);
    }

    public I3V95AdapterException(String message)
    {
        super(message);
    }
}
