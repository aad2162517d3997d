/*
 * SAX handler that collects element text into a Properties map keyed by qualified element name.
 * Each start clears the text buffer and records the name, character chunks are appended, and each
 * end stores the trimmed buffer, so a repeated name keeps its last value.
 */
package com.alterio.sdk.util;

import java.util.Properties;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ConfigParser extends DefaultHandler
{
	
	private StringBuffer currentValue = new StringBuffer();
	private Properties props = new Properties();
	private String currentName;
	private String currentSet;

	public void characters(char[] ch, int start, int length)
			throws SAXException {
		currentValue.append(ch, start, length);
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// The buffer is cleared only on element start, so in <a><b>x</b>y</a> b gets x and a gets
		// xy.
		props.put(qName, currentValue.toString().trim());
	}
	
	public String getCurrentName() {
		return currentName;
	}

	public String getCurrentSet() {
		return currentSet;
	}

	public Properties getProps() {
		return props;
	}

	public void setCurrentName(String currentName) {
		this.currentName = currentName;
	}

	public void setCurrentSet(String currentSet) {
		this.currentSet = currentSet;
	}

	public void startElement(String uri, String localName,
			String qName, Attributes atts) throws SAXException {
		currentValue.delete(0, currentValue.length());
		setCurrentName(qName);
	}

}
