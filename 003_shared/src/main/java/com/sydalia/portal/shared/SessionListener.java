/*
 * Keeps one directory per HTTP session under the servlet container's home: each new session gets a
 * folder named by its session ID, and that folder is removed recursively when the session ends.
 */
package com.sydalia.portal.shared;

import java.io.File;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class SessionListener implements HttpSessionListener{
	private static final String STR_ABS_SERVER_PATH = System.getProperty("catalina.home");
	private static final String STR_WEB_APP_PATH = STR_ABS_SERVER_PATH + "/webapps";
	private static final String STR_ABS_SESSION_DIR_PATH = STR_WEB_APP_PATH + "/framework/sessions";
	
	public SessionListener() {
		super();
	}
	
	public void sessionCreated(HttpSessionEvent se) {
		createSessionFolder(se.getSession().getId());
	}
	
	public void sessionDestroyed(HttpSessionEvent se) {
		deleteSessionFolder(se.getSession().getId());
	}
	
	public static void createSessionFolder(String strSessionID) {
		File fileSessions = new File(STR_ABS_SESSION_DIR_PATH);
		
		if (!fileSessions.exists())
			fileSessions.mkdirs();
		
		// mkdirs creates any missing parents; this check skips the session folder if the base
		// directory still could not be made.
		if (fileSessions.exists()) {
			String strSessionFolder = STR_ABS_SESSION_DIR_PATH + File.separator + strSessionID;
			File folderSession = new File(strSessionFolder);
			folderSession.mkdirs();
		}
	}
	
	public static void deleteSessionFolder(String strSessionID) {
		String strSessionFolder = STR_ABS_SESSION_DIR_PATH + File.separator + strSessionID;
		File folderSession = new File(strSessionFolder);
		deleteDirectory(folderSession);
	}
	
	// A path that does not exist counts as already deleted.
	private static boolean deleteDirectory(File path) {
		if( path.exists() ) {
			File[] files = path.listFiles();
			// Children go first because File.delete removes only empty directories; their results
			// are ignored, so only the final delete decides the return value.
			for(int i=0; i<files.length; i++) {
				if(files[i].isDirectory()) {
					deleteDirectory(files[i]);
				}
				else {
					files[i].delete();
				}
			}
			return( path.delete() );
		}
		return true;
	}
	
}
