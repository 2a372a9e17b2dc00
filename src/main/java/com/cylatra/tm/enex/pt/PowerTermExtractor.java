package com.cylatra.tm.enex.pt;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pulls the power terms out of a text: its English words, and the longest strings that repeat in
 * its Chinese text. A term's score is its count.
 */
public class PowerTermExtractor {

	// a run of ASCII letters and digits with at least one letter
	private static final Pattern ENGLISH_TERM = Pattern.compile("[a-z0-9]*[a-z][a-z0-9]*");

	private PowerTermNLPSetting setting;

	public PowerTermExtractor(PowerTermNLPSetting setting) {
		this.setting = setting;
	}

	/**
	 * Gives each power term of the text with its count, in term order. Terms that score below
	 * min_keyword_score are left out.
	 */
	public TreeMap<String, Integer> extract(String text) {
		text = text.toLowerCase(Locale.ROOT);
		TreeMap<String, Integer> terms = new TreeMap<String, Integer>();

		Matcher english = ENGLISH_TERM.matcher(text);
		while (english.find())
			terms.merge(english.group(), 1, Integer::sum);

		// The Han text is cut at every other character and at every stop word.
		String hanText = text.replaceAll("\\P{IsHan}", " ");
		StringBuilder cut = new StringBuilder();
		for (int i = 0; i < hanText.length(); i++) {
			int stopWord = stopWordAt(hanText, i);
			if (stopWord > 0) {
				cut.append(' ');
				i += stopWord - 1;
			} else
				cut.append(hanText.charAt(i));
		}

		// Every string of 2 to 8 characters in what is left, with its count.
		HashMap<String, Integer> counts = new HashMap<String, Integer>();
		for (String fragment : cut.toString().split(" +"))
			for (int i = 0; i < fragment.length(); i++)
				for (int j = i + 2; j <= Math.min(i + 8, fragment.length()); j++)
					counts.merge(fragment.substring(i, j), 1, Integer::sum);

		// A string that repeats is a candidate. A candidate held by a longer one with the same
		// count occurs only inside it, and is dropped.
		HashSet<String> dropped = new HashSet<String>();
		for (Map.Entry<String, Integer> candidate : counts.entrySet()) {
			String longer = candidate.getKey();
			if (candidate.getValue() < 2)
				continue;
			for (int i = 0; i < longer.length(); i++)
				for (int j = i + 2; j <= longer.length(); j++)
					if (j - i < longer.length() && candidate.getValue().equals(counts.get(longer.substring(i, j))))
						dropped.add(longer.substring(i, j));
		}
		for (Map.Entry<String, Integer> candidate : counts.entrySet())
			if (candidate.getValue() >= 2 && !dropped.contains(candidate.getKey()))
				terms.put(candidate.getKey(), candidate.getValue());

		terms.values().removeIf(count -> count < setting.min_keyword_score);
		return terms;
	}

	/**
	 * The length of the longest stop word that starts at index i of the text, 0 if none does.
	 */
	private int stopWordAt(String text, int i) {
		for (int length = Math.min(setting.maxStopWordLength, text.length() - i); length > 0; length--)
			if (setting.stopWords.contains(text.substring(i, i + length)))
				return length;
		return 0;
	}
}
