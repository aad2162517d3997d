/*
 * Wraps a parsed XML document that describes one download, together with the path of its file. The
 * getters read attributes of the root element: id, length, name, save and threads. getURLs() reads
 * the src attribute of each url inside the first urls element. loadPieces() parses the file again,
 * replaces the held document and reads each piece as start, pos and end. savePieces() merges
 * pieces into that document by their start value and writes it back to configPath. Parse and save
 * errors are swallowed.
 */
package com.alterio.autoupdate;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 下载配置文件项
 */
public class Config {
	private Document doc;
	private String configPath;

	public Config(Document doc, String configPath) {
		this.doc = doc;
		this.configPath = configPath;
	}

	public boolean delete() {
		return new File(configPath).delete();
	}

	public String getConfigPath() {
		return configPath;
	}

	/**
	 * 获取下载文件ID
	 */
	public String getId() {
		return doc.getDocumentElement().getAttribute("id");
	}

	/**
	 * 获取下载文件大小
	 */
	public long getLength() {
		// DOM getAttribute returns "" for a missing attribute, so Long.valueOf throws
		// NumberFormatException here; getThreads() does the same.
		return Long.valueOf(doc.getDocumentElement().getAttribute("length"));
	}

	/**
	 * 获取下载文件名
	 */
	public String getName() {
		return doc.getDocumentElement().getAttribute("name");
	}

	/**
	 * 获取下载文件保存位置
	 */
	public String getSave() {
		return doc.getDocumentElement().getAttribute("save");
	}

	/**
	 * 获取使用线程数
	 */
	public int getThreads() {
		int i = Integer.valueOf(doc.getDocumentElement().getAttribute(
				"threads"));
		// Only negative counts are raised to 1; a count of 0 is returned as it is.
		if (i < 0)
			i = 1;
		return i;
	}

	/**
	 * 获得下载URL列表
	 */
	public List<String> getURLs() {
		List<String> urls = new ArrayList<String>();
		// getElementsByTagName searches all descendants, and item(0) is null when no urls element
		// exists, so the cast and the next call need one to be present.
		Element node = (Element) doc.getDocumentElement()
				.getElementsByTagName("urls").item(0);
		NodeList nodes = node.getElementsByTagName("url");
		int count = nodes.getLength();
		for (int i = 0; i < count; i++) {
			Element child = (Element) nodes.item(i);
			urls.add(child.getAttribute("src"));
		}
		return urls;
	}

	/**
	 * 加载文件片段信息
	 */
	public List<Piece> loadPieces() {
		List<Piece> list = new ArrayList<Piece>();
		try {
			// The held document is replaced before the pieces are read, so later savePieces()
			// calls write into the freshly parsed tree.
			doc = XmlOper.getDocument(configPath);
			Element node = (Element) doc.getDocumentElement()
					.getElementsByTagName("pieces").item(0);
			NodeList nodes = node.getElementsByTagName("piece");
			int count = nodes.getLength();
			for (int i = 0; i < count; i++) {
				Element child = (Element) nodes.item(i);
				int start = Integer.valueOf(child.getAttribute("start"));
				int pos = Integer.valueOf(child.getAttribute("pos"));
				int end = Integer.valueOf(child.getAttribute("end"));
				list.add(new Piece(start, pos, end));
			}
		} catch (Exception e) {
		}

		return list;
	}

	/**
	 * 保存文件片段信息
	 */
	public void savePieces(Vector<Piece> pieces) {
		// Locks this object so that concurrent calls cannot interleave their edits and file
		// writes.
		synchronized (this) {
			Node node = doc.getDocumentElement()
					.getElementsByTagName("pieces").item(0);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element current = (Element) node;
				NodeList nl = current.getElementsByTagName("piece");
				if (nl.getLength() <= 0) {
					for (Piece piece : pieces) {
						// 在配置文件不存在这个片段信息，添加片段信息
						Element p = doc.createElement("piece");
						p.setAttribute("start", String.valueOf(piece.getStart()));
						p.setAttribute("pos", String.valueOf(piece.getPos()));
						p.setAttribute("end", String.valueOf(piece.getEnd()));
						current.appendChild(p);
					}
				} else {
					// New elements are collected and appended after the scan. The NodeList is
					// live, and count is fixed, so pieces added during this call are never
					// compared. Example: stored starts 0 and 100, incoming 0, 100 and 200: two are
					// updated and one is appended.
					List<Element> l = new ArrayList<Element>();
					int count = nl.getLength();
					for (Piece piece : pieces) {
						boolean isExist = false;
						for (int i = 0; i < count; i++) {
							Element child = (Element) nl.item(i);
							if (child.getAttribute("start").equals(
									String.valueOf(piece.getStart()))) {
								child.setAttribute("pos",
										String.valueOf(piece.getPos()));
								child.setAttribute("end",
										String.valueOf(piece.getEnd()));
								isExist = true;
								break;
							}
						}
						if (!isExist) {
							Element p = doc.createElement("piece");
							p.setAttribute("start", String.valueOf(piece.getStart()));
							p.setAttribute("pos", String.valueOf(piece.getPos()));
							p.setAttribute("end", String.valueOf(piece.getEnd()));
							l.add(p);
						}
					}
					for (Element e : l) {
						current.appendChild(e);
					}
				}
				try {
					// A failed write leaves the changes only in memory.
					XmlOper.saveDocument(doc, configPath);
				} catch (Exception e) {
				}
			}
		}
	}

}
