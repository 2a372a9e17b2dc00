package com.cylatra.tm.core;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.ini4j.Ini;

/**
 * Reads an ini file, as UTF-8, and gives its values by section and key.
 */
public class INIReader {

	private Ini config;

	public INIReader(String iniFilePath) throws Exception {
		config = new Ini();
		try (Reader reader = new InputStreamReader(new FileInputStream(iniFilePath), StandardCharsets.UTF_8)) {
			config.load(reader);
		}
	}

	/**
	 * Null where the section or the key is missing.
	 */
	public String getValue(String section, String key) {
		return config.get(section, key);
	}

	public Ini getConfig() {
		return config;
	}
}
