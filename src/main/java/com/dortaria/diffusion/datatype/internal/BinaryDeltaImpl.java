/*
 * Wraps a serialised binary delta held in a byte array slice and reads it as a sequence of match
 * instructions, which copy a range of the old value, and insert instructions, which carry literal
 * bytes. A single byte -10 stands for a delta with no change. ParserImpl walks the slice one
 * instruction at a time, decoding a three-bit major type and CBOR-style unsigned lengths and
 * enforcing ordering rules. apply feeds the parsed matches and inserts into a thread-local output
 * stream to build the new value. toString uses the same parser to render a length-bounded summary.
 */
package com.dortaria.diffusion.datatype.internal;

import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.io.bytes.ArrayIBytes;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.PartialArrayIBytes;
import com.dortaria.diffusion.utils.string.StringUtils;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.NotThreadSafe;

/**
 * Implementation of {@link com.dortaria.diffusion.datatype.BinaryDelta}
 *
 */
@Immutable
final class BinaryDeltaImpl extends PartialArrayIBytes implements InternalBinaryDelta {

	/**
	 * Constructor.
	 *
	 * @param bytes the bytes to wrap, must already exist for the lifetime of this wrapper
	 * @param offset of data within the byte array
	 * @param length of data after offset
	 */
	BinaryDeltaImpl(final byte[] bytes, final int offset, final int length) {
		super(bytes, offset, length);
	}

	/**
	 * Any length other than exactly one counts as changed, including an empty delta, whose parser
	 * then returns false at once.
	 */
	@Override
	public boolean hasChanges() {
		// A single -10 byte marks a delta without changes
		return length() != 1 || toByteArrayInternal()[0] != -10;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder(40 + length());
		sb
			.append("Binary Delta <")
			.append(Integer.toString(length()))
			.append(" bytes> ");
		if (!hasChanges()) {
			sb.append("NO CHANGE");
		}
		else {
			// Inserts shorter than 20 bytes are shown in full. Longer ones show only their first
			// 20 bytes, so a 30-byte insert prints 20 bytes of hex and then "...|".
			final int maxInsertBytesLength = 20;
			// The budget is checked only after a whole instruction has been appended, so the text
			// can exceed 225 characters by one instruction before "..." ends it.
			final int lengthBudget = 225;

			final BinaryDeltaParser parser = createParser();
			try {
				for (;;) {
					// Each true result has appended one match as [start,length] or one insert
					// between bars. The loop ends when next returns false at the end of the slice.
					if (!parser.next(
						(start, length) -> {
							sb.append('[').append(start).append(',').append(length).append(']');
						},
						(bytes, offset, length) -> {
							sb.append('|');
							if (length < maxInsertBytesLength) {
								StringUtils.appendHex(sb, bytes, offset, length);
								sb.append('|');
							}
							else {
								StringUtils.appendHex(sb, bytes, offset, maxInsertBytesLength);
								sb.append("...|");
							}
						}
					)) {
						break;
					}
					if (sb.length() > lengthBudget) {
						sb.append("...");
						break;
					}
				}
			}
			catch (InvalidDataException e) {
				// A malformed instruction discards the partial rendering and returns this short
				// message instead of propagating the exception.
				return "Invalid Binary Delta <" + length() + " bytes>";
			}
		}
		return sb.toString();
	}

	@Override
	public IBytes apply(ArrayIBytes oldValue) {
		// With no change, the same oldValue object is returned without any copying.
		if (!hasChanges()) {
			return oldValue;
		}

		// The stream is reset when it is fetched and then reused on this thread, so the result
		// must be built before another apply or compress on the same thread fetches it.
		final IBytesOutputStream out = AbstractDataType.threadLocalIBytesOutputStream();
		final BinaryDeltaParser.MatchConsumer handleMatch = (start, length) -> {
			copyRange(out, oldValue, start, length);
		};

		// A ParserImpl is used directly here because the no-change case has already returned.
		final BinaryDeltaParser parser = new ParserImpl();

		while (parser.next(handleMatch, out::write));

		return out.toIBytes();
	}


	private static void copyRange(IBytesOutputStream out, ArrayIBytes value, int start, int length) {
		try {
			// The test is written as length > size - start rather than start + length > size. For
			// example, start 5 and length 4 on an 8-byte old value fail because 4 > 3.
			if (start < 0 || length > value.length() - start) {
				throw new InvalidDataException("Match beyond old value");
			}
			out.write(value.bytes(), value.offset() + start, length);
		}
		catch (IndexOutOfBoundsException e) {
			// Any IndexOutOfBoundsException raised while writing surfaces as InvalidDataException.
			throw new InvalidDataException(e);
		}
	}


	@Override
	public BinaryDeltaImpl toIBytes() {
		return this;
	}

	@Override
	public BinaryDeltaParser createParser() {
		// Unchanged deltas share NO_CHANGE_PARSER, whose next always returns false and whose mark
		// and reset do nothing.
		if (!hasChanges()) {
			return BinaryDeltaParser.NO_CHANGE_PARSER;
		}
		return new ParserImpl();
	}

	@NotThreadSafe
	private final class ParserImpl implements BinaryDeltaParser {

		/**
		 * end and p are absolute indexes into bytes(), not relative to offset(). p advances past
		 * each header, its extension bytes and each insert payload.
		 */
		private final int end;
		private int p;
		/**
		 * lastMatchEnd is the end of the most recent match in the old value, and it persists
		 * across inserts so that the order check at 612 spans them.
		 */
		private int lastMatchEnd;
		private int lastType;

		ParserImpl() {
			this.end = offset() + length();
			this.p = offset();
			this.lastMatchEnd = -1;
			this.lastType = 0; // match
		}

		@Override
		public boolean next(MatchConsumer onMatch, InsertConsumer onInsert) throws InvalidDataException {
			if (this.p >= this.end) {
				return false;
			}
			final byte ch = bytes()[this.p];
			// The top three bits give the major type. For example, byte 0x41 gives type 2 (insert)
			// with low bits 1, and 0x05 gives type 0 (match).
			final int type = (ch >> 5) & 7; // The first 3 bits of ch: major type
			if (type == 0) { // match
				// A match holds two uints back to back: the start in the old value and then the
				// length. The first uint's header is ch itself.
				final int matchStart = readUint();
				final int matchLength = readUint();

				// A match that starts exactly where the previous match ended is rejected. The
				// compressor merges such pairs into one instruction.
				if (this.lastType == 0) {
					if (matchStart == this.lastMatchEnd) {
						throw new InvalidDataException("Adjacent matches");
					}
				}
				// Matches must move forward through the old value. A start below the previous end,
				// meaning an overlap or a step back, fails even when an insert lies between.
				if (matchStart < this.lastMatchEnd) {
					throw new InvalidDataException("Corrupt match sequence");
				}
				if (matchLength == 0) {
					throw new InvalidDataException("Zero match length");
				}

				this.lastMatchEnd = matchStart + matchLength;

				onMatch.accept(matchStart, matchLength);
			}
			else if (type == 2) { // insert
				// The insert header holds only the payload length, and the payload starts at p
				// once readUint has moved past the header.
				final int bytesLength = readUint();
				if (bytesLength == 0) {
					throw new InvalidDataException("Zero insert length");
				}
				// A negative length comes from a four-byte value with its top bit set. The second
				// test keeps the payload inside the slice, so 10 bytes requested with 6 left
				// fails.
				if (bytesLength < 0 || bytesLength > this.end - this.p) {
					throw new InvalidDataException("Incomplete byte array");
				}
				onInsert.accept(bytes(), this.p, bytesLength);
				this.p += bytesLength;
			}
			else {
				throw new InvalidDataException("Unrecognized first byte: " + ch);
			}
			// lastType changes only after a valid instruction, so the adjacency check applies only
			// to a match that directly follows a match.
			this.lastType = type;
			return true;
		}

		private int readUint() throws InvalidDataException {
			final byte[] bytes = bytes();
			try {
				final byte ch = bytes[this.p];
				// The low five bits choose the size. Values 0-23 are the value itself, and 24, 25
				// and 26 mean 1, 2 or 4 following big-endian bytes. For example, 0x19 0x01 0x00
				// decodes to 256 and advances p by 3.
				final int lowBits = ch & 0b11111;
				final int result;
				if (lowBits < 24) {
					this.p += 1;
					result = lowBits; // No need to mask more.
				}
				else if (lowBits == 24) {
					result = bytes[this.p + 1] & 0xff;
					this.p += 2;
				}
				else if (lowBits == 25) {
					result = (((bytes[this.p + 1] & 0xff) << 8) + (bytes[this.p + 2] & 0xff));
					this.p += 3;
				}
				else if (lowBits == 26) {
					result =
							(((bytes[this.p + 1] & 0xff) << 24) +
								((bytes[this.p + 2] & 0xff) << 16) +
								((bytes[this.p + 3] & 0xff) << 8) +
								(bytes[this.p + 4] & 0xff));
					this.p += 5;
				}
				else {
					throw new InvalidDataException("Unrecognized first byte: " + ch);
				}
				return result;
			}
			catch (IndexOutOfBoundsException e) {
				// p is advanced only after the extension bytes are read, so a truncated value
				// leaves p unchanged.
				throw new InvalidDataException("Incomplete uint");
			}
		}

		@Override
		public Object mark() {
			// All three mutable fields are captured so reset can resume from this point. end never
			// changes, so it is not saved.
			return new Mark(this.p, this.lastMatchEnd, this.lastType);
		}

		@Override
		public void reset(Object mark) {
			// The mark must come from mark() on a ParserImpl, because any other object fails this
			// cast.
			final Mark mi = (Mark) mark;
			this.p = mi.p;
			this.lastMatchEnd = mi.lastMatchEnd;
			this.lastType = mi.lastType;
		}
	}

	@Immutable
	private static final class Mark {

		private final int p;
		private final int lastMatchEnd;
		private final int lastType;

		Mark(int p, int lastMatchEnd, int lastType) {
			this.p = p;
			this.lastMatchEnd = lastMatchEnd;
			this.lastType = lastType;
		}
	}
}
