/*
 * Computes an 8-byte MAC. The data is chained through single DES under the first key part, with
 * each ciphertext XORed into the next block, which is the same as CBC with a zero start. The last
 * block is then decrypted with the second key part and encrypted with the third key part, or with
 * the first part again for a 16-byte key. The Bouncy Castle provider is looked up or registered on
 * every MAC call and kept in a static field for the cipher lookup. A separate helper zero-pads
 * data to a multiple of 8 bytes, but the MAC method zero-fills a short last block by itself.
 */
package com.pelvinex.dmpd.encryption;

import java.security.Provider;
import java.security.Security;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ISO97971MACUtility {

	/**
	 * Set by initProvider before each cipher lookup; it holds either the provider registered here
	 * or the one already registered as "BC".
	 */
	private static Provider bcProvider = null;
	private static final Logger LOG = LoggerFactory
	        .getLogger(ISO97971MACUtility.class);

	/**
	 * Registers only when "BC" is absent, so repeated calls never add a second copy; failures are
	 * logged and rethrown to the caller.
	 */
	private static void initProvider(){
		try {
			if (Security.getProvider("BC") == null) {
				bcProvider = new BouncyCastleProvider();
				Security.addProvider(bcProvider);
			} else {
				bcProvider = Security.getProvider("BC");
			}
		} catch (Exception e) {
			LOG.error("Not able to load bouncy castle system provider", e);
			throw e;
		}
	}

	/**
	 * The key must be 16 or 24 bytes and the data non-empty, otherwise an Exception is thrown; any
	 * failure is logged and rethrown. The result is one 8-byte block.
	 */
	public static byte[] iso97971MAC(byte[] key, byte[] data) throws Exception {

		int BLOCK_SIZE = 8;
		try {
		    initProvider();
			if (key == null || key.length == 0) {
				LOG.error("key is null/empty");
				throw new Exception("key is null/empty");
			}
			if (data == null || data.length == 0) {
				LOG.error("input data is null/empty");
				throw new Exception("input data is null/empty");
			}

			SecretKeySpec keyA;
			SecretKeySpec keyB;
			SecretKeySpec keyC;

			// A 16-byte key gives two-key mode, where keyC reuses keyA; a 24-byte key gives three
			// separate DES keys.
			switch (key.length) {
			case 16:
				keyA = new SecretKeySpec(Arrays.copyOfRange(key, 0, 8), "DES");
				keyB = new SecretKeySpec(Arrays.copyOfRange(key, 8, 16), "DES");

				keyC = keyA;
				LOG.debug("created the keys successfully");
				break;
			case 24:
				keyA = new SecretKeySpec(Arrays.copyOfRange(key, 0, 8), "DES");
				keyB = new SecretKeySpec(Arrays.copyOfRange(key, 8, 16), "DES");
				keyC = new SecretKeySpec(Arrays.copyOfRange(key, 16, 24), "DES");
				LOG.debug("created the keys successfully");
				break;
			default:
				LOG.debug("Improper length : key should be 16 or 24 bytes long");
				throw new Exception(
				        "Improper length : key should be 16 or 24 bytes long");
			}

			// With NoPadding every doFinal must receive exactly 8 bytes, which the zero-filling
			// copyOfRange calls guarantee.
			Cipher desCipher = Cipher.getInstance("DES/ECB/NoPadding",
			        bcProvider);

			LOG.debug("---------------step 1 of ede: encryption with keyA---------------");
			desCipher.init(Cipher.ENCRYPT_MODE, keyA);
			LOG.debug("cipher initialized with encrypt mode with keyA successfully");

			// If the data is shorter than 8 bytes this first block is zero-filled too, e.g. 5
			// bytes become 5 data bytes plus 3 zeros.
			byte[] dataBlock = Arrays.copyOfRange(data, 0, BLOCK_SIZE);
			LOG.debug("first data Block : [{}]", Arrays.toString(dataBlock));
			// A partial last block is filled up with zeroes by copyOfRange
			// before the processing to complete the block.
			for (int i = BLOCK_SIZE; i < data.length; i += BLOCK_SIZE) {
				// Performs the block encryption using single DES
				byte[] intermidiateData = desCipher.doFinal(dataBlock);
				LOG.debug("DES encrypt output : " + Arrays.toString(intermidiateData));
				LOG.debug("------------------------------------------");
				// XOR operation with the next block
				dataBlock = Arrays.copyOfRange(data, i, i + BLOCK_SIZE);
				LOG.debug("Next Data Block : " + Arrays.toString(dataBlock));
				// Example: for 10 bytes of data the loop runs once with i = 8, taking bytes 8–9
				// plus six zeros and XORing them with the encrypted first block.
				dataBlock = byteXOR(dataBlock, intermidiateData);
				LOG.debug("XOR operation output : "
				        + Arrays.toString(dataBlock));
			}
			// Performs the block encryption using single DES with original xor
			// result
			byte[] o1ToN_2_XOR_MN1 = desCipher.doFinal(dataBlock);
			LOG.debug("output of step 1 : [{}]",
			        Arrays.toString(o1ToN_2_XOR_MN1));

			LOG.debug("---------------step 2 of ede: decryption with keyB---------------");
			// The decrypt under keyB and encrypt under keyC apply only to the final chained block,
			// not to each block.
			desCipher.init(Cipher.DECRYPT_MODE, keyB);
			LOG.debug("cipher initialized with decrypt mode with keyB successfully");
			o1ToN_2_XOR_MN1 = desCipher.doFinal(o1ToN_2_XOR_MN1);
			LOG.debug("output of step 2 : [{}]",
			        Arrays.toString(o1ToN_2_XOR_MN1));

			LOG.debug("---------------step 3 of ede: encryption with keyC---------------");
			desCipher.init(Cipher.ENCRYPT_MODE, keyC);
			LOG.debug("cipher initialized with encrypt mode with keyC successfully");
			o1ToN_2_XOR_MN1 = desCipher.doFinal(o1ToN_2_XOR_MN1);
			LOG.debug("output of step 3 : [{}]",
			        Arrays.toString(o1ToN_2_XOR_MN1));

			return o1ToN_2_XOR_MN1;
		} catch (Exception e) {
			LOG.error("MAC generation failed", e);
			throw e;
		}
	}

	/**
	 * Output length follows data1, so data2 must be at least as long; here both are always 8
	 * bytes.
	 */
	private static byte[] byteXOR(byte[] data1, byte[] data2) throws Exception {
		byte[] xorData = new byte[data1.length];
		for (int i = 0; i < xorData.length; i++) {
			xorData[i] = (byte) (data1[i] ^ data2[i]);
		}
		return xorData;
	}

	/**
	 * if the input data is not multiple of 8 bytes then adjust the data
	 * length to multiple of 8 bytes, by adding zero bytes to the right side of
	 * the block
	 */
	public static byte[] zeroFillToformMultipleof8bytes(byte[] data) {
		int BLOCK_SIZE = 8;
		// Example: 13 bytes gives 13 % 8 = 5, so 3 zeros are appended to reach 16; an aligned or
		// empty array is returned as the same instance, not copied.
		int modOfLength = data.length % BLOCK_SIZE;
		if (modOfLength == 0) {
			LOG.debug("the input data is multiple of 8 bytes so no padding required");
			return data;
		}
		LOG.debug("for making the input data multiple of 8 bytes : padding [{}] zeros at end",
		        (BLOCK_SIZE - modOfLength));
		return Arrays.copyOf(data, data.length + (BLOCK_SIZE - modOfLength));
	}

}
