/*
 * Checks AuthorizeToken's expiry, tamper detection and algorithm restriction with HS256 tokens
 * whose exp claims are built around one fixed current time.
 */
package com.pelvinex.dmpd.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.pelvinex.dmpd.encryption.GenericEncryptionUtility;
import com.pelvinex.dmpd.encryption.exception.ExceptionType;
import com.pelvinex.dmpd.encryption.exception.TokenException;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class AuthorizeTokenTest {

	/**
	 * Read once, when the class loads, in seconds to match the exp claim.
	 */
	private static final long NOW = System.currentTimeMillis() / 1000;

	@Test
	public void anExpiredTokenIsExpiredAndATamperedOneFails() throws Exception {
		// exp is written as a JSON string five seconds in the past.
		String expired = AuthorizeToken.create("HS256", "kid1", "{\"exp\":\"" + (NOW - 5) + "\"}", "secret1");
		assertEquals(AuthorizeToken.Validation.EXPIRED, AuthorizeToken.validate(expired, "secret1"));

		String token = AuthorizeToken.create("HS256", "kid1", "{\"exp\":\"" + (NOW + 600) + "\",\"sub\":\"u1\"}",
				"secret1");
		String[] parts = token.split("\\.");
		// New claims are joined with the original header and signature, so the signature no longer
		// matches and validation must return FAILURE.
		String otherClaims = GenericEncryptionUtility
				.bs64Encode(("{\"exp\":\"" + (NOW + 600) + "\",\"sub\":\"u2\"}").getBytes(StandardCharsets.UTF_8));
		assertEquals(AuthorizeToken.Validation.FAILURE,
				AuthorizeToken.validate(parts[0] + "." + otherClaims + "." + parts[2], "secret1"));
	}

	@Test
	public void onlyHs256IsAccepted() {
		try {
			AuthorizeToken.create("RS256", "kid1", "{\"exp\":\"1\"}", "secret1");
			fail("RS256 accepted");
		} catch (TokenException e) {
			// An unsupported algorithm is an INPUT_ERROR, not a system error.
			assertEquals(ExceptionType.INPUT_ERROR, e.getType());
		}
	}
}
