package com.dortaria.diffusion.datatype.internal;

import com.dortaria.diffusion.io.bytes.IBytesOutputStream;

/**
 * Implementation helper for writing binary deltas.
 *
 */
public final class BinaryDeltaSerialiser {

    /**
     * Private constructor to prevent instantiation.
     */
    private BinaryDeltaSerialiser() {
    }

    /**
     * Write a match op.
     *
     * @param out {@link IBytesOutputStream}
     * @param start {@link int}
     * @param length {@link int}
     */
    public static void writeMatch(IBytesOutputStream out, int start, int length) {
        // A match is two CBOR unsigned integers (major type 0), the start in the old value and
        // then the length. Inserts use major type 2, so the first byte's type tells the ops apart.
        writeUint(out, 0, start);
        writeUint(out, 0, length);
    }

    /**
     * Write an insert op.
     *
     * @param out {@link IBytesOutputStream}
     * @param data {@code byte[]}
     * @param offset {@link int}
     * @param length {@link int}
     */
    public static void writeInsert(IBytesOutputStream out, byte[] data, int offset, int length) {
        writeInsertLength(out, length);
        writeInsertBytes(out, data, offset, length);
    }

    /**
     * Write an insert length.
     *
     * @param out {@link IBytesOutputStream}
     * @param length {@link int}
     */
    public static void writeInsertLength(IBytesOutputStream out, int length) {
        // 0x40 is the CBOR byte-string major type. The raw bytes must follow straight after, as
        // writeInsert does.
        writeUint(out, 0x40, length);
    }

    /**
     * Write the bytes of an insert. This deliberately does not write an insert length.
     *
     * @param out {@link IBytesOutputStream}
     * @param data {@code byte[]}
     * @param offset {@link int}
     * @param length {@link int}
     */
    public static void writeInsertBytes(IBytesOutputStream out, byte[] data, int offset, int length) {
        out.write(data, offset, length);
    }

    /**
     * Write a uint, with a major type.
     *
     * @param out {@link IBytesOutputStream}
     * @param majorType {@link int}
     * @param value {@link int}
     */
    private static void writeUint(IBytesOutputStream out, int majorType, int value) {
        // Expects value >= 0. Larger values take the shortest header that fits; for example, 300
        // is written as majorType + 25, then 0x01, 0x2C.
        if (value < 24) {
            // 24 is an escape code in CBOR for "one byte follows", all values less than that can be inlined
            out.write(majorType + value);
        }
        else if (value < 0x100) {
            writeUint8(out, majorType, value);
        }
        else if (value < 0x10000) {
            writeUint16(out, majorType, value);
        }
        else {
            writeUint32(out, majorType, value);
        }
    }

    /**
     * Write a uint8.
     *
     * @param out {@link IBytesOutputStream}
     * @param majorType {@link int}
     * @param value {@link int}
     */
    private static void writeUint8(IBytesOutputStream out, int majorType, int value) {
        out.write(majorType + 24);
        out.write(value);
    }

    /**
     * Write a uint16.
     *
     * @param out {@link IBytesOutputStream}
     * @param majorType {@link int}
     * @param value {@link int}
     */
    private static void writeUint16(IBytesOutputStream out, int majorType, int value) {
        out.write(majorType + 25);
        // Big-endian, most significant byte first; for example, 0x1234 is written as 0x12 then
        // 0x34.
        out.write(value >> 8);
        out.write(value >> 0);
    }

    /**
     * Write a uint32.
     *
     * @param out {@link IBytesOutputStream}
     * @param majorType {@link int}
     * @param value {@link int}
     */
    private static void writeUint32(IBytesOutputStream out, int majorType, int value) {
        // Used for every value from 0x10000 up, with 26 marking a four-byte argument.
        out.write(majorType + 26);
        out.write(value >> 24);
        out.write(value >> 16);
        out.write(value >> 8);
        out.write(value >> 0);
    }
}
