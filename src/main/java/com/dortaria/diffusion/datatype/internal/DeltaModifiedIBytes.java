/*
 * Presents a source byte value with a binary delta applied, without building the result up front.
 * create walks the delta once to total the result length, and it rejects match ranges that run
 * past the source; the instance then keeps the source, the delta and that length. Reading goes
 * through an inner stream that pulls one delta instruction at a time. A match instruction moves a
 * stream over the source forward and copies from it; an insert instruction copies from the
 * instruction's own byte array. toByteArray, copyTo(ByteBuffer) and appendHex each open a fresh
 * stream and read through it.
 */
package com.dortaria.diffusion.datatype.internal;

import com.dortaria.diffusion.io.bytes.AbstractIBytes;
import com.dortaria.diffusion.io.bytes.ArrayUtilities;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.bytes.IBytesInputStream;
import com.dortaria.diffusion.utils.string.StringUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.NotThreadSafe;

/**
 * An {@link IBytes} that is the result of applying a binary delta to
 * a "source" value.
 *
 */
@Immutable
public final class DeltaModifiedIBytes extends AbstractIBytes {

	private final IBytes theValue;
	private final InternalBinaryDelta theDelta;
	private final int theLength;

	/**
	 * A delta without changes returns the source itself. Otherwise each instruction's length adds
	 * to the total: a 4-byte match at offset 2 plus a 3-byte insert gives 7. A match where start +
	 * l exceeds value.length() throws IndexOutOfBoundsException, so no instance is ever built over
	 * such a range.
	 */
	public static IBytes create(IBytes value, InternalBinaryDelta delta) {
		if (!delta.hasChanges()) {
			return value;
		}
		final BinaryDeltaParser parser = delta.createParser();
		// A one-element array serves as a mutable counter, since the lambdas can only capture
		// effectively final locals.
		final int[] length = {0};
		while (parser.next(
			(start, l) -> {
				if (start + l <= value.length()) {
					length[0] += l;
				}
				else {
					throw new IndexOutOfBoundsException(
						"delta references range beyond value length");
				}
			},
			(bytes, offset, l) -> length[0] += l
		));
		return new DeltaModifiedIBytes(value, delta, length[0]);
	}

	/**
	 * Tells which array the range pos..endPos indexes: the source value for MATCH, insertBytes for
	 * INSERT.
	 */
	private enum DeltaState {
		MATCH, INSERT
	}
	
	@NotThreadSafe 
	private final class DeltaModifiedIBytesInputStream extends IBytesInputStream {

		private final BinaryDeltaParser parser;
		private final IBytesInputStream valueStream;
		/**
		 * Counts result bytes already returned or skipped; available() is theLength minus this.
		 */
		private int resultPos;
		private byte[] insertBytes;
		/**
		 * Index within the current instruction: a source offset for MATCH, or an index into
		 * insertBytes for INSERT; endPos is the exclusive end.
		 */
		private int pos;
		private int endPos;
		private DeltaState deltaState;
		private Mark mark;
		
		private DeltaModifiedIBytesInputStream() {
			this.parser = theDelta.createParser();
			this.valueStream = theValue.asInputStream();
			this.resultPos = 0;
			// Loads the first instruction so that pos and endPos are set before any read.
			readDelta();
		}

		@Override
		public int read() {
			if (available() == 0) {
				return -1;
			}
			// Loops until the loaded instruction still has bytes left.
			while (pos >= endPos) {
				readDelta();
			}
			final int b;
			if (deltaState == DeltaState.MATCH) {
				b = valueStream.read();
			}
			else {
				// Masking with 0xFF maps bytes to 0..255, keeping -1 free to mean end of stream.
				b = insertBytes[pos] & 0xFF;
			}
			++pos;
			++resultPos;
			return b;
		}

		@Override
		public int read(byte[] array, int offset, int length) {
			if (available() == 0) {
				return -1;
			}
			ArrayUtilities.checkBounds(array, offset, length);
			// The count is clamped to available(), so the loop ends exactly at n. Each step stops
			// at an instruction boundary: reading 10 bytes across a 4-byte match and an 8-byte
			// insert takes steps of 4 and 6.
			final int n = Math.min(length, available());
			int nn = 0;
			while (nn < n) {
				nn += readIntoByteArray(array, offset+nn, n-nn);
			}
			return n;
		}
		
		private int readIntoByteArray(byte[] array, int offset, int length) {
			if (endPos == pos) {
				readDelta();
				assert endPos != pos;
			}
			final int n = Math.min(endPos - pos, length);
			if (deltaState == DeltaState.MATCH) {
				// readDelta has already moved valueStream to pos, so this read advances it in step
				// with pos.
				final int nn = valueStream.read(array, offset, n);
				assert nn == n;
			}
			else {
				System.arraycopy(insertBytes, pos, array, offset, n);
			}
			pos += n;
			resultPos += n;
			return n;
		}
		
		@Override
		public int read(ByteBuffer buf, int length) {
			// At the end of the result this returns 0, not -1.
			if (available() == 0) {
				return 0;
			}
			final int n = Math.min(length, available());
			int nn = 0;
			while (nn < n) {
				nn += readIntoByteBuffer(buf, n-nn);
			}
			return n;
		}

		private int readIntoByteBuffer(ByteBuffer buf, int length) {
			if (endPos == pos) {
				readDelta();
				assert endPos != pos;
			}
			final int n = Math.min(endPos - pos, length);
			if (deltaState == DeltaState.MATCH) {
				final int nn = valueStream.read(buf, n);
				assert nn == n;
			}
			else {
				buf.put(insertBytes, pos, n);
			}
			pos += n;
			resultPos += n;
			return n;
		}

		@Override
		public IBytes toBytes(int length) {
			final int n = Math.min(length, available());
			if (n == 0) {
				return IBytes.EMPTY_BYTES;
			}
			// n can equal theLength only when nothing has been read yet, so the whole value is
			// returned as this instance without copying.
			if (n == theLength) {
				return DeltaModifiedIBytes.this;
			}
			// The mark and reset leave the stream position where it was before toBytes.
			final Mark m = recordMark();
			try {
				final byte[] bytes = new byte[n];
				read(bytes, 0, n);
				return IBytes.toIBytes(bytes);
			}
			finally {
				resetToMark(m);
			}
		}

		@Override
		public long skip(long length) {
			if (available() == 0) {
				return 0;
			}
			// The min is taken before the cast; available() is an int, so the result fits and is
			// bounded by the remaining bytes.
			final int n = (int)Math.min(length, available());
			int nn = 0;
			while (nn < n) {
				nn += skipNext(n-nn);
			}
			return n;
		}
		
		/**
		 * For MATCH only the source stream moves; insert bytes are passed over just by advancing
		 * pos. After readDelta it recurses to act on the new instruction.
		 */
		private int skipNext(int length) {
			final int available = endPos - pos;
			if (available == 0) {
				readDelta();
				return skipNext(length);
			}
			final int n = Math.min(available, length);
			if (deltaState == DeltaState.MATCH) {
				final int nn = (int)valueStream.skip(n);
				assert nn == n;
			}
			pos += n;
			resultPos += n;
			return n;
		}

		@Override
		public int available() {
			return theLength - resultPos;
		}

		@Override
		public void mark(int readAheadLimit) {
			mark = recordMark();
		}

		@Override
		public void reset() {
			resetToMark(mark);
		}

		@Override
		public Mark recordMark() {
			// Besides the local counters, this captures the parser's and the source stream's own
			// marks, so a reset can go back across instruction boundaries.
			return new Mark(resultPos, insertBytes, pos, endPos, deltaState,
				parser.mark(), valueStream.recordMark());
		}

		@Override
		public void resetToMark(Object o) {
			final Mark m = (Mark)o;
			resultPos = m.resultPos;
			insertBytes = m.insertBytes;
			pos = m.pos;
			endPos = m.endPos;
			deltaState = m.deltaState;
			parser.reset(m.parserMark);
			valueStream.resetToMark(m.valueStreamMark);
		}
		
		private void readDelta() {
			if (!parser.next(
				(start, l) -> {
					deltaState = DeltaState.MATCH;
					pos = start;
					endPos = pos + l;
					// theValue.length() minus valueStream.available() is the source stream's
					// current offset. For example, with a 10-byte source and 7 available the
					// offset is 3, so a match at 6 skips 3.
					final long toSkip = pos - (theValue.length() - valueStream.available());
					final long nn = valueStream.skip(toSkip);
					assert nn == toSkip;
				},
				(bytes1, offset, l) -> {
					deltaState = DeltaState.INSERT;
					insertBytes = bytes1;
					pos = offset;
					endPos = pos + l;
				}
			)) {
				// Once the parser has no more instructions, resultPos jumps to theLength so that
				// available() reports 0.
				resultPos = theLength;
			}
		}
	}

	@Immutable
	private static final class Mark {
		
		private final int resultPos;
		/**
		 * This holds the same array reference the stream was using, not a copy.
		 */
		private final byte[] insertBytes;
		private final int pos;
		private final int endPos;
		private final DeltaState deltaState;
		private final Object parserMark;
		private final Object valueStreamMark;
		
		Mark(
			int resultPos,
			byte[] insertBytes,
			int pos,
			int endPos,
			DeltaState deltaState,
			Object parser,
			Object valueStream
		) {
			this.resultPos = resultPos;
			this.insertBytes = insertBytes;
			this.pos = pos;
			this.endPos = endPos;
			this.deltaState = deltaState;
			parserMark = parser;
			valueStreamMark = valueStream;
		}
	}
	
	private DeltaModifiedIBytes(
		IBytes value, InternalBinaryDelta delta,
		int length
	) {
		theValue = value;
		theDelta = delta;
		theLength = length;
	}

	@Override
	public int length() {
		return theLength;
	}

	@Override
	public IBytesInputStream asInputStream() {
		return new DeltaModifiedIBytesInputStream();
	}

	@Override
	public byte[] toByteArray() {
		final byte[] bytes = new byte[theLength];
		try (IBytesInputStream in = new DeltaModifiedIBytesInputStream()) {
			// A single read fills all theLength bytes, because the array read loops until its
			// clamped count is met.
			final int nn = in.read(bytes);
			assert nn == theLength;
		}
		return bytes;
	}

	@Override
	public void copyTo(OutputStream target) throws IOException {
		// The whole result is built as an array before it is written.
		target.write(toByteArray());
	}

	@Override
	public void copyTo(ByteBuffer buf) throws BufferOverflowException, ReadOnlyBufferException {
		try (IBytesInputStream in = new DeltaModifiedIBytesInputStream()) {
			in.read(buf);
		}
	}

	@Override
	public void appendHex(StringBuilder sb, int length) {
		// Only the first min(theLength, length) result bytes are decoded and appended as hex.
		final int len = Math.min(theLength, length);
		final byte[] bytes = new byte[len];
		try (IBytesInputStream in = new DeltaModifiedIBytesInputStream()) {
			final int nn = in.read(bytes);
			assert nn == len;
		}
		StringUtils.appendHex(sb, bytes, 0, len);
	}
}
