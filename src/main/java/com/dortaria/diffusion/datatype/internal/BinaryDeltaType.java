package com.dortaria.diffusion.datatype.internal;

import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.DeltaType;
import com.dortaria.diffusion.datatype.diff.BinaryDiff;
import com.dortaria.diffusion.datatype.diff.MyersBinaryDiff;
import com.dortaria.diffusion.io.bytes.ArrayIBytes;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;

import java.io.IOException;
import java.io.OutputStream;
import java.util.function.Function;

import net.jcip.annotations.Immutable;

/**
 * Implementation of the "binary" delta data type.
 * <P>
 * Use {@link #isReplacement(Object)} to determine if a binary delta is a replacement or not.
 *
 * @param <V> value type
 * @param <C> internal byte-array value container type
 */
@Immutable
public final class BinaryDeltaType<V, C extends ArrayIBytes>
        implements DeltaType<V, BinaryDelta> {

    /**
     * Wraps a byte range as a C; apply uses it to turn the patched bytes back into a container.
     */
    private final SupplierFromBytes<C> implementationFactory;

    /**
     * Converts the value to the implementation's data-container type.
     */
    private final Function<V, C> vToC;

    /**
     * Converts the internal implementation's data container to the public value.
     */
    private final Function<C, V> cToV;

    /**
     * Constructor: initialise all final fields.
     *
     * @param implementationFactory a lambda to wrap a byte-array in an internal container.
     * @param vToC a lambda to convert values to internal container.
     * @param cToV a lambda to convert internal container to values.
     */
    public BinaryDeltaType(
            SupplierFromBytes<C> implementationFactory,
            Function<V, C> vToC,
            Function<C, V> cToV) {
        this.implementationFactory = implementationFactory;
        this.vToC = vToC;
        this.cToV = cToV;
    }

    @Override
    public String getName() {
        return "binary";
    }

    @Override
    public InternalBinaryDelta diff(V oldValue, V newValue) {
        C oldInternal = vToC.apply(oldValue);
        C newInternal = vToC.apply(newValue);
        return new DeltaBuilder(oldInternal, newInternal).build();
    }

    @Override
    public V apply(V oldValue, BinaryDelta delta) {
        // A delta with no changes returns the caller's own oldValue without converting it.
        if (!delta.hasChanges()) {
            return oldValue;
        }
        InternalBinaryDelta internalDelta = internalDelta(delta);
        C internalValue = vToC.apply(oldValue);
        byte[] bytes = internalDelta.apply(internalValue).toByteArrayInternal();
        // The patched bytes are wrapped from offset 0 for their full length.
        return cToV.apply(implementationFactory.get(bytes, 0, bytes.length));
    }

    @Override
    public BinaryDelta noChange() {
        return BinaryDeltas.NO_CHANGE;
    }

    @Override
    public boolean isValueCheaper(V value, BinaryDelta delta) {
        // On a tie the full value is preferred.
        return vToC.apply(value).length() <= internalDelta(delta).length();
    }

    @Override
    public void writeDelta(BinaryDelta delta, OutputStream out) throws IOException {
        toBytes(delta).copyTo(out);
    }

    @Override
    public IBytes toBytes(BinaryDelta delta) {
        return internalDelta(delta).toIBytes();
    }

    @Override
    public BinaryDeltaImpl readDelta(byte[] in, int offset, int length) {
        return new BinaryDeltaImpl(in, offset, length);
    }

    @Override
    public BinaryDeltaImpl readDelta(byte[] in) {
        return readDelta(in, 0, in.length);
    }

    @Override
    public BinaryDeltaImpl readDelta(Bytes bytes) {
        return readDelta(IBytes.toByteArray(bytes));
    }

    /**
     * Helper for consumers to test if a diff is a replacement or not.
     *
     * @param delta thing to test for replacement.
     *
     * @return true iff the delta is a replacement
     */
    public static boolean isReplacement(Object delta) {
        return delta instanceof ReplacementBinaryDelta;
    }

    /** Convenience all-in-one method */
    private static InternalBinaryDelta internalDelta(BinaryDelta delta) {
        // Every BinaryDelta passed to this type must also implement InternalBinaryDelta, or this
        // cast throws ClassCastException.
        return (InternalBinaryDelta) delta;
    }

    /** Private helper class to {@link BinaryDeltaType#diff(Object, Object)} */
    private final class DeltaBuilder {

        private final C oldValue;
        private final C newValue;

        private final IBytesOutputStream out;
        private int spaceBudget;

        DeltaBuilder(C oldValue, C newValue) {
            this.oldValue = oldValue;
            this.newValue = newValue;
            // The stream is per thread, so a DeltaBuilder must run on the thread that created it.
            this.out = AbstractDataType.threadLocalIBytesOutputStream();
            // Ops are charged against the new value's length. Once the script's encoded size
            // reaches it, the callbacks return false.
            this.spaceBudget = newValue.length();
        }

        /**
         * Runs the diff, writing the edit script to the output stream.
         */
        InternalBinaryDelta build() {
            switch (MyersBinaryDiff.threadLocal().diff(
                        oldValue.bytes(), oldValue.offset(), oldValue.length(),
                        newValue.bytes(), newValue.offset(), newValue.length(),
                        new Script())) {
                case REPLACE:
                    return new ReplacementBinaryDelta(newValue);
                case NO_CHANGE:
                    return BinaryDeltas.NO_CHANGE;
                default:
                    // Any other outcome means the edit script was written to out.
                    return readDelta(out.toIBytes());
            }
        }

        /** Subtract an op from the budget, returning true if the budget is exhausted. */
        private boolean blowsBudget(int cost) {
            // The budget is exhausted at zero, not below it. With a budget of 10, an op costing 10
            // already blows it.
            spaceBudget -= cost;
            return spaceBudget <= 0;
        }

        private class Script implements BinaryDiff.EditScript {

            /**
             * -1 means no pending insert. insertStart is a position in the new value.
             */
            private int insertStart = -1;

            private int insertLength;

            /**
             * -1 means no pending match. matchStart is a position in the old value.
             */
            private int matchStart = -1;

            private int matchLength;

            @Override
            public boolean match(int aStart, int length) {
                if (matchStart != -1) {
                    // The pending match and any insert before it are written before this match
                    // becomes pending.
                    assert matchStart + matchLength < aStart : "adjacent matches";
                    if (!flush()) {
                        return false;
                    }
                }
                else if (insertStart != -1 && conflatableMatch(aStart, length, insertLength)) {
                    insertLength += length; // continue inserting (less complex)
                    return true;
                }
                matchStart = aStart;
                matchLength = length;
                return true;
            }

            @Override
            public boolean insert(int bStart, int length) {
                if (matchStart != -1) {
                    // A pending match followed by an insert is folded into one insert. The matched
                    // bytes sit just before bStart in the new value, hence bStart - matchLength.
                    if (conflatableMatch(matchStart, matchLength, length)) {
                        matchStart = -1;
                        if (insertStart == -1) {
                            insertStart = bStart - matchLength;
                            insertLength = matchLength + length;
                        }
                        else {
                            // An earlier insert, the folded match and this insert form one
                            // contiguous run of the new value.
                            insertLength += matchLength + length;
                        }
                        return true;
                    }
                    if (!flush()) {
                        return false;
                    }
                }
                if (insertStart == -1) {
                    insertStart = bStart;
                    insertLength = length;
                }
                else {
                    insertLength += length;
                }
                return true;
            }

            @Override
            public boolean close() {
                return flush();
            }

            private boolean flush() {
                // The insert is written before the match because a pending insert always precedes
                // the pending match in the new value. If one write fails, the rest are skipped.
                return (insertStart == -1 || writeInsert())
                    && (matchStart == -1 || writeMatch());
            }

            private boolean writeInsert() {
                // An insert costs its bytes plus its CBOR length header.
                if (blowsBudget(insertLength + AbstractDataType.cborIntegerCost(insertLength))) {
                    return false;
                }
                BinaryDeltaSerialiser.writeInsert(
                    out,
                    newValue.bytes(), newValue.offset() + insertStart,
                    insertLength);
                // Pending state is cleared only once the op is written.
                insertStart = -1;
                return true;
            }

            private boolean writeMatch() {
                // A match costs the headers of its two integers.
                if (blowsBudget(AbstractDataType.cborIntegerCost(matchStart)
                        + AbstractDataType.cborIntegerCost(matchLength))) {
                    return false;
                }
                BinaryDeltaSerialiser.writeMatch(out, matchStart, matchLength);
                matchStart = -1;
                return true;
            }
        }
    }

    /**
     * Determine if we should conflate a match with an adjacent insert into a single insert.
     *
     * @param matchStart start of the match, relative to "a".
     * @param matchLength length of the match.
     * @param insertLength length of insert to conflate into.
     *
     * @return true iff conflating costs no more space than keeping the match.
     */
    private static boolean conflatableMatch(int matchStart, int matchLength, int insertLength) {
        /* Whether to conflate an insert and a match into a single insert comes down to
         * minimising space. Ties are resolved in favour of conflating, since it saves
         * an op. */

        // the cost of encoding the match
        int matchCost = AbstractDataType.cborIntegerCost(matchStart) + 1;

        // the extra cost of the insert's length prefix plus the matched bytes written as an insert
        int insertCost = AbstractDataType.cborIntegerCost(matchLength + insertLength)
                          - AbstractDataType.cborIntegerCost(insertLength)
                          + matchLength;
        // Conflating here drops the match op, so the matched bytes are copied from the new value.
        return insertCost <= matchCost;
    }

    /**
     * Impl of a binary delta when the value has been completely replaced.
     * <P>
     * Note that this may also be the representation used when the diff algorithm
     * decides to just replace the value completely.
     */
    @Immutable
    private static final class ReplacementBinaryDelta implements InternalBinaryDelta {

        private final ArrayIBytes value;

        ReplacementBinaryDelta(ArrayIBytes value) {
            this.value = value;
        }

        @Override
        public boolean hasChanges() {
            return true;
        }

        @Override
        public int length() {
            int length = value.length();
            // This equals the size of the single insert that toIBytes writes.
            return AbstractDataType.cborIntegerCost(length) + length;
        }

        @Override
        public BinaryDeltaImpl toIBytes() {
            IBytesOutputStream out = IBytesOutputStreamImpl.forThread();
            BinaryDeltaSerialiser.writeInsert(out, value.bytes(), value.offset(), value.length());
            byte[] serialised = out.toByteArray();
            return new BinaryDeltaImpl(serialised, 0, serialised.length);
        }

        @Override
        public IBytes apply(ArrayIBytes internalValue) {
            // A replacement ignores the old value entirely.
            return value;
        }

        @Override
        public BinaryDeltaParser createParser() {
            return new BinaryDeltaParser() {

                private boolean inserted;

                @Override
                public boolean next(MatchConsumer onMatch, InsertConsumer onInsert) {
                    // Yields exactly one insert covering the whole value, then reports the end.
                    if (!inserted) {
                        inserted = true;
                        onInsert.accept(value.bytes(), value.offset(), value.length());
                        return true;
                    }
                    return false;
                }

                @Override
                public Boolean mark() {
                    // The mark is just the Boolean flag, so reset accepts only objects returned by
                    // mark.
                    return inserted;
                }

                @Override
                public void reset(Object mark) {
                    inserted = (Boolean) mark;
                }
            };
        }
    }
}
