/*
 * Round-trips TLVUtility encodings and checks the leading header bytes of each. It also checks
 * that unknown tags and lengths past the end are refused, and the hex tag-length-value form that
 * getTagMapEntryAsTLV builds.
 */
package com.pelvinex.dmpd.encryption;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.pelvinex.dmpd.encryption.TLVUtility.Tag;
import com.pelvinex.dmpd.encryption.TLVUtility.TLVData;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class TLVUtilityTest {

	private static void assertRoundTrip(Tag tag, byte[] value, String expectedHeaderHex) {
		String tlv = TLVUtility.createTLV(tag, value);
		byte[] bytes = GenericEncryptionUtility.bs64Decode(tlv);
		// Only as many bytes as the expected header holds are compared, at two hex digits per
		// byte.
		assertEquals(expectedHeaderHex, java.util.HexFormat.of().formatHex(bytes, 0, expectedHeaderHex.length() / 2));
		TLVData parsed = TLVUtility.parse(tlv);
		assertEquals(tag, parsed.getTag());
		assertArrayEquals(value, parsed.getData());
	}

	@Test
	public void tagsAndLengthsRoundTrip() {
		assertRoundTrip(Tag.DEVICE_ID, "abc".getBytes(StandardCharsets.UTF_8), "6103");
		assertRoundTrip(Tag.TEST, new byte[2], "7f2102");
		assertRoundTrip(Tag.TEST2, new byte[1], "7f820001");
		// A length of 200 takes the long form: 81 announces one length byte, c8.
		assertRoundTrip(Tag.TEST3, new byte[200], "7f822c81c8");
		// A length of 300 is 0x012c, written after 82, which announces two length bytes.
		assertRoundTrip(Tag.QR_CODE, new byte[300], "7b82012c");
		assertEquals(TLVUtility.createTLV(Tag.APP_ID, "hi"), TLVUtility.createTLVFromBS64Data(Tag.APP_ID,
				GenericEncryptionUtility.bs64Encode("hi".getBytes(StandardCharsets.UTF_8))));
	}

	@Test
	public void unknownTagsAndLengthsPastTheEndAreRefused() {
		// 7e is not a known tag, and 61 declares 5 bytes when only two follow.
		for (String hex : new String[] { "7e0100", "61056162" }) {
			try {
				TLVUtility.parse(GenericEncryptionUtility.bs64Encode(java.util.HexFormat.of().parseHex(hex)));
				fail("accepted " + hex);
			} catch (RuntimeException expected) {
				// refused
			}
		}
	}

	@Test
	public void tagMapEntryPrefixesTheByteCount() {
		// The length is the count of hex pairs, so "1234" gets 02 and "ab" gets 01. A blank value
		// or a null tag gives an empty string.
		assertEquals("5A021234", TLVUtility.getTagMapEntryAsTLV("5A", "1234"));
		assertEquals("9F1001ab", TLVUtility.getTagMapEntryAsTLV("9F10", "ab"));
		assertEquals("", TLVUtility.getTagMapEntryAsTLV("5A", " "));
		assertEquals("", TLVUtility.getTagMapEntryAsTLV(null, "12"));
	}
}
