/*
 * Rescales numbers in an insight reply as text: for every field in the init config whose format is
 * listed in InsightFactorFormats, each value between that field's start and end tags is divided by
 * 100 and written back. Fields are handled one at a time, and each pass rebuilds the whole
 * response string, which the next pass splits again. Non-numeric values are copied unchanged, and
 * any error returns the response as it stood after the last completed field.
 */
package com.sydalia.portal.webservice.i3v9.core;

import com.sydalia.portal.webservice.i3v9.WSUtil;

import java.math.BigDecimal;
import java.util.List;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * This class takes care of request for insight.
 */
public class InsightRequestHandler 
{
	/**
	 * Instance of the Logger object.
	 */
	public static final Logger m_logger = Logger.getLogger(InsightRequestHandler.class.getName());
	
	/**
	 * Format insight response
	 * @param strResponse response from i3
	 * @param initConfig init config file
	 * @return formatted response
	 */
	public static String formatInsightResponse(String strResponse, String initConfig)
	{
		try
		{
			Element elmFields = WSUtil.getElementFromString(initConfig);
		
			@SuppressWarnings("unchecked")
			List<Element> fields = elmFields.getChildren("field");
			
			StringBuffer strTmpResponse = new StringBuffer(100);
			
			// Divisor applied to every matching value; for example, 2550 becomes 25.5.
			int intFactor = 100;
			
			for (Element elm : fields )
			{
				String format = elm.getAttributeValue("format");
				
				if (InsightFactorFormats.isIncluded(format))
				{
		            String fieldName = elm.getAttributeValue("id");
		            
		            String startTag = "<"+fieldName+">";
		            String endTag = "</"+fieldName+">";
		            
		            // Split takes a regex; piece 0 is the text before the first start tag and is
		            // kept as is.
		            String[] arrStartTag = strResponse.split(startTag);
		            strTmpResponse.append(arrStartTag[0]);
		            
		            for (int j=1;j<arrStartTag.length;j++)
		            {
		                String[] arrEndTag = arrStartTag[j].split(endTag);
		                String strVal = arrEndTag[0];
		                try
		                {
		                	double doubleVal = Double.parseDouble(arrEndTag[0]);
		                	
		                	// toPlainString keeps the result out of exponent notation.
		                	strVal = BigDecimal.valueOf( doubleVal/intFactor ).toPlainString();
		                }
		                catch (NumberFormatException e)
		                {
		                	//The value was not a number.
		                }
		                strTmpResponse.append(startTag);
		                strTmpResponse.append(strVal);
		                strTmpResponse.append(endTag);
		                strTmpResponse.append(arrEndTag[1]);
		            }
		            
		            strResponse = strTmpResponse.toString();
		            // A fresh buffer lets the next field start from the rewritten response.
		            strTmpResponse = new StringBuffer(100);
				}
			}
			
			return strResponse;
		}
		catch (Exception e)
		{
			m_logger.debug("set_factor"+strResponse);
			
			return strResponse;
		}
		
	}
	
}
