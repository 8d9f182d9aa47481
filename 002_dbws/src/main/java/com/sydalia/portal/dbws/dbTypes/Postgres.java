/*
 * Supplies the PostgreSQL driver and builds host:port/dbName URLs; the instance argument is not
 * used.
 */
package com.sydalia.portal.dbws.dbTypes;

public class Postgres extends BaseDBType {

    public Postgres(){
        _driverName = "org.postgresql.Driver";
    }

    public String getURL(String host, String port, String dbName, String instance) {
        return "jdbc:postgresql://" + host + ":" + port + "/" + dbName;
    }
}
