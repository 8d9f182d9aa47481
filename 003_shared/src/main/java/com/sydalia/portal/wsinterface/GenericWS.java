package com.sydalia.portal.wsinterface;

import java.rmi.RemoteException;

/**
 * Base of the portal's web services: the contract that each adapter publishes over SOAP.
 */
public abstract class GenericWS {

	/**
	 * Answers a request of the portal.
	 * @param strRequest the request (for the i3 adapters, the request XML)
	 * @param params the request's parameters
	 * @return the error code ("0" when all went well) and the response
	 */
	public abstract WSResponse sdsGetData(String strRequest, WSParameter[] params) throws RemoteException;
}
