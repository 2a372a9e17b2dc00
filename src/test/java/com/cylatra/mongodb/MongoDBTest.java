package com.cylatra.mongodb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.mongodb.BasicDBObject;

import de.bwaldvogel.mongo.MongoServer;
import mongo.MongoStandIn;

public class MongoDBTest {

	private static MongoServer server;
	private static String port;
	private static MongoDB mongoDb;

	@BeforeClass
	public static void start() throws Exception {
		// The password holds characters that a URI reserves.
		server = new MongoServer(new MongoStandIn("fp", "se:c@r/et"));
		InetSocketAddress address = server.bind();
		port = String.valueOf(address.getPort());
		mongoDb = new MongoDB("127.0.0.1", port, "fp", "se:c@r/et", "fingerprint");
	}

	@AfterClass
	public static void stop() {
		mongoDb.close();
		server.shutdownNow();
	}

	@Before
	public void clear() {
		mongoDb.Clear("seed");
	}

	/**
	 * A seed document holds the fingerprint as _id and two parallel lists of strings: the terms
	 * and their counts.
	 */
	private static BasicDBObject seed(String md5, String terms, String counts) {
		return new BasicDBObject("_id", md5).append("powerterm_seed", Arrays.asList(terms.split(",")))
				.append("seed_count", Arrays.asList(counts.split(",")));
	}

	private static HashMap<String, String[]> select(String... terms) {
		// $in on the list field matches a seed that holds any of the given terms, and only the two
		// lists are returned.
		return mongoDb.selectSeed("seed", new BasicDBObject("powerterm_seed", new BasicDBObject("$in", Arrays.asList(terms))),
				new BasicDBObject("powerterm_seed", 1).append("seed_count", 1));
	}

	@Test
	public void writesAndReadsSeeds() {
		mongoDb.Insert("seed", seed("m1", "a,b", "2,1"));
		mongoDb.Insert("seed", seed("m2", "c,d", "1,1"));
		mongoDb.Update("seed", new BasicDBObject("_id", "m1"), seed("m1", "a,e,f", "3,2,1"));

		HashMap<String, String[]> seeds = select("e", "x");
		assertEquals(1, seeds.size());
		// Update replaced m1 as a whole, and selectSeed maps each _id to its two lists joined by
		// commas.
		assertArrayEquals(new String[] { "a,e,f", "3,2,1" }, seeds.get("m1"));
		assertEquals("2", mongoDb.SelectAll("seed"));
	}

	@Test
	public void removesSeeds() {
		mongoDb.Insert("seed", seed("m1", "a", "1"));
		mongoDb.Insert("seed", seed("m2", "b", "1"));
		mongoDb.Insert("seed", seed("m3", "b,c", "1,1"));
		mongoDb.Insert("seed", seed("m4", "d", "1"));

		mongoDb.delete("seed", "_id", "m1");
		assertEquals("3", mongoDb.SelectAll("seed"));
		// Every document whose list holds b is removed, which here is m2 and m3.
		mongoDb.deleteFilter("seed", new BasicDBObject("powerterm_seed", "b"));
		assertEquals("1", mongoDb.SelectAll("seed"));
		mongoDb.Clear("seed");
		assertEquals("0", mongoDb.SelectAll("seed"));
	}

	@Test
	public void wrongPasswordWritesNothing() throws Exception {
		// The failed login must not throw: the write is lost and the read gives an empty map.
		MongoDB intruder = new MongoDB("127.0.0.1", port, "fp", "wrong", "fingerprint");
		try {
			intruder.Insert("seed", seed("m1", "a", "1"));
			assertTrue(intruder.selectSeed("seed", new BasicDBObject(), new BasicDBObject()).isEmpty());
		} finally {
			intruder.close();
		}
		// The logged-in connection confirms that nothing was written.
		assertEquals("0", mongoDb.SelectAll("seed"));
	}
}
