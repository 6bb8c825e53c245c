/*
 * Calls XToken's generate and validate methods directly and checks the returned Validation for the
 * x, xv2 and xv3 token formats. The tests cover request tampering, expiry windows given in
 * seconds, and malformed input, which must throw TokenException of type INPUT_ERROR rather than
 * return a result.
 */
package com.pelvinex.dmpd.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.pelvinex.dmpd.encryption.exception.ExceptionType;
import com.pelvinex.dmpd.encryption.exception.TokenException;
import com.pelvinex.dmpd.enums.KeyType;
import com.pelvinex.dmpd.token.XToken.Validation;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class XTokenTest {

	/**
	 * Seconds since the epoch, taken once. Tokens generated from it or from offsets of it are
	 * judged against windows given in seconds.
	 */
	private static final Long NOW = System.currentTimeMillis() / 1000;
	private static final Map<String, String> PARAMS = Collections.singletonMap("apikey", "K1");

	@Test
	public void xAndXv2TokensValidateAgainstTheSameRequestOnly() throws Exception {
		// Both an x and an xv2 token go through one validate call, which must tell the formats
		// apart from the token itself.
		for (String token : new String[] { XToken.generate("s1", NOW, "/v1/items", PARAMS, "{}"),
				XToken.generateV2("s1", NOW, "/v1/items", PARAMS, "{}") }) {
			assertEquals(Validation.SUCCESS, XToken.validate("s1", "/v1/items", PARAMS, "{}", token, 600L));
			// The body differs from the signed one only by a space, and that alone must give
			// FAILURE.
			assertEquals(Validation.FAILURE, XToken.validate("s1", "/v1/items", PARAMS, "{ }", token, 600L));
			assertEquals(Validation.FAILURE,
					XToken.validate("s1", "/v1/items", Collections.singletonMap("apikey", "K2"), "{}", token, 600L));
			assertEquals(Validation.FAILURE, XToken.validate("s2", "/v1/items", PARAMS, "{}", token, 600L));
		}
	}

	@Test
	public void anOldTokenHasExpired() throws Exception {
		// The token is 100 seconds old: a 10-second window reports EXPIRED, while a 200-second
		// window still gives SUCCESS. Null params are accepted.
		String token = XToken.generateV2("s1", NOW - 100, "/v1/items", null, "{}");
		assertEquals(Validation.EXPIRED, XToken.validate("s1", "/v1/items", null, "{}", token, 10L));
		assertEquals(Validation.SUCCESS, XToken.validate("s1", "/v1/items", null, "{}", token, 200L));
	}

	@Test
	public void malformedTokensAndBlankInputsAreInputErrors() {
		// A token missing its signature field, an unknown "xv9" prefix, a non-numeric timestamp, a
		// blank secret and an unparseable key must each throw rather than return FAILURE.
		assertInputError(() -> XToken.validate("s1", "/v1/items", null, "{}", "xv2:abc", 600L));
		assertInputError(() -> XToken.validate("s1", "/v1/items", null, "{}", "xv9:" + NOW + ":00", 600L));
		assertInputError(() -> XToken.validate("s1", "/v1/items", null, "{}", "x:soon:00", 600L));
		assertInputError(() -> XToken.generate(" ", NOW, "/v1/items", null, "{}"));
		assertInputError(() -> XToken.generateV3(KeyType.RSA_KEY, "not a key", NOW, "/v1", null, "{}", "GET"));
	}

	@Test
	public void xv3TokensSignAndVerifyWithEcKeys() throws Exception {
		// An EC pair with the provider's default size. The keys are encoded as in the RSA case and
		// paired with KeyType.ECC_KEY.
		KeyPair keys = KeyPairGenerator.getInstance("EC").generateKeyPair();
		String privateKey = Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded());
		String publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
		String token = XToken.generateV3(KeyType.ECC_KEY, privateKey, NOW, "/v1/items", PARAMS, "{}", "POST");
		assertEquals(Validation.SUCCESS,
				XToken.validateV3(KeyType.ECC_KEY, publicKey, token, 600L, "/v1/items", PARAMS, "{}", "POST"));
		assertEquals(Validation.FAILURE, XToken.validateV3(KeyType.ECC_KEY, publicKey, token, 600L, "/v1/items",
				Collections.singletonMap("apikey", "K2"), "{}", "POST"));
		String old = XToken.generateV3(KeyType.ECC_KEY, privateKey, NOW - 100, "/v1/items", null, "{}", "POST");
		assertEquals(Validation.EXPIRED,
				XToken.validateV3(KeyType.ECC_KEY, publicKey, old, 10L, "/v1/items", null, "{}", "POST"));
	}

	private static void assertInputError(ThrowingRunnable call) {
		// assertThrows returns the thrown exception, so its type can be checked as well as its
		// class.
		assertEquals(ExceptionType.INPUT_ERROR, assertThrows(TokenException.class, call).getType());
	}
}
