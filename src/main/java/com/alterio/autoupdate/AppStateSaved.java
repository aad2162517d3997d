package com.alterio.autoupdate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Update state kept across launches in sdPath + dirbase + "config/appstate.properties". put
 * changes memory only; refresh writes memory to the file and reset reloads it.
 */
public class AppStateSaved {

	private static final String FILE_NAME = "appstate.properties";
	private static File file;
	private static Properties values = new Properties();

	public static void newInstance(String sdPath, String dirbase) {
		file = new File(sdPath + dirbase + XMLConfig.CONFIG_DIR + File.separator + FILE_NAME);
		reset();
	}

	public static synchronized void put(String key, String value) {
		values.setProperty(key, value);
	}

	public static synchronized void refresh() {
		if (file == null) {
			return;
		}
		file.getParentFile().mkdirs();
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				values.store(out, null);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static synchronized void reset() {
		values = new Properties();
		if (file == null || !file.exists()) {
			return;
		}
		try {
			InputStream in = new FileInputStream(file);
			try {
				values.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static synchronized void deleteAppStateFile() {
		values = new Properties();
		if (file != null) {
			file.delete();
		}
	}

	/**
	 * True when the first launch unpacked the base package (RES_PACKAGE_TYPE is BASE).
	 */
	public static synchronized boolean isWithBaseRes() {
		return "BASE".equals(values.getProperty("RES_PACKAGE_TYPE"));
	}
}
