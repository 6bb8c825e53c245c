/*
 * Checks iso97971MAC against BouncyCastle's ISO9797Alg3Mac over a DES engine for random keys and
 * data. It also checks that a short key or empty data is refused and that
 * zeroFillToformMultipleof8bytes pads to whole 8-byte blocks.
 */
package com.pelvinex.dmpd.encryption;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.security.SecureRandom;

import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.Test;

public class ISO97971MACUtilityTest {

	private static final SecureRandom RANDOM = new SecureRandom();

	private static byte[] random(int length) {
		byte[] bytes = new byte[length];
		RANDOM.nextBytes(bytes);
		return bytes;
	}

	@Test
	public void macEqualsBouncyCastlesAlgorithm3For16And24ByteKeys() throws Exception {
		for (int keyLength : new int[] { 16, 24 }) {
			// Lengths of 3, 8 and 21 bytes give less than one block, exactly one block, and two
			// blocks plus 5 bytes.
			for (int dataLength : new int[] { 3, 8, 21 }) {
				byte[] key = random(keyLength);
				byte[] data = random(dataLength);
				ISO9797Alg3Mac mac = new ISO9797Alg3Mac(new DESEngine());
				mac.init(new KeyParameter(key));
				mac.update(data, 0, data.length);
				// getMacSize sizes the reference result, which iso97971MAC must match exactly.
				byte[] expected = new byte[mac.getMacSize()];
				mac.doFinal(expected, 0);
				assertArrayEquals(expected, ISO97971MACUtility.iso97971MAC(key, data));
			}
		}
	}

	@Test
	public void aTenByteKeyAndEmptyDataAreRefused() {
		// Any exception counts as a refusal, both for a 10-byte key and for empty data.
		for (byte[][] input : new byte[][][] { { random(10), random(8) }, { random(16), new byte[0] } }) {
			try {
				ISO97971MACUtility.iso97971MAC(input[0], input[1]);
				fail("accepted");
			} catch (Exception expected) {
				// refused
			}
		}
	}

	@Test
	public void zeroFillReachesTheNextMultipleOf8() {
		byte[] data = random(13);
		byte[] filled = ISO97971MACUtility.zeroFillToformMultipleof8bytes(data);
		// 13 bytes are padded to 16, and the three added bytes are zero.
		assertEquals(16, filled.length);
		assertArrayEquals(new byte[3], java.util.Arrays.copyOfRange(filled, 13, 16));
		// Input that is already a multiple of 8 comes back as the same array, not a copy.
		assertSame(filled, ISO97971MACUtility.zeroFillToformMultipleof8bytes(filled));
	}
}
