package com.cylatra.tm;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class MD5Parser {

	/**
	 * The 32 lower-case hex digits of the MD5 of the text's UTF-8 bytes. A null text is hashed as
	 * "null".
	 */
	public String getMD5(String text) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
		return String.format("%032x", new BigInteger(1, digest));
	}
}
