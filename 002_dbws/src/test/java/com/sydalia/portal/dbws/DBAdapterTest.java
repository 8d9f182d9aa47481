/*
 * Integration tests of DBAdapter.sdsGetData against a live PostgreSQL server, whose connection
 * comes from system properties with local defaults. A table dbadapter_test with two rows is
 * recreated before the tests and dropped after them. Every call sends the full set of parameters
 * built by params, and the tests change one of them at a time to reach each error code, with "0"
 * answered on success together with a rowsets XML.
 */
package com.sydalia.portal.dbws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sydalia.portal.dbws.dbTypes.Postgres;
import com.sydalia.portal.wsinterface.WSParameter;
import com.sydalia.portal.wsinterface.WSResponse;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs DBAdapter against PostgreSQL: db.host, db.port, db.name, db.user and db.password (system
 * properties) default to the server that .ci/run starts.
 */
public class DBAdapterTest {
	private static final String URL = new Postgres().getURL(System.getProperty("db.host", "127.0.0.1"),
			System.getProperty("db.port", "5432"), System.getProperty("db.name", "postgres"), null);
	private static final String USER = System.getProperty("db.user", "postgres");
	private static final String PASSWORD = System.getProperty("db.password", "postgres");

	@BeforeClass
	public static void createTable() throws Exception {
		try (Connection conn = DriverManager.getConnection(URL, USER, PASSWORD); Statement stmt = conn.createStatement()) {
			// Dropping first lets a run start cleanly after an earlier run that did not reach
			// dropTable.
			stmt.execute("drop table if exists dbadapter_test");
			stmt.execute("create table dbadapter_test (id integer, name varchar(20))");
			stmt.execute("insert into dbadapter_test values (1, 'one'), (2, 'two')");
		}
	}

	@AfterClass
	public static void dropTable() throws Exception {
		try (Connection conn = DriverManager.getConnection(URL, USER, PASSWORD); Statement stmt = conn.createStatement()) {
			stmt.execute("drop table dbadapter_test");
		}
	}

	private static Map<String, String> params(String statement) {
		// A LinkedHashMap keeps insertion order, so the WSParameter array that call builds lists
		// the parameters in this order.
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("driverName", "org.postgresql.Driver");
		map.put("connectionString", URL);
		map.put("user", USER);
		map.put("use_win_authentication", "false");
		// The adapter takes the password Base64-encoded; a value that is not valid Base64 is
		// answered as noPassword, as parametersAreChecked shows.
		map.put("password", Base64.getEncoder().encodeToString(PASSWORD.getBytes()));
		map.put("statement", statement);
		return map;
	}

	private static WSResponse call(Map<String, String> map) throws Exception {
		List<WSParameter> list = new ArrayList<WSParameter>();
		for (Map.Entry<String, String> e : map.entrySet()) {
			list.add(new WSParameter(e.getKey(), e.getValue()));
		}
		return new DBAdapter().sdsGetData("", list.toArray(new WSParameter[0]));
	}

	@Test
	public void selectAnswersRowsWithRownumAndTypes() throws Exception {
		WSResponse res = call(params("SELECT id, name FROM dbadapter_test ORDER BY id"));
		assertEquals("0", res.getErrorCode());
		// Whitespace between tags is removed so that the adapter's indented XML compares equal to
		// the one-line expectation.
		String xml = res.getResponse().replaceAll(">\\s+<", "><");
		assertEquals("<rowsets><rowset><row rownum=\"1\"><id type=\"4\">1</id><name type=\"12\">one</name></row>"
				+ "<row rownum=\"2\"><id type=\"4\">2</id><name type=\"12\">two</name></row></rowset></rowsets>", xml);
	}

	@Test
	public void maxRowsCutsTheRows() throws Exception {
		// A statement starting with WITH passes the adapter's statement check, unlike the DELETE
		// that parametersAreChecked sees rejected.
		Map<String, String> map = params("with t as (select * from dbadapter_test) select name from t order by id");
		map.put("maxRows", "1");
		String xml = call(map).getResponse();
		assertTrue(xml, xml.contains("rownum=\"1\""));
		assertFalse(xml, xml.contains("rownum=\"2\""));
	}

	@Test
	public void parametersAreChecked() throws Exception {
		String[][] missing = { { "driverName", "dbAdapter.error.noDriverName" },
				{ "connectionString", "dbAdapter.error.noConnectionString" }, { "user", "dbAdapter.error.noUser" },
				{ "use_win_authentication", "dbAdapter.error.noUseWinAuthentication" },
				{ "password", "dbAdapter.error.noPassword" }, { "statement", "dbAdapter.error.noStatement" } };
		for (String[] m : missing) {
			// Each round starts from a full map and removes one parameter, so each error code is
			// tied to exactly that missing parameter.
			Map<String, String> map = params("select 1");
			map.remove(m[0]);
			assertEquals(m[0], m[1], call(map).getErrorCode());
		}
		assertEquals("dbAdapter.error.invalidStatement", call(params("delete from dbadapter_test")).getErrorCode());
		Map<String, String> map = params("select 1");
		map.put("password", "not encrypted!");
		assertEquals("dbAdapter.error.noPassword", call(map).getErrorCode());
	}

	@Test
	public void failuresAnswerTheirCodes() throws Exception {
		Map<String, String> map = params("select 1");
		map.put("password", Base64.getEncoder().encodeToString("wrong".getBytes()));
		assertEquals("dbAdapter.error.getConnection", call(map).getErrorCode());
		map = params("select 1");
		map.put("driverName", "no.such.Driver");
		assertEquals("dbAdapter.error.loadDriver", call(map).getErrorCode());
		// A statement naming a missing table gets past the parameter and statement checks and
		// fails only when executed.
		assertEquals("dbAdapter.error.execute", call(params("select * from no_such_table")).getErrorCode());
		assertEquals("dbAdapter.error.execute", call(params("select 1")).getErrorCode());
		// An insert wrapped in WITH ... SELECT is also answered with the execute code; the
		// noDataFound check for id 3 below then also shows that no row 3 was left behind.
		assertEquals("dbAdapter.error.execute",
				call(params("with t as (insert into dbadapter_test values (3, 'three') returning id) select id from t")).getErrorCode());
		assertEquals("dbAdapter.error.noDataFound", call(params("select * from dbadapter_test where id = 3")).getErrorCode());
	}
}
