package com.pelvinex.dmpd.encryption;

import com.pelvinex.dmpd.encryption.exception.EncUtilityRuntimeException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.util.encoders.UrlBase64;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for encrypting data
 *
 */
public final class GenericEncryptionUtility {
	
	private static final Logger LOG = LoggerFactory
			.getLogger(GenericEncryptionUtility.class);

	public static final Charset utf8 = Charset.forName("UTF-8");

	public static final int CEK_SIZE_BYTES = 32; // 256 bits

	// AES-GCM default sizes for the authentication tag and IV
	public static final int AUTH_TAG_SIZE_BITS = 128;
	public static final int AUTH_TAG_SIZE_BYTES = 16;
	public static final int IV_SIZE_BITS = 96;
	public static final int IV_SIZE_BYTES = 12;

	/**
	 * These booleans are the forEncryption flag passed to GCMBlockCipher.init.
	 */
	protected static final boolean ENCRYPT_MODE = true;
	protected static final boolean DECRYPT_MODE = false;

	protected static final String RSA_PUBKEY_FILENAME = "publickey.pem";

	// Load BouncyCastleProvider
	static {
		try {
			// The provider is added only if "BC" is not already registered, so it is never added
			// twice. A failure is logged but does not stop class loading. The GCM code below
			// builds BouncyCastle engine classes directly rather than going through the provider.
			if (Security.getProvider("BC") == null) {
				Security.addProvider(new BouncyCastleProvider());
			}
		} catch (Exception e) {
			LOG.error("Not able to load bouncy castle system provider", e);
		}
	}

	private GenericEncryptionUtility() {
		// disabling default constructor
	}

	/**
	 * Generates salt byte array of specific size
	 * 
	 * @param numBytes
	 *            number of bytes
	 * @return the salt
	 * @throws NoSuchAlgorithmException
	 *             if SHA1PRNG algorithm not present
	 */
	public static final byte[] generateSalt(int numBytes)
			throws NoSuchAlgorithmException {

		// A new SHA1PRNG instance is created per call, and a zero length yields an empty array.
		SecureRandom random = SecureRandom.getInstance("SHA1PRNG");

		byte[] salt = new byte[numBytes];
		random.nextBytes(salt);

		return salt;
	} // generateSalt

	/**
	 * Generates a secret key made of the leading Base64 characters of
	 * random bytes.
	 * 
	 * @param numBytes
	 *            The target size for the key, in bytes.
	 * @return the byte array representing of secret key
	 * @throws NoSuchAlgorithmException
	 *             if SHA1PRNG algorithm not present
	 */
	public static final byte[] generateKey(int numBytes)
			throws NoSuchAlgorithmException {

		SecureRandom random = SecureRandom.getInstance("SHA1PRNG");

		// The random bytes are overwritten in place with the first numBytes characters of their
		// Base64 form, so every returned byte is a Base64 character. Base64 output is 4*ceil(n/3)
		// long, never shorter than n, so the copy always fits. For example, 32 bytes encode to 44
		// characters and the first 32 are kept.
		byte[] key = new byte[numBytes];
		random.nextBytes(key);
		byte[] chars = Base64.encode(key);
		System.arraycopy(chars, 0, key, 0, key.length);
		// Only the longer Base64 buffer is wiped. The returned key is a copy of part of it.
		clean(chars);
		return key;		
	}

	/**
	 * Clean the byte array after use.
	 * Overwrites the buffer that held sensitive data.
	 *
	 * @param bytes
	 */
	private static void clean(byte[] bytes) {
		if (bytes != null) {
			Arrays.fill(bytes, (byte)0);
		}
	}

	/**
	 * Produces URLSafe base 64 encoding of the specified data using the
	 * BouncyCastle UrlBase64 encoder. Trailing '.' padding characters are removed.
	 * 
	 * @param data
	 *            byte array of data to encode.
	 * @return URLSafe base64 encoded data
	 */
	public static final String bs64Encode(byte[] data) {

		String encoded = new String(UrlBase64.encode(data), utf8);

		// UrlBase64 pads with '.', and at most two pad characters can appear. For example, 1 byte
		// encodes to "xx.." and becomes "xx", and a 16-byte tag encodes to 24 characters and
		// becomes 22.
		int strLen = encoded.length();
		if (strLen > 2) {
			int trim = 0;
			if (encoded.charAt(strLen - 1) == '.') {
				trim++;
			}
			if (encoded.charAt(strLen - 2) == '.') {
				trim++;
			}
			if (trim > 0) {
				encoded = encoded.substring(0, strLen - trim);
			}
		}
		return encoded;
		
	} // bs64Encode
	
	/**
	 * Support decoding of URLSafe based64 encoded data.
	 * 
	 * @param data the base 64 encoded bytes
	 * @return the decoded data.
	 */
	public static final byte[] bs64Decode(String data) {
		byte[] decoded;
		// Null and empty input both decode to an empty array rather than failing.
		if (data == null || data.length() == 0) {
			decoded = new byte[0];
		} else {
			// ensure string is padded correctly so divisible by 4
			int add = (4 - (data.length() % 4));
			// When the length is already a multiple of 4 nothing is added. For example, 22
			// characters get ".." appended to reach 24.
			if (add == 4) {
				add = 0;
			}
			// be sure to left align the buffer, not right.
			String encoded = data + "...".substring(0, add);
			decoded = UrlBase64.decode(encoded.getBytes(utf8));
		}
		return decoded;

	} // bs64Decode

	

	/**
	 * Get 256-bits KEK.
	 * 
	 * @param secret
	 * @return the SHA-256 digest of the secret
	 * @throws NoSuchAlgorithmException
	 */
	public static byte[] getKekBytes(String secret)
			throws NoSuchAlgorithmException {
		// The KEK is the SHA-256 digest of the UTF-8 secret, which is always 32 bytes and
		// therefore an AES-256 key. A null secret throws here. The assert only runs when
		// assertions are enabled.
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		md.update(secret.getBytes(utf8));
		byte[] keyBytes = md.digest();
		assert keyBytes.length == CEK_SIZE_BYTES;
		return keyBytes;		
	}

	/**
	 * Performs wrapping key using secret and returns the data to be used
	 * 
	 * @param secret
	 * @param salt
	 * @param keyToWrap
	 * @return CipherTextData instance
	 */
	public static final CipherTextData encryptKey(String secret, byte[] salt,
			byte[] keyToWrap) {
		CipherTextData cipherTextData = null;
		try {
			byte[] kekBytes = getKekBytes(secret);
			// Key wrapping passes no associated data, so decryptKey must also pass null.
			cipherTextData = encryptData(kekBytes, salt, keyToWrap, null);
		} catch (Exception e) {
			LOG.error("Error in wrapping key using secret hash", e);
			throw new EncUtilityRuntimeException(e);
		}
		return cipherTextData;
	} // encryptKey

	/**
	 * Encrypts the data with AES-GCM. The authentication tag appended by the
	 * cipher is split off and both parts are stored as base 64 strings.
	 * 
	 * 
	 * @param key
	 * @param salt
	 * @param data
	 * @param aad
	 * @return CipherTextData instance
	 */
	public static final CipherTextData encryptData(byte[] key, byte[] salt,
			byte[] data, byte[] aad) {
		CipherTextData cipherTextData = null;
		try {
			// Initialization
			// Creating GCMBlockCipher using AESEngine

			GCMBlockCipher gcm = new GCMBlockCipher(new AESEngine());
			// The salt is used as the GCM nonce, and the same salt must be passed to decryptData.
			// The tag length here must stay equal to AUTH_TAG_SIZE_BYTES, which getCipherTextData
			// uses to split the output. A null aad means there is no associated data.
			gcm.init(ENCRYPT_MODE, new AEADParameters(new KeyParameter(key), AUTH_TAG_SIZE_BITS,
					salt, aad));

			// Performing Encryption
			int outsize = gcm.getOutputSize(data.length);
			// In encrypt mode the output size is data.length + 16, so the tag fills the last 16
			// bytes of out.
			byte[] out = new byte[outsize];
			int offOut = gcm.processBytes(data, 0, data.length, out, 0);
			// Finalizing the encryption process
			gcm.doFinal(out, offOut);
			cipherTextData = getCipherTextData(out, AUTH_TAG_SIZE_BYTES);

		} catch (Exception e) {
			// Any failure, including a null key or data, is logged and rethrown unchecked.
			LOG.error("Error in wrapping key using secret hash", e);
			throw new EncUtilityRuntimeException(e);
		}

		return cipherTextData;
	} // encryptData

	/**
	 * Decrypt the key.
	 * 
	 * @param secret
	 * @param salt
	 * @param encryptedKey
	 * @param authTag
	 * @return decrypted key
	 */
	public static final byte[] decryptKey(String secret, byte[] salt,
			byte[] encryptedKey, byte[] authTag) {
		try {

			// Get KEK
			byte[] kekBytes = getKekBytes(secret);

			// The encrypted key and tag are raw bytes, so callers must bs64Decode the stored
			// strings first.
			return decryptData(kekBytes, salt, encryptedKey,
					authTag, null);

		} catch (Exception e) {
			LOG.error("Error in decrypting CEK", e);
			throw new EncUtilityRuntimeException(e);
		}

	} // decryptKey

	/**
	 * Decrypt the data.
	 * 
	 * @param key
	 * @param salt
	 * @param encrypted
	 * @param authTag
	 * @param aad
	 * @return the decrypted data
	 */
	
	public static final byte[] decryptData(byte[] key, byte[] salt,
			byte[] encrypted, byte[] authTag, byte[] aad) {

		try {
			GCMBlockCipher gcm = new GCMBlockCipher(new AESEngine());
			gcm.init(DECRYPT_MODE, new AEADParameters(new KeyParameter(key), AUTH_TAG_SIZE_BITS,
					salt, aad));

			// The BouncyCastle GCM decryptor expects the tag at the end of its input, so the
			// separately stored ciphertext and tag are joined again. The tag must be the 16 bytes
			// produced by encryptData, because the cipher is initialised for a 128-bit tag.
			byte[] finalData = new byte[encrypted.length + authTag.length];
			System.arraycopy(encrypted, 0, finalData, 0, encrypted.length);
			System.arraycopy(authTag, 0, finalData, encrypted.length,
					authTag.length);

			// Performing decryption
			int outSize = gcm.getOutputSize(finalData.length);
			// In decrypt mode the output size is finalData.length - 16, which is the plaintext
			// length.
			byte[] returnData = new byte[outSize];

			// Tag verification happens in doFinal. A wrong key, salt, aad or tag makes it throw,
			// and that exception is wrapped as EncUtilityRuntimeException.
			int offset = gcm.processBytes(finalData, 0, finalData.length,
					returnData, 0);
			// Finalizing
			gcm.doFinal(returnData, offset);

			return returnData;
		} catch (Exception e) {
			LOG.error("Error in decrypting data", e);
			throw new EncUtilityRuntimeException(e);
		}
	}

	/**
	 * Splits the authentication tag off the end of the cipher output and
	 * builds the cipher text data object from both parts.
	 * 
	 * @param out
	 *            - Cipher Text byte array
	 * @param authTagSize
	 * @return CipherTextData instance
	 */
	private static CipherTextData getCipherTextData(byte[] out, int authTagSize) {
		// The precondition is out.length >= authTagSize. A shorter array makes ctSize negative and
		// the allocation throws.
		int ctSize = out.length - authTagSize;
		byte[] cipherTextBytes = new byte[ctSize];
		byte[] mac = new byte[authTagSize];

		System.arraycopy(out, 0, cipherTextBytes, 0, ctSize);

		System.arraycopy(out, ctSize, mac, 0, authTagSize);
		
		return new CipherTextData(cipherTextBytes, mac);
	}



	/**
	 * this is used by clients that consume encryption utility
	 * it makes available the ciphertext and appended authentication tag
	 * using B64 encoding factored out.
	 */
	public static class CipherTextData {
		private String cipherText;
		private String authTag;

		/**
		 * This constructor takes raw bytes and stores their unpadded URL-safe Base64 form. The
		 * String constructor below stores its arguments exactly as given.
		 */
		public CipherTextData(byte[] cipherOutput, byte[] macData) {
			cipherText = bs64Encode(cipherOutput);
			authTag = bs64Encode(macData);
		}
		public CipherTextData(String bs64EncodedCipherText, String bs64EncodedMac) {
			cipherText = bs64EncodedCipherText;
			authTag = bs64EncodedMac;
		}
		public String getCipherText() {
			return cipherText;
		}
		public String getAuthTag() {
			return authTag;
		}
	} // CipherTextData

	
	/**
	 * Computes HMAC with given algorithm,authentication secret and message and returns
	 * the hash encoded as Base16.
	 * 
	 * @param algorithm
	 * @param authenticationSecret
	 * @param message
	 * @return Returns the generated hash as Base16.
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 * @throws UnsupportedEncodingException
	 */
	public static String computeHmacBase16(final String algorithm,
			final String authenticationSecret, final String message)
			throws NoSuchAlgorithmException, InvalidKeyException,
			UnsupportedEncodingException {
		byte[] hmac = computeHmac(algorithm,authenticationSecret,message);
		return new String(Hex.encode(hmac),utf8).toLowerCase();
	}

	/**
	 * Computes HMAC for given algorithm,authentication secret and message and returns the
	 * hash encoded in Base64.
	 * 
	 * @param algorithm
	 * @param authenticationSecret
	 * @param message
	 * @return Returns the generated hash as Base64.
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 * @throws UnsupportedEncodingException
	 */
	public static String computeHmacBase64(final String algorithm,
			final String authenticationSecret, final String message)
			throws NoSuchAlgorithmException, InvalidKeyException,
			UnsupportedEncodingException {
		byte[] hmac = computeHmac(algorithm,authenticationSecret,message);
		return new String(Base64.encode(hmac), utf8);
	}

	/**
	 * Computes HMAC for given algorithm,authentication secret and message and returns the
	 * hash Url Safe Base64 encoded.
	 * 
	 * @param algorithm
	 * @param authenticationSecret
	 * @param message
	 * @return hash encoded in Url Safe Base64.
	 * @throws IllegalStateException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 * @throws UnsupportedEncodingException
	 */
	public static String computeHmacUrlSafeBase64(final String algorithm,
			final String authenticationSecret, final String message)
					throws IllegalStateException,
					NoSuchAlgorithmException, InvalidKeyException,
					UnsupportedEncodingException {

		byte[] hmac = computeHmac(algorithm,authenticationSecret,message);
		// The message says null or empty, and the URL-safe encoding of the result has its '.'
		// padding removed.
		if (hmac == null || hmac.length < 1){
			throw new EncUtilityRuntimeException("HMAC computation failed.Received null or empty hmac value");
		}

		return bs64Encode(hmac);
	}

	/**
	 * Computes HMAC for given algorithm,authentication secret and message and returns the
	 * hash encoded in Bytes
	 * 
	 * @param algorithm
	 * @param authenticationSecret
	 * @param message
	 * @return an array of bytes representing the hmac value.
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 * @throws UnsupportedEncodingException
	 */
	public static byte[] computeHmac(final String algorithm,
			final String authenticationSecret, final String message)
					throws NoSuchAlgorithmException, InvalidKeyException,
					UnsupportedEncodingException {
		
		// Each input is rejected when null or empty, and the failure is logged before the
		// unchecked exception is thrown.
		if (algorithm == null || algorithm.isEmpty()){
			LOG.error("Algorithm for Hmac computation cannot be null.");
			throw new EncUtilityRuntimeException(
					"Algorithm for Hmac computation cannot be null.");			
		}
		if (authenticationSecret == null || authenticationSecret.isEmpty()){
			LOG.error("Authentication secret for Hmac computation cannot be null.");
			throw new EncUtilityRuntimeException(
					"Authentication secret Hmac computation cannot be null.");			
					
		}
		if (message == null || message.isEmpty()){
			LOG.error("Message for Hmac computation cannot be null.");
			throw new EncUtilityRuntimeException(
					"Message for  Hmac computation cannot be null.");			
		}

		// The same algorithm name selects the Mac and labels the key. The key is the UTF-8 bytes
		// of the secret.
		Mac mac = Mac.getInstance(algorithm);
		SecretKeySpec secretKey = new SecretKeySpec(authenticationSecret
				.getBytes(utf8), algorithm);
		mac.init(secretKey);
		return mac.doFinal(message.getBytes(utf8));
	}
	
	/**
	 * Get the Java RSA PublicKey given generic byte array in X509 Encoded format
	 * 
	 * @param publicKeyBytes
	 * @return PublicKey Object
	 */
	public static PublicKey getPublicKeyFromBytes(byte[] publicKeyBytes) {

		try {
			// A null byte array causes a NullPointerException, which is caught and wrapped
			// together with the key-format errors.
			return KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(publicKeyBytes));
		} catch (NoSuchAlgorithmException | InvalidKeySpecException
				| NullPointerException ex) {
			LOG.error("Error while creating PublicKey Object from given key bytes", ex);
			throw new EncUtilityRuntimeException(
					"Error while creating PublicKey Object from given key bytes",
					ex);
		}
	}

	/**
	 * Get the Java EC PublicKey given generic byte array in X509 Encoded format
	 * 
	 * @param publicKeyBytes
	 * @return PublicKey Object
	 */
	public static PublicKey getECPublicKeyFromBytes(byte[] publicKeyBytes) {

		try {
			return KeyFactory.getInstance("EC").generatePublic(
					new X509EncodedKeySpec(publicKeyBytes));
		} catch (NoSuchAlgorithmException | InvalidKeySpecException
				| NullPointerException ex) {
			LOG.error("Error while creating PublicKey Object from given key bytes", ex);
			throw new EncUtilityRuntimeException(
					"Error while creating PublicKey Object from given key bytes",
					ex);
		}
	}
	
	/**
	 * Write the given RSA PemObject to specified file location
	 * 
	 * @param filePath
	 * @param pemObject
	 * @throws GeneralSecurityException 
	 */
	private static void writeObject(String filePath, PemObject pemObject) throws GeneralSecurityException {
		if(null == pemObject) {
			LOG.error("RSA PemObject to write into file is null.");
			throw new GeneralSecurityException("RSA PemObject to write into file is null");
		}
		// FileWriter replaces any existing file. Closing the resources flushes the PEM writer
		// before the file writer is closed, and an IOException is rethrown as
		// GeneralSecurityException.
		try (FileWriter fileWriter = new FileWriter(new File(filePath));
				PemWriter pemWriter = new PemWriter(fileWriter)) {
			pemWriter.writeObject(pemObject);
		} catch (IOException e) {
			throw new GeneralSecurityException(e.getMessage(), e);
		}
	}
	
	/**
	 * Create the PublicKeyfile from given key Modulus value of RSA Key
	 * 
	 * @param publicKeyModulus
	 * @param filePath
	 * @throws GeneralSecurityException
	 */
	public static void generatePublicPEMfileFromGivenPublicKeyModulus(String publicKeyModulus, String filePath) throws GeneralSecurityException {
		try {
			//Get the BigInteger Object from given hex value
			BigInteger modulus = new BigInteger(publicKeyModulus, 16);
			
			//Use a constant exponent value
			BigInteger publicExponent = new BigInteger("00010001", 16);

			//Generate the RSA Key object
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			RSAPublicKeySpec pubKeySpecForRsaEnc = new RSAPublicKeySpec(modulus, publicExponent);
			PublicKey publicKeyForRSA = keyFactory.generatePublic(pubKeySpecForRsaEnc);

			//Set the Key data to PemObject with Type "PUBLIC KEY"
			PemObject pemObject = new PemObject("PUBLIC KEY", publicKeyForRSA.getEncoded());

			// The file name is appended with no separator, so filePath must end with one, for
			// example "keys/" giving "keys/publickey.pem".
			String rsaPubKeyPemFileName = filePath + RSA_PUBKEY_FILENAME;
			writeObject(rsaPubKeyPemFileName, pemObject);
		} catch (NoSuchAlgorithmException | InvalidKeySpecException
				| NullPointerException ex) {
			LOG.error("Error while creating PublicKey Object from given key bytes", ex);
			throw new GeneralSecurityException(
					"Error while creating PublicKey Object from given key bytes",
					ex);
		}
	}
}
