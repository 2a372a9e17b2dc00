/*
 * Reads fingerprint settings from the FingerPrint section of an INI file, then opens the seed
 * database and prepares NLP tables from them. The constructor must run loadParam first, because
 * the MongoDB connection is built from the loaded seed fields. The connection is held in a static
 * field, so all instances share whichever one was stored last, and close shuts it for all of them.
 */
package com.cylatra.fp;

import com.cylatra.mongodb.MongoDB;
import com.cylatra.tm.core.INIReader;
import com.cylatra.tm.enex.pt.PowerTermNLPSetting;

public class FingerPrintSetting extends INIReader{
	
	public String seedDbIp;
	public String seedDbPort;
	public String seedDbAccount;
	public String seedDbPassword;
	public String seedDbName;
	public String seedDbTableName;
	
	public int minThreshold;
	public int maxThreshold;
	
	public PowerTermNLPSetting powerTermNlpSetting;
	public int numOfCompareThread;
	
	protected static MongoDB mongoDb;
	
	public FingerPrintSetting(String iniFilePath) throws Exception {
		super(iniFilePath);
		loadParam();
		// If loadParam left the account or password null, this call fails, because the MongoDB
		// constructor percent-encodes both values and converts the password to a char array.
		mongoDb = new MongoDB(seedDbIp, seedDbPort, seedDbAccount, seedDbPassword, seedDbName);
		powerTermNlpSetting = new PowerTermNLPSetting(getConfig());
		// The keyword score floor is set before loadNLPTables runs, so the tables load with that
		// setting in place.
		powerTermNlpSetting.min_keyword_score=1;
		powerTermNlpSetting.loadNLPTables();
		
		
		
	}
	
	/**
	 * Each key is read in its own try block, so a missing or malformed value only prints a
	 * warning. String fields then stay null and int fields stay 0, including when Integer.parseInt
	 * rejects the text.
	 */
	private void loadParam() {
		try {
			seedDbIp = this.getValue("FingerPrint", "SeedDBIP");
			if (seedDbIp == null) {
				throw new Exception();
			}
		}catch(Exception ex) {
			System.out.println("Warning not set SeedDBIP");
		}
		
		try {
			seedDbPort = this.getValue("FingerPrint", "SeedDBPORT");
			if (seedDbPort == null) {
				throw new Exception();
			}
		}catch(Exception ex) {
			System.out.println("Warning not set SeedDBPORT");
		}
		try {
			seedDbAccount = this.getValue("FingerPrint", "SeedDBAccount");
			if (seedDbAccount == null) {
				throw new Exception();
			}
		}catch(Exception ex) {
			System.out.println("Warning not set SeedDBAccount");
		}
		try {
			seedDbPassword = this.getValue("FingerPrint", "SeedDBPassword");
			if (seedDbPassword == null) {
				throw new Exception();
			}
		}catch(Exception ex) {
			System.out.println("Warning not set SeedDBPassword");
		}
		
		try {
			seedDbName = this.getValue("FingerPrint", "SeedDBName");
			if (seedDbName == null) {
				throw new Exception();
			}
		}catch(Exception ex) {
			System.out.println("Warning not set SeedDBName");
		}
		
		try {
			seedDbTableName = this.getValue("FingerPrint", "SeedDBTableName");
			if (seedDbTableName == null) {
				throw new Exception();
			}
		}catch(Exception ex) {
			System.out.println("Warning not set SeedDBTableName");
		}
		
		try {
			String parse = this.getValue("FingerPrint", "minthreshold");
			if (parse == null) {
				throw new Exception();
			}
			minThreshold =Integer.parseInt(parse);
		}catch(Exception ex) {
			System.out.println("Warning not set minthreshold");
		}
		try {
			String parse = this.getValue("FingerPrint", "maxthreshold");
			if (parse == null) {
				throw new Exception();
			}
			maxThreshold =Integer.parseInt(parse);
		}catch(Exception ex) {
			System.out.println("Warning not set maxthreshold");
		}
		
		
		try {
			String parse = this.getValue("FingerPrint", "NumofCompareThread");
			if (parse == null) {
				throw new Exception();
			}
			numOfCompareThread =Integer.parseInt(parse);
		}catch(Exception ex) {
			System.out.println("Warning not set NumofCompareThread");
		}
		
	}
	

	/**
	 * Closes the static client, which is whichever one the most recent constructor stored.
	 */
	public void close() {
		mongoDb.close();
	}
	
}
