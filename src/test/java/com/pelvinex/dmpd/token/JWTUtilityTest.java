/*
 * Covers JWTUtility's partner JWS and JWE with RSA and shared keys, RS256 JWS creation and
 * parsing, A256KW shared-secret JWE and shared-secret JWS. It also checks the channel security
 * context that each JWE and JWS builder records in its header. RSA pairs are made once for the
 * class, and the second pair serves as the wrong key in negative checks. Most assertions pair a
 * success with the same call under another key or secret.
 */
package com.pelvinex.dmpd.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvinex.dmpd.encryption.exception.EncUtilityRuntimeException;
import com.pelvinex.dmpd.enums.JweEncMethod;
import com.pelvinex.dmpd.token.JWTUtility.ChannelSecurityContext;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.junit.BeforeClass;
import org.junit.Test;

public class JWTUtilityTest {

	private static final byte[] DATA = "{\"k\":\"v\"}".getBytes(StandardCharsets.UTF_8);
	/**
	 * 32 ASCII bytes, which suits both HS256 and the 256-bit A256GCMKW key.
	 */
	private static final byte[] AES_KEY = "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
	private static KeyPair keys;
	private static KeyPair otherKeys;

	/**
	 * BeforeClass runs once, so every test shares these two 2048-bit pairs.
	 */
	@BeforeClass
	public static void makeKeys() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		keys = generator.generateKeyPair();
		otherKeys = generator.generateKeyPair();
	}

	@Test
	public void partnerJwsVerifiesOnlyWithItsKey() throws Exception {
		// The header JSON picks the algorithm; the private key goes in its PKCS#8 encoding and the
		// public key in X.509.
		String rs256 = JWTUtility.createJwsForPartner(DATA, keys.getPrivate().getEncoded(), "{\"alg\":\"RS256\"}");
		assertTrue(JWTUtility.verifyJwsForPartner(rs256, keys.getPublic().getEncoded()));
		assertFalse(JWTUtility.verifyJwsForPartner(rs256, otherKeys.getPublic().getEncoded()));

		String hs256 = JWTUtility.createJwsForPartner(DATA, AES_KEY, "{\"alg\":\"HS256\"}");
		assertTrue(JWTUtility.verifyJwsForPartner(hs256, AES_KEY));
		// The wrong secret is also exactly 32 bytes, so only its content differs.
		assertFalse(JWTUtility.verifyJwsForPartner(hs256, "another secret of thirty-two byt".getBytes()));
		// The partner's RSA public key is known to others, so it never verifies an HS256 JWS.
		byte[] publicKey = keys.getPublic().getEncoded();
		assertFalse(JWTUtility.verifyJwsForPartner(JWTUtility.createJwsForPartner(DATA, publicKey, "{\"alg\":\"HS256\"}"), publicKey));
		// HS512 is refused with GeneralSecurityException even with a 32-byte key.
		assertThrows(GeneralSecurityException.class, () -> JWTUtility.createJwsForPartner(DATA, AES_KEY, "{\"alg\":\"HS512\"}"));
	}

	@Test
	public void partnerJweDecryptsToItsPlainText() throws Exception {
		// Both RSA key-transport algorithms wrap an A128GCM content key under the public key and
		// unwrap it with the private key.
		for (String alg : new String[] { "RSA1_5", "RSA-OAEP-256" }) {
			String jwe = JWTUtility.createJweForPartner(DATA, "{\"alg\":\"" + alg + "\",\"enc\":\"A128GCM\"}",
					keys.getPublic().getEncoded());
			assertEquals("{\"k\":\"v\"}", JWTUtility.decryptJweForPartner(jwe, keys.getPrivate().getEncoded()));
		}
		// The same 32-byte key both wraps and unwraps the content key.
		String jwe = JWTUtility.createJweForPartner(DATA, "{\"alg\":\"A256GCMKW\",\"enc\":\"A256GCM\"}", AES_KEY);
		assertEquals("{\"k\":\"v\"}", JWTUtility.decryptJweForPartner(jwe, AES_KEY));
		// The dir algorithm, which uses the key directly as content key, is refused.
		assertThrows(GeneralSecurityException.class, () -> JWTUtility.createJweForPartner(DATA, "{\"alg\":\"dir\",\"enc\":\"A256GCM\"}", AES_KEY));
	}

	@Test
	public void rs256JwsCarriesItsPayloadAndHeader() throws Exception {
		byte[] privateKey = keys.getPrivate().getEncoded();
		String kidHeader = "{\"alg\":\"RS256\",\"kid\":\"kid1\"}";
		// The default, named-algorithm and explicit-header overloads of createJws must all produce
		// RS256 tokens that carry the payload and verify only with the matching public key.
		for (String jws : new String[] { JWTUtility.createJws(DATA, privateKey),
				JWTUtility.createJws(DATA, privateKey, "RS256"), JWTUtility.createJws(kidHeader, DATA, privateKey) }) {
			assertEquals("v", JWTUtility.getJWSData(jws).getPayloadMap().get("k"));
			assertEquals("RS256", JWTUtility.getJWSData(jws).getHeaderMap().get("alg"));
			assertTrue(JWTUtility.verifyJws(jws, keys.getPublic().getEncoded()));
			assertFalse(JWTUtility.verifyJws(jws, otherKeys.getPublic().getEncoded()));
		}
		assertEquals("kid1", JWTUtility.getJWSHeaderObject(kidHeader).getKeyID());
		// A blank header string is refused.
		assertThrows(GeneralSecurityException.class, () -> JWTUtility.getJWSHeaderObject(" "));
	}

	@Test
	public void a256kwSharedSecretJweDecryptsOnlyWithItsSecret() {
		String jwe = JWTUtility.createSharedSecretJweWithAlgA256KW("hello", "kid1", "secret1", JweEncMethod.A256GCM);
		assertEquals("hello", JWTUtility.decryptJwe(jwe, "secret1"));
		assertThrows(EncUtilityRuntimeException.class, () -> JWTUtility.decryptJwe(jwe, "secret2"));
		// Empty plain text yields null instead of a JWE.
		assertNull(JWTUtility.createSharedSecretJweWithAlgA256KW("", "kid1", "secret1", JweEncMethod.A256GCM));
	}

	@Test
	public void sharedSecretJwsValidatesOnlyWithItsSecret() {
		// The JWS wraps a JWE made with secret s1 and is signed with auth1, so only auth1
		// validates it.
		String jws = JWTUtility.createSharedSecretJws("kid1", JWTUtility.createJwe("data", "kid1", "s1"), "auth1");
		assertTrue(JWTUtility.validateSharedSecretJws(jws, "auth1"));
		assertFalse(JWTUtility.validateSharedSecretJws(jws, "auth2"));
	}

	@Test
	public void eachBuilderSetsItsChannelSecurityContext() {
		// Each builder is given only a kid and encoded fields, and its context is read back from
		// the parsed header.
		assertContext(ChannelSecurityContext.OPACITY_A, JWTUtility.createOpacityAJwe("kid1", "Y3Q", "bWFj"));
		assertContext(ChannelSecurityContext.OPACITY_A,
				JWTUtility.createOpacityAJweWithSalt("kid1", "c2FsdA", "Y3Q", "bWFj"));
		assertContext(ChannelSecurityContext.OPACITY_B, JWTUtility.createOpacityBJwe("kid1", "Y3Q", "bWFj"));
		assertContext(ChannelSecurityContext.OPACITY_B, JWTUtility.createOpacityJwe("kid1", "Y3Q", "bWFj"));
		assertContext(ChannelSecurityContext.RSA_PKI, JWTUtility.createPKIJwe("kid1", "a2V5", "c2FsdA", "Y3Q", "dGFn"));
		assertContext(ChannelSecurityContext.RSA_CIPHER,
				JWTUtility.createRSACIPHERJwe("kid1", "a2V5", "c2FsdA", "Y3Q", "dGFn"));
		assertContext(ChannelSecurityContext.SHARED_SECRET, JWTUtility.createSharedSecretJwe("text", "kid1", "s1"));
		// createJwe puts no context in its header: the default applies.
		assertContext(ChannelSecurityContext.SHARED_SECRET, JWTUtility.createJwe("text", "kid1", "s1"));
	}

	@Test
	public void pkiAndRsaCipherJwsCarryTheirJwe() {
		String jwe = JWTUtility.createPKIJwe("kid1", "a2V5", "c2FsdA", "Y3Q", "dGFn");
		String jws = JWTUtility.createPKIJws("kid1", jwe, "c2ln");
		assertEquals(jwe, ((JWTUtility.JWSData) JWTUtility.parse(jws)).getJwe());
		// The JWS is the PKI signing input followed by '.' and the given signature, unchanged.
		assertEquals(JWTUtility.buildPKIMessageToSign("kid1", jwe) + ".c2ln", jws);
		assertContext(ChannelSecurityContext.RSA_PKI, jws);
		assertEquals("kid1", JWTUtility.getJWEPushProvisioningHeader(JWTUtility.parse(jws)).getKid());
		// iat is set at creation in seconds, so it must lie within a minute of now.
		long iat = JWTUtility.getIAT(JWTUtility.parse(jws));
		assertTrue(Math.abs(System.currentTimeMillis() / 1000 - iat) < 60);

		String cipherJwe = JWTUtility.createRSACIPHERJwe("kid2", "a2V5", "c2FsdA", "Y3Q", "dGFn");
		// The RSA cipher JWS records its own context, not RSA_PKI.
		assertContext(ChannelSecurityContext.RSA_CIPHER, JWTUtility.createRSACIPHERJws("kid2", cipherJwe, "c2ln"));
	}

	private static void assertContext(ChannelSecurityContext expected, String jwt) {
		assertEquals(expected, JWTUtility.getChannelSecurityContext(JWTUtility.parse(jwt)));
	}
}
