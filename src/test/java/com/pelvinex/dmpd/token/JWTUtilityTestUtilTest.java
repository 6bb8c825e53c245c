/*
 * Runs JWTUtilityTestUtil.main in each of its modes against the qa data provider and checks what
 * it logs: the JWE header fields, then the printed JWE or JWS, which is parsed or decrypted with
 * JWTUtility. Output is captured through LogCapture, and each value is read as the text logged
 * after a fixed marker. Test names start with a letter so that NAME_ASCENDING runs them
 * alphabetically, which keeps the explicit data-file test last.
 */
package com.pelvinex.dmpd.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvinex.dmpd.LogCapture;
import com.pelvinex.dmpd.encryption.GenericEncryptionUtility;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Runs each mode on the shipped qa data file. A data-file argument stays in force for the JVM, so that test runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JWTUtilityTestUtilTest {

	/**
	 * The capture is keyed on JWTUtilityTestUtil.class, so the returned log holds only what that
	 * class logged while main ran.
	 */
	private static LogCapture run(String... args) {
		return LogCapture.during(JWTUtilityTestUtil.class, () -> JWTUtilityTestUtil.main(args));
	}

	/** The qa entries name their values after the entry, e.g. kid-pki-qa and app-pki-qa. */
	private static void assertHeader(LogCapture log, String entry, String idnv) {
		// Each marker carries the exact label padding the tool prints, so any change in that
		// spacing breaks every header check at once.
		assertEquals("kid-" + entry, log.after("kid                       :   "));
		assertEquals("app-" + entry, log.after("visa.ClientAppId          :   "));
		assertEquals("device-" + entry, log.after("visa.ClientDeviceId       :   "));
		assertEquals("wallet-" + entry, log.after("visa.ClientWalletAccId    :   "));
		assertEquals("intent-" + entry, log.after("visa.Intent               :   "));
		// IsIDnV is not named after the entry, so each caller passes the expected "true" or
		// "false".
		assertEquals(idnv, log.after("visa.IsIDnV               :   "));
	}

	@Test
	public void a_pkiJwe() {
		// Mode -r prints a PKI JWE. Reading after "eyJ" drops that marker, so it is put back to
		// restore the whole token before parsing.
		LogCapture log = run("-env", "qa", "-r");
		assertHeader(log, "pki-qa", "true");
		assertEquals(JWTUtility.ChannelSecurityContext.RSA_PKI,
				JWTUtility.getChannelSecurityContext(JWTUtility.parse("eyJ" + log.after("eyJ"))));
	}

	@Test
	public void b_opacityJweWithSalt() {
		LogCapture log = run("-env", "qa", "-o");
		assertHeader(log, "opacity-qa", "false");
		// The expected salt is a literal, so this passes only while the qa opacity entry produces
		// exactly that salt.
		assertEquals("9RECTVykHfbL2NEC", JWTUtility.parseJwe("eyJ" + log.after("eyJ")).getDataSalt());
	}

	@Test
	public void c_sharedSecretJwe() {
		LogCapture log = run("-env", "qa", "-s");
		assertHeader(log, "shared-secret-qa", "false");
		// The qa shared-secret entry uses its own name as the secret, so decrypting with that name
		// must give back the logged plain text.
		assertEquals("plain text for the shared secret jwe",
				JWTUtility.decryptJwe("eyJ" + log.after("eyJ"), "shared-secret-qa"));
	}

	@Test
	public void d_rsaKeyJweWhoseKeyDecryptsWithTheCertificatesPrivateKey() throws Exception {
		LogCapture log = run("-env", "qa", "-rk");
		assertHeader(log, "rsa-key-qa", "true");
		JWTUtility.JWEData jwe = JWTUtility.parseJwe("eyJ" + log.after("eyJ"));

		// Removes the PEM armour lines and all whitespace, leaving the base64 PKCS#8 body for the
		// key factory.
		String pem = new String(Files.readAllBytes(Paths.get("src/test/resources/JWTUtilityTest_rsa_key_qa.pem")),
				StandardCharsets.US_ASCII).replaceAll("-----[A-Z ]+-----|\\s", "");
		PrivateKey key = KeyFactory.getInstance("RSA")
				.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
		// The CEK is unwrapped with RSA PKCS#1 v1.5 padding. If this does not match the padding
		// mode -rk used, doFinal throws and the test fails.
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, key);
		byte[] cek = rsa.doFinal(GenericEncryptionUtility.bs64Decode(jwe.getCek()));
		// The unwrapped CEK then decrypts the ciphertext using the JWE's salt and auth tag, each
		// first decoded with bs64Decode.
		byte[] message = GenericEncryptionUtility.decryptData(cek, GenericEncryptionUtility.bs64Decode(jwe.getDataSalt()),
				GenericEncryptionUtility.bs64Decode(jwe.getCipherText()),
				GenericEncryptionUtility.bs64Decode(jwe.getDataAuthTag()), null);
		assertEquals("message for the rsa key jwe", new String(message, StandardCharsets.UTF_8));
	}

	@Test
	public void e_pkiJwsCarriesThePkiJwe() {
		LogCapture log = run("-env", "qa", "-rj");
		assertHeader(log, "pki-jws-qa", "true");
		// Mode -rj logs both tokens. The JWS payload must equal the logged JWE, which shows that
		// the JWS wraps that exact JWE.
		JWTUtility.JWSData jws = new JWTUtility.JWSData(log.after("encrypted jws  : "));
		assertEquals(log.after("encrypted jwe : "), jws.getJwe());
		assertEquals("L2I-Vcsgi80ATdKH", JWTUtility.parseJwe(jws.getJwe()).getDataSalt());
		// Only a fixed prefix of the signature is compared.
		assertTrue(jws.getSignature().startsWith("7kWfpwl8lU7t-LcUEzQcBuQJ"));
	}

	@Test
	public void f_aMissingDataFileBuildsNothing() {
		// The data file path is built from the env name under src/main/resources. An unknown env
		// logs that the file is missing and prints no header block.
		LogCapture log = run("-env", "nosuchenv", "-s");
		assertTrue(log.text().contains("Data Provider File [src/main/resources/JWTUtilityTest_dataprovider_nosuchenv.xml] doesn't exist"));
		assertFalse(log.text().contains("JWE Header Data"));
	}

	@Test
	public void z_anExplicitDataFileIsRead() {
		// A fourth argument names the data file directly. That choice stays in force for the JVM,
		// so this test must run last.
		assertHeader(run("-env", "qa", "-s", "src/test/resources/JWTUtilityTest_dataprovider_explicit.xml"), "explicit",
				"true");
	}
}
