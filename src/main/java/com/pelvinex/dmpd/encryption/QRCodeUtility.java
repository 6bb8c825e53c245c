package com.pelvinex.dmpd.encryption;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac;
import org.bouncycastle.crypto.params.DESedeParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main Class to generate a cryptogram for the given LUK and Input Data. Also
 * helps to verify it by comparing it with the cryptogram of the ISO 9797-1 MAC
 * utility. Command Line Parameters :-g/-v (-g for generate, -v for
 * verification), optional -o (turns the odd parity check off), Luk (Base64
 * encoded 16 bytes key), PayLoad Data (Base64 encoded input data for which the
 * cryptogram should be generated or verified) Example Usage :-QRCodeUtility -g
 * [LUK] [InputData], QRCodeUtility -v -o [LUK] [InputData]
 *
 */

public class QRCodeUtility {

	private static final Logger LOG = LoggerFactory.getLogger(QRCodeUtility.class.getName());

	private static String action = "";
	private static String luk = "";
	private static String inputData = "";
	/**
	 * On by default; only an -o second argument turns it off, and nothing turns it back on in the
	 * same JVM.
	 */
	private static Boolean parityCheck = true;

	public static void main(String[] args) throws IllegalArgumentException {

		// Accepts "-g|-v luk data" (3) or "-g|-v -o luk data" (4).
		if (args == null || !(args.length == 3 || args.length == 4)) {
			LOG.error("The given utility command is empty or incorrect");
			throw new IllegalArgumentException("Given arguments are empty or incorrect");
		}
		setCommandLineValues(args);
		runUtility();
	}

	private static void setCommandLineValues(String[] args) throws IllegalArgumentException {

		int index = 0;

		// Flags are matched case-insensitively.
		if ("-g".equalsIgnoreCase(args[index])) {
			action = "generate";
			if (args.length == 4) {
				index++;
				if (!"-o".equalsIgnoreCase(args[index])) {
					LOG.error("Provide correct argument -o before luk and input data");
					throw new IllegalArgumentException("Given arguements are not correct");
				}
				parityCheck = false;
				LOG.debug("Parity check is off");
			}
			if (args.length == 3) {
				index++;
				// With 3 arguments the second must be the LUK. A short dash-prefixed word such as
				// "-x" is taken as a misplaced flag and rejected.
				if ("-o".equalsIgnoreCase(args[index]) || (args[index].startsWith("-") && args[index].length() <= 3)) {
					LOG.error("The given command is incorrect. Enter correct command");
					throw new IllegalArgumentException("Given arguments are incorrect");
				}
				// Moving back here lets the shared lines below read the LUK from position 1 and
				// the data from 2. With 4 arguments they come from positions 2 and 3.
				index--;
			}
			index++;
			luk = args[index];
			index++;
			inputData = args[index];
		} else if ("-v".equalsIgnoreCase(args[index])) {
			action = "verify";
			if (args.length == 4) {
				index++;
				if (!"-o".equalsIgnoreCase(args[index])) {
					LOG.error("Provide correct argument -o before luk and input data");
					throw new IllegalArgumentException("Given arguements are not correct");
				}
				parityCheck = false;
				LOG.debug("Parity check is off");
			}
			if (args.length == 3) {
				index++;
				if ("-o".equalsIgnoreCase(args[index]) || (args[index].startsWith("-") && args[index].length() <= 3)) {
					LOG.error("The given command is incorrect. Enter correct command");
					throw new IllegalArgumentException("Given arguments are incorrect");
				}
				index--;
			}
			index++;
			luk = args[index];
			index++;
			inputData = args[index];
		} else {
			LOG.error("Provide correct arguments -g or -v");
			throw new IllegalArgumentException("Given arguements are not correct");
		}

	}

	private static void runUtility() {

		// Validation and the parity check run before the cryptogram step; a failure in either logs
		// and breaks out of the switch, so nothing is generated or verified.
		switch (action) {
			case "generate":
				try {
					QRCodeUtility.validation(luk, inputData);
					// Parity is tested on the decoded LUK bytes, not on the Base64 text.
					if(parityCheck == true){
						LOG.debug("odd parity check is on");
						boolean oddParityCheckPassed = QRCodeUtility.oddParityCheck(Base64.decode(luk));
						if (oddParityCheckPassed == false) {
							LOG.debug("odd parity check failed");
							break;
						}
					}
				} catch (Exception ex) {
					LOG.error("Error in given inputs", ex);
					break;
				}

				try {
					// Failures are only logged; main returns normally.
					QRCodeUtility.generateCryptogram(luk, inputData);
				} catch (Exception ex) {
					LOG.error("Error generating cryptogram for given input and luk", ex);

				}
				break;
			case "verify":
				try {
					QRCodeUtility.validation(luk, inputData);
					if(parityCheck == true){
						LOG.debug("odd parity check is on");
						boolean oddParityCheckPassed = QRCodeUtility.oddParityCheck(Base64.decode(luk));
						if (oddParityCheckPassed == false) {
							LOG.debug("odd parity check failed");
							break;
						}
					}
				} catch (Exception ex) {
					LOG.error("Error in given inputs", ex);
					break;
				}

				try {
					QRCodeUtility.verifyCryptogram(luk, inputData);
				} catch (Exception ex) {
					LOG.error("Error verifying cryptogram for given input and luk", ex);
				}
				break;
			default:
				LOG.info("There is no such utility, specify appropriate utility");
				break;
		}
	}

	/**
	 *
	 * @param luk
	 *            Key used to generate cryptogram
	 * @param inputData
	 *            Input Data for which the cryptogram has to be generated
	 * @throws Exception
	 *             if the generated cryptogram is null
	 */
	public static void generateCryptogram(String luk, String inputData) throws Exception {
		String generatedCryptogramISO9797Alg3 = "";

		try {
			// A MAC failure comes back as null rather than an exception, so the null check below
			// is what detects it.
			generatedCryptogramISO9797Alg3 = generateCryptogramISO9797Alg3(luk, inputData);
		} catch (Exception e) {
			LOG.error("Error while generating cryptogram for verification", e);
		}

		if (generatedCryptogramISO9797Alg3 == null) {
			LOG.error("Cryptogram generated for verification is null");
			throw new Exception("Cryptogram generated for verification is null");
		}

		LOG.info("Generated Cryptogram is : " + generatedCryptogramISO9797Alg3);
	}

	/**
	 *
	 * @param luk
	 *            Key used to generate cryptogram and verify
	 * @param inputData
	 *            Input Data for which the cryptogram has to be generated and
	 *            verified
	 * @throws Exception
	 *             if the cryptogram generated for verification is null
	 */
	public static void verifyCryptogram(String luk, String inputData) throws Exception {
		String qrCryptogram = "";
		String qrCryptogramVerification = "";

		// Converting the given input string (Data and LUK) to Byte array
		byte[] inputDataInBytes = Base64.decode(inputData);
		byte[] lukInBytes = Base64.decode(luk);

		// Starts the verification of QR code
		try {
			// Generating QR code for verification
			qrCryptogramVerification = generateCryptogramISO9797Alg3(luk, inputData);
		} catch (Exception e) {
			LOG.error("Error while generating cryptogram for verification", e);
		}

		if (qrCryptogramVerification == null) {
			LOG.error("Cryptogram generated for verification is null");
			throw new Exception("Cryptogram generated for verification is null");
		}

		LOG.info("Cryptogram generated for verification is : " + qrCryptogramVerification);

		// Generating actual QR Code
		try {
			// Recomputes the MAC with ISO97971MACUtility on the same decoded inputs; both results
			// are compared as Base64 strings.
			byte[] generated_QR_CryptogramInByte = ISO97971MACUtility.iso97971MAC(lukInBytes, inputDataInBytes);
			qrCryptogram = GenericEncryptionUtility.bs64Encode(generated_QR_CryptogramInByte);
			LOG.info("Actual cryptogram generated : " + qrCryptogram);
		} catch (Exception e) {
			LOG.error("Error generating actual cryptogram", e);
		}

		// If the hand-built MAC failed, qrCryptogram is still an empty string, so this reports not
		// valid instead of throwing.
		if (qrCryptogram.equals(qrCryptogramVerification)) {
			LOG.info("The cryptogram generated is valid for the given inputs");
		} else {
			LOG.info("The cryptogram generated is not valid for the given inputs");
		}

	}

	/**
	 *
	 * @param luk
	 *            Key used to generate cryptogram
	 * @param inputData
	 *            Input Data for which the cryptogram has to be generated
	 * @return Generated Cryptogram, or null if the MAC generation fails
	 * @throws Exception
	 */
	public static String generateCryptogramISO9797Alg3(String luk, String inputData) throws Exception {
		// Converting the given input string (Data and LUK) to Byte array
		byte[] inputDataInBytes = Base64.decode(inputData);
		byte[] lukInBytes = Base64.decode(luk);

		// Generating QR code for verification
		try {
			BlockCipher engine = new DESEngine();
			Mac mac = new ISO9797Alg3Mac(engine);

			KeyParameter lukKeyParameter = new DESedeParameters(lukInBytes);

			mac.init(lukKeyParameter);

			mac.update(inputDataInBytes, 0, inputDataInBytes.length);

			// The buffer is sized from getMacSize so it matches the configured MAC length.
			byte[] out = new byte[mac.getMacSize()];

			mac.doFinal(out, 0);

			if ((out.length == 0) || (out == null)) {
				LOG.error("Error while generating output using ISO9797Alg3");
				throw new Exception("Error while generating output using ISO9797Alg3");
			}
			return GenericEncryptionUtility.bs64Encode(out);
		} catch (Exception e) {
			// Any failure, including key setup, is turned into a null return after logging.
			LOG.error("Error while generating mac using ISO9797Alg3", e);
			return null;
		}

	}

	/**
	 *
	 * @param luk
	 *            Key used to generate cryptogram and verify
	 * @param inputData
	 *            Input Data for which the cryptogram has to be generated and
	 *            verified
	 * @throws Exception
	 */
	public static void validation(String luk, String inputData) throws Exception {
		// Converting the given input string (Data and LUK) to Byte array
		byte[] inputDataInBytes = Base64.decode(inputData);
		byte[] lukInBytes = Base64.decode(luk);

		// Get Integer value of module of input data
		int modulo8InputData = inputDataInBytes.length % 8;

		// validate LUK

		if ((luk == null) || ("null".equalsIgnoreCase(luk))) {
			LOG.error("The given LUK is null");
			throw new Exception("The given LUK is null");
		}
		if (luk.isEmpty()) {
			LOG.error("The given LUK is empty");
			throw new Exception("The given LUK is empty");
		}
		// Exactly 16 bytes are required here, so 24-byte keys accepted by ISO97971MACUtility are
		// rejected on this path.
		if (lukInBytes.length != 16) {
			LOG.error("The given LUK length is not 16");
			throw new Exception("The given LUK length is not 16");
		}
		LOG.trace("The given LUK length is " + lukInBytes.length);

		// validate Input Data
		if ((inputData == null) || ("null".equalsIgnoreCase(inputData))) {
			LOG.error("The given input data is null");
			throw new Exception("The given input data is null ");
		}

		if (inputData.isEmpty()) {
			LOG.error("The given input data is empty");
			throw new Exception("The given input data is empty");
		}

		// A length that is not a multiple of 8 is only logged, never rejected; both MAC paths
		// zero-fill the last block.
		if (modulo8InputData == 0) {
			LOG.trace("The given input is multiple of 8 bytes");
		} else {
			LOG.trace("The given input is not multiple of 8 bytes");
		}

	}

	/**
	 * Performs Odd parity check on the key Odd parity is redundancy check to
	 * check the validity of the data The count of number of 1 should be odd in
	 * number for each byte of the key
	 *
	 * @param key
	 * @return true if the key passes odd parity test , else false
	 */
	public static boolean oddParityCheck(byte[] key) {
		// A null or empty key counts as a failed check.
		if (key == null || key.length == 0) {
			LOG.debug("Odd Parity check for key is failed : Key passed is empty/null");
			return false;
		}

		int noOf1Bits = 0;
		for (int i = 0; i < key.length; i++) {
			byte byteValue = key[i];
			// The count restarts for every byte; the first byte with an even number of set bits
			// fails the whole key. E.g. 0x01 (one bit) passes, 0x03 (two bits) fails.
			noOf1Bits = 0;
			for (int j = 0; j < 8; j++) {

				// Shifts run from 7 down to 0; masking with 1 drops the sign extension of negative
				// bytes.
				int bitVal = (byteValue >> (8 - (j + 1))) & 0x0001;
				noOf1Bits = noOf1Bits + bitVal;
			}
			// Odd parity check....
			if (noOf1Bits % 2 == 0) {
				return false;
			}
		}

		return true;
	}

}
