/*
 * Tests GenericEncryptionUtility one feature at a time: encryption of data and of a wrapped key,
 * key and salt generation, the padding-free Base64 helpers, three HMAC encodings, X.509 public key
 * reading and PEM writing from a modulus. Every expected refusal is an EncUtilityRuntimeException.
 * Each test makes its own keys, so no test depends on another.
 */
package com.pelvinex.dmpd.encryption;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.pelvinex.dmpd.encryption.GenericEncryptionUtility.CipherTextData;
import com.pelvinex.dmpd.encryption.exception.EncUtilityRuntimeException;

import java.io.File;
import java.io.FileReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.util.io.pem.PemReader;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GenericEncryptionUtilityTest {

	/**
	 * JUnit creates this directory before each test and deletes it afterwards; only the PEM test
	 * writes into it.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final byte[] TEXT = "some plain text".getBytes(StandardCharsets.UTF_8);

	@Test
	public void aesGcmRoundTripsAndRefusesAnotherAadOrTag() throws Exception {
		byte[] key = GenericEncryptionUtility.generateKey(32);
		byte[] salt = GenericEncryptionUtility.generateSalt(12);
		byte[] aad = "header".getBytes(StandardCharsets.UTF_8);
		CipherTextData sealed = GenericEncryptionUtility.encryptData(key, salt, TEXT, aad);
		// Cipher text and tag come back as separate bs64 strings, and decryptData takes them back
		// as raw bytes.
		byte[] cipherText = GenericEncryptionUtility.bs64Decode(sealed.getCipherText());
		byte[] tag = GenericEncryptionUtility.bs64Decode(sealed.getAuthTag());
		// A 16-byte tag is the full 128-bit length.
		assertEquals(16, tag.length);
		assertArrayEquals(TEXT, GenericEncryptionUtility.decryptData(key, salt, cipherText, tag, aad));
		assertThrows(EncUtilityRuntimeException.class, () -> GenericEncryptionUtility.decryptData(key, salt, cipherText, tag, "other".getBytes()));
		// Flipping one bit of the tag while cipher text, key, salt and aad stay the same shows
		// that the tag itself is checked; the lambda below reads the changed array.
		tag[0] ^= 1;
		assertThrows(EncUtilityRuntimeException.class, () -> GenericEncryptionUtility.decryptData(key, salt, cipherText, tag, aad));
	}

	@Test
	public void wrappedKeyUnwrapsWithTheSameSecret() throws Exception {
		byte[] cek = GenericEncryptionUtility.generateKey(32);
		byte[] salt = GenericEncryptionUtility.generateSalt(12);
		// The content key is wrapped under a secret string, not a byte key, and the same salt must
		// be supplied to unwrap it.
		CipherTextData wrapped = GenericEncryptionUtility.encryptKey("secret", salt, cek);
		assertArrayEquals(cek, GenericEncryptionUtility.decryptKey("secret", salt,
				GenericEncryptionUtility.bs64Decode(wrapped.getCipherText()),
				GenericEncryptionUtility.bs64Decode(wrapped.getAuthTag())));
		assertThrows(EncUtilityRuntimeException.class, () -> GenericEncryptionUtility.decryptKey("other", salt,
				GenericEncryptionUtility.bs64Decode(wrapped.getCipherText()),
				GenericEncryptionUtility.bs64Decode(wrapped.getAuthTag())));
	}

	@Test
	public void generatedKeysAreBase64CharactersAndSaltsHaveTheirSize() throws Exception {
		assertEquals(12, GenericEncryptionUtility.generateSalt(12).length);
		byte[] key = GenericEncryptionUtility.generateKey(16);
		assertEquals(16, key.length);
		// Generated keys are Base64 alphabet characters, not arbitrary bytes; the pattern also
		// excludes '=' and fixes the count at 16.
		assertTrue(new String(key, StandardCharsets.US_ASCII).matches("[A-Za-z0-9+/]{16}"));
	}

	@Test
	public void bs64EncodeTrimsPaddingThatDecodeRestores() {
		// Lengths 0 to 4 cover every remainder modulo 3, so standard Base64 would need none, two
		// or one '='. Bytes of 0xFB produce 6-bit groups 62 and 63, the two characters in which
		// the standard and URL-safe alphabets differ. The pattern therefore shows the URL-safe
		// alphabet with padding removed.
		for (int length = 0; length < 5; length++) {
			byte[] data = new byte[length];
			java.util.Arrays.fill(data, (byte) 0xFB);
			String encoded = GenericEncryptionUtility.bs64Encode(data);
			assertTrue(encoded, encoded.matches("[A-Za-z0-9_-]*"));
			assertArrayEquals(data, GenericEncryptionUtility.bs64Decode(encoded));
		}
	}

	@Test
	public void hmacEncodingsCarryTheSameValueAndBlankInputsAreRefused() throws Exception {
		// The hex form decodes to the 32-byte SHA-256 MAC, which the other two encodings must
		// match byte for byte.
		byte[] hex = Hex.decode(GenericEncryptionUtility.computeHmacBase16("HmacSHA256", "key", "message"));
		assertEquals(32, hex.length);
		assertArrayEquals(hex, Base64.decode(GenericEncryptionUtility.computeHmacBase64("HmacSHA256", "key", "message")));
		assertArrayEquals(hex, GenericEncryptionUtility
				.bs64Decode(GenericEncryptionUtility.computeHmacUrlSafeBase64("HmacSHA256", "key", "message")));
		// An empty algorithm, an empty key and a null message are each refused.
		assertThrows(EncUtilityRuntimeException.class, () -> GenericEncryptionUtility.computeHmacBase16("", "key", "message"));
		assertThrows(EncUtilityRuntimeException.class, () -> GenericEncryptionUtility.computeHmacBase64("HmacSHA256", "", "message"));
		assertThrows(EncUtilityRuntimeException.class, () -> GenericEncryptionUtility.computeHmacUrlSafeBase64("HmacSHA256", "key", null));
	}

	@Test
	public void publicKeysAreReadFromX509Bytes() throws Exception {
		PublicKey rsa = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic();
		// Reading back the X.509 encoding must give a key equal to the generated one.
		assertEquals(rsa, GenericEncryptionUtility.getPublicKeyFromBytes(rsa.getEncoded()));
		PublicKey ec = KeyPairGenerator.getInstance("EC").generateKeyPair().getPublic();
		assertEquals(ec, GenericEncryptionUtility.getECPublicKeyFromBytes(ec.getEncoded()));
		// An EC encoding is refused by the RSA reader, and null by the EC reader.
		assertThrows(EncUtilityRuntimeException.class, () -> GenericEncryptionUtility.getPublicKeyFromBytes(ec.getEncoded()));
		assertThrows(EncUtilityRuntimeException.class, () -> GenericEncryptionUtility.getECPublicKeyFromBytes(null));
	}

	@Test
	public void pemFileHoldsAKeyWithTheGivenModulus() throws Exception {
		RSAPublicKey rsa = (RSAPublicKey) KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic();
		// The trailing separator makes directory + "publickey.pem" below a path inside the folder.
		String directory = folder.getRoot().getPath() + File.separator;
		// The modulus is passed as a hexadecimal string.
		GenericEncryptionUtility.generatePublicPEMfileFromGivenPublicKeyModulus(rsa.getModulus().toString(16), directory);
		try (PemReader reader = new PemReader(new FileReader(directory + "publickey.pem"))) {
			RSAPublicKey read = (RSAPublicKey) GenericEncryptionUtility
					.getPublicKeyFromBytes(reader.readPemObject().getContent());
			assertEquals(rsa.getModulus(), read.getModulus());
			// Only the modulus is given, so the key read from the file must carry the exponent
			// 65537.
			assertEquals(BigInteger.valueOf(65537), read.getPublicExponent());
		}
	}
}
