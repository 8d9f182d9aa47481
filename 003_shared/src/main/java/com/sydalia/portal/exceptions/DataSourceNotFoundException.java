package com.sydalia.portal.exceptions;

/**
 * An adapter, or a data source of an adapter, that is not configured.
 */
public class DataSourceNotFoundException extends Exception {
	private static final long serialVersionUID = 1L;

	public DataSourceNotFoundException(String message) {
		super(message);
	}
}
