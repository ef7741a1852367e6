package com.dortaria.diffusion.io.bytes;

import com.dortaria.diffusion.utils.FastEncoder;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * A fast {@link OutputStream} implementation for writing data to an auto-expanding buffer.
 */
public abstract class IBytesOutputStream extends OutputStream {

	/**
	 * @return the written data as a new {@link IBytes}.
	 */
	public abstract IBytes toIBytes();

	/**
	 * Writes the specified byte to this output stream. The general contract for <code>write</code> is that one byte is
	 * written to the output stream. The byte to be written is the eight low-order bits of the argument <code>b</code>.
	 * The 24 high-order bits of <code>b</code> are ignored.
	 * <p>
	 * Subclasses of <code>OutputStream</code> must provide an implementation for this method.
	 * 
	 * @param b the <code>byte</code>.
	 */
	@Override
	public abstract void write(int b);

	/**
	 * Writes <code>b.length</code> bytes from the specified byte array to this output stream. The general contract for
	 * <code>write(b)</code> is that it should have exactly the same effect as the call
	 * <code>write(b, 0, b.length)</code>.
	 * 
	 * @param b the data.
	 */
	@Override
	public abstract void write(byte[] b);

	/**
	 * Writes <code>len</code> bytes from the specified byte array starting at offset <code>off</code> to this output
	 * stream. The general contract for <code>write(b, off, len)</code> is that some of the bytes in the array
	 * <code>b</code> are written to the output stream in order; element <code>b[off]</code> is the first byte written
	 * and <code>b[off+len-1]</code> is the last byte written by this operation.
	 * <p>
	 * If <code>b</code> is <code>null</code>, a <code>NullPointerException</code> is thrown.
	 * <p>
	 * If <code>off</code> is negative, or <code>len</code> is negative, or <code>off+len</code> is greater than the
	 * length of the array <code>b</code>, then an <tt>IndexOutOfBoundsException</tt> is thrown.
	 * 
	 * @param b the data.
	 * @param off the start offset in the data.
	 * @param len the number of bytes to write.
	 */
	@Override
	public abstract void write(byte[] b, int off, int len);
	
	/** Writes the given string as ASCII. */
	public final void asciiEncode(String str) {
		try {
			// Writing to an in-memory stream is not expected to fail, so an IOException is
			// rethrown as an AssertionError rather than declared.
			FastEncoder.asciiEncode(str, this);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}
	
	/** Writes the given string as UTF-8. */
	public final void utf8Encode(String str) {
		try {
			// Same as asciiEncode: any IOException from an in-memory write is treated as
			// impossible.
			FastEncoder.utf8Encode(str, this);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}
	
	/** Decodes the written bytes as a UTF-8 string. */
	public abstract String fromUTF8();

	/** No-op, does nothing. */
	@Override
	public abstract void close();

	/** Marks the current state of this stream as empty. The underlying buffer remains allocated, if non-empty. */
	public abstract void reset();

	/** Returns the number of bytes written since the stream was initialized or last reset. */
	public abstract int length();

	/** @see #toIBytes() */
	public final byte[] toByteArray() {
		// This may hand back the backing array itself rather than a copy, depending on the IBytes
		// returned by toIBytes().
		return toIBytes().toByteArrayInternal();
	}

	/** Copies the contents of this stream into a {@link OutputStream} without allocating an underlying byte[]. */
	public abstract void copyTo(OutputStream output) throws IOException;

	/** Copies the contents of this stream into a {@link ByteBuffer} without allocating an underlying byte[]. */
	public abstract void copyTo(ByteBuffer byteBuffer);

}
