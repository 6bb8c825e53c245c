package com.pelvinex.dmpd.encryption;

import ch.qos.logback.core.encoder.ByteArrayUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to handle secure hashing of data. This class encapsulates all
 * hashing logic.
 * <p>
 * 
 * The hashing itself is done in {@link #generateSecureHash(String)}
 * 
 */
public class SecureEmailHashUtility {

	private static final Logger LOG = LoggerFactory.getLogger(SecureEmailHashUtility.class);

	private static final String HASH_ALGO = "SHA-256";

	/**
	 * Hashes the lower-cased input with SHA-256 once, and separately 1000 times, and hashes the concatenation of both.
	 * 
	 * @param dataToHash
	 * @return Hash Value of the input data in byte array
	 * @throws NoSuchAlgorithmException
	 */
	private static byte[] generateSecureHash(String dataToHash) throws NoSuchAlgorithmException {
		// convert the data to lower case before hashing.

		byte[] data = dataToHash.toLowerCase(Locale.ROOT).getBytes(GenericEncryptionUtility.utf8);

		byte[] firstHashData = getSHA256MessageDigest(data);
		// The second chain starts from the raw bytes, not from firstHashData, so it ends as 1000
		// nested SHA-256 rounds of the input.
		byte[] secondHashData = data;

		for (int i = 0; i < 1000; i++) {
			secondHashData = getSHA256MessageDigest(secondHashData);
		}

		// Concat first and second hash data
		if (LOG.isTraceEnabled()) {
			LOG.trace("First Hash Data  in Hex format:{}", ByteArrayUtil.toHexString(firstHashData));
			LOG.trace("Second Hash Data in Hex format:{}", ByteArrayUtil.toHexString(secondHashData));
		}
		// Both digests are 32 bytes: first at 0..31, second at 32..63, and the 64 bytes are hashed
		// once more to a 32-byte result.
		byte[] secureHashData = new byte[firstHashData.length + secondHashData.length];
		System.arraycopy(firstHashData, 0, secureHashData, 0, firstHashData.length);
		System.arraycopy(secondHashData, 0, secureHashData, firstHashData.length, secondHashData.length);
		// generate hash of the concatenated hash data.
		secureHashData = getSHA256MessageDigest(secureHashData);

		return secureHashData;
	}

	/**
	 *         
	 *         Returns the secure hashed data in Hex Format A utility function which hashes the input data using
	 *         {@link #generateSecureHash(String)} method and returns it in Hex format string.
	 * @param data
	 *             data to be hashed
	 * @return the Secure Hash Value of the input data in Hex format.
	 */
	public static String getHexSecureHash(String data) {
		String hashDataStr;
		try {
			// A null argument fails in toLowerCase with a NullPointerException, which is not
			// caught here.
			byte[] hashData = generateSecureHash(data);
			// 32 bytes give a 64-character hex string.
			hashDataStr = ByteArrayUtil.toHexString(hashData);
		} catch (NoSuchAlgorithmException e) {
			LOG.error("Error while getting secure Hash in HexString format.Returning the original data.{}",
			        e.getMessage());
			// Callers receive the unhashed input on this path, with the same String type as a real
			// hash.
			hashDataStr = data;
		}
		LOG.debug("Data to be hashed : {}", data);
		LOG.debug("Resultant hashed Data in Hex Format: {}", hashDataStr);
		return hashDataStr;
	}

	/**
	 * 
	 * A utility function which hashes the input data using {@link #generateSecureHash(String)} method and returns it in
	 * Base64 URL safe encoded format. Please note that in case of any exception the original data is returned.
	 * 
	 * @param data
	 *             data to be hashed
	 * @return the Secure Hash Value of the input data in URL safe base64 Encoded format.
	 */
	public static String getUrlSafeBS64EncodedSecureHash(String data) {
		String hashDataStr;
		try {
			byte[] hashData = generateSecureHash(data);
			// URL-safe form uses '-' and '_' and omits '=' padding: 43 characters for 32 bytes,
			// against 44 from encodeBase64String.
			hashDataStr = Base64.encodeBase64URLSafeString(hashData);
		} catch (NoSuchAlgorithmException e) {
			LOG.error("Error while getting secure Hash in URL Base64 Encoded format.Returning the original data.{}",
			        e.getMessage());
			hashDataStr = data;
		}
		LOG.debug("Data to be hashed : {}", data);
		LOG.debug("Resultant hashed Data in URL safe Base64 format: {}", hashDataStr);
		return hashDataStr;

	}

	/**
	 * A utility function which hashes the input data using {@link #generateSecureHash(String)} method and returns it in
	 * Base64 encoded format.Please note that in case of any exception the original data is returned.
	 * 
	 * @param data
	 *             data to be hashed
	 * @return the Secure Hash Value of the input data in base64 Encoded format.
	 */
	public static String getBS64EncodedSecureHash(String data) {
		String hashDataStr;
		try {
			byte[] hashData = generateSecureHash(data);
			hashDataStr = Base64.encodeBase64String(hashData);

		} catch (NoSuchAlgorithmException e) {
			LOG.error("Error while getting secure Hash in Base64 Encoded format.Returning the original data.{}",
			        e.getMessage());
			hashDataStr = data;
		}
		LOG.debug("Data to be hashed : {}", data);
		LOG.debug("Resultant hashed Data in Base64 format: {}", hashDataStr);
		return hashDataStr;

	}

	/**
	 * A Utility function, which hashes the given data using SHA 256 Digest algorithm
	 * 
	 * @param data
	 *             data to be hashed
	 * @return hash value of the given data
	 * @throws NoSuchAlgorithmException
	 *                                  Exception thrown if algorithm is not supported
	 */
	private static byte[] getSHA256MessageDigest(byte[] data) throws NoSuchAlgorithmException {
		// A fresh MessageDigest per call means no digest state is shared between calls or threads.
		MessageDigest md = MessageDigest.getInstance(HASH_ALGO);
		md.update(data);
		return md.digest();
	}

}
