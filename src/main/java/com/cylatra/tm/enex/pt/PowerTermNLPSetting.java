package com.cylatra.tm.enex.pt;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Locale;

import org.ini4j.Ini;

/**
 * The settings of PowerTermExtractor: the [PowerTerm] section of the config and its NLP tables.
 */
public class PowerTermNLPSetting {

	// terms that score below this are left out
	public int min_keyword_score = 2;

	HashSet<String> stopWords = new HashSet<String>();
	int maxStopWordLength = 0;

	private Ini config;

	public PowerTermNLPSetting(Ini config) {
		this.config = config;
	}

	/**
	 * Loads the stop word table named by StopWordTable: UTF-8, one stop word a line.
	 */
	public void loadNLPTables() throws Exception {
		String stopWordTable = config.get("PowerTerm", "StopWordTable");
		for (String line : Files.readAllLines(Paths.get(stopWordTable), StandardCharsets.UTF_8)) {
			String word = line.trim().toLowerCase(Locale.ROOT);
			if (word.length() > 0) {
				stopWords.add(word);
				maxStopWordLength = Math.max(maxStopWordLength, word.length());
			}
		}
	}
}
