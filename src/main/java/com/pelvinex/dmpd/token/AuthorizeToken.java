package com.pelvinex.dmpd.token;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelvinex.dmpd.encryption.GenericEncryptionUtility;
import com.pelvinex.dmpd.encryption.exception.ExceptionType;
import com.pelvinex.dmpd.encryption.exception.TokenException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import org.bouncycastle.util.encoders.EncoderException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * X-App-Token (authorizeToken) is a signed JWT token. The claim set carries an <code>exp</code> claim giving the expiry
 * time of the claims; the header (kid and alg) and the claims are signed with HS256 using a shared secret. The JWS
 * <code>HEADER.PAYLOAD.signature</code> is the authorizeToken.
 * 
 */
public final class AuthorizeToken {
	
	/**
	 * EXPIRED is decided before the signature is checked, so it says nothing about whether the
	 * token is authentic.
	 */
	public enum Validation {
		SUCCESS, FAILURE, EXPIRED
	}

	/**
	 * The slf4j logger
	 */
	private static final Logger LOG = LoggerFactory.getLogger(AuthorizeToken.class);

	private static final Charset UTF_8 = Charset.forName("UTF-8");
	
	/**
	 * Generate a authorizeToken from claims signed with a shared secret using HS256 algorithm. The claim set should
	 * contain an <code>exp</code> claim for the token to pass validation.
	 * 
	 * @param algorithm
	 *            signature algorithm.
	 * @param kid
	 *            unique identifier that identifies within its scope the symmetric key held by the client application
	 * @param jti
	 *            identifier for this client assertion; not used
	 * @param claimSet
	 *            A set of claims to generate the authorize Token
	 * @param secret
	 *            shared secret for signing the JWS.
	 * @return authorizeToken JWS compact serialization of claims.
	 * @throws TokenException
	 */
	public static final String create(final String algorithm, final String kid, final String jti, final String claimSet, final String secret)
			throws TokenException {
		// jti is dropped here; the resulting token is built only from algorithm, kid, claims and
		// secret.
		return create(algorithm, kid, claimSet, secret);
	}
	
	/**
	 * Generate a authorizeToken from claims signed with a shared secret using HS256 algorithm. The claim set should
	 * contain an <code>exp</code> claim for the token to pass validation.
	 * 
	 * @param algorithm
	 *            signature algorithm.
	 * @param kid
	 *            unique identifier that identifies within its scope the symmetric key held by the client application
	 *
	 * @param claimSet
	 *            A set of claims to generate the authorize Token
	 * @param secret
	 *            shared secret for signing the JWS.
	 * @return authorizeToken JWS compact serialization of claims.
	 * @throws TokenException
	 */
	public static final String create(final String algorithm, final String kid, final String claimSet, final String secret)
			throws TokenException {

		LOG.trace("Generating authorizeToken for \n claimSet : {} \n kid : {} \n algorithm : {}", claimSet, kid, algorithm);
		// Every input is rejected when null or whitespace-only before any signing, so the trim()
		// below cannot hit a null.
		validateAndThrowException("secret", secret);
		validateAndThrowException("claimset", claimSet);
		validateAndThrowException("kid", kid);
		validateAndThrowException("algorithm", algorithm);

		// The trimmed value is compared, but the untrimmed algorithm is what goes into the header.
		if (!"HS256".equals(algorithm.trim())) {
			LOG.error("Invalid algorithm passed. Algorithm : {}. Expected HS256.", algorithm);
			throw new TokenException("Error in generating authorizeToken: UnsupportedAlgorithm, Expected HS256.",
					ExceptionType.INPUT_ERROR);
		}
		return createHmacSHA256AuthorizeToken(algorithm, kid, claimSet, secret);
	}

	/**
	 * Get the key identifier&lt;kid&gt; header from the input authorizeToken.
	 * <p>
	 * The authorizeToken is parsed as JWS and the kid of its protected header is returned.
	 * 
	 * @param jws
	 *            input authorizeToken for which key identifier to be extracted.
	 * @return kid - returns key identifier
	 * @throws TokenException
	 */
	public static final String getKid(final String jws) throws TokenException {

		validateAndThrowException("JWS", jws);

		LOG.trace("Getting kid from the JWS {}", jws);

		// A RuntimeException from parsing maps to INPUT_ERROR, a TokenException passes through
		// unchanged, and any other checked exception becomes SYSTEM_ERROR.
		try {
			final JWTUtility.JWSData jwsData = new JWTUtility.JWSData(jws);

			final JWTUtility.JWEHeader header = jwsData.getHeader();
			if (header == null) {
				throw new TokenException("No JWE Header found in the given JWS.", ExceptionType.INPUT_ERROR);
			}

			// Extract kid
			
			final String kid = header.getKid();

			LOG.debug("Extracted kid: {} ", kid);
			return kid;
		} catch (RuntimeException e) {
			throw new TokenException("Error extracting kid from input JWS", ExceptionType.INPUT_ERROR, e);
		} catch (TokenException e) {
			throw e;
		} catch (Exception e) {
			throw new TokenException("Error extracting kid from input JWS", ExceptionType.SYSTEM_ERROR, e);
		}

	}

	/**
	 * Validate the given authorizeToken for expiry and signature
	 *
	 * @param authorizeToken
	 *            A signed JWT token with claims including the exp (expiration) claim
	 * @param secret
	 *            shared secret for verifying the JWS signature.
	 * @return validation result
	 * @throws TokenException
	 */
	public static final Validation validate(final String authorizeToken, final String secret) throws TokenException {

		validateAndThrowException("authorizeToken", authorizeToken);
		validateAndThrowException("secret", secret);

		LOG.trace("Validating authorizeToken with value[{}]", authorizeToken);

		try {
			// Step 1 :Extract the algorithm and validate
			final JWTUtility.JWSData jwsData = new JWTUtility.JWSData(authorizeToken);

			final JWTUtility.JWEHeader header = jwsData.getHeader();
			if (header == null) {
				throw new TokenException("No JWE Header found in the given JWS.", ExceptionType.INPUT_ERROR);
			}

			final String algorithm = header.getAlg();
			// The header's alg is checked, and anything but HS256 is refused before any
			// verification is tried.
			validateAndThrowException("algorithm", algorithm);

			if (!"HS256".equals(algorithm.trim())) {
				LOG.error("The algorithm in the header is not valid. Algorithm:{}, Expected HS256", algorithm);
				throw new TokenException("Error in validating authorizeToken: UnsupportedAlgorithm. Expected HS256.",
						ExceptionType.INPUT_ERROR);
			}

			// Step 2 :Extract the signature from the JWS
			final String signature = jwsData.getSignature();
			validateAndThrowException("Signature", signature);

			// Step 3 :Extract only claims and decode
			final String encodedClaims = jwsData.getPayload();
			validateAndThrowException("Encoded claims", encodedClaims);

			// Claims are read as UTF-8, matching the charset used when the token is created.
			final String claims = new String(GenericEncryptionUtility.bs64Decode(encodedClaims), UTF_8);

			// Step 4 : Check whether the claims expired
			if (isClaimsExpired(claims)) {
				return Validation.EXPIRED;
			}

			// Step 5 : Construct the signature input
			final String stringToSign = jwsData.getHeaderJsonEncoded() + '.' + encodedClaims;

			// Step 6 : Validate the signature
			if (isHmacSHA256SignatureValid(secret, stringToSign, signature)) {
				return Validation.SUCCESS;
			} else {
				return Validation.FAILURE;
			}

		} catch (IllegalStateException e) {
			throw new TokenException("Error validating authorizeToken: " + e.getMessage(), ExceptionType.SYSTEM_ERROR, e);
		} catch (RuntimeException e) {
			throw new TokenException("Error validating authorizeToken: " + e.getMessage(), ExceptionType.INPUT_ERROR, e);
		} catch (TokenException e) {
			throw e;
		} catch (Exception e) {
			throw new TokenException("Error in validating authorizeToken ", ExceptionType.SYSTEM_ERROR, e);
		}

	}

	/**
	 * Create a authorize Token with HS256 signature
	 * 
	 * @param algorithm
	 * @param kid
	 * @param claims
	 * @param secret
	 * @return authorizeToken String value
	 * @throws TokenException
	 */
	protected static String createHmacSHA256AuthorizeToken(final String algorithm, final String kid,
			final String claims, final String secret) throws TokenException {
		try {

			// Builds header.payload, signs exactly that, then appends '.' and the signature, e.g.
			// "h.c" is signed and "h.c.s" returned.
			final String encodedHeaderStr = JWTUtility.buildAuthorizeTokenJWSHeaderBase64String(kid,
					algorithm);
			StringBuilder stringToSign = new StringBuilder(encodedHeaderStr);
			stringToSign.append('.');
			stringToSign.append(GenericEncryptionUtility.bs64Encode(claims.getBytes(UTF_8)));
			// The signature must be computed before the second '.' is appended, since the same
			// builder becomes the final token.
			final String signature = computeHmacSHA256(secret, stringToSign.toString());
			stringToSign.append(".");
			stringToSign.append(signature);
			final String authorizeToken = stringToSign.toString();
			LOG.debug("Generated authorize token: {}", authorizeToken);
			return authorizeToken;
		} catch (InvalidKeyException | EncoderException e) {
			throw new TokenException("Error in generating authorizeToken: " + e.getMessage(), ExceptionType.INPUT_ERROR,
					e);
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException | IllegalStateException ex) {
			throw new TokenException("Error in generating authorizeToken: " + ex.getMessage(), ExceptionType.SYSTEM_ERROR, ex);
		} catch (RuntimeException e) {
			throw new TokenException("Error in generating authorizeToken: " + e.getMessage(), ExceptionType.INPUT_ERROR, e);
		} catch (Exception e) {
			throw new TokenException("Error in generating authorizeToken:Unexpected error ", ExceptionType.SYSTEM_ERROR, e);
		}
	}

	/**
	 * Verify a HmacSHA256 signature
	 * 
	 * @param secret
	 * @param signatureInput
	 * @param signatureToBeVerified
	 * @return success or failure of signature
	 * @throws TokenException
	 */
	protected static boolean isHmacSHA256SignatureValid(String secret, String signatureInput, String signatureToBeVerified)
			throws TokenException {

		String signature = null;
		try {
			signature = computeHmacSHA256(secret, signatureInput);
		} catch (InvalidKeyException e) {
			throw new TokenException("Error validating signature: " + e.getMessage(), ExceptionType.INPUT_ERROR, e);
		} catch (NoSuchAlgorithmException | IllegalStateException | UnsupportedEncodingException e) {
			throw new TokenException("Error validating signature: " + e.getMessage(), ExceptionType.SYSTEM_ERROR, e);
		}

		// validate has already rejected a blank signatureToBeVerified, so getBytes is not called
		// on null there. MessageDigest.isEqual compares every byte instead of returning at the
		// first difference.
		if (signature != null
				&& MessageDigest.isEqual(signatureToBeVerified.getBytes(UTF_8), signature.getBytes(UTF_8))) {
			LOG.trace("Token validation passed for authorizeToken signature: {}", signature);
			return true;
		} else {
			LOG.error("The Input signature {} and the computed signature did not match.", signatureToBeVerified);
			return false;
		}
	}

	/**
	 * Claims must be a JSON object of scalar values; nested objects or arrays fail mapping to
	 * String and surface as INPUT_ERROR, as does a missing or blank exp.
	 */
	protected static boolean isClaimsExpired(String claims) throws TokenException {

		try {
			final ObjectMapper mapper = new ObjectMapper();
			Map<String, String> map = mapper.readValue(claims, new TypeReference<Map<String, String>>() {
			});
			String expiry = map.get("exp");
			validateAndThrowException("Expiry timestamp", expiry);
			// A non-numeric exp throws NumberFormatException, which is not caught here; validate
			// turns it into INPUT_ERROR.
			long expiryTime = Long.parseLong(expiry);

			// Seconds since the epoch, the same unit as exp.
			long current = System.currentTimeMillis() / 1000;

			// Inclusive: with exp 1000 the token is still valid at second 1000 and expired from
			// 1001.
			if (current <= expiryTime) {
				return false;
			} else {
				LOG.error("AuthorizeToken: Expired claims found.Current timestamp  {} Received timestamp {}", current, expiryTime);
				return true;
			}

		} catch (JsonMappingException | TokenException | JsonParseException e) {
			throw new TokenException("Error validating authorizeToken: " + e.getMessage(), ExceptionType.INPUT_ERROR, e);
		} catch (IOException e) {
			throw new TokenException("Error validating authorizeToken: IOException", ExceptionType.INPUT_ERROR, e);
		}
	}

	/**
	 * Whitespace-only counts as empty; name only shapes the log line and exception message.
	 */
	static void validateAndThrowException(final String name, final String value) throws TokenException {
		if (value == null || value.trim().isEmpty()) {
			LOG.error("Incorrect " + name + " passed, either null or empty.");
			throw new TokenException("The " + name + " can not be null or empty. Please provide valid value.",
					ExceptionType.INPUT_ERROR);
		}
	}

	/**
	 * create and validate both go through this one helper, so the signature encodings they compare
	 * agree.
	 */
	private static String computeHmacSHA256(final String authenticationSecret, final String message)
			throws IllegalStateException, NoSuchAlgorithmException, InvalidKeyException, UnsupportedEncodingException {
		return GenericEncryptionUtility.computeHmacUrlSafeBase64("HmacSHA256", authenticationSecret, message);
	}
}
