package com.dortaria.diffusion.datatype.internal;

import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.io.bytes.ArrayIBytes;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;

import java.util.List;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.NotThreadSafe;

/**
 * A composite binary delta combines two deltas into one, representing the overall change.
 */
@NotThreadSafe
public final class CompositeBinaryDelta implements InternalBinaryDelta {

    /**
     * earlier is applied first. Positions in later's matches refer to earlier's output, not to the
     * original value.
     */
    private final InternalBinaryDelta earlier;
    private final InternalBinaryDelta later;

    /**
     * Compose a sequence of deltas.
     *
     * @param list a {@link List} of deltas; if empty, the no-change delta is returned
     * @return a composite delta - may be used directly.
     */
    public static InternalBinaryDelta compose(List<? extends InternalBinaryDelta> list) {
        if (list.isEmpty()) {
            return BinaryDeltas.NO_CHANGE;
        }
        // The private overload needs a length of at least 1, which is why the empty list is
        // handled above.
        return compose(list, 0, list.size());
    }

    /**
     * Compose a sequence of deltas.
     * <P>
     * {@code length} must be positive.
     *
     * @param list {@link List}
     * @param start {@code int}
     * @param length {@code int}
     * @return a composite delta - may be used directly.
     */
    private static InternalBinaryDelta compose(
            List<? extends InternalBinaryDelta> list,
            int start,
            int length) {
        if (length == 1) {
            return list.get(start);
        }
        // The list is split in halves, so composites nest to a depth of about log2(n); for
        // example, 5 splits into 2 and 3.
        int half = length >> 1;
        InternalBinaryDelta left = compose(list, start, half);
        InternalBinaryDelta right = compose(list, start + half, length - half);
        return compose(left, right);
    }

    /**
     * Construct a composite delta.
     *
     * @param earlier first in sequence: a non-null {@link InternalBinaryDelta}
     * @param later final in sequence: a non-null {@link InternalBinaryDelta}
     *
     * @return Is either a new {@link CompositeBinaryDelta} or one of earlier/later if one of them has no changes.
     */
    public static InternalBinaryDelta compose(InternalBinaryDelta earlier, InternalBinaryDelta later) {
        // Returns the other delta itself, with no wrapper around it.
        if (!earlier.hasChanges()) {
            return later;
        }
        if (!later.hasChanges()) {
            return earlier;
        }
        return new CompositeBinaryDelta(earlier, later);
    }

    /**
     * Construct a composite delta.
     */
    private CompositeBinaryDelta(InternalBinaryDelta earlier, InternalBinaryDelta later) {
        this.earlier = earlier;
        this.later = later;
    }

    /**
     * This delta always has changes.
     */
    @Override
    public boolean hasChanges() {
        return true;
    }

    @Override
    public int length() {
        // The size is only known after a merged encoding is built, via compress or toIBytes.
        throw new UnsupportedOperationException();
    }

    @Override
    public BinaryDeltaImpl toIBytes() {
        return compress();
    }

    @Override
    public BinaryDeltaImpl compress() {
        // Each call builds new parsers and walks both deltas again.
        return BinaryDeltaParserCompressor.compress(createParser());
    }

    @Override
    public IBytes apply(ArrayIBytes oldValue) {
        IBytesOutputStream out = IBytesOutputStreamImpl.forThread();
        BinaryDeltaParser parser = createParser();
        // The loop body is empty because the callbacks do all the writing.
        while (parser.next(
                (start, length) -> copyRange(out, oldValue, start, length),
                out::write)) {
        }
        return out.toIBytes();
    }

    private static void copyRange(IBytesOutputStream out, ArrayIBytes value, int start, int length) {
        try {
            out.write(value.bytes(), value.offset() + start, length);
        }
        catch (IndexOutOfBoundsException e) {
            throw new InvalidDataException(e);
        }
    }

    @Override
    public BinaryDeltaParser createParser() {
        return new CompositeBinaryDeltaParser();
    }

    /**
     * State that is necessary to mark/reset the parser
     */
    private static class ParserState {
        /**
         * offset maps a position in earlier's output to the original value, as bPos + offset.
         * Skipped original bytes raise it and inserted bytes lower it.
         */
        protected int offset;
        // aMatchStart indicates the position of the next match from a,
        // or it is set to -1 to indicate that there is no current pending match.
        // aMatchEnd always holds the end of the last match from a.
        protected int aMatchStart = -1;
        protected int aMatchEnd;

        // aInsertBytes is non-null while there are pending bytes to insert from a.
        // aInsertOffset is the start of the insert relative to aInsertBytes.
        // aInsertLength holds the full length of the insert.
        protected byte[] aInsertBytes;
        protected int aInsertOffset;
        protected int aInsertLength;

        // bMatchStart is the start of the pending match from b, or -1 if there is none.
        protected int bMatchStart = -1;
        protected int bMatchEnd;

        protected final void copyFrom(ParserState other) {
            this.offset = other.offset;
            this.aMatchStart = other.aMatchStart;
            this.aMatchEnd = other.aMatchEnd;
            this.aInsertBytes = other.aInsertBytes;
            this.aInsertOffset = other.aInsertOffset;
            this.aInsertLength = other.aInsertLength;
            this.bMatchStart = other.bMatchStart;
            this.bMatchEnd = other.bMatchEnd;
        }
    }

    @NotThreadSafe
    private final class CompositeBinaryDeltaParser extends ParserState implements BinaryDeltaParser {

        /**
         * Created lazily, and set back to null by reset when the mark was taken before it existed.
         */
        private BinaryDeltaParser earlierParser;
        private final BinaryDeltaParser laterParser;

        private CompositeBinaryDeltaParser() {
            laterParser = later.createParser();
        }

        private BinaryDeltaParser ensureEarlierParser() {
            if (earlierParser == null) {
                earlierParser = earlier.createParser();
            }
            return earlierParser;
        }

        @Override
        public boolean next(MatchConsumer onMatch, InsertConsumer onInsert) {
            // special case at start
            if (bMatchStart < 0 && findMatchB(onInsert)) {
                return true;
            }

            // also special case at end
            if (bMatchStart == Integer.MAX_VALUE) { // parser B is exhausted
                return false;
            }

            // Resume yielding matches that we already had but couldn't give all of yet
            if ((aMatchStart >= 0 && continueMatchA(onMatch))
                    // Resume inserting the rest of the first delta's insertion
                    || (aInsertBytes != null && continueInsertA(onInsert))) {
                return true;
            }

            // So now we can't deliver more matches or inserts from A. Carry on with parsing A.
            if (ensureEarlierParser().next(
                    (start, length) -> beginMatchA(start, length, onMatch),
                    (bytes, bytesOffset, length) -> beginInsertA(bytes, bytesOffset, length, onInsert))) {
                return true;
            }

            // A is exhausted but B still has a pending match.
            assert bMatchStart >= 0;
            // later still matches bytes that earlier never produced.
            throw new InvalidDataException("Deltas do not compose");
        }

        private void beginMatchA(int start, int length, MatchConsumer onMatch) {
            assert aInsertBytes == null;
            // If A matched [0,5) and now matches [8,12), position 5 of A's output is original
            // position 8, so offset rises by 3.
            offset += (start - aMatchEnd);
            aMatchStart = start;
            aMatchEnd = start + length;
            continueMatchA(onMatch);
        }

        private boolean continueMatchA(MatchConsumer onMatch) {
            assert aMatchStart >= 0 && bMatchStart >= 0;
            // Translate the bMatch to find out where it really starts.
            int translatedBMatchStart = bMatchStart + offset;

            // If the translated match starts after or at the current match end, we
            // don't need to do anything; the original value isn't involved in this bit.
            if (translatedBMatchStart >= aMatchEnd) {
                aMatchStart = -1;
                return false;
            }
            // There is some overlap between the match from B and the match from A. Advance over
            // however much of it is being used by A.
            int bMatchLength = bMatchEnd - bMatchStart;
            if (translatedBMatchStart + bMatchLength <= aMatchEnd) {
                // All of B's match is within A
                onMatch.accept(translatedBMatchStart, bMatchLength);

                bMatchStart = -1; // Get the next B match
                // aMatchStart stays non-negative, so the rest of this A match is kept for later's
                // next match.
                aMatchStart = translatedBMatchStart + bMatchLength;
            }
            else {
                // B's match is wider than A's - split it in two.
                int splitLength = aMatchEnd - translatedBMatchStart;

                onMatch.accept(translatedBMatchStart, splitLength);

                bMatchStart += splitLength;
                aMatchStart = -1; // Get the next A match
            }
            return true;
        }

        private void beginInsertA(byte[] bytes, int bytesOffset, int length, InsertConsumer onInsert) {
            assert aMatchStart < 0;
            aInsertBytes = bytes;  // non-null marks a pending insert
            aInsertOffset = bytesOffset;
            aInsertLength = length;

            continueInsertA(onInsert);
        }

        private boolean continueInsertA(InsertConsumer onInsert) {
            assert aInsertBytes != null && bMatchStart >= 0;

            // inserted represents the number of bytes of a's insert that come before b's match.
            int inserted = bMatchStart + offset - aMatchEnd;
            int remaining = aInsertLength - inserted;

            if (remaining <= 0) {
                // b's match starts beyond a's insert; we don't want to yield anything here
                insertAComplete();
                return false;
            }

            // insert "elements" are a data value and the range relative to it, so we can just
            // blit onwards when we're repeatedly streaming an insert.
            int firstByte = aInsertOffset + inserted;

            // A possibly-partial match from b.
            int bMatchLength = bMatchEnd - bMatchStart;

            // If that exhausts all of what b has to give in its match, we can update the state.
            // Because "state" is entirely relative, bMatchStart can get back to -1, and we fall
            // through the logic up-front on the next iteration to read more stuff from b.
            if (bMatchLength <= remaining) {
                onInsert.accept(aInsertBytes, firstByte, bMatchLength);
                bMatchStart = -1;
                if (bMatchLength == remaining) {
                    // we've used all of a's insert.
                    insertAComplete();
                }
            }
            else {
                // B's match can only be partially absorbed. Advance the cursor to handle the rest
                // on our next call.
                onInsert.accept(aInsertBytes, firstByte, remaining);
                bMatchStart += remaining;
                insertAComplete();
            }
            return true;
        }

        private void insertAComplete() {
            aInsertBytes = null;

            // Positions from b count the inserted bytes; positions from a do not.
            offset -= aInsertLength;
        }

        private boolean findMatchB(InsertConsumer onInsert) {
            if (!laterParser.next(this::onMatch, onInsert)) {
                bMatchStart = Integer.MAX_VALUE;
                return false;
            }
            // A match from later sets bMatchStart and returns false so the caller goes on to
            // resolve it against earlier.
            return bMatchStart < 0; // if we found a raw insert the onInsert will have consumed everything; we can
                                    // quit early.
        }

        private void onMatch(int start, int length) {
            bMatchStart = start;
            bMatchEnd = start + length;
        }

        @Override
        public Mark mark() {
            // A null earlier mark records that the earlier parser had not been created yet.
            Mark m = new Mark(earlierParser != null ? earlierParser.mark() : null, laterParser.mark());
            m.copyFrom(this);
            return m;
        }

        @Override
        public void reset(Object o) {
            Mark mark = (Mark) o;
            // The ParserState fields and both child parsers are restored together, so they stay
            // consistent.
            copyFrom(mark);
            if (mark.earlierMark != null) {
                earlierParser.reset(mark.earlierMark);
            }
            else { // defer creating the earlier parser
                earlierParser = null;
            }
            laterParser.reset(mark.laterMark);
        }
    }

    @Immutable
    private static final class Mark extends ParserState {
        private final Object earlierMark;
        private final Object laterMark;

        Mark(Object earlierMark, Object laterMark) {
            this.earlierMark = earlierMark;
            this.laterMark = laterMark;
        }
    }
}
