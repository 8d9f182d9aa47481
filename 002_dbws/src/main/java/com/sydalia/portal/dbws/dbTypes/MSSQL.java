/*
 * Supplies a SQL Server driver class and URL; the port argument is ignored, and a null or empty
 * instance becomes MSSQLSERVER.
 */
package com.sydalia.portal.dbws.dbTypes;

public class MSSQL extends BaseDBType {

    public MSSQL(){
        _driverName = "com.jnetdirect.jsql.JSQLDriver";
    }

    public String getURL(String host, String port, String dbName, String instance) {
        if (instance == null || instance.equals(""))
            instance = "MSSQLSERVER";
        return "jdbc:JSQLConnect://" + host + "/instanceName=" + instance + "/database=" + dbName + "/iterativeBatching=true";
    }
}
