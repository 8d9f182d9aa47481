package com.sydalia.portal.dbws;

import java.io.IOException;
import java.io.OutputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 *  A utility class to simplify the printing of xml nodes and documents to a stream.
 */
public class XMLPrinter
{
	// Cannnot have the Element and Document at the same time
	private Element m_element = null;
	private Document m_document = null;
	private Format m_format = Format.getPrettyFormat();

	/**
	 *  Constructor.
	 */
	public XMLPrinter(Element element)
	{
		m_element = element;
	}

	public XMLPrinter(Document document)
	{
		m_document = document;
	}

	public void setFormat(Format format)
	{
		m_format = format;
	}

	private XMLOutputter getOutputter() {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		try {
			// Construct the XMLOutputter with this class's class loader
			Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
			return new XMLOutputter(m_format);
		}
		finally {
			// Reset the class loader
			Thread.currentThread().setContextClassLoader(loader);
		}
	}

	/**
	 *  Prints to to System.out
	 */
	public void print() throws Exception
	{
		print(System.out);
	}

	/**
	 *  Prints to the specific OutputStream
	 */
	public void print(OutputStream out) throws IOException
	{
		if (m_document != null)
			getOutputter().output(m_document, out);
		else
			getOutputter().output(m_element, out);
	}

	public String toString()
	{
		String result;
		if (m_document != null)
			result = getOutputter().outputString(m_document);
		else
			result = getOutputter().outputString(m_element);
		return result;
	}
}
