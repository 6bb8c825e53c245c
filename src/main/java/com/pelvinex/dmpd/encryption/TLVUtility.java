package com.pelvinex.dmpd.encryption;

import java.nio.ByteBuffer;

import org.apache.commons.lang.StringUtils;

/**
 * Builds and parses one tag-length-value item per Base64 string, with tag and length bytes in a
 * BER-like layout.
 */
public class TLVUtility {

    public enum Tag {
        NULL_TAG(0x0),
        DEVICE_ID(0x01),
        APP_ID(0x02),
        CONTROL_BYTE(0x03),
        REQUEST_ID(0x04),
        PAN_DATA(0x15),
        LUK_DATA(0x16),
        TOKEN_DATA(0x17),
        TRANSACTION_HISTORY_DATA(0x18),
        CRYPTOGRAM(0x19),
        ICC_PRIVATE_KEY(0x1A),
        QR_CODE(0x1B),
        TEST(0x21),
        TEST2(0x100),
        TEST3(0x12C);


        private int numeric;

        Tag(int numeric) {
            this.numeric = numeric;
        }

        /**
         * Linear scan; null for an unknown number, which parse turns into an exception.
         */
        public static Tag get(int numeric) {
            for (Tag tag : values()) {
                if (tag.getNumeric() == numeric) return tag;
            }
            return null;
        }

        public int getNumeric() {
            return numeric;
        }
    }

    /**
     * V----> Value L----> Length. Length is length
     * according to TLV specification T----> Tag.
     *
     * @param tag
     *            Tag associated with the value returned
     * @param data
     *            data for which TLV string to be created
     * @return base64 encoded string in TLV format for the input tag and data
     */
    public static final String createTLV(Tag tag, byte[] data) {

        // E.g. DEVICE_ID with 3 data bytes yields 0x61, 0x03, the 3 bytes, then Base64 of those 5
        // bytes.
        int dataLength = data.length;
        // get the TL bytes
        byte[] tagBytes = convertTagToTLVByte(tag.getNumeric());
        byte[] lengthBytes = convertLengthToTLVByte(dataLength);
        int totalLength = dataLength + tagBytes.length + lengthBytes
                .length;
        byte[] returnBytes = new byte[totalLength];
        System.arraycopy(tagBytes, 0, returnBytes, 0, tagBytes.length);
        System.arraycopy(lengthBytes, 0, returnBytes, tagBytes.length,
                lengthBytes.length);

        System.arraycopy(data, 0, returnBytes,
                tagBytes.length + lengthBytes.length,
                data.length);

        return GenericEncryptionUtility.bs64Encode(returnBytes);
    }

    /**
     * Wrapper Methods around
     * {@link #createTLV(Tag, byte[])}
     *
     * @param type
     *            Tag to be associated with the returned Base64 Encoded String in TLV format
     * @param data
     *            Plain Text data to be associated with the returned Base64 Encoded String in
     *            TLV format.
     * @return Base64 Encoded Value
     */
    public static final String createTLV(Tag type, String data) {
        byte[] dataBytes = data.getBytes(GenericEncryptionUtility.utf8);
        return createTLV(type, dataBytes);
    }

    /**
     * Wrapper Methods around
     * {@link #createTLV(Tag, byte[])}
     *
     * @param type
     *            Tag to be associated with the returned Base64 Encoded String in TLV format
     * @param data
     *            Base64 Encoded data to be associated with the returned Base64 Encoded String in
     *            TLV format. If not base64 encoded here then one can use
     *            {@link #createTLV(Tag, String)}
     * @return Base64 Encoded Value
     */
    public static final String createTLVFromBS64Data(Tag type, String data) {
        byte[] dataBytes = GenericEncryptionUtility.bs64Decode(data);
        return createTLV(type, dataBytes);
    }

    /**
     * Helper class for retrieving tag and data from TLV encoded data.
     *
     */
    public static class TLVData {
        /**
         * getData returns the stored array itself, so changes through it show in this object.
         */
        Tag tag;
        byte[] data;

        public TLVData(Tag tag, byte[] data) {
            this.tag = tag;
            this.data = data;
        }

        public Tag getTag() {
            return tag;
        }

        public byte[] getData() {
            return data;
        }
    }

    /**
     * Parses the TLV encoded String. It is a simplified version of parse method that
     * uses base64 encoded string
     *
     * @param base64EncodedTLVString
     *            base 64 Encoded String in TLV format. TLV encoded string to be parsed
     * @return TLVData containing the tag and the input data
     *
     * @throws RuntimeException
     *             If unsupported tag is found
     */
    public static final TLVData parse(String base64EncodedTLVString) {
        byte[] data = GenericEncryptionUtility
                .bs64Decode(base64EncodedTLVString);
        Tag tag = getTag(data);
        if (tag == null) {
            throw new RuntimeException("Upsupported Tag in input data");
        }
        int tagLength = getTagBytesLength(data);
        int lengthLength = getLengthBytesLength(tagLength, data);
        int length = getLength(tagLength, lengthLength, data);
        int valueOffset = tagLength + lengthLength;
        // Rejects a negative length, a header longer than the input, and a value running past the
        // end. Trailing bytes after the value pass unless assertions are enabled.
        if (length < 0 || valueOffset > data.length
                || length > data.length - valueOffset) {
            throw new RuntimeException("Invalid length in input data");
        }
        assert tagLength + lengthLength + length == data.length;
        byte[] value = new byte[length];
        System.arraycopy(data, tagLength + lengthLength, value, 0, length);
        return new TLVData(tag, value);
    }

    /**
     * Converts the Tag (of int) to its TLV encoded Byte array.
     *
     * @param tagInt
     * @return tlv encoded byte array
     */
    protected static final byte[] convertTagToTLVByte(int tagInt) {
        // Tags up to 30 take one byte, the number plus 0x60: 0x01 becomes 0x61, 0x1B becomes 0x7B.
        // getTag reads back only the low 5 bits.
        if (tagInt <= 30) {
            // simple tag version
            return ByteBuffer.allocate(1).put((byte) ((tagInt + 96) & 0xff))
                    .array();
        }

        // this is high tag complicated here
        int tagLength = 2;
        int tagIntTemp = tagInt;
        while ((tagIntTemp /= 128) > 0) {
            tagLength++;
        }
        tagIntTemp = tagInt;
        ByteBuffer buffer = ByteBuffer.allocate(tagLength);
        buffer.put(0, (byte) 0x7F);
        buffer.put(tagLength - 1, (byte) (tagIntTemp % 128));
        tagIntTemp = tagIntTemp / 128;
        int j = 2;
        while (tagIntTemp > 0) {
            buffer.put(tagLength - j, (byte) (tagIntTemp % 128 + 0x80));
            tagIntTemp = tagIntTemp / 128;
            j++;
        }
        return buffer.array();
    }

    /**
     * Converts the Length (of int) to its TLV encoded Byte array.
     *
     * @param lengthInt
     * @return tlv encoded byte array of the input
     */
    protected static final byte[] convertLengthToTLVByte(int lengthInt) {
        // Up to 127 the length is one byte. Beyond that the first byte is 0x80 plus the count of
        // following big-endian bytes: 200 gives 81 C8, 300 gives 82 01 2C.
        if (lengthInt <= 0x7F) {
            // simple length version
            return ByteBuffer.allocate(1).put((byte) (lengthInt & 0xff))
                    .array();
        }

        // this is high length complicated here
        // each following length byte holds 8 bits of the length
        int lengthLength = 2;
        int lengthIntTemp = lengthInt;
        while ((lengthIntTemp /= 256) > 0) {
            lengthLength++;
        }
        ByteBuffer buffer = ByteBuffer.allocate(lengthLength);
        buffer.put(0, (byte) (0x80 + (lengthLength - 1) & 0xff));

        lengthIntTemp = lengthInt;
        int j = 1;
        while (lengthIntTemp > 0) {
            buffer.put(lengthLength - j, (byte) (lengthIntTemp % 256 & 0xff));
            lengthIntTemp /= 256;
            j++;
        }
        return buffer.array();
    }

    /**
     * Returns the Tag value as encoded in the data
     *
     * @param data
     *            byte array whose first byte or more bytes are parsed into the
     *            {@link TLVUtility.Tag} type
     *
     * @return corresponding tag enum
     */
    protected static final Tag getTag(byte[] data) {
        byte tagType = data[0];
        // 0x7F has all five low bits set, which selects the multi-byte branch; 0x61 keeps 1 after
        // masking.
        if ((tagType & 0x1F) != 0x1F) {
            // this is just low values
            int tagValue = tagType & 0x1F;
            return Tag.get(tagValue);
        } else {
            // high tag number spread over the following bytes
            int tagValueTemp = 0;
            for (int i = 1; i < data.length; i++) {
                if ((data[i] & 0x80) != 0x80) {
                    // The terminating byte has bit 7 clear, so adding it whole equals adding its
                    // low 7 bits. 7F 82 2C gives (2 << 7) + 0x2C = 300.
                    tagValueTemp = (tagValueTemp << 7) + (data[i] & 0xFF);
                    break;
                } else {
                    tagValueTemp = (tagValueTemp << 7) + (data[i] & 0x7F);
                }
            }
            return Tag.get(tagValueTemp);
        }
    }

    /**
     * Returns the tag bytes length encoded in the data
     *
     * @param data
     *            input data
     * @return tag byte length
     */
    protected static final int getTagBytesLength(byte[] data) {
        byte tagType = data[0];
        if ((tagType & 0x1F) != 0x1F) {
            return 1;
        } else {
            // high tag number spread over the following bytes
            int i = 1;
            // Counts 0x7F, the continuation bytes and the terminating byte: 7F 82 2C gives 3.
            // Without a terminating byte the result is data.length.
            for (; i < data.length; i++) {
                if ((data[i] & 0x80) != 0x80) {
                    i++;
                    break;
                }
            }
            return i;
        }
    }

    /**
     * Returns the length bytes length of the tag value in the data
     *
     * @param data
     *            input data
     * @return tag length byte length
     */
    protected static final int getLengthBytesLength(byte[] data) {
        int tagLength = getTagBytesLength(data);
        return getLengthBytesLength(tagLength, data);
    }

    protected static final int getLengthBytesLength(int tagLength,
                                                    byte[] data) {
        byte lengthByte = data[tagLength];
        if ((lengthByte & 0x80) != 0x80) {
            return 1;
        } else {
            // Long form: the low 7 bits give the count of following length bytes, so 0x82 means 1
            // + 2 = 3 length bytes.
            int i = lengthByte & 0x7F;
            return i + 1;
        }
    }

    protected static final int getLength(int tagLength, int lengthLength,
                                         byte[] data) {
        if (lengthLength == 1) {
            byte lengthByte = data[tagLength];
            return lengthByte;
        } else {
            // long form: big-endian length in the following bytes
            int i = 1;
            int length = 0;
            // Reads big-endian; 82 01 2C gives (1 << 8) + 0x2C = 300.
            while (i < lengthLength) {
                length = (length << 8) + (data[tagLength + i++] & 0xFF);
            }
            return length;
        }
    }

    /**
     * An internal method to adjust integer to hex string format which length is always a multiple of 2
     *
     * @param inputNumber
     *                    input
     * @return hex string of the number
     */
    protected static String adjustIntegerAsHexStringLength(int inputNumber) {
        // E.g. 10 gives "a", padded to "0a"; 300 gives "12c", padded to "012c".
        String lengthHex = Integer.toHexString(inputNumber);
        //Adjust the hex string so that the length is always in a multiple of 2.
        if (lengthHex.length()%2 == 0) {
            //length is a multiple of 2
            return lengthHex;
        } else {
            return "0" + lengthHex;
        }
    }

    /**
     * Returns the tag name and the length concatenated with the input value in TLV format.
     * <p>
     * The length is the number of bytes of the hex string value, written as a hex string of even length.
     * <p>
     * 
     * This is not a universal TLV encoding logic.
     *
     * @param tagName
     *                tag string
     * @param value
     *                hexstring for which the length is to be calculated & TLV  encoding to be done
     * @return TLV encoded String, or an empty string if the tag or value is blank
     */
    public static String getTagMapEntryAsTLV(String tagName,
                                             String value) {
        // Blank input gives an empty string instead of an exception.
        if (StringUtils.isBlank(tagName) || StringUtils.isBlank(value)) {
            return "";
        }

        StringBuilder tlvBuilder = new StringBuilder(256);
        // The length is the character count halved, with any odd character dropped: "ABC" counts
        // as 1. "5A" with "1234" gives "5A021234". Long form is never used, so 200 bytes give "c8"
        // with no prefix byte.
        tlvBuilder.append(tagName)
                .append(adjustIntegerAsHexStringLength(value.length() / 2))
                .append(value);
        return tlvBuilder.toString();
    }
}
