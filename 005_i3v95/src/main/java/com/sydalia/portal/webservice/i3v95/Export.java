package com.sydalia.portal.webservice.i3v95;

import com.sydalia.portal.exceptions.DataSourceNotFoundException;
import com.sydalia.portal.shared.Util;
import com.sydalia.portal.shared.communication.AdaptersUtil;
import com.sydalia.portal.shared.communication.I3DataSource;
import com.sydalia.portal.webservice.i3v9.Parameters;
import com.sydalia.portal.webservice.i3v9.WSUtil;
import com.sydalia.portal.webservice.i3v95.core.I3V95AdapterException;
import com.sydalia.portal.wsinterface.WSParameter;
import com.sydalia.portal.wsinterface.WSResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.output.DOMOutputter;

/**
 * Export servlet creates an HTTP request to get the CSV from the instance list report in Insight.
 */
public class Export  extends HttpServlet {
	public static final Logger m_loggerExport = Logger.getLogger(Export.class
			.getName());

	/**
	 * Builds an XML request from the query parameters, sends it to the i3v95 data source and
	 * streams the reply back as a CSV attachment transformed by style.xsl. Invalid parameters are
	 * only logged, so the client gets an empty body; any other failure answers status 500.
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		
		//Retrieving all parameters
		String strClass = req.getParameter("class");
		String strClassValue = req.getParameter("value");
		String strStatus = req.getParameter("status");
		String strDate = req.getParameter("date");
		String strGMTDate = req.getParameter("gmtDate");
		// class, value, status, date and gmtDate must be non-null and non-empty. gmtDate is the
		// value sent in the request, while date is used only in the file name.
		if(!"".equals(strClass) && (strClass != null) &&
		   !"".equals(strClassValue) && (strClassValue != null) &&
		   !"".equals(strStatus) && (strStatus != null) &&
		   !"".equals(strDate) && (strDate != null) &&
		   !"".equals(strGMTDate) && (strGMTDate != null)){
			try {
			
				//Creating and setting the XML request based on the parameters.
				String strXML = "<root name=\"GUI\" product=\"IN\" code=\"in-main-routing\" " +
								"timeout=\"300\">"+
								"<original-message-code routing=\"IN\">in-infra" +
								"</original-message-code>"+
								"<request id=\"0\" desc=\"get excel report\">"+
								"<Ops-Dashboard command=\"getExcelReport\">"+
								"<classification-table>"+WSUtil.escapeXml(strClass)+"</classification-table>"+
								"<classification-value>"+WSUtil.escapeXml(strClassValue)+"</classification-value>"+
								"<date>"+WSUtil.escapeXml(strGMTDate)+"</date>"+
								"<status>"+WSUtil.escapeXml(strStatus)+"</status>"+
								"</Ops-Dashboard>"+
								"</request>"+
								"</root>";
				
				//Setting the variables to call the the WS
				String dataSource = "i3v95";
				String strDSName = "Precise v9.5";
				Map<String,String[]> dSParameterMap = new HashMap<String,String[]>();
				String[] precise_adapters = {dataSource};
				List<I3DataSource> listDataSource = AdaptersUtil.getDataSourcesForAllAdapters(precise_adapters);
				// Only the first data source registered for the i3v95 adapter is queried, whatever
				// name was set above.
				strDSName = listDataSource.get(0).getName();    
				
				Map<String,String[]> parameterMap = AdaptersUtil.getDataSourceParameters(dataSource, strDSName);
				// Only these four connection parameters are passed on; any other setting of the
				// data source is dropped.
				dSParameterMap.put("i3Password", parameterMap.get("i3Password"));
				dSParameterMap.put("i3Port", parameterMap.get("i3Port"));
				dSParameterMap.put("i3Server", parameterMap.get("i3Server"));
				dSParameterMap.put("i3User", parameterMap.get("i3User"));
			
				WSParameter[] parsArr = Util.getParameterArrayFromMap(dSParameterMap);
				Parameters param = new Parameters(parsArr);
			
				//Getting the WS response
				WSResponse wsResponse = I3PortalRequest
						.sendAndReceive(strXML,param);

				Element elmnt = Util.getElementFromString(wsResponse.getResponse());
				// The reply must contain rowset/rowset-info/affected-rows, and that value must
				// parse as an integer.
				String strAffectedRows = elmnt.getChild("rowset").getChild("rowset-info").getChild("affected-rows").getValue();
				
				if(Integer.valueOf(strAffectedRows) != 0 && wsResponse != null){
					
					//Converting the Jdom document to W3C document to be usable by Transformer
					Document doc =  elmnt.getDocument();
					DOMOutputter domOutputter = new DOMOutputter();
					// JAXP's DOMSource needs a W3C DOM, so the JDOM document is converted first.
					org.w3c.dom.Document w3CDoc = domOutputter.output(doc);
					// style.xsl is loaded from the classpath, relative to this class's package.
					StreamSource stylesource = new StreamSource(this.getClass().getResourceAsStream("style.xsl"));
				
					//Preparing streams and buffers needed for output response.
					OutputStream out = res.getOutputStream();
					Transformer transformer = TransformerFactory.newInstance().newTransformer(stylesource);
					stylesource.getInputStream().close();
					Source source = new DOMSource(w3CDoc);
					// The CSV is buffered, so the content type and headers are set only after the
					// transform has succeeded. A failing transform answers status 500 instead.
					StringWriter sw = new StringWriter();
					Result result = new StreamResult(sw);
					
					//Applying the xsl and converting transforming the contents into a CSV file. 
					transformer.transform(source, result);
					
					//Setting the servlet response to a CSV file.
					res.setContentType("text/csv");
					// The file name joins the four validated parameters. For example, class "a",
					// value "b", status "c" and date "d" give InstanceList_a_b_c_d.csv. Quotes,
					// backslashes and control characters become "_".
					res.setHeader("Content-Disposition", "attachment; filename=\"" + ("InstanceList_"+strClass+"_"
					+strClassValue+"_"+strStatus+"_"+strDate+".csv").replaceAll("[\"\\\\\\p{Cntrl}]", "_")+"\"");
					// getBytes() uses the platform default charset, and the content type names
					// none.
					out.write(sw.toString().getBytes());
					out.flush();
				}
	 
			  } catch (TransformerConfigurationException tce) {
				// Each of these handlers logs and answers status 500.
				m_loggerExport.error(tce.getMessage());
				res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			 
			  } catch (TransformerFactoryConfigurationError tfe) {
				m_loggerExport.error(tfe.getMessage());
				res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			 
			  } catch (TransformerException te) {
				m_loggerExport.error(te.getMessage());
				res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			  } catch (I3V95AdapterException e) {
				  m_loggerExport.error(e.getMessage());
				  res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			  } catch (DataSourceNotFoundException e) {
				  m_loggerExport.error(e.getMessage());
				  res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			  } catch (JDOMException e) {
				  m_loggerExport.error(e.getMessage());
				  res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			  }
			
		}else{
			m_loggerExport.error("Invalid Parameters in the request url");
		}
	}
}
