package com.cylatra.tm;

import static org.junit.Assert.assertEquals;

import java.util.TreeMap;

import org.ini4j.Ini;
import org.junit.Test;

import com.cylatra.tm.enex.pt.PowerTermExtractor;
import com.cylatra.tm.enex.pt.PowerTermNLPSetting;

public class TextMinerTest {

	@Test
	public void extractsPowerTerms() throws Exception {
		Ini config = new Ini();
		config.put("PowerTerm", "StopWordTable", "./conf/stopword.txt");
		PowerTermNLPSetting setting = new PowerTermNLPSetting(config);
		setting.loadNLPTables();

		// "one" occurs once, below the default min_keyword_score of 2. 宏達電下半年 holds 宏達電下半
		// with the same count; 宏達電 also stands alone. The stop word 的 cuts 的股價 down to 股價.
		TreeMap<String, Integer> expected = new TreeMap<String, Integer>();
		expected.put("htc", 2);
		expected.put("宏達電", 3);
		expected.put("宏達電下半年", 2);
		expected.put("股價", 2);
		assertEquals(expected, new PowerTermExtractor(setting)
				.extract("HTC htc One 5G 2013。宏達電下半年營收，宏達電下半年獲利，宏達電的股價，台積電的股價"));
	}

	@Test
	public void hashesNullAsTheEmptyFingerPrint() throws Exception {
		assertEquals("37a6259cc0c1dae299a7866489dff0bd", new MD5Parser().getMD5(null));
	}
}
