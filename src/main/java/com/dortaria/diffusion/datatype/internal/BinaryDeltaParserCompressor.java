/*
 * Rewrites a delta in compact form by driving a parser through onMatch and onInsert on a
 * per-thread compressor. At any time the compressor holds at most one pending match or one run of
 * pending inserts, never both. It writes them through BinaryDeltaSerialiser when the instruction
 * kind changes or a match stops being contiguous. compress resets the compressor, drains the
 * parser, and then close flushes whatever is pending into a new BinaryDeltaImpl.
 */
package com.dortaria.diffusion.datatype.internal;

import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;
import com.dortaria.diffusion.util.concurrent.threads.FastThreadLocal;

import java.util.Arrays;

import net.jcip.annotations.ThreadSafe;

/**
 * Converts a parser of a binary delta to its compressed serialisation.
 *
 */
@ThreadSafe
final class BinaryDeltaParserCompressor {

	/**
	 * Re-serialises the delta, merging adjacent matches into a single match instruction
	 * and consecutive inserts into a single insert instruction.
	 *
	 * @return the compressed version of the given parser
	 */
	static BinaryDeltaImpl compress(BinaryDeltaParser parser) {

		// This identity check sends the shared no-change parser straight to the shared NO_CHANGE
		// delta, without touching the thread-local state.
		if (parser == BinaryDeltaParser.NO_CHANGE_PARSER) {
			return (BinaryDeltaImpl) BinaryDeltas.NO_CHANGE;
		}
		// Each thread reuses one compressor, so reset must run first to clear the previous call's
		// output and pending state.
		final BinaryDeltaParserCompressor compressor = compressors.get();
		compressor.reset();
		while (parser.next(compressor::onMatch, compressor::onInsert));
		return compressor.close();
	}

	private static FastThreadLocal<BinaryDeltaParserCompressor> compressors =
			FastThreadLocal.withInitial(BinaryDeltaParserCompressor::new);

	private final IBytesOutputStream result = new IBytesOutputStreamImpl();
	/**
	 * -1 means no match is pending, and matchLength is only meaningful while matchStart >= 0.
	 */
	private int matchStart = -1;
	private int matchLength;
	private final Inserts inserts = new Inserts();

	private void reset() {
		this.result.reset();
		this.inserts.reset();
		this.matchStart = -1;
	}

	private void onMatch(int start, int length) {
		// Pending inserts are written before the match. When inserts were pending, no match can
		// be, because onInsert clears it.
		if (this.inserts.hasData()) {
			this.inserts.flush(this.result);
		}
		else if (this.matchStart >= 0) {
			// A match contiguous with the pending one extends it, so pending [10,5] followed by
			// [15,3] becomes [10,8].
			if (this.matchStart + this.matchLength == start) {
				this.matchLength += length;
				return;
			}
			writeMatch();
		}
		this.matchStart = start;
		this.matchLength = length;
	}

	private void onInsert(byte[] bytes, int offset, int length) {
		// The pending match is written ahead of the insert data so the output keeps the
		// instruction order.
		if (this.matchStart >= 0) {
			writeMatch();
			this.matchStart = -1;
		}
		this.inserts.push(bytes, offset, length);
	}

	private BinaryDeltaImpl close() {
		// At most one of the two is pending, so the else branch covers the remaining case.
		if (this.matchStart >= 0) {
			writeMatch();
		}
		else if (this.inserts.hasData()) {
			this.inserts.flush(this.result);
		}
		final byte[] serialised = this.result.toByteArray();
		return new BinaryDeltaImpl(serialised, 0, serialised.length);
	}

	private void writeMatch() {
		BinaryDeltaSerialiser.writeMatch(this.result, this.matchStart, this.matchLength);
	}

	/**
	 * Accumulates consecutive inserts so they can be written as a single insert instruction.
	 */
	private static final class Inserts {

		/**
		 * These are parallel arrays. buffers[i] holds a reference to the caller's array rather
		 * than a copy, so that array must stay unchanged until flush.
		 */
		private byte buffers[][] = new byte[8][];
		private long offsetsAndLengths[] = new long[8];
		private int numberOfBuffers;
		private int totalLength;

		void push(byte[] buffer, int offset, int length) {
			if (this.numberOfBuffers == this.buffers.length) {
				grow();
			}
			this.buffers[this.numberOfBuffers] = buffer;
			// The offset goes in the high 32 bits and the length in the low 32. For example,
			// offset 3 and length 7 pack to (3 << 32) + 7, and flush splits them back apart.
			this.offsetsAndLengths[this.numberOfBuffers] = (((long) offset) << 32) + length;
			this.totalLength += length;
			this.numberOfBuffers += 1;
		}

		public void reset() {
			this.numberOfBuffers = 0;
			this.totalLength = 0;
		}

		public boolean hasData() {
			return this.numberOfBuffers > 0;
		}

		private void grow() {
			// Capacity doubles from 8, and both arrays stay the same length.
			final int newLength = this.buffers.length << 1;
			this.buffers = Arrays.copyOf(this.buffers, newLength);
			this.offsetsAndLengths = Arrays.copyOf(this.offsetsAndLengths, newLength);
		}

		void flush(final IBytesOutputStream result) {
			// One length header covers the summed payloads, and each piece's bytes follow in push
			// order, so consecutive inserts become one instruction.
			BinaryDeltaSerialiser.writeInsertLength(result, this.totalLength);
			for (int i = 0; i < this.numberOfBuffers; i += 1) {
				final long offsetAndLength = this.offsetsAndLengths[i];
				final int offset = (int) (offsetAndLength >> 32);
				final int length = (int) offsetAndLength;
				BinaryDeltaSerialiser.writeInsertBytes(result, this.buffers[i], offset, length);
			}
			// reset clears only the counts, and old array references remain until they are
			// overwritten.
			reset();
		}
	}

}
