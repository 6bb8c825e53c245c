/*
 * Checks that the three encodings from SecureEmailHashUtility carry the same 32 bytes whatever the
 * input case, and recomputes those bytes independently with MessageDigest.
 */
package com.pelvinex.dmpd.encryption;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;

import org.junit.Test;

public class SecureEmailHashUtilityTest {

	@Test
	public void threeEncodingsCarryOneCaseInsensitiveHash() throws Exception {
		// Three spellings of one address in different case must give the same hash.
		byte[] hex = HexFormat.of().parseHex(SecureEmailHashUtility.getHexSecureHash("User@Example.com"));
		assertArrayEquals(hex, Base64.getDecoder().decode(SecureEmailHashUtility.getBS64EncodedSecureHash("user@example.com")));
		assertArrayEquals(hex,
				Base64.getUrlDecoder().decode(SecureEmailHashUtility.getUrlSafeBS64EncodedSecureHash("USER@EXAMPLE.COM")));

		// SHA-256 of (SHA-256 of the lower-cased input, then 1000 nested SHA-256 rounds of it)
		MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
		byte[] input = "user@example.com".getBytes(StandardCharsets.UTF_8);
		byte[] rounds = input;
		for (int i = 0; i < 1000; i++) {
			rounds = sha256.digest(rounds);
		}
		// digest(input) resets the digest, so its result is fed in alone; digest(rounds) then
		// appends the round result and finishes the outer hash.
		sha256.update(sha256.digest(input));
		assertArrayEquals(sha256.digest(rounds), hex);
		assertEquals(32, hex.length);
	}
}
