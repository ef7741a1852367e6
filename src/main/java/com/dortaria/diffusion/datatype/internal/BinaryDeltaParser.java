package com.dortaria.diffusion.datatype.internal;

import com.dortaria.diffusion.datatype.InvalidDataException;

/**
 * NOT THREAD SAFE
 *
 */
public interface BinaryDeltaParser {

	/**
	 * Consumer of the match ranges.
	 */
	@FunctionalInterface
	interface MatchConsumer {

		/**
		 * @param start offset of the match
		 * @param length length of the match
		 */
		void accept(int start, int length);

	}

	/**
	 * Consumer of the data to be inserted.
	 */
	@FunctionalInterface
	interface InsertConsumer {

		/**
		 * @param bytes the bytes to be inserted
		 * @param offset of the data to be inserted
		 * @param length of the data to be inserted
		 */
		void accept(byte[] bytes, int offset, int length);
	}

	/**
	 * Parser that always returns false.
	 */
	static final BinaryDeltaParser NO_CHANGE_PARSER = new BinaryDeltaParser() {

		// Reports no data on the first call; mark returns null and reset ignores its argument.
		@Override
		public boolean next(MatchConsumer onMatch, InsertConsumer onInsert) {
			return false;
		}

		@Override
		public Object mark() {
			return null;
		}

		@Override
		public void reset(Object m) {
		}
	};

	/**
	 * Parses next chunk, either as a range copy operation or as bytes to be inserted.
	 *
	 * @param onMatch block starting at {@code start} with length of {@code length} has matched
	 * @param onInsert {@code length} bytes are to be inserted
	 * @return false if there is no more data
	 * @throws InvalidDataException on invalid data
	 */
	boolean next(MatchConsumer onMatch, InsertConsumer onInsert) throws InvalidDataException;

	/**
	 * @return a mark object to which {@link #reset(Object)} can restore the state of this parser
	 */
	Object mark();

	/**
	 * @param mark restore to a state that was previously obtained from {@link #mark()}
	 */
	void reset(Object mark);
}
