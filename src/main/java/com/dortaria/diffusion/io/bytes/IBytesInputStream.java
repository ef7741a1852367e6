package com.dortaria.diffusion.io.bytes;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * A fast {@link InputStream} implementation for reading from an {@link IBytes} instance. You can use {@link #recordMark()} and
 * {@link #resetToMark(Object)} for precise control over which bytes are available to be read.
 */
public abstract class IBytesInputStream extends InputStream {

	/** Returns a copy of the remaining bytes in the stream as a new {@link IBytes} */
	public IBytes toBytes() {
		// Integer.MAX_VALUE serves as "no limit", so every remaining byte is copied.
		return toBytes(Integer.MAX_VALUE);
	}

	/** Returns a copy of at most the given number of {@code maxLength} bytes in the stream as a new {@link IBytes} */
	public abstract IBytes toBytes(int maxLength);

	/**
	 * @see java.nio.channels.ReadableByteChannel#read(ByteBuffer)
	 */
	public final int read(ByteBuffer dst) {
		// Limits the read to what this stream still holds. The buffer's own remaining space may
		// bound it further.
		return read(dst, available());
	}

	/**
	 * @see java.nio.channels.ReadableByteChannel#read(ByteBuffer)
	 */
	public abstract int read(ByteBuffer dst, int length);

	/** Returns an object representing the current position in the {@link IBytes}. */
	public abstract Object recordMark();

	/**
	 * Resets the input stream to the position recorded by an earlier call to {@link #recordMark()}.
	 */
	public abstract void resetToMark(Object previousMark);

	/**
	 * Reads the next byte of data from the input stream. The value byte is returned as an {@code int} in the range 0 to
	 * 255. If no byte is available because the end of the stream has been reached, the value -1 is returned.
	 * 
	 * @return the next byte of data, or -1 if the end of the stream is reached.
	 */
	@Override
	public abstract int read();

	/** {@inheritDoc} */
	@Override
	public final int read(byte[] b) {
		return read(b, 0, b.length);
	}

	/** {@inheritDoc} */
	@Override
	public int read(byte[] b, int off, int len) {
		try {
			// The superclass reads byte by byte through read(), which declares no IOException
			// here. Any checked exception is therefore treated as impossible.
			return super.read(b, off, len);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}
	/** {@inheritDoc} */
	@Override
	public long skip(long n) {
		try {
			// The superclass skips by reading through read(), so the IOException branch is treated
			// as unreachable.
			return super.skip(n);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** This does nothing. */
	@Override
	public final void close() {

	}

	/** {@inheritDoc} */
	@Override
	public abstract int available();

	/** {@inheritDoc} */
	@Override
	public final boolean markSupported() {
		// Always true. Subclasses must honour mark(int) and reset().
		return true;
	}

	/**
	 * @param readLimit
	 *            the maximum limit of bytes that can be read before the mark position becomes invalid.
	 */
	@Override
	public abstract void mark(int readLimit);

	/** {@inheritDoc} */
	@Override
	public abstract void reset();

	/**
	 * Determines if the next bytes in this {@link IBytesInputStream} are equal to the next bytes in an {@code other}
	 * {@link IBytesInputStream}. The read positions in this stream and the {@code other} stream are not changed by this
	 * call.
	 * 
	 * @param other The {@link IBytesInputStream} to check.
	 * @param maxLength The maximum number of bytes to compare.
	 * @return Whether or not equal.
	 */
	public final boolean nextBytesEqual(IBytesInputStream other, int maxLength) {
		// Comparing a stream with itself needs no reading, so this returns true whatever maxLength
		// is.
		if (this == other) {
			return true;
		}
		// When both streams expose their backing arrays, the bytes are compared in place without
		// moving either read position.
		if (this instanceof HasArray && other instanceof HasArray) {
			HasArray a = (HasArray) this;
			HasArray b = (HasArray) other;
			if (maxLength > b.length()) {
				return false;
			} else {
				return ArrayUtilities.arrayStartsWith(a.bytes(), a.offset(), a.length(), b.bytes(), b.offset(), maxLength);
			}
		} else {
			// Marks are taken before any read so that both positions can be restored afterwards.
			Object mark = recordMark();
			Object otherMark = other.recordMark();
			try {
				for (int i = 0; i < maxLength; i++) {
					// The mask turns this stream's byte into the 0-255 range that read() returns,
					// so it compares directly with the other stream's value.
					if ((read() & 0xFF) != other.read()) {
						return false;
					}
				}
			} finally {
				// Restoring in finally leaves both positions unchanged whether the loop returns
				// early, completes or throws.
				resetToMark(mark);
				other.resetToMark(otherMark);
			}
			return true;
		}
	}
}
