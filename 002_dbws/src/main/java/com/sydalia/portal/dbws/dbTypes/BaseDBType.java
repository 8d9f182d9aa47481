/*
 * Subclasses set the JDBC driver class name and build connection URLs from host details.
 */
package com.sydalia.portal.dbws.dbTypes;

abstract public class BaseDBType {

    protected String _driverName;

    public String getDriverName() {
        return _driverName;
    }

    abstract public String getURL(String host, String port, String dbName, String instance);

}
