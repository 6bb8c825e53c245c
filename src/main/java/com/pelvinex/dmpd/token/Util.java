/*
 * Command-line driver that picks a token or JWE operation from the option number in the first
 * argument, "1" through "13", and hands it to JWTUtility, XToken or AuthorizeToken. The remaining
 * arguments are read by position. Some options collect trailing name/value pairs into a map. Each
 * option logs either its result or the exception it caught, so output goes only through the logger
 * and nothing is returned to the caller.
 */
package com.pelvinex.dmpd.token;

import com.pelvinex.dmpd.encryption.exception.TokenException;
import com.pelvinex.dmpd.enums.KeyType;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for authorizeToken and xToken
 */
public class Util {

	/**
	 * The slf4j logger
	 */

	private static final Logger LOG = LoggerFactory.getLogger(XToken.class);

	/**
	 * Tests args[0] against each option string in turn with exact equality, so at most one block
	 * runs. An unrecognised option logs the option and then does nothing more.
	 */
	public static void doWork(String[] args) {
		LOG.info("Starting test utility......");

		// Returning here keeps args[0] from being read on an empty array, which would throw
		// ArrayIndexOutOfBoundsException.
		if (args.length == 0) {
			LOG.info("Not enough parameters.");
			usage();
			return;
		}

		LOG.info("Option:" + args[0]);

		// Option 1 takes the secret before the JWE, the reverse of the order option 2 uses for its
		// inputs.
		if ("1".equals(args[0])) {

			try {
				String secret = args[1];
				String jwe = args[2];
				String data = JWTUtility.decryptJwe(jwe, secret);
				LOG.info("Data in decrypted JWE:" + data);
			} catch (Exception e) {
				LOG.error("Error in decrypting JWE: ", e);
			}
		}

		if ("2".equals(args[0])) {

			try {
				String data = args[1];
				String kid = args[2];
				String secret = args[3];
				String jwe = JWTUtility.createJwe(data, kid, secret);
				LOG.info("created JWE:" + jwe);
			} catch (Exception e) {
				LOG.error("Error in creating JWE: ", e);
			}
		}

		// Option 3 only parses the JWE without decrypting it, and logs each component as
		// JWTUtility.JWEData exposes it.
		if ("3".equals(args[0])) {

			try {
				String encyptedJwe = args[1];
				JWTUtility.JWEData jwe = JWTUtility.parseJwe(encyptedJwe);
				LOG.info("KID:" + jwe.getHeader().getKid());
				LOG.info("CEK:" + jwe.getCek());
				LOG.info("Salt:" + jwe.getDataSalt());
				LOG.info("CipherText:" + jwe.getCipherText());
				LOG.info("DataAuthTag:" + jwe.getDataAuthTag());
			} catch (Exception e) {
				LOG.error("Error in parsing JWE: ", e);
			}
		}

		if ("4".equals(args[0])) {

			try {
				String encryptedJwe = args[1];
				String kid = JWTUtility.getKidFromJwe(encryptedJwe);
				LOG.info("KID:" + kid);
			} catch (Exception e) {
				LOG.error("Error in extarcting KID from JWE: ", e);
			}
		}

		// Option 5 parses args[2] as a long timestamp. Arguments from index 5 onward are treated
		// as parameter name/value pairs.
		if ("5".equals(args[0])) {
			try {
				String secret = args[1];
				Long timeStamp = Long.parseLong(args[2]);
				String apiName = args[3];
				String body = args[4];
				Map<String, String> params = new HashMap<String, String>();
				// The bound args.length - 1 drops an unpaired trailing name. With 8 arguments,
				// index 5 stores args[5]→args[6], then 7 < 7 fails, so args[7] is ignored. A
				// repeated name keeps its last value, because HashMap.put overwrites.
				for (int index = 5; index < args.length - 1; index += 2) {
					params.put(args[index], args[index + 1]);
				}

				String tokenGenerated = XToken.generate(secret, timeStamp, apiName, params, body);
				LOG.info("GeneratedToken:" + tokenGenerated);
			} catch (TokenException e) {
				LOG.error("Error in generating x-pay-token (x): ", e);
			}
		}

		// Option 6 has the same layout as option 5 but calls generateV2, so the same inputs give
		// the second token version.
		if ("6".equals(args[0])) {
			try {
				String secret = args[1];
				Long timeStamp = Long.parseLong(args[2]);
				String apiName = args[3];
				String body = args[4];
				Map<String, String> params = new HashMap<String, String>();
				for (int index = 5; index < args.length - 1; index += 2) {
					params.put(args[index], args[index + 1]);
				}

				String tokenGenerated = XToken.generateV2(secret, timeStamp, apiName, params, body);
				LOG.info("GeneratedTokenV2:" + tokenGenerated);
			} catch (TokenException e) {
				LOG.error("Error in generating x-pay-token (xv2): ", e);
			}
		}

		// In option 7, args[2] is a time-to-live in seconds rather than a timestamp. The token
		// string sits at index 5, so the name/value pairs start at index 6.
		if ("7".equals(args[0])) {
			try {
				String secret = args[1];
				Long ttlSeconds = Long.parseLong(args[2]);
				String apiName = args[3];
				String body = args[4];
				String tokenStr = args[5];
				Map<String, String> params = new HashMap<String, String>();
				for (int index = 6; index < args.length - 1; index += 2) {
					params.put(args[index], args[index + 1]);
				}

				XToken.Validation result = XToken.validate(secret, apiName, params, body, tokenStr, ttlSeconds);
				LOG.info("Validation Result:" + result.toString());
			} catch (TokenException e) {
				LOG.error("Error in validating x-pay-token: ", e);
			}
		}

		if ("8".equals(args[0])) {
			try {
				String plainText = args[1];
				String kid = args[2];
				String encryptionSecret = args[3];
				String jwe = JWTUtility.createSharedSecretJwe(plainText, kid, encryptionSecret);
				LOG.info("Shared Secret JWE:" + jwe);
			} catch (Exception e) {
				LOG.error("Error in creating shared secret jwe: ", e);
			}
		}

		// Option 9 takes the kid first, then an existing JWE, then the authentication secret used
		// to sign it.
		if ("9".equals(args[0])) {
			try {
				String kid = args[1];
				String jwe = args[2];
				String authenticationSecret = args[3];
				String jws = JWTUtility.createSharedSecretJws(kid, jwe, authenticationSecret);
				LOG.info("Shared Secret JWS:" + jws);
			} catch (Exception e) {
				LOG.error("Error in creating shared secret jws: ", e);
			}
		}

		// Option 10 reads its arguments outside the try block. The jti is passed to the
		// five-argument AuthorizeToken.create, which discards it and delegates to the
		// four-argument form.
		if ("10".equals(args[0])) {
			String algorithm = args[1];
			String kid = args[2];
			String jti = args[3];
			String assertion = args[4];
			String authenticationSecret = args[5];
			try {
				String xapptoken = AuthorizeToken.create(algorithm, kid, jti, assertion, authenticationSecret);
				LOG.info("X-APP-Token :" + xapptoken);
			} catch (TokenException e) {
				LOG.error("Error in generating authorizeToken: ", e);
			}
		}

		// The result is SUCCESS, FAILURE or EXPIRED. Expiry is checked before the signature, so an
		// expired token reports EXPIRED even when its signature is wrong.
		if ("11".equals(args[0])) {
			String authorizeToken = args[1];
			String authenticationSecret = args[2];
			try {
				AuthorizeToken.Validation result = AuthorizeToken.validate(authorizeToken, authenticationSecret);
				LOG.info("Validation Result :" + result.toString());
			} catch (TokenException e) {
				LOG.error("Error in validating authorizeToken: ", e);
			}
		}

		// Option 12 always uses KeyType.RSA_KEY, so privateKeyInfo must describe an RSA private
		// key.
		if ("12".equals(args[0])) {
			//Format:
			// 12 <privateKeyInfo> <timeStamp> <uri> <request-body> <http_method> <name> <value> <name> <value> 
			try {

				int noOfArguments = args.length;
				String privateKeyInfo = args[1];
				Long timeStamp = Long.parseLong(args[2]);
				String uri = args[3];
				String requestBody = args[4];
				String httpVerb = args[5];

				KeyType keyType = KeyType.RSA_KEY;

				Map<String, String> httpHeaders = null;
				// httpHeaders stays null when exactly six arguments are given, so generateV3
				// receives null rather than an empty map. With 9 arguments, only args[6]→args[7]
				// is stored and args[8] is dropped.
				if (noOfArguments > 6) {
					httpHeaders = new HashMap<String, String>();
					for (int index = 6; index < args.length - 1; index += 2) {
						httpHeaders.put(args[index], args[index + 1]);
					}
				}

				String tokenGenerated = XToken.generateV3(keyType, privateKeyInfo, timeStamp, uri,
						httpHeaders, requestBody, httpVerb);

				LOG.info("GeneratedTokenV3: " + tokenGenerated);

			} catch (TokenException e) {

				LOG.error("Error in generating x-pay-token(xv3) : ", e);
			}
		}

		// Option 13 puts the token before the request details, and its header pairs start one
		// index later than in option 12.
		if ("13".equals(args[0])) {
			// Format:
			// 13 <publicKeyInfo> <ttlSeconds> <tokenStrToBeVerified> <actual-request-uri> <actual-request-body> <actual_http_method> <name> <value> <name> <value>
			try {

				int noOfArguments = args.length;
				String publicKeyInfo = args[1];
				Long ttlSeconds = Long.parseLong(args[2]);
				String tokenStr = args[3];
				String uri = args[4];
				String requestBody = args[5];
				String httpVerb = args[6];



				KeyType keyType = KeyType.RSA_KEY;

				Map<String, String> httpHeaders = null;
				// The threshold is 7 here because the fixed arguments run through args[6]. A lone
				// args[7] creates an empty map, which is not null.
				if (noOfArguments > 7) {
					httpHeaders = new HashMap<String, String>();
					for (int index = 7; index < args.length - 1; index += 2) {
						httpHeaders.put(args[index], args[index + 1]);
					}
				}

				XToken.Validation result = XToken.validateV3(keyType, publicKeyInfo, tokenStr, ttlSeconds, uri,
						httpHeaders, requestBody, httpVerb);

				LOG.info("Validation Result:" + result.toString());

			} catch (TokenException e) {
				LOG.error("Error in validating x-pay-token(xv3) : ", e);
			}

		}
	}

	public static void main(String[] args) {

		doWork(args);
	}

	/**
	 * Logs the command formats for options 1 through 11.
	 */
	private static void usage() {
		LOG.info("Usage:");

		LOG.info("To decrypt JWE/JWT:");
		LOG.info("java -jar <jar_file_name> 1 <shared_secret_value> <jwe_value>");

		LOG.info("To create JWE/JWT:");

		LOG.info("java -jar <jar file name> 2 <data> <kid> <secret>");

		LOG.info("To parse JWE/JWT:");

		LOG.info("java -jar <jar file name> 3 <encryptedJwe>");

		LOG.info("To get kid from JWE/JWT:");

		LOG.info("java -jar <jar file name> 4 <encryptedJwe>");

		LOG.info("To generate XToken:");

		LOG.info(
				"java -jar <jar file name> 5 <secret> <timestamp> <apiName> <body> <parameterkey> <parameterValue> <parameterkey> <parameterValue>");

		LOG.info("To generate XTokenV2:");

		LOG.info(
				"java -jar <jar file name> 6 <secret> <timestamp> <apiName> <body> <parameterkey> <parameterValue> <parameterkey> <parameterValue>");

		LOG.info("To Validate XToken:");

		LOG.info(
				"java -jar <jar file name> 7 <secret> <ttlSeconds> <apiName> <body> <tokenStr> <parameterkey> <parameterValue> <parameterkey> <parameterValue>");

		LOG.info("To create Shared Secret JWE:");

		LOG.info("java -jar <jar file name> 8 <plainText> <kid> <encryptionsecret>");

		LOG.info("To create Shared Secret JWS Using AuthenticationSecret Given:");

		LOG.info("java -jar <jar file name> 9 <kid> <jwe> <authenticationSecret>");

		LOG.info("To generate X-APP-Token:");

		// The assertion is the JSON claim set that gets signed. Validation requires an "exp" entry
		// in epoch seconds, which is compared against System.currentTimeMillis() / 1000.
		LOG.info("java -jar <jar file name> 10 <algorithm> <kid> <jti> <asssertion> <authenticationSecret>");

		LOG.info("To Validate X-APP-Token:");

		LOG.info("java -jar <jar file name> 11 <authorizeToken> <authenticationSecret>");
	}

}
