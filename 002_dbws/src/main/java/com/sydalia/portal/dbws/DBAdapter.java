/*
 * Runs one read-only SQL query for a web-service call and returns its rows as XML. sdsGetData
 * turns the parameters into a map and checks each required value in a fixed order. It also
 * decrypts the password, sets a default row cap and passes everything to sendAndReceive.
 * sendAndReceive loads the driver, opens a read-only connection, runs the statement and gives each
 * failing stage its own error code. XMLfromRS and getNextRowElement write each row as a row
 * element.
 */
package com.sydalia.portal.dbws;

import com.sydalia.portal.wsinterface.GenericWS;
import com.sydalia.portal.wsinterface.WSParameter;
import com.sydalia.portal.wsinterface.WSResponse;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.exception.PssInternalException;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.Element;

/**
 * This is main class for DBAdapter WebService.
 */
public class DBAdapter extends GenericWS {
	protected static final Logger m_loggerDBAdapter = Logger.getLogger(DBAdapter.class.getName());
	/**
	 * The constructor always overwrites this initial true; Boolean.parseBoolean(null) is false, so
	 * the flag ends up false unless the property says "true".
	 */
	private boolean m_bDebug = true;

	/**
	 * this is the constructor for DBAdapter.
	 * initialize all the common variables
	 */
	public DBAdapter() {
		InputStream inStream = null;
		Properties props = new Properties();

		try{
			String dir = System.getProperty("user.dir");
			// A working directory such as "/opt/server/bin" loses its last four characters and
			// becomes "/opt/server", so the file is read from
			// "/opt/server/webapps/DBAdapter/WEB-INF/DBAdapter.properties".
			if (dir.endsWith("/bin") || dir.endsWith("\\bin")) {
				dir = dir.substring(0, dir.length() - 4);
			}
			dir = dir + "/webapps/DBAdapter/WEB-INF/";
			inStream = new FileInputStream(new File(dir + "DBAdapter.properties"));
			if ( inStream != null ) {
				props.load(inStream);
				inStream.close();
			}
		}catch(Exception ex){
			//do nothing
		}
		
		// If the file can't be opened or loaded, the exception is swallowed and props stays empty,
		// so this is null.
		String debug = props.getProperty("DB.debug");
		m_bDebug = Boolean.parseBoolean(debug);

	}

	public WSResponse sdsGetData(
		String strRequest,
		WSParameter[] params)
		throws RemoteException {

		WSResponse res = null;
		// A null params array gives an empty map, so the first check below fails with
		// noDriverName; if a name is repeated, the later value replaces the earlier one.
		Map map = WSUtil.getMapFromParameterArray(params);
		String driverName = (String) map.get("driverName");
		// The checks run in a fixed order, so the first missing or empty parameter decides the
		// error code returned.
		if (driverName == null || driverName.equals(""))
		{
			res = new WSResponse("dbAdapter.error.noDriverName", null);
			return res;

		}

		String connectionString = (String) map.get("connectionString");
		if (connectionString == null || connectionString.equals(""))
		{
			res = new WSResponse("dbAdapter.error.noConnectionString", null);
			return res;

		}

		String user = (String) map.get("user");
		if (user == null || user.equals(""))
		{
			res = new WSResponse("dbAdapter.error.noUser", null);
			return res;
		}

		// This must be present even when credentials are used; only the exact value "true" chooses
		// the URL-only connection later.
		String useWinAuthentication = (String) map.get("use_win_authentication");
		if (useWinAuthentication == null || useWinAuthentication.equals(""))
		{
			res = new WSResponse("dbAdapter.error.noUseWinAuthentication", null);
			return res;
		}

		
		
		
//		Password
		String password = (String) map.get("password");
		// A password is required even when Windows authentication is chosen; a decryption failure
		// is also reported as noPassword.
		if (password == null || password.equals(""))
		{
			res = new WSResponse("dbAdapter.error.noPassword", null);
			return res;
		} else {
            try {
                I3Encrypt encrypt = new I3Encrypt();
                password = encrypt.decryptI3Internal(password);
            }
            catch (PssInternalException ex) {
                m_loggerDBAdapter.error("Error decrypting the password", ex);
				res = new WSResponse("dbAdapter.error.noPassword", null);
				return res;
            }
        }

		String statement = (String) map.get("statement");
		if (statement == null || statement.equals(""))
		{
			res = new WSResponse("dbAdapter.error.noStatement", null);
			return res;		
		}
		String lowerCaseStatement = statement.toLowerCase();
		// Only the prefix is checked, without regard to case, so "SELECT" and "With" pass, while "
		// select" with a leading space is rejected.
		if (lowerCaseStatement.startsWith("select")==false && lowerCaseStatement.startsWith("with")==false)
		{
			res = new WSResponse("dbAdapter.error.invalidStatement", null);
			return res;		
		}		
		
		String maxRows = (String) map.get("maxRows");
		if (maxRows == null || maxRows.equals("")) {
			maxRows = "1000";
		}
		int intMaxRows;
		try {
			// A value like "10a" gives invalidMaxRows; "0" or a negative number parses, and
			// XMLfromRS then writes an empty rowset with code "0".
			intMaxRows = Integer.parseInt(maxRows);
		} catch (NumberFormatException ex) {
			res = new WSResponse("dbAdapter.error.invalidMaxRows", null);
			return res;
		}


		res =
			sendAndReceive(
				driverName,
				connectionString,
				user,
				password,
				statement,
				intMaxRows,
				m_bDebug, 
				useWinAuthentication);
		return res;
		
		
	}

	/**
	 * Each stage has its own catch that sets an error code and returns early; the finally block
	 * still closes whatever was opened.
	 */
	private static WSResponse sendAndReceive(
		String driverName,
		String url,
		String userName,
		String password,
		String statement,
		int intMaxRows,
		boolean bDebug,
		String useWinAuthentication) {

		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		
		// The empty error code stays as it is only when the statement yields no result set.
		WSResponse res = new WSResponse("", null);		

		String errorCode = "0";

		try {

			try
			{
				// Loading the class lets the driver register itself with DriverManager before
				// getConnection is called.
				Class.forName(driverName);          
							
			}
			catch (Exception ex)
			{
				res.setErrorCode("dbAdapter.error.loadDriver");
				m_loggerDBAdapter.debug(ex);	
				return res; 
			}
			
			try
			{
				// The comparison is case-sensitive, so "TRUE" still connects with user name and
				// password.
				if (useWinAuthentication.equals("true"))
					conn = DriverManager.getConnection(url);		
				else
					conn = DriverManager.getConnection(url, userName,password);					
				// the statement runs in a read-only transaction: it can't change data
				conn.setAutoCommit(false);
				conn.setReadOnly(true);
			}
			catch (Exception ex)
			{
				res.setErrorCode("dbAdapter.error.getConnection");
				m_loggerDBAdapter.debug(ex);	
				return res;					
			}
			
			boolean isNotUpdate;
			try
			{
				stmt = conn.createStatement();
				stmt.setFetchSize(100);
				isNotUpdate = stmt.execute(statement);
			}
			catch (Exception ex)
			{
				res.setErrorCode("dbAdapter.error.execute");	
				m_loggerDBAdapter.debug(ex);	
				return res;					
			}		

			// execute returns false when the first result is an update count or there is no
			// result; the response then has an empty code and no body.
			if(!isNotUpdate) {
				return res;				
			}
			rs = stmt.getResultSet();

			// isBeforeFirst is false for an empty result set, which is reported as noDataFound
			// rather than as an empty rowset.
			if (rs != null && rs.isBeforeFirst()) {
				//string out xml data
				StringBuffer outxml = XMLfromRS(rs, intMaxRows, bDebug);
				res.setErrorCode(errorCode);
				res.setResponse(outxml.toString());
				m_loggerDBAdapter.debug("DBAdapter response: " +
				outxml.toString());
			} else {
				// no data found for this query;
				res.setErrorCode("dbAdapter.error.noDataFound");								
			}
		} catch (Exception ex) {
			// This catches errors from getResultSet, isBeforeFirst and XMLfromRS, which wraps
			// every row failure as an SQLException.
			res.setErrorCode("dbAdapter.error.execute");
			m_loggerDBAdapter.debug(ex);
		} finally {
			// Resources close in reverse order of opening, and each close error is ignored so that
			// one failure doesn't skip the rest.
			if(rs != null){
				try {
					rs.close();
				} catch(SQLException ignore){}
			}
			if(stmt != null){
				try {
					stmt.close();
				} catch(SQLException ignore){}
			}
			if(conn != null){
				try {
					conn.close();
				} catch(SQLException ignore){}
			}		
			rs = null;
			stmt = null;
			conn = null;
		}
		return res;
	}

	//end of sendAndReceive

	private static StringBuffer XMLfromRS(
		ResultSet rs,
		int intMaxRows,
		boolean bDebug)
		throws SQLException {

		ResultSetMetaData rsmd = null;
		StringBuffer oXML = new StringBuffer();

		rsmd = rs.getMetaData();
		int columns = rsmd.getColumnCount();
		// currentRow takes the old value of rows, so the first row gets rownum 1, the second 2,
		// and so on.
		int rows = 1;

		oXML.append("<rowsets>");
		oXML.append("<rowset>");
		Element currRow = null;
		int currentRow = 0;

		try {
			// rs.next() runs before the cap check; with intMaxRows 2, rows 1 and 2 are written,
			// then the cursor moves to a third row that is never written.
			while (rs.next() && currentRow < intMaxRows) {
				currRow = getNextRowElement(rs, rsmd, columns);
				currentRow = rows++;
				currRow.setAttribute(
					new Attribute("rownum", String.valueOf(currentRow)));
				oXML.append(new XMLPrinter(currRow).toString());
			}
		}
		catch (Throwable t) {
			// currentRow changes only after a row element is built, so a failure in
			// getNextRowElement reports the previous row's number.
			m_loggerDBAdapter.debug("DBAdapter: Error in row " + currentRow);
			m_loggerDBAdapter.debug("Error in row: " + currentRow);
			m_loggerDBAdapter.debug(t);
			throw new SQLException("Error in row " + currentRow, t);
		}

		oXML.append("</rowset>");
		oXML.append("</rowsets>");
		return oXML;
	} //End:: XMLfromRS()

	/**
	 * Each column becomes a child named by its label, with getString text and a type attribute
	 * holding the java.sql.Types code, such as 12 for VARCHAR; a label that isn't a legal XML name
	 * makes the Element constructor throw.
	 */
	private static Element getNextRowElement(
		ResultSet rs,
		ResultSetMetaData resultSetMetaData,
		int numCols)
		throws SQLException {

		Element rowHeader = new Element("row");
		for (int colNum = 1; colNum <= numCols; colNum++) {
			Element column =
				new Element(resultSetMetaData.getColumnLabel(colNum));
			column.setText(rs.getString(colNum));
			column.setAttribute(
				"type",
				String.valueOf(resultSetMetaData.getColumnType(colNum)));
			rowHeader.addContent(column);
		}
		return rowHeader;
	} // end getNextRowElement
}
