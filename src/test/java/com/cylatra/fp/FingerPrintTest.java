package com.cylatra.fp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.bwaldvogel.mongo.MongoServer;
import mongo.MongoStandIn;

public class FingerPrintTest {

	private static final String DOC = "Seeds hold power terms. Power terms come from the text of a document. "
			+ "The document text gives its seed, and the seed gives its fingerprint. A fingerprint names similar documents.";
	// the last sentence changed: fingerprint and a drop to one occurrence, so the seed differs
	private static final String CHANGED = "Seeds hold power terms. Power terms come from the text of a document. "
			+ "The document text gives its seed, and the seed gives its fingerprint. Readers compare documents quickly.";
	/**
	 * Its repeated words, cats and mice, share no term with DOC, so it must get a seed of its own.
	 */
	private static final String UNRELATED = "Cats chase mice, cats nap, and mice hide.";

	private static MongoServer server;
	private static String port;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void start() {
		server = new MongoServer(new MongoStandIn("fp", "secret"));
		port = String.valueOf(server.bind().getPort());
	}

	@AfterClass
	public static void stop() {
		server.shutdownNow();
	}

	private String writeIni(String keys) throws Exception {
		File ini = folder.newFile("TextMiner.ini");
		// The keys passed in land inside [FingerPrint], so each must end with a newline before
		// [PowerTerm] starts.
		Files.write(ini.toPath(), ("[FingerPrint]\nSeedDBIP=127.0.0.1\nSeedDBPORT=" + port
				+ "\nSeedDBAccount=fp\nSeedDBPassword=secret\nSeedDBName=fingerprint\nSeedDBTableName=seed\n" + keys
				+ "[PowerTerm]\nStopWordTable=./conf/stopword.txt\n").getBytes(StandardCharsets.UTF_8));
		return ini.getPath();
	}

	@Test
	public void fingerPrintsDocuments() throws Exception {
		FingerPrintSetting setting = new FingerPrintSetting(writeIni("minthreshold=7\nmaxthreshold=10\nNumofCompareThread=4\n"));
		try {
			// The store outlives each test, so the seed collection is emptied before any counting.
			FingerPrintSetting.mongoDb.Clear("seed");
			FingerPrint fingerPrint = new FingerPrint(setting);

			String first = fingerPrint.extractByText(DOC);
			assertTrue(first.matches("[0-9a-f]{32}"));
			assertEquals(first, fingerPrint.extractByText(DOC));
			// The changed text still matches the stored seed: it gets the same fingerprint and
			// adds no seed.
			assertEquals(first, fingerPrint.extractByText(CHANGED));
			assertEquals("1", FingerPrintSetting.mongoDb.SelectAll("seed"));

			assertNotEquals(first, fingerPrint.extractByText(UNRELATED));
			assertEquals("2", FingerPrintSetting.mongoDb.SelectAll("seed"));

			// Digits and signs hold no English term, which needs a letter, and no Han text, so
			// there is no power term; the result equals MD5Parser's hash of a null text.
			assertEquals("37a6259cc0c1dae299a7866489dff0bd", fingerPrint.extractByText("2013, 100%!"));
			assertEquals("No power term; FingerPrint: 37a6259cc0c1dae299a7866489dff0bd", fingerPrint.getFingerPrintPath());
		} finally {
			setting.close();
		}
	}

	@Test
	public void loadsSettingsAndWarnsOfBadKeys() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		FingerPrintSetting setting;
		try {
			setting = new FingerPrintSetting(writeIni("minthreshold=seven\nmaxthreshold=10\n"));
		} finally {
			System.setOut(out);
		}
		setting.close();

		assertEquals(port, setting.seedDbPort);
		assertEquals("seed", setting.seedDbTableName);
		assertEquals(10, setting.maxThreshold);
		// A value that is not a number and a missing key both leave 0 and print a warning.
		assertEquals(0, setting.minThreshold);
		assertEquals(0, setting.numOfCompareThread);
		assertEquals(1, setting.powerTermNlpSetting.min_keyword_score);
		String warnings = printed.toString("UTF-8");
		assertTrue(warnings.contains("Warning not set minthreshold"));
		assertTrue(warnings.contains("Warning not set NumofCompareThread"));
	}
}
