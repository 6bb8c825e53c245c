/*
 * Starts Util.main with each numbered option and its positional arguments, then reads the logged
 * result after that option's label. Each result is checked either against an independent
 * computation (SHA-256 or HMAC-SHA256 over the expected string) or by a round trip through
 * JWTUtility, AuthorizeToken or Util's own validating options. Tests involving expiry build tokens
 * from NOW, so those tokens are fresh within the 600-second windows used.
 */
package com.pelvinex.dmpd.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvinex.dmpd.LogCapture;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * Each numbered option of Util, started through main and read from what it logs.
 */
public class UtilTest {

	/**
	 * Seconds since the epoch, taken once when the class loads. Every expiry-sensitive test shares
	 * it.
	 */
	private static final String NOW = String.valueOf(System.currentTimeMillis() / 1000);

	static LogCapture run(String... args) {
		// The capture is keyed on XToken.class, so only lines logged under that class while
		// Util.main runs are visible to the checks.
		return LogCapture.during(XToken.class, () -> Util.main(args));
	}

	@Test
	public void noArgumentsPrintsUsage() {
		// With no arguments Util prints usage, with its lines joined by "\n".
		assertTrue(run().text().contains("Usage:\nTo decrypt JWE/JWT:"));
	}

	@Test
	public void option1DecryptsAJweAndReportsAWrongSecret() {
		String jwe = JWTUtility.createJwe("{\"a\":\"b\"}", "kid1", "secret1");
		assertEquals("{\"a\":\"b\"}", run("1", "secret1", jwe).after("Data in decrypted JWE:"));
		// With the wrong secret no data line is logged, only the decryption error text.
		LogCapture wrong = run("1", "secret2", jwe);
		assertNull(wrong.after("Data in decrypted JWE:"));
		assertTrue(wrong.text().contains("Error in decrypting JWE"));
	}

	@Test
	public void option2CreatesAJweThatDecryptsToItsInput() {
		String jwe = run("2", "{\"a\":\"b\"}", "kid1", "secret1").after("created JWE:");
		assertEquals("kid1", JWTUtility.getKidFromJwe(jwe));
		assertEquals("{\"a\":\"b\"}", JWTUtility.decryptJwe(jwe, "secret1"));
	}

	@Test
	public void option3ParsesAJweIntoItsParts() {
		String jwe = JWTUtility.createJwe("data", "kid3", "secret3");
		// Splitting on dots gives header, CEK, salt, ciphertext and auth tag. Option 3 must log
		// parts 1 to 4 verbatim and take the KID from the header.
		String[] parts = jwe.split("\\.");
		LogCapture log = run("3", jwe);
		assertEquals("kid3", log.after("KID:"));
		assertEquals(parts[1], log.after("CEK:"));
		assertEquals(parts[2], log.after("Salt:"));
		assertEquals(parts[3], log.after("CipherText:"));
		assertEquals(parts[4], log.after("DataAuthTag:"));
	}

	@Test
	public void option4GivesTheKid() {
		assertEquals("kid4", run("4", JWTUtility.createJwe("data", "kid4", "secret4")).after("KID:"));
	}

	@Test
	public void option5GeneratesAnXTokenOverSortedParams() throws Exception {
		// Option 5 takes secret, timestamp, path, body and then name/value pairs. The pairs are
		// given as b then a, but the expected input "s11700000000/v1/itemsa=1&b=2{}" has them
		// sorted, so the hash shows that sorting.
		String token = run("5", "s1", "1700000000", "/v1/items", "{}", "b", "2", "a", "1").after("GeneratedToken:");
		byte[] hash = MessageDigest.getInstance("SHA-256")
				.digest("s11700000000/v1/itemsa=1&b=2{}".getBytes(StandardCharsets.UTF_8));
		assertEquals("x:1700000000:" + HexFormat.of().formatHex(hash), token);
	}

	@Test
	public void option6GeneratesAnXv2Token() throws Exception {
		// Unlike option 5, the secret is the HMAC key and is not part of the message: timestamp,
		// path, "apikey=K1", then body.
		String token = run("6", "s1", "1700000000", "/v1/items", "{}", "apikey", "K1").after("GeneratedTokenV2:");
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec("s1".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		byte[] hmac = mac.doFinal("1700000000/v1/itemsapikey=K1{}".getBytes(StandardCharsets.UTF_8));
		assertEquals("xv2:1700000000:" + HexFormat.of().formatHex(hmac), token);
	}

	@Test
	public void option7ValidatesAnXv2TokenAgainstTheRequest() {
		// Option 7 takes secret, window in seconds, path, body, token and params. Changing only
		// the body from x:1 to x:2 must give FAILURE.
		String token = run("6", "s1", NOW, "/v1/items", "{\"x\":1}", "apikey", "K1").after("GeneratedTokenV2:");
		assertEquals("SUCCESS", run("7", "s1", "600", "/v1/items", "{\"x\":1}", token, "apikey", "K1")
				.after("Validation Result:"));
		assertEquals("FAILURE", run("7", "s1", "600", "/v1/items", "{\"x\":2}", token, "apikey", "K1")
				.after("Validation Result:"));
	}

	@Test
	public void option8CreatesASharedSecretJwe() {
		// Option 8 takes data, kid and encryption secret, and its JWE decrypts with plain
		// decryptJwe.
		String jwe = run("8", "hello", "kid8", "enc8").after("Shared Secret JWE:");
		assertEquals("hello", JWTUtility.decryptJwe(jwe, "enc8"));
	}

	@Test
	public void option9WrapsAJweInASharedSecretJws() {
		String jwe = JWTUtility.createSharedSecretJwe("hello", "kid9", "enc9");
		// Option 9 takes kid, JWE and auth secret. The JWS must validate with that secret and
		// carry the JWE unchanged as its payload.
		String jws = run("9", "kid9", jwe, "auth9").after("Shared Secret JWS:");
		assertTrue(JWTUtility.validateSharedSecretJws(jws, "auth9"));
		assertEquals(jwe, ((JWTUtility.JWSData) JWTUtility.parse(jws)).getJwe());
	}

	@Test
	public void option10CreatesAnAuthorizeToken() throws Exception {
		// exp is written as a quoted string 600 seconds after NOW, so the token has not expired
		// when option 10's output is validated.
		String claims = "{\"exp\":\"" + (Long.parseLong(NOW) + 600) + "\",\"sub\":\"u1\"}";
		String token = run("10", "HS256", "kid10", "jti10", claims, "secret10").after("X-APP-Token :");
		assertEquals("kid10", AuthorizeToken.getKid(token));
		assertEquals("u1", JWTUtility.parseJwsPayload(token).get("sub"));
		assertEquals(AuthorizeToken.Validation.SUCCESS, AuthorizeToken.validate(token, "secret10"));
	}

	@Test
	public void option11ValidatesAnAuthorizeToken() throws Exception {
		String token = AuthorizeToken.create("HS256", "kid11", "{\"exp\":\"" + (Long.parseLong(NOW) + 600) + "\"}",
				"secret11");
		assertEquals("SUCCESS", run("11", token, "secret11").after("Validation Result :"));
		// The same token checked with a different secret must report FAILURE.
		assertEquals("FAILURE", run("11", token, "secret12").after("Validation Result :"));
	}

	@Test
	public void options12And13SignAndVerifyAnXv3TokenWithRsa() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keys = generator.generateKeyPair();
		// Keys are passed to Util as base64 of Java's standard encodings: PKCS#8 for the private
		// key and X.509 for the public key.
		String privateKey = Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded());
		String publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
		String token = run("12", privateKey, NOW, "/v1/items", "{}", "POST", "h1", "v1").after("GeneratedTokenV3: ");
		assertTrue(token.startsWith("xv3:" + NOW + ":"));
		assertEquals("SUCCESS", run("13", publicKey, "600", token, "/v1/items", "{}", "POST", "h1", "v1")
				.after("Validation Result:"));
		// Only the HTTP method changes from POST to PUT, and validation fails, so the method is
		// covered by the xv3 signature.
		assertEquals("FAILURE", run("13", publicKey, "600", token, "/v1/items", "{}", "PUT", "h1", "v1")
				.after("Validation Result:"));
	}
}
