/*
 * Downloads the XML at url with caching off and identity encoding requested, and streams it
 * through one SAX pass into a ConfigParser. getProps then returns that handler's properties. The
 * handler is created once per ParseXML, so a second parse feeds the same object.
 */
package com.alterio.sdk.util;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

import javax.xml.parsers.SAXParserFactory;

/**
 * Fetches an XML file and keeps each element's text by element name (ConfigParser).
 */
public class ParseXML {
	private ConfigParser handler = new ConfigParser();

	public void parse(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestProperty("Accept-Encoding", "identity");
		connection.setUseCaches(false);
		InputStream in = connection.getInputStream();
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(in, handler);
		} finally {
			in.close();
		}
	}

	public Properties getProps() {
		return handler.getProps();
	}
}
