/*
 * Wraps a legacy MongoDB client for one database, with insert, update, query, count, delete and
 * index helpers over named collections. The constructor connects and authenticates once and keeps
 * the result in auth. Insert, Update, SelectPrint and selectSeed run only when auth is true, and
 * they serialize on the shared DB object; the count, delete and index helpers do neither. Query
 * results read two list fields, powerterm_seed and seed_count, and flatten each into a
 * comma-separated string.
 */
package com.cylatra.mongodb;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;

import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class MongoDB {
	private MongoClient mongoClient;
	private DB db;
	/**
	 * Set once by the constructor. When it is false, the guarded methods only print a message.
	 */
	private boolean auth = false;

	public MongoDB(String ip, String port, String account, String password,
			String dbName) throws UnknownHostException {
		// With maxPoolSize 512 and waitQueueMultiple 50, up to 512 × 50 = 25600 threads may wait
		// for a connection. All timeouts are 300000 ms, which is 5 minutes. The account and
		// password are percent-encoded, so characters such as : @ / stay part of them.
		MongoClientURI mongoUri = new MongoClientURI("mongodb://"
				+ URLEncoder.encode(account, StandardCharsets.UTF_8) + ":"
				+ URLEncoder.encode(password, StandardCharsets.UTF_8) + "@"
				+ ip + ":" + port + "/" + dbName + "?"
				+ "maxPoolSize=512&waitQueueMultiple=50"
				+ "&connectTimeoutMS=300000&socketTimeoutMS=300000"
				+ "&autoConnectRetry=true" + "&wtimeout=300000");

		mongoClient = new MongoClient(mongoUri);
		db = mongoClient.getDB(dbName);
		auth = db.authenticate(account, password.toCharArray());

	}

	public void Insert(String collectionName, BasicDBObject basicObject) {
		if (auth) {
			// Locking on db makes the guarded calls run one at a time across threads that share
			// this object.
			synchronized (db) {
				DBCollection collection = db.getCollection(collectionName);
				collection.insert(basicObject);
			}
		} else 
			System.out.println("Insert Login failed");
		
	}

	public void Update(String collectionName, BasicDBObject searchQuery,
			BasicDBObject newDocument) {
		if (auth) {
			synchronized (db) {
				DBCollection collection = db.getCollection(collectionName);
				// The legacy update call with only a query and a document affects at most one
				// matching document.
				collection.update(searchQuery, newDocument);
			}
		} else 
			System.out.println("Update Login failed");
		

	}

	public void SelectPrint(String collectionName,
			BasicDBObject Query, BasicDBObject Field) {
		
		if (auth) {
			synchronized (db) {
				DBCollection collection = db.getCollection(collectionName);

				DBCursor cursor = collection
						.find(Query, Field);
				try {
					while (cursor.hasNext()) {
						DBObject dbo = cursor.next();
						String md5 = String.valueOf(dbo.get("_id"));
						@SuppressWarnings("unchecked")
						List<String> fieldValues = (List<String>) dbo
								.get("powerterm_seed");
						// Every returned document needs a powerterm_seed list, or fieldValues is
						// null and this line throws.
						String[] strarray = new String[fieldValues.size()];
						fieldValues.toArray(strarray);
						// strip the brackets and spaces from the array's text form
						String powerterm_seed = Arrays.toString(strarray)
								.replaceAll("(\\[|\\]| )", "");
						
						System.out.println("FingerPrint: " + md5 + " Seed: " + powerterm_seed);
					}
				} finally {
					cursor.close();
				}
			}
		} else 
			System.out.println("Select Login failed");
		

	}

	public HashMap<String, String[]> selectSeed(String collectionName, BasicDBObject condition, BasicDBObject field) {

		HashMap<String, String[]> seed_list = new HashMap<String, String[]>();
		if (auth) {
			synchronized (db) {

				DBCollection collection = db.getCollection(collectionName);
				DBCursor cursor = collection
						.find(condition, field);
				try {
					while (cursor.hasNext()) {
						DBObject dbo = cursor.next();
						String md5 = String.valueOf(dbo.get("_id"));
						@SuppressWarnings("unchecked")
						List<String> fieldValues = (List<String>) dbo
								.get("powerterm_seed");
						String[] strarray = new String[fieldValues.size()];
						fieldValues.toArray(strarray);
						// Example: the list opm, htc prints as "[opm, htc]", and removing brackets
						// and spaces leaves "opm,htc". Spaces inside an element are removed too.
						String powerterm_seed = Arrays.toString(strarray)
								.replaceAll("(\\[|\\]| )", "");

						fieldValues = (List<String>) dbo
								.get("seed_count");
						strarray = new String[fieldValues.size()];
						fieldValues.toArray(strarray);
						String seed_count = Arrays.toString(strarray)
								.replaceAll("(\\[|\\]| )", "");
						// Slot 0 holds the seed tokens and slot 1 the counts, each in the order
						// stored in the document.
						String[] seedInfo = {powerterm_seed, seed_count};
						seed_list.put(md5,seedInfo );
						
					}
				} finally {
					cursor.close();
				}
			}
		} else 
			System.out.println("SelectSeed Login failed");
		// An unauthenticated instance returns this map empty after printing its message.
		return seed_list;
	}
	
	public String SelectAll(String collectionName) {

		DBCollection collection = db.getCollection(collectionName);
		DBCursor cursor = collection.find();
		// Counts every document in the collection and returns the count as a decimal string.
		String count = String.valueOf(cursor.count());
		cursor.close();
		System.out.println(count);

		return count;

	}

	public void Clear(String collectionName) {
		DBCollection collection = db.getCollection(collectionName);
		// An empty query matches every document, so this empties the collection.
		collection.remove(new BasicDBObject());
	}

	public void delete(String collectionName, String column, String value) {
		DBCollection collection = db.getCollection(collectionName);
		BasicDBObject document = new BasicDBObject();
		// The value is stored as a string, so only documents whose field holds that exact string
		// are removed.
		document.put(column, value);
		collection.remove(document);
	}

	public void deleteFilter(String collectionName, BasicDBObject Condition) {
		DBCollection collection = db.getCollection(collectionName);
		DBCursor cursor = collection.find(Condition);
		try {
			while (cursor.hasNext()) {
				// Each fetched document is used as its own removal query, matching on all of its
				// fields.
				collection.remove(cursor.next());
			}
		} finally {
			cursor.close();
		}
	}

	public void ensureIndex(String collectionName, String columnName) {
		DBCollection collection = db.getCollection(collectionName);
		// The 1 requests an ascending single-field index.
		collection.ensureIndex(new BasicDBObject(columnName, 1));

	}

	public void close() {
		mongoClient.close();
	}

}
