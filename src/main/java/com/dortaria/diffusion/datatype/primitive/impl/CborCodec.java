package com.dortaria.diffusion.datatype.primitive.impl;

import com.dortaria.diffusion.datatype.internal.SupplierFromBytes;
import com.dortaria.diffusion.utils.CharsetUtils;
import com.dortaria.diffusion.utils.FastEncoder;

import java.io.IOException;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Codec to encode and decode a sub-set of the CBOR (RFC 7049,
 * https://tools.ietf.org/html/rfc7049) data format.
 */
@Immutable
public final class CborCodec {
    /**
     * Holds only static methods.
     */
    private CborCodec() {
        // no instances
    }

    // ==========================================
    // doubles
    // ==========================================
    /**
     * Output stream double encoder.
     *
     * @param out the output stream to write the encoding to.
     * @param value the value to write.
     * @throws IOException on I/O error
     */
    public static void encodeDouble(OutputStream out, double value) throws IOException {
        // Raw bits keep any NaN payload as it is, rather than folding it to one canonical NaN.
        final long data = Double.doubleToRawLongBits(value);

        // -5 is 0xFB, the CBOR header for a 64-bit float (major type 7, additional information
        // 27). The eight bits bytes follow, most significant first, for nine bytes in all.
        out.write(-5);
        out.write((byte) (data >> 56));
        out.write((byte) (data >> 48));
        out.write((byte) (data >> 40));
        out.write((byte) (data >> 32));
        out.write((byte) (data >> 24));
        out.write((byte) (data >> 16));
        out.write((byte) (data >> 8));
        out.write((byte) data);
    }

    /**
     * Decodes the given bytes into a double value.
     *
     * @param bytes the bytes to decode.
     * @return the double value.
     * @throws IOException if the bytes are not a valid DOUBLE encoding.
     */
    public static double decodeDouble(byte[] bytes) throws IOException {
        return decodeDouble(bytes, 0, bytes.length);
    }

    /**
     * Decodes the given bytes into a double value.
     *
     * @param bytes  the bytes to decode.
     * @param offset offset in bytes to decode.
     * @param length length in bytes to decode.
     * @return the double value.
     * @throws IOException if the bytes are not a valid DOUBLE encoding.
     */
    public static double decodeDouble(byte[] bytes, int offset, int length) throws IOException {
        // Exactly nine bytes are required: one header plus eight value bytes. A shorter or padded
        // input is rejected before any byte is read.
        if (length != 9) {
            throw new IOException("Invalid double encoding. Expected 9 bytes, got " + length);
        }

        if (bytes[offset] != (byte) -5) {
            throw new IOException("Invalid double encoding. Type byte: " + bytes[offset]);
        }

        // Reads the eight bytes after the header at offset as one big-endian long. This is the
        // same reader used for 64-bit integers.
        final long data = decodeUint64LengthUnchecked(bytes, offset);
        return Double.longBitsToDouble(data);
    }

    // ==========================================
    // Strings
    // ==========================================
    /**
     * Output stream string encoder.
     *
     * @param out the output stream to write the encoding to.
     * @param value the value to write.
     * @throws IOException on I/O error
     */
    public static void encodeString(OutputStream out, String value) throws IOException {
        // The header carries the UTF-8 byte count, not the char count. For example "hi" encodes as
        // 0x62 'h' 'i', and a 30-byte string as 0x78 0x1E followed by the bytes.
        final int utf8Length = FastEncoder.utf8Length(value);
        encodeInteger(out, utf8Length, 0x60);
        FastEncoder.utf8Encode(value, out);
    }

    /**
     * See the description of {@link #decodeString(byte[], int, int, SupplierFromBytes)}.
     */
    public static String decodeString(byte[] bytes) throws IOException {
        return decodeString(bytes, 0, bytes.length, CharsetUtils::bytesUTF8ToString);
    }

    /**
     * Decodes a limited subset of CBOR text strings.
     *
     * @param <R> the type of the result
     * @param bytes the bytes to decode
     * @param offset offset in the bytes to decode
     * @param length length in bytes to decode
     * @param converter converts byte arrays to string objects
     * @return the converted text
     *
     * @throws IOException if the bytes are not a valid succinct encoding of a string.
     */
    public static <R> R decodeString(byte[] bytes, int offset, int length, SupplierFromBytes<R> converter)
            throws IOException {
        if (length < 1) {
            throw new IOException("Empty bytes");
        }

        final byte typeByte = bytes[offset];

        // The top three bits hold the major type. 0x60 is type 3, text string.
        final byte majorType = (byte) (typeByte & 0xe0);
        if (majorType != 0x60) {
            throw new IOException("Non-text CBOR type byte: " + typeByte);
        }

        final byte additionalInformation = (byte) (typeByte & 0x1f);

        int stringLength;
        int dataOffset;
        // Only definite lengths with up to four length bytes are accepted. Additional information
        // 27 (eight-byte length) and 28 to 31 are rejected below.
        if (additionalInformation < 24) {
            // Actual length in first byte
            dataOffset = 1;
            stringLength = additionalInformation;
        } else if (additionalInformation == 24) {
            // One byte holding length comes after first byte
            dataOffset = 2;
            // Compares against the whole array length, not the offset/length window.
            checkAtLeast(dataOffset, bytes);
            stringLength = decodeUint8LengthUnchecked(bytes, offset);
        } else if (additionalInformation == 25) {
            // Two bytes holding length after first byte
            dataOffset = 3;
            checkAtLeast(dataOffset, bytes);
            stringLength = decodeUint16LengthUnchecked(bytes, offset);
        } else if (additionalInformation == 26) {
            // Four bytes holding length after first byte
            dataOffset = 5;
            checkAtLeast(dataOffset, bytes);
            // A four-byte length of 2^31 or more comes back negative as an int. It then fails the
            // exact-length check below.
            stringLength = decodeUint32LengthUnchecked(bytes, offset);
        } else {
            throw new IOException("Invalid CBOR type byte: " + typeByte);
        }

        // The encoded length must account for every remaining byte, so trailing data is rejected
        // rather than ignored.
        if (stringLength != length - dataOffset) {
            throw new IOException(
                    "Received " + length +
                    " bytes, with type code " + bytes[0] +
                    " implying text length of " + (bytes.length - dataOffset) +
                    "but encoded text length is " + stringLength
            );
        }

        return converter.get(bytes, offset + dataOffset, stringLength);
    }

    // ==========================================
    // Integers
    // ==========================================

    /**
     * Encodes a long as an integer.  Uses a compact representation based on
     * CBOR, see https://tools.ietf.org/html/rfc7049.
     *
     * @param out the output stream to write the encoding to.
     * @param value the value to encode.
     *
     * @throws IOException on I/O error
     */
    public static void encodeInteger(OutputStream out, long value) throws IOException {
        if (value < 0) {
            // Negative n is stored as CBOR major type 1 (0x20) carrying -1 - n. For example -1
            // becomes 0x20, and -500 becomes 499, giving 0x39 0x01 0xF3. -value - 1 cannot
            // overflow, even for Long.MIN_VALUE, which maps to Long.MAX_VALUE.
            encodeInteger(out, -value - 1, 0x20);
        } else {
            encodeInteger(out, value, 0);
        }
    }

    private static void encodeInteger(OutputStream out, long value, int marker) throws IOException {
        // The value is never negative here, so the smallest form that fits is picked. For example
        // 23 becomes the single byte 0x17, 24 becomes 0x18 0x18, and 256 becomes 0x19 0x01 0x00.
        if (value < 24) {
            out.write((byte) (marker + value));
        } else if (value <= 0xff) {
            encodeUint8(out, value, marker);
        } else if (value <= 0xffff) {
            encodeUint16(out, value, marker);
        } else if (value <= 0xffffffffL) {
            encodeUint32(out, value, marker);
        } else {
            encodeUint64(out, value, marker);
        }
    }

    private static void encodeUint8(OutputStream out, long value, int markerByte) throws IOException {
        // Additional information 24, 25, 26 and 27 means 1, 2, 4 or 8 length bytes follow, most
        // significant first.
        out.write((byte) (markerByte + 24));
        out.write((byte) value);
    }

    private static void encodeUint16(OutputStream out, long value, int markerByte) throws IOException {
        out.write((byte) (markerByte + 25));
        out.write((byte) (value >> 8));
        out.write((byte) value);
    }

    private static void encodeUint32(OutputStream out, long value, int markerByte) throws IOException {
        out.write((byte) (markerByte + 26));
        out.write((byte) (value >> 24));
        out.write((byte) (value >> 16));
        out.write((byte) (value >> 8));
        out.write((byte) value);
    }

    private static void encodeUint64(OutputStream out, long value, int markerByte) throws IOException {
        out.write((byte) (markerByte + 27));
        out.write((byte) (value >> 56));
        out.write((byte) (value >> 48));
        out.write((byte) (value >> 40));
        out.write((byte) (value >> 32));
        out.write((byte) (value >> 24));
        out.write((byte) (value >> 16));
        out.write((byte) (value >> 8));
        out.write((byte) value);
    }

    /**
     * Decodes integer.
     *
     * @param bytes the bytes to decode.
     *
     * @return the decoded integer.
     *
     * @throws IOException if the bytes are not a valid integer encoding.
     */
    public static long decodeInteger(byte[] bytes) throws IOException {
        return decodeInteger(bytes, 0, bytes.length);
    }

    /**
     * Decodes integer.
     *
     * @param bytes  the bytes to decode.
     * @param offset offset in bytes to decode.
     * @param length length in bytes to decode.
     *
     * @return the decoded integer.
     *
     * @throws IOException if the bytes are not a valid integer encoding.
     */
    public static long decodeInteger(byte[] bytes, int offset, int length) throws IOException {
        if (length < 1) {
            throw new IOException("Empty bytes");
        }

        final byte typeByte = bytes[offset];
        // The major type is not checked here. toSigned rejects anything but types 0 and 1 after
        // the value is read.
        final byte additionalInformation = (byte) (typeByte & 0x1f);

        if (additionalInformation < 24) {
            // Actual value in additionalInformation
            checkLength(length, 1);
            return toSigned(typeByte, additionalInformation);
        } else if (additionalInformation == 24) {
            return decodeUint8(bytes, offset, length);
        } else if (additionalInformation == 25) {
            return decodeUint16(bytes, offset, length);
        } else if (additionalInformation == 26) {
            return decodeUint32(bytes, offset, length);
        } else if (additionalInformation == 27) {
            return decodeUint64(bytes, offset, length);
        }

        throw new IOException("Invalid CBOR type byte: " + typeByte);
    }

    // ==========================================
    // Unsigned int decoding
    // ==========================================

    private static long decodeUint8(byte[] bytes, int offset, int length) throws IOException {
        checkLength(length, 2);

        return toSigned(bytes[offset], decodeUint8LengthUnchecked(bytes, offset));
    }

    private static int decodeUint8LengthUnchecked(byte[] bytes, int offset) {
        // Byte after the header, read as 0 to 255.
        return unsignedShiftInt(bytes[offset + 1], 0);
    }

    private static long decodeUint16(byte[] bytes, int offset, int length) throws IOException {
        checkLength(length, 3);

        return toSigned(bytes[offset], decodeUint16LengthUnchecked(bytes, offset));
    }

    private static int decodeUint16LengthUnchecked(byte[] bytes, int offset) {
        // The shifted parts never overlap, so adding them gives the same result as OR-ing them.
        return
            unsignedShiftInt(bytes[offset + 1], 8) +
                unsignedShiftInt(bytes[offset + 2], 0);
    }


    private static long decodeUint32(byte[] bytes, int offset, int length) throws IOException {
        checkLength(length, 5);

        return toSigned(bytes[offset], decodeUint32LengthUnchecked(bytes, offset) & 0xffffffffL);
    }

    private static int decodeUint32LengthUnchecked(byte[] bytes, int offset) {
        return
            unsignedShiftInt(bytes[offset + 1], 24) +
                unsignedShiftInt(bytes[offset + 2], 16) +
                unsignedShiftInt(bytes[offset + 3], 8) +
                unsignedShiftInt(bytes[offset + 4], 0);
    }

    private static long decodeUint64(byte[] bytes, int offset, int length) throws IOException {
        checkLength(length, 9);

        return toSigned(bytes[offset], decodeUint64LengthUnchecked(bytes, offset));
    }

    private static long decodeUint64LengthUnchecked(byte[] bytes, int offset) {
        return
            unsignedShiftLong(bytes[offset + 1], 56) +
                unsignedShiftLong(bytes[offset + 2], 48) +
                unsignedShiftLong(bytes[offset + 3], 40) +
                unsignedShiftLong(bytes[offset + 4], 32) +
                unsignedShiftLong(bytes[offset + 5], 24) +
                unsignedShiftLong(bytes[offset + 6], 16) +
                unsignedShiftLong(bytes[offset + 7], 8) +
                unsignedShiftLong(bytes[offset + 8], 0);
    }

    /**
     * Masking with 0xff stops sign extension. For example (byte) 0xF3 gives 243 rather than -13.
     */
    private static int unsignedShiftInt(byte value, int shift) {
        final int unsignedValue = 0xff & value;
        return unsignedValue << shift;
    }

    private static long unsignedShiftLong(byte value, int shift) {
        // The value is widened to long before the shift. An int shift by 32 or more would wrap
        // modulo 32 and put bits in the wrong place.
        final long unsignedValue = (long) (0xff & value);
        return unsignedValue << shift;
    }

    // ==========================================
    // Validation
    // ==========================================

    private static void checkLength(int actualLength, int expectedLength) throws IOException {
        // Requires an exact match, so trailing bytes after an integer are an error.
        if (expectedLength != actualLength) {
            throw new IOException(
                "Expected " + expectedLength +
                    " bytes but received " + actualLength + " bytes"
            );
        }
    }

    private static void checkAtLeast(int minimumLength, byte[] bytes) throws IOException {
        if (minimumLength > bytes.length) {
            throw new IOException(
                "Expected at least " + minimumLength +
                    " bytes but received " + bytes.length + " bytes"
            );
        }
    }

    /**
     * Major type 0 returns the value as it is. Type 1 returns -1 - n, so 0x20 gives -1 and 0x39
     * 0x01 0xF3 gives -500. Any other type throws.
     */
    private static long toSigned(byte typeByte, long unsignedValue) throws IOException {
        final byte majorType = (byte) (typeByte & 0xe0);

        if (majorType == 0) {
            // unsignedValue is unchanged
        } else if (majorType == 0x20) {
            unsignedValue = -1L - unsignedValue;
        } else {
            throw new IOException("Non-integer CBOR type byte: " + typeByte);
        }

        return unsignedValue;
    }
}
