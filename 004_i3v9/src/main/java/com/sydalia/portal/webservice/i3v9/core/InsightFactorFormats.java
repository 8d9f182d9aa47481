/*
 * Holds a fixed set of format names and answers whether a given format is one of them, by checking
 * that a lookup returns non-null.
 */
package com.sydalia.portal.webservice.i3v9.core;

import java.util.HashMap;

public class InsightFactorFormats {
	
	
	private static HashMap<String, String> _map = new HashMap<String, String> ();
	static
	{
		_map.put("avgDuration-HH:MI:SS.TTT","");
		_map.put("percentageFloat","");
		_map.put("byteFloat","");
		_map.put("byteFloat1Digit","");
		_map.put("numberFloat","");
	}
	

	public static boolean isIncluded(String format)
	{
		// A null or unlisted format gets null here and so returns false.
		if (_map.get(format) == null)
		{
			return false;
		}
		return true;
		
	}
}
