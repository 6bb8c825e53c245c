/*
 * Drives QRCodeUtility's command-line main with -g to generate and -v to verify, and reads the
 * results from its log through LogCapture by message prefix. A missing prefix yields null, which
 * is how the tests see that nothing was generated. NAME_ASCENDING makes the letter prefixes of the
 * test names fix their run order.
 */
package com.pelvinex.dmpd.encryption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvinex.dmpd.LogCapture;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * -o turns the parity check off for the life of the JVM, so the test that uses it runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QRCodeUtilityTest {

	/** 16 bytes, each with an odd number of set bits. */
	private static final String ODD_PARITY_LUK = "ASNFZ4mrze/+3LqYdlQyEA==";
	/** 16 zero bytes: even parity. */
	private static final String EVEN_PARITY_LUK = "AAAAAAAAAAAAAAAAAAAAAA==";
	private static final String DATA = "aGVsbG8gcXIgcGF5bG9hZA==";

	/**
	 * Only QRCodeUtility's own logger is captured, and only while main runs.
	 */
	private static LogCapture run(String... args) {
		return LogCapture.during(QRCodeUtility.class, () -> QRCodeUtility.main(args));
	}

	@Test
	public void a_generateThenVerifyGiveTheSameCryptogram() throws Exception {
		String cryptogram = run("-g", ODD_PARITY_LUK, DATA).after("Generated Cryptogram is : ");
		// The -g output must equal bs64Encode of the MAC over the Base64-decoded LUK and data.
		assertEquals(GenericEncryptionUtility.bs64Encode(ISO97971MACUtility.iso97971MAC(
				org.bouncycastle.util.encoders.Base64.decode(ODD_PARITY_LUK),
				org.bouncycastle.util.encoders.Base64.decode(DATA))), cryptogram);
		LogCapture verify = run("-v", ODD_PARITY_LUK, DATA);
		// -v logs the cryptogram it recomputes, which must equal the generated one.
		assertEquals(cryptogram, verify.after("Cryptogram generated for verification is : "));
		assertTrue(verify.text().contains("The cryptogram generated is valid for the given inputs"));
	}

	@Test
	public void b_aLukFailingOddParityGeneratesNothing() {
		assertNull(run("-g", EVEN_PARITY_LUK, DATA).after("Generated Cryptogram is : "));
	}

	@Test
	public void c_aLukThatIsNot16BytesIsRefused() {
		// Sixteen Base64 characters without padding decode to 12 bytes, not 16.
		LogCapture log = run("-g", "AAAAAAAAAAAAAAAA", DATA);
		assertNull(log.after("Generated Cryptogram is : "));
		assertTrue(log.text().contains("Error in given inputs"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void d_aMisplacedFlagIsRefused() {
		// This IllegalArgumentException is thrown out of main rather than logged.
		QRCodeUtility.main(new String[] { "-g", "-x", ODD_PARITY_LUK, DATA });
	}

	@Test
	public void z_parityOffGeneratesWithAnyLuk() {
		// The z_ prefix sorts this test last under NAME_ASCENDING.
		assertTrue(run("-g", "-o", EVEN_PARITY_LUK, DATA).after("Generated Cryptogram is : ").length() > 0);
	}
}
