/*
 * Builds a download's side file as a "download" element that carries the id, name, save path,
 * length and thread count, with one url and an empty pieces list. It writes the file and wraps it
 * in Config. loadConfig rereads such a file by its own path.
 */
package com.alterio.autoupdate;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Makes and loads the "_config" side file of a download, which Config reads and updates.
 */
public class ConfigFactory {

	/**
	 * Returns null when there is no file at path.
	 */
	public static Config loadConfig(String path) throws Exception {
		// A missing file yields null, and a malformed one an exception from XmlOper.
		if (!new File(path).exists()) {
			return null;
		}
		return new Config(XmlOper.getDocument(path), path);
	}

	public static Config createConfig(String taskid, String name, String url, String save,
			long length, int threads) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement("download");
		root.setAttribute("id", taskid);
		root.setAttribute("name", name);
		root.setAttribute("save", save);
		root.setAttribute("length", String.valueOf(length));
		root.setAttribute("threads", String.valueOf(threads));
		doc.appendChild(root);
		Element urls = doc.createElement("urls");
		Element src = doc.createElement("url");
		src.setAttribute("src", url);
		urls.appendChild(src);
		root.appendChild(urls);
		root.appendChild(doc.createElement("pieces"));
		// The side file sits beside the target, e.g. save "game.zip" gives "game.zip_config".
		String path = save + "_config";
		XmlOper.saveDocument(doc, path);
		return new Config(doc, path);
	}
}
