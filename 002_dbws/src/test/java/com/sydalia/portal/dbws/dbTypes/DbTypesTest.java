/*
 * Checks the driver class and the JDBC URL that each database type builds from host, port,
 * database and instance name. For MSSQL the port does not appear in the URL, and an empty instance
 * name gives MSSQLSERVER.
 */
package com.sydalia.portal.dbws.dbTypes;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DbTypesTest {

	@Test
	public void driversAndUrls() {
		BaseDBType postgres = new Postgres();
		assertEquals("org.postgresql.Driver", postgres.getDriverName());
		assertEquals("jdbc:postgresql://db:5432/portal", postgres.getURL("db", "5432", "portal", null));
		BaseDBType mssql = new MSSQL();
		assertEquals("com.jnetdirect.jsql.JSQLDriver", mssql.getDriverName());
		assertEquals("jdbc:JSQLConnect://db/instanceName=MSSQLSERVER/database=portal/iterativeBatching=true",
				mssql.getURL("db", "1433", "portal", ""));
		assertEquals("jdbc:JSQLConnect://db/instanceName=SQL1/database=portal/iterativeBatching=true",
				mssql.getURL("db", "1433", "portal", "SQL1"));
	}
}
