package com.sydalia.portal.webservice.i3v9.core;

/**
 * I3V9AdapterException class.
 */
public class I3V9AdapterException extends Exception
{
    /** Default serial version UID */
    private static final long serialVersionUID = 1L;
	/**
	 * Custom exception class for adapter
	 * @param message Message to throw
	 * @param e Cause exception
	 */
    public I3V9AdapterException(String message, Throwable e)
    {
        super(message, e);
    }

	/**
	 * Used when there is no underlying exception to chain; the cause stays null.
	 */
	public I3V9AdapterException(String message)
	{
		super(message);
	}
}
