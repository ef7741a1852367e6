package com.dortaria.diffusion.datatype.internal;

import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.io.bytes.ArrayIBytes;
import com.dortaria.diffusion.io.bytes.IBytes;

/**
 * Internal interface to {@link BinaryDelta} that extends the public interface with
 * methods that should not be visible to consumers.
 *
 */
public interface InternalBinaryDelta extends BinaryDelta {

	/**
	 * Builds a delta from its encoded bytes, mapping the single-byte no-change encoding to the
	 * shared constant so hasChanges() can detect it without parsing.
	 */
	static InternalBinaryDelta create(byte[] deltaBytes) {
		// a single -10 byte encodes "no change"
		if (deltaBytes.length == 1 && deltaBytes[0] == -10) {
			return BinaryDeltas.NO_CHANGE;
		}
		return new BinaryDeltaImpl(deltaBytes, 0, deltaBytes.length);
	}

	/**
	 * @return This delta in the form of an {@link IBytes}
	 */
	IBytes toIBytes();

	/**
	 * Apply this BinaryDelta to the specified source value and return the
	 * resulting IBytes.
	 * 
	 * @param value the source value
	 * @return The IBytes result of delta application.
	 */
	IBytes apply(ArrayIBytes value);

	/**
	 * Create a parser to apply this delta sequentially to bytes in a stream
	 * or other operation that does not provide random access to the bytes.
	 * 
	 * <code>
	 * final InternalBinaryDelta delta = ...;
	 * final BinaryDeltaParser parser = delta.createParser();
	 * boolean more = true;
	 * while (more) {
	 *     more = parser.next(
	 *     		(start, length) -> { ... },
	 *     		(bytes, offset, length) -> { ... });
	 * }
	 * </code>
	 * 
	 * @return a new {@link BinaryDeltaParser}.
	 */
	BinaryDeltaParser createParser();

	/**
	 * May return a different, less read-intensive equivalent delta.
	 *
	 * Return this delta if this method is non-applicable.
	 *
	 * @return a less read-intensive equivalent delta
	 */
	default InternalBinaryDelta compress() {
		return this;
	}
}
