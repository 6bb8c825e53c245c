/*
 * Builds and checks X-Pay-Token strings of the form prefix:timestamp:value. For x and xv2,
 * generate hashes and generateV2 HMACs a concatenation of timestamp, api name, sorted query
 * parameters and body. validate rebuilds the expected token from the received timestamp and
 * compares whole strings. For xv3, generateV3 signs timestamp, HTTP verb, uri, sorted headers and
 * body with an RSA or EC private key, and validateV3 verifies that signature with the matching
 * public key. Both validators split the token, parse its timestamp and check expiry against the
 * caller's ttlSeconds; the class keeps no mutable state.
 */
package com.pelvinex.dmpd.token;

import static com.pelvinex.dmpd.encryption.GenericEncryptionUtility.utf8;

import com.pelvinex.dmpd.encryption.GenericEncryptionUtility;
import com.pelvinex.dmpd.encryption.exception.ExceptionType;
import com.pelvinex.dmpd.encryption.exception.TokenException;
import com.pelvinex.dmpd.enums.KeyType;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Map;
import java.util.TreeMap;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * X-Pay-Token is a <code>prefix:timestamp:value</code> string. Version <code>x</code> carries the SHA-256 hex of
 * secret, timestamp, api name, query and body; <code>xv2</code> an HmacSHA256 hex of the same input keyed by the
 * secret; <code>xv3</code> an RSA or ECDSA signature of timestamp, HTTP method, uri, headers and request body.
 */
public final class XToken {

	/**
	 * EXPIRED is decided before the token value is checked.
	 */
	public enum Validation {
		/**
		 * Callers receive one of these three; a malformed token, an unknown prefix or a bad input
		 * raises TokenException instead of returning FAILURE.
		 */
		SUCCESS, FAILURE, EXPIRED
	}

	/**
	 * The slf4j logger
	 */
	private static final Logger LOG = LoggerFactory.getLogger(XToken.class);

	/**
	 * validate matches the first colon-separated part of a token against these exactly, so case
	 * matters.
	 */
	private static final String VERSION_X = "x";
	private static final String VERSION_XV2 = "xv2";
	private static final String VERSION_XV3 = "xv3";

	private XToken() {
		// static calls only
	}

	/**
	 * Generate an x token: <code>x:timeStamp:sha256Hex(secret + timeStamp + apiName + query + body)</code>.
	 */
	public static final String generate(final String secret, final Long timeStamp, final String apiName,
			final Map<String, String> params, final String body) throws TokenException {
		// These checks run before the try block, so a TokenException they raise reaches the caller
		// unwrapped.
		validateInputs(secret, timeStamp, apiName);
		try {
			final MessageDigest digest = MessageDigest.getInstance("SHA-256");
			// No separators go between the pieces: secret "s", timeStamp 1000, apiName "api",
			// params {q=1} and body "b" give "s1000apiq=1b".
			final String message = secret + timeStamp + apiName + toSortedString(params) + body;
			// SHA-256 yields 32 bytes, so the value is 64 hex characters; the prefix and timestamp
			// are written in plain so validate can recompute the same string.
			return VERSION_X + ':' + timeStamp + ':' + new String(Hex.encode(digest.digest(message.getBytes(utf8))), utf8);
		} catch (NoSuchAlgorithmException e) {
			throw new TokenException("Error in generating x-pay-token: " + e.getMessage(), ExceptionType.SYSTEM_ERROR, e);
		}
	}

	/**
	 * Generate an xv2 token: <code>xv2:timeStamp:hmacSHA256Hex(timeStamp + apiName + query + body)</code> keyed by
	 * the secret.
	 */
	public static final String generateV2(final String secret, final Long timeStamp, final String apiName,
			final Map<String, String> params, final String body) throws TokenException {
		validateInputs(secret, timeStamp, apiName);
		try {
			// Unlike generate, the secret is not part of the message here; it only keys the HMAC.
			final String message = timeStamp + apiName + toSortedString(params) + body;
			return VERSION_XV2 + ':' + timeStamp + ':'
					+ GenericEncryptionUtility.computeHmacBase16("HmacSHA256", secret, message);
		} catch (NoSuchAlgorithmException e) {
			throw new TokenException("Error in generating x-pay-token: " + e.getMessage(), ExceptionType.SYSTEM_ERROR, e);
		} catch (Exception e) {
			throw new TokenException("Error in generating x-pay-token: " + e.getMessage(), ExceptionType.INPUT_ERROR, e);
		}
	}

	/**
	 * Validate an x or xv2 token for expiry and value; the token's prefix picks the version.
	 */
	public static final Validation validate(final String secret, final String apiName, final Map<String, String> params,
			final String body, final String token, final Long ttlSeconds) throws TokenException {
		AuthorizeToken.validateAndThrowException("token", token);
		// splitToken returns exactly three parts or throws, so parts[0] and parts[1] are always
		// present below.
		final String[] parts = splitToken(token);
		// A non-numeric timestamp throws INPUT_ERROR instead of returning FAILURE.
		final Long timeStamp = parseTimeStamp(parts[1]);
		final String expected;
		// The expected token is regenerated from the received timestamp. This runs before the
		// expiry check, so a missing secret or apiName throws even when the token has expired.
		if (VERSION_X.equals(parts[0])) {
			expected = generate(secret, timeStamp, apiName, params, body);
		} else if (VERSION_XV2.equals(parts[0])) {
			expected = generateV2(secret, timeStamp, apiName, params, body);
		} else {
			throw new TokenException("Unsupported x-pay-token version: " + parts[0], ExceptionType.INPUT_ERROR);
		}
		// ttlSeconds is first checked here, so a null ttlSeconds throws only after regeneration
		// has succeeded.
		if (isExpired(timeStamp, ttlSeconds)) {
			return Validation.EXPIRED;
		}
		// The whole strings, prefix and timestamp included, are compared as UTF-8 bytes with
		// MessageDigest.isEqual.
		if (MessageDigest.isEqual(token.getBytes(utf8), expected.getBytes(utf8))) {
			return Validation.SUCCESS;
		}
		LOG.error("The input token {} and the computed token did not match.", token);
		return Validation.FAILURE;
	}

	/**
	 * Generate an xv3 token: <code>xv3:timeStamp:signature</code>, the signature made over
	 * <code>timeStamp + httpVerb + uri + headers + requestBody</code> with the Base64 PKCS#8 private key given.
	 */
	public static final String generateV3(final KeyType keyType, final String privateKeyInfo, final Long timeStamp,
			final String uri, final Map<String, String> httpHeaders, final String requestBody, final String httpVerb)
			throws TokenException {
		validateTimeStamp(timeStamp);
		// httpHeaders may be null, which adds nothing to the signed text; uri, verb and key text
		// go through the same check as the other string inputs.
		validateV3Inputs(privateKeyInfo, uri, httpVerb);
		try {
			// Any keyType other than RSA_KEY, null included, takes the EC path here and in
			// signatureAlgorithm, so key parser and signature algorithm always agree.
			final String keyAlgorithm = KeyType.RSA_KEY.equals(keyType) ? "RSA" : "EC";
			// privateKeyInfo is Base64 of a PKCS#8 encoding; bad Base64 or a key of the other type
			// ends in the generic catch as INPUT_ERROR.
			final PrivateKey privateKey = KeyFactory.getInstance(keyAlgorithm)
					.generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(privateKeyInfo)));
			final Signature signer = Signature.getInstance(signatureAlgorithm(keyType));
			signer.initSign(privateKey);
			signer.update(toSignatureInput(timeStamp, uri, httpHeaders, requestBody, httpVerb));
			// The signature bytes go through bs64Encode, the coding that bs64Decode reverses in
			// validateV3.
			return VERSION_XV3 + ':' + timeStamp + ':' + GenericEncryptionUtility.bs64Encode(signer.sign());
		} catch (NoSuchAlgorithmException e) {
			throw new TokenException("Error in generating x-pay-token(xv3): " + e.getMessage(), ExceptionType.SYSTEM_ERROR, e);
		} catch (Exception e) {
			throw new TokenException("Error in generating x-pay-token(xv3): " + e.getMessage(), ExceptionType.INPUT_ERROR, e);
		}
	}

	/**
	 * Validate an xv3 token for expiry and signature with the Base64 X.509 public key given.
	 */
	public static final Validation validateV3(final KeyType keyType, final String publicKeyInfo, final String token,
			final Long ttlSeconds, final String uri, final Map<String, String> httpHeaders, final String requestBody,
			final String httpVerb) throws TokenException {
		AuthorizeToken.validateAndThrowException("token", token);
		final String[] parts = splitToken(token);
		// Only xv3 is accepted here; x and xv2 tokens belong to validate.
		if (!VERSION_XV3.equals(parts[0])) {
			throw new TokenException("Unsupported x-pay-token version: " + parts[0], ExceptionType.INPUT_ERROR);
		}
		final Long timeStamp = parseTimeStamp(parts[1]);
		// Unlike validate, expiry is decided before any key or signature work, so an expired token
		// with a broken key still returns EXPIRED.
		validateV3Inputs(publicKeyInfo, uri, httpVerb);
		if (isExpired(timeStamp, ttlSeconds)) {
			return Validation.EXPIRED;
		}
		try {
			final byte[] keyBytes = Base64.decode(publicKeyInfo);
			final PublicKey publicKey = KeyType.RSA_KEY.equals(keyType)
					? GenericEncryptionUtility.getPublicKeyFromBytes(keyBytes)
					: GenericEncryptionUtility.getECPublicKeyFromBytes(keyBytes);
			final Signature verifier = Signature.getInstance(signatureAlgorithm(keyType));
			verifier.initVerify(publicKey);
			// The signed text is rebuilt from the caller's request, so a change to verb, uri,
			// headers, body or the token's timestamp makes verify return false.
			verifier.update(toSignatureInput(timeStamp, uri, httpHeaders, requestBody, httpVerb));
			// A false result leaves the try and reaches the FAILURE return below.
			if (verifier.verify(GenericEncryptionUtility.bs64Decode(parts[2]))) {
				return Validation.SUCCESS;
			}
		} catch (SignatureException e) {
			// A SignatureException is logged and also ends as FAILURE rather than being thrown.
			LOG.error("The xv3 signature could not be verified: {}", e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			throw new TokenException("Error in validating x-pay-token(xv3): " + e.getMessage(), ExceptionType.SYSTEM_ERROR, e);
		} catch (Exception e) {
			throw new TokenException("Error in validating x-pay-token(xv3): " + e.getMessage(), ExceptionType.INPUT_ERROR, e);
		}
		LOG.error("The input token {} did not verify.", token);
		return Validation.FAILURE;
	}

	/**
	 * generateV3 and validateV3 both call this, so a token signed with RSA_KEY must be verified
	 * with RSA_KEY too.
	 */
	private static String signatureAlgorithm(final KeyType keyType) {
		return KeyType.RSA_KEY.equals(keyType) ? "SHA256withRSA" : "SHA256withECDSA";
	}

	private static byte[] toSignatureInput(final Long timeStamp, final String uri, final Map<String, String> httpHeaders,
			final String requestBody, final String httpVerb) {
		// The order is timestamp, verb, uri, headers, body, with no separators: 1000, "GET",
		// "/v1/a", {h=1}, "x" give "1000GET/v1/ah=1x".
		return (timeStamp + httpVerb + uri + toSortedString(httpHeaders) + requestBody).getBytes(utf8);
	}

	/**
	 * The entries sorted by name, each <code>name=value</code>, joined with '&amp;'; null or empty gives "".
	 */
	private static String toSortedString(final Map<String, String> entries) {
		final StringBuilder joined = new StringBuilder();
		if (entries != null) {
			// The TreeMap copy sorts names in natural String order, which puts uppercase before
			// lowercase: {b=2, a=1, C=3} gives "C=3&a=1&b=2". Values are appended without any
			// encoding.
			for (Map.Entry<String, String> entry : new TreeMap<String, String>(entries).entrySet()) {
				if (joined.length() > 0) {
					joined.append('&');
				}
				joined.append(entry.getKey()).append('=').append(entry.getValue());
			}
		}
		return joined.toString();
	}

	private static String[] splitToken(final String token) throws TokenException {
		// The -1 limit keeps trailing empty parts, so "x:1000:" gives three parts with an empty
		// value. "x:1000" gives two parts and is rejected, and a value containing ':' gives four
		// and is rejected.
		final String[] parts = token.split(":", -1);
		if (parts.length != 3) {
			LOG.error("Malformed x-pay-token: {}", token);
			throw new TokenException("The token is not of the form prefix:timestamp:value.", ExceptionType.INPUT_ERROR);
		}
		return parts;
	}

	private static Long parseTimeStamp(final String timeStamp) throws TokenException {
		try {
			// Long.valueOf accepts a leading sign, so negative timestamps parse.
			return Long.valueOf(timeStamp);
		} catch (NumberFormatException e) {
			throw new TokenException("The token timestamp is not a number: " + timeStamp, ExceptionType.INPUT_ERROR, e);
		}
	}

	/**
	 * Expired when now, in seconds since the epoch, is more than ttlSeconds past the timestamp.
	 */
	private static boolean isExpired(final Long timeStamp, final Long ttlSeconds) throws TokenException {
		if (ttlSeconds == null) {
			throw new TokenException("The ttlSeconds can not be null.", ExceptionType.INPUT_ERROR);
		}
		// The current time is in whole seconds, truncated from milliseconds.
		final long current = System.currentTimeMillis() / 1000;
		// The test is strictly greater: with timestamp 1000 and ttl 300, now 1300 is still valid
		// and 1301 is expired. A future timestamp gives a negative difference and never expires.
		if (current - timeStamp > ttlSeconds) {
			LOG.error("XToken: Expired token found. Current timestamp {} Received timestamp {}", current, timeStamp);
			return true;
		}
		return false;
	}

	private static void validateInputs(final String secret, final Long timeStamp, final String apiName)
			throws TokenException {
		AuthorizeToken.validateAndThrowException("secret", secret);
		AuthorizeToken.validateAndThrowException("apiName", apiName);
		validateTimeStamp(timeStamp);
	}

	private static void validateTimeStamp(final Long timeStamp) throws TokenException {
		// A null timestamp is passed on as null, and any other value in decimal form, so it meets
		// the same check as the string inputs.
		AuthorizeToken.validateAndThrowException("timeStamp", timeStamp == null ? null : timeStamp.toString());
	}

	private static void validateV3Inputs(final String keyInfo, final String uri, final String httpVerb)
			throws TokenException {
		AuthorizeToken.validateAndThrowException("keyInfo", keyInfo);
		AuthorizeToken.validateAndThrowException("uri", uri);
		AuthorizeToken.validateAndThrowException("httpVerb", httpVerb);
	}
}
