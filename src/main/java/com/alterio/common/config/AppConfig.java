package com.alterio.common.config;

import java.util.Properties;

/**
 * The values of the version file, kept for the rest of the program.
 */
public class AppConfig {
	private static AppConfig instance;
	private Properties properties = new Properties();

	public static synchronized AppConfig getInstance() {
		if (instance == null) {
			instance = new AppConfig();
		}
		return instance;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	public String getPropertie(String key) {
		return properties.getProperty(key);
	}
}
