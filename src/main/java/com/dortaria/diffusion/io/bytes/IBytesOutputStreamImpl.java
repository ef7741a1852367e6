/*
 * Collects written bytes in a growable array, where the written length is buffer.length minus
 * available, so each write puts data at the first unused index and growth copies the array.
 * forThread hands out one reused instance per thread after resetting it. toIBytes, copyTo and
 * fromUTF8 read only the first length() bytes.
 */
package com.dortaria.diffusion.io.bytes;

import com.dortaria.diffusion.util.concurrent.threads.FastThreadLocal;
import com.dortaria.diffusion.utils.CharsetUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import net.jcip.annotations.NotThreadSafe;

/**
 * An {@link IBytesOutputStream} implementation.
 */
@NotThreadSafe
public final class IBytesOutputStreamImpl extends IBytesOutputStream {

	/**
	 * One instance per thread, created with the 32-byte default size on its first get.
	 */
	private static final FastThreadLocal<IBytesOutputStreamImpl> THREAD_LOCAL = FastThreadLocal.withInitial(IBytesOutputStreamImpl::new);

	/** Returns a per-thread instance. */
	public static IBytesOutputStreamImpl forThread() {
		IBytesOutputStreamImpl result = THREAD_LOCAL.get();
		// The same instance comes back on every call from a thread, so without this reset the
		// bytes left by an earlier caller would still count in length(). Any buffer growth from
		// earlier use is kept.
		result.reset();
		return result;
	}

	private byte[] buffer;
	/**
	 * Count of unused bytes at the end of buffer.
	 */
	private int available;

	public IBytesOutputStreamImpl() {
		this(32);
	}

	public IBytesOutputStreamImpl(int initialBufferSize) {
		available = initialBufferSize;
		buffer = new byte[initialBufferSize];
	}

	/** {@inheritDoc} */
	@Override
	public void write(int b) {
		int l = buffer.length;
		int destPos = l - available;
		// When the buffer is full it doubles. A full 32-byte buffer becomes 64 bytes with
		// available 32, the byte goes to index 32, and 31 bytes remain free.
		if (available < 1) {
			buffer = Arrays.copyOf(buffer, l << 1);
			available = l;
		}
		buffer[destPos] = (byte) b;
		available--;
	}

	/** {@inheritDoc} */
	@Override
	public void write(byte[] b) {
		writeUnchecked(b, 0, b.length);
	}

	/** {@inheritDoc} */
	@Override
	public void write(byte[] b, int off, int len) {
		ArrayUtilities.checkBounds(b, off, len);
		writeUnchecked(b, off, len);
	}

	private void writeUnchecked(byte[] b, int off, int len) {
		int l = buffer.length;
		int destPos = l - available;
		if (available < len) {
			// Doubling is enough only when len < l, because at most l bytes are in use. A larger
			// write grows the array by exactly len, which leaves available unchanged because all
			// the new space is filled.
			if (len < l) {
				// Double the size
				buffer = Arrays.copyOf(buffer, l << 1);
				// With l 32, available 4 and len 10, the array becomes 64 bytes and available
				// becomes 4 + 32 - 10 = 26, so length() is 38 = 28 + 10.
				available += l - len;
			} else {
				// Size for the data
				buffer = Arrays.copyOf(buffer, l + len);
			}
		} else {
			available -= len;
		}
		System.arraycopy(b, off, buffer, destPos, len);
	}

	/** No-op, does nothing. */
	@Override
	public void close() {}

	/** {@inheritDoc} */
	@Override
	public void reset() {
		available = buffer.length;
	}

	/** {@inheritDoc} */
	@Override
	public void copyTo(ByteBuffer bb) {
		bb.put(buffer, 0, length());
	}

	/** {@inheritDoc} */
	@Override
	public void copyTo(OutputStream stream) throws IOException {
		stream.write(buffer, 0, length());
	}

	/** {@inheritDoc} */
	@Override
	public int length() {
		return buffer.length - available;
	}

	/** {@inheritDoc} */
	@Override
	public IBytes toIBytes() {
		// When nothing has been written, the shared empty instance is returned instead of a copy.
		if(available == buffer.length){
			return IBytes.EMPTY_BYTES;
		}
		return IBytes.toIBytes(Arrays.copyOf(buffer, buffer.length - available));
	}


	/** {@inheritDoc} */
	@Override
	public String fromUTF8() {
		return CharsetUtils.bytesUTF8ToString(buffer, 0, length());
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "[" + length() + " bytes]";
	}
}
