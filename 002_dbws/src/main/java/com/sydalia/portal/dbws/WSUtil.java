package com.sydalia.portal.dbws;

import com.sydalia.portal.wsinterface.WSParameter;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.EscapeStrategy;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class WSUtil{
    // how to get path of webapps folder?
    // Add a property to task?
    public static String strWebappsPath;
    static {
        String dir = System.getProperty("user.dir");
        if (dir.endsWith("/bin") || dir.endsWith("\\bin")) {
          dir = dir.substring(0, dir.length() - 4);
        }
        strWebappsPath = dir + "/webapps";
    }



    public static class EnhancedEscapeStrategy implements EscapeStrategy
    {
        public boolean shouldEscape(char ch)
        {          
            // escape the registered sign
            if (ch== 174)
                return true;       
            return false;                        
        }
    }

    /**
     * Converts the element to a compact string, with double quotes replaced by single quotes.
     * @param elxRoot element to convert
     * @return the string, or an empty string on error
     */

    public static String getStringFromElement(Element elxRoot){
        String ret = "";
        try{
            Format format = Format.getCompactFormat()         ;
            format.setEscapeStrategy(new EnhancedEscapeStrategy());
            XMLOutputter outputter = new XMLOutputter(format);
            return outputter.outputString(elxRoot).replaceAll("\"", "'");

        }catch(Exception e){
        }
        return ret;
    }
    /**
     * Parses the string and returns its root element (org.jdom.Element).
     * @param strXml string to convert
     * @return the root element, or null if the string can't be parsed
     */

    public static Element getElementFromString(String strXml) {
        try{        
            Document doc = createBuilder().build(new StringReader(strXml));
            return doc.getRootElement();

        }catch(Exception e){
            return null;
        }
    }

    public static void printXmlElementToLog(Element xml){
        try{   		

            Format format =Format.getPrettyFormat();

            XMLOutputter outputter = new XMLOutputter(format);
        }catch(Exception e){
        }
    }

    public static void printXmlElementToLog(String strXml){
      try{
        Document doc = createBuilder().build(new StringReader(strXml));

        Element element = doc.getRootElement();

        printXmlElementToLog(element);
      }catch(Exception e){        
      }
    }

    // parser that doesn't resolve external entities or load external DTDs
    private static SAXBuilder createBuilder() {
        SAXBuilder builder = new SAXBuilder();
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return builder;
    }

    public static String WSParametersToString(WSParameter[] params) {
        StringBuffer retStr = new StringBuffer();
        for (int i=0;i<params.length;i++) {
            retStr.append(params[i].toString() + ". ");
        }        
        return retStr.toString();            
    }    
    
    public static WSParameter[] getParameterArrayFromMap(Map map)
    {
		WSParameter[] arr = new WSParameter[map.size()];
		Set set = map.keySet();
		Iterator iter = set.iterator();
		int i=0;
		while (iter.hasNext())
		{
			String key = (String) iter.next();
			String value = ((String[]) map.get(key))[0];
			WSParameter p = new WSParameter(key, value);
			arr[i] = p;
			i++;			
		}
    	return arr;
    }
    
    public static Map getMapFromParameterArray(WSParameter[] arr)
    {
    	Map map = new HashMap();
    	if (arr == null)
    		return map;
    	
    	for (int i=0;i<arr.length;i++)
    	{
    		WSParameter cur = arr[i];
			map.put(cur.getName(), cur.getValue());
    	}
    	return map;
    }
}
