package com.dortaria.diffusion.io.base64;

import java.io.IOException;
import java.io.OutputStream;

import net.jcip.annotations.NotThreadSafe;

/**
 * An {@link OutputStream} that encodes data using Base-64 (described in RFC
 * 4648), and sends it to another {@code OutputStream}.
 * <p>
 * When a {@code Base64OutputStream} is closed it adds any necessary padding
 * characters, but does nothing more. If the final output is to be sent to
 * another {@code OutputStream}, that stream must be closed as well. If the
 * final output of an instance of this class is something other than an
 * {@code OutputStream} (for instance a Control Server) then do not call
 * {@link #close()}.
 *
 */
@NotThreadSafe
public final class Base64OutputStream extends OutputStream {

    /**
     * Indices 0 to 63 are the code characters. write() only looks up 6-bit values, so it never
     * reaches the trailing '='; padding is written directly in close().
     */
    private static final String CODES =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";

    /**
     * Pending high bits of the next 6-bit code, already shifted into place. This is valid only
     * while leftOverPos is 1 or 2.
     */
    private int leftOverValue = 0;
    /**
     * Number of bytes of the current 3-byte group already consumed: 0, 1 or 2.
     */
    private int leftOverPos = 0;
    private final OutputStream out;

    /**
     * Create a new {@code Base64OutputStream}. {@code out} will be used to
     * send encoded data to.
     *
     * @param out the stream to write encoded data to.
     */
    public Base64OutputStream(OutputStream out) {
        this.out = out;
    }

    @Override
    public void write(int signedByte) throws IOException {
        // OutputStream.write uses only the low 8 bits. Masking gives 0..255, so the right shifts
        // below bring in no sign bits.
        int b = signedByte & 0xff;
        switch (leftOverPos) {
        case 0:
            // getAsciiCharFromIndex returns a byte, so this calls the private write(byte) and does
            // not recurse into write(int). For example, b = 0x4D gives 0x4D >> 2 = 19, then 'T',
            // and a pending value of (0x4D << 4) & 0x3f = 16.
            write(getAsciiCharFromIndex(b >> 2));
            leftOverValue = (b << 4) & 0x3f;
            leftOverPos = 1;
            break;
        case 1:
            // The top 4 bits of the second byte (0..15) fill the low bits below the 2 pending
            // bits.
            write(getAsciiCharFromIndex((b >> 4) | leftOverValue));
            leftOverValue = (b << 2) & 0x3f;
            leftOverPos = 2;
            break;
        default:
            assert(leftOverPos == 2);
            // The third byte completes two codes. The stale leftOverValue is overwritten by case 0
            // before it is read again.
            write(getAsciiCharFromIndex((b >> 6) | leftOverValue));
            write(getAsciiCharFromIndex(b & 0x3f));
            leftOverPos = 0;
        }
    }

    // Only writes a single byte, not an int.
    private void write(byte b) throws IOException {
        out.write(b);
    }

    /**
     * Add padding characters to denote the end of the data.
     * <p>
     * This does not close the output stream that this object sends data to.
     *
     * @throws IOException in the event of IO errors
     */
    @Override
    public void close() throws IOException {
        // Two pending bytes give 3 codes and one '='. One pending byte gives 2 codes and two '='.
        // Resetting leftOverPos makes a second close() write nothing.
        if (leftOverPos == 2) {
            write(getAsciiCharFromIndex(leftOverValue));
            write((byte) '=');
            leftOverPos = 0;
        } else if (leftOverPos == 1) {
            write(getAsciiCharFromIndex(leftOverValue));
            write((byte) '=');
            write((byte) '=');
            leftOverPos = 0;
        }
    }

    private static byte getAsciiCharFromIndex(int index) {
        return (byte) CODES.charAt(index);
    }

    /**
     * Returns the exact size of Base-64 codes that clear text will encode to,
     * including padding.
     *
     * @param clearTextSize The number of bytes of clear text.
     * @return The number of bytes of Base-64 code.
     */
    public static int encodedSize(int clearTextSize) {
        // Rounds up to whole 4-character groups. For example, 4 bytes gives ((4 + 2) / 3) * 4 = 8,
        // and 0 bytes gives 0.
        return ((clearTextSize + 2) / 3) * 4;
    }

    /**
     * The number of bytes of Base-64 code that this object would produce for
     * the given number of bytes of clear text, if {@link #close()} were called
     * after the clear text had been sent to this object.
     *
     * @param clearTextSize The number of bytes of clear text sent to this
     * object.
     * @return The number of bytes of Base-64 code.
     */
    public int encodedSizeWithPendingData(int clearTextSize) {
        // Counts the whole final group, including codes already written for pending bytes. For
        // example, leftOverPos 2 plus 2 more bytes gives ((2 + 2 + 2) / 3) * 4 = 8.
        return ((clearTextSize + 2 + leftOverPos) / 3) * 4;
    }

    /**
     * @throws IOException in the event of IO errors
     */
    @Override
    public void flush() throws IOException {
        // Only forwards the flush. Pending bits are emitted only by close().
        out.flush();
    }

}
