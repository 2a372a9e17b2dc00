/*
 * Stand-in for the MongoDB server that holds the seed store: MongoDB itself can't be had here.
 * Storage and queries are mongo-java-server's in-memory backend; this adds only the login that the
 * 2.x driver makes first, SCRAM-SHA-1 through saslStart and saslContinue, for the one account and
 * password it was started with.
 * Start: MongoStandIn port account password. It binds 127.0.0.1 and runs until stopped.
 */
package mongo;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.Document;
import io.netty.channel.Channel;

public class MongoStandIn extends MemoryBackend {

	/**
	 * A fixed count, where MongoDB takes it from its scramIterationCount setting.
	 */
	private static final int ITERATIONS = 4096;

	private String account;
	private String password;
	private SecureRandom random = new SecureRandom();
	// each connection's login: client-first-message-bare, server-first-message, salt; then the
	// server signature once the proof is checked
	private HashMap<Channel, String[]> logins = new HashMap<Channel, String[]>();

	public MongoStandIn(String account, String password) {
		this.account = account;
		this.password = password;
	}

	@Override
	public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
		try {
			if (command.equals("saslStart"))
				return saslStart(channel, query);
			if (command.equals("saslContinue"))
				return saslContinue(channel, query);
		} catch (Exception e) {
			return failed();
		}
		// Other commands reach the in-memory backend whether or not the connection has logged in,
		// unlike MongoDB with access control, which refuses them.
		return super.handleCommand(channel, databaseName, command, query);
	}

	private synchronized Document saslStart(Channel channel, Document query) {
		String clientFirst = payload(query);
		// "n,,n=account,r=client nonce"
		String clientFirstBare = clientFirst.substring(clientFirst.indexOf(",,") + 2);
		String user = attribute(clientFirstBare, "n");
		// Only SCRAM-SHA-1 and the one account are accepted, and databaseName is not looked at,
		// whereas MongoDB keeps users per authentication database and offers other mechanisms.
		if (!"SCRAM-SHA-1".equals(query.get("mechanism")) || !account.equals(user))
			return failed();
		// A fresh salt for every login, unlike MongoDB, which stores one salt with each user's
		// credentials.
		byte[] salt = randomBytes(16);
		String serverFirst = "r=" + attribute(clientFirstBare, "r") + Base64.getEncoder().encodeToString(randomBytes(24))
				+ ",s=" + Base64.getEncoder().encodeToString(salt) + ",i=" + ITERATIONS;
		logins.put(channel, new String[] { clientFirstBare, serverFirst, Base64.getEncoder().encodeToString(salt), null });
		return reply(false, serverFirst);
	}

	private synchronized Document saslContinue(Channel channel, Document query) throws Exception {
		String[] login = logins.get(channel);
		if (login == null)
			return failed();
		if (login[3] != null) {
			logins.remove(channel);
			return reply(true, "");
		}
		// "c=biws,r=nonce,p=proof"
		String clientFinal = payload(query);
		String clientFinalWithoutProof = clientFinal.substring(0, clientFinal.lastIndexOf(",p="));
		byte[] proof = Base64.getDecoder().decode(attribute(clientFinal, "p"));
		String authMessage = login[0] + "," + login[1] + "," + clientFinalWithoutProof;

		// MongoDB's SCRAM-SHA-1 takes the hex MD5 of "account:mongo:password" as the password.
		byte[] digest = MessageDigest.getInstance("MD5").digest((account + ":mongo:" + password).getBytes(StandardCharsets.UTF_8));
		StringBuilder hashedPassword = new StringBuilder();
		for (byte b : digest)
			hashedPassword.append(String.format("%02x", b));
		byte[] saltedPassword = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec(
				hashedPassword.toString().toCharArray(), Base64.getDecoder().decode(login[2]), ITERATIONS, 160)).getEncoded();
		byte[] clientKey = hmac(saltedPassword, "Client Key");
		byte[] clientSignature = hmac(MessageDigest.getInstance("SHA-1").digest(clientKey), authMessage);
		byte[] expected = new byte[clientKey.length];
		for (int i = 0; i < expected.length; i++)
			expected[i] = (byte) (clientKey[i] ^ clientSignature[i]);

		if (!clientFinalWithoutProof.contains("r=" + attribute(login[1], "r")) || !MessageDigest.isEqual(expected, proof)) {
			logins.remove(channel);
			return failed();
		}
		login[3] = "v=" + Base64.getEncoder().encodeToString(hmac(hmac(saltedPassword, "Server Key"), authMessage));
		return reply(false, login[3]);
	}

	private static String payload(Document query) {
		return new String(((BinData) query.get("payload")).getData(), StandardCharsets.UTF_8);
	}

	// the value of "name=value" in a comma-separated SCRAM message
	private static String attribute(String message, String name) {
		for (String part : message.split(","))
			if (part.startsWith(name + "="))
				return part.substring(name.length() + 1);
		return null;
	}

	private static Document reply(boolean done, String payload) {
		return new Document("conversationId", 1).append("done", done)
				.append("payload", new BinData(payload.getBytes(StandardCharsets.UTF_8))).append("ok", 1.0);
	}

	// the conversation ends here
	private static Document failed() {
		return new Document("ok", 0.0).append("code", 18).append("errmsg", "Authentication failed.");
	}

	private static byte[] hmac(byte[] key, String message) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key, "HmacSHA1"));
		return mac.doFinal(message.getBytes(StandardCharsets.UTF_8));
	}

	private byte[] randomBytes(int length) {
		byte[] bytes = new byte[length];
		random.nextBytes(bytes);
		return bytes;
	}

	public static void main(String[] args) {
		MongoServer server = new MongoServer(new MongoStandIn(args[1], args[2]));
		server.bind("127.0.0.1", Integer.parseInt(args[0]));
		System.out.println("Seed store stand-in on 127.0.0.1:" + args[0]);
	}
}
