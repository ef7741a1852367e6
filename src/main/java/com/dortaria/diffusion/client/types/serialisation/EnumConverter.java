package com.dortaria.diffusion.client.types.serialisation;

import java.lang.reflect.Array;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Converts enums to small unsigned bytes (0-255 inclusive) and back.
 * <p>
 * An {@link EnumConverter} is usually constructed using a {@link Builder}.
 * <p>
 * The methods on this class allow translation from
 * {@linkplain #toByte(Enum) Enum-to-byte} and
 * {@linkplain #fromByte(byte) byte-to-Enum}.
 * 
 * 
 * @param <E> The enum type
 */
public final class EnumConverter<E extends Enum<E>> {

    /**
     * Builds an {@link EnumConverter}.
     * <p>
     * Every enum of type <code>E</code> must either have a byte mapping or be
     * explicitly {@linkplain #unmapped(Enum) unmapped}.<br>
     * A byte that is mapped to no enum is acceptable, in which case
     * {@link EnumConverter#fromByte(byte)} will throw for that byte and
     * {@link EnumConverter#fromByte(byte, Enum)} will return the specified
     * default.
     * <p>
     * Use {@link #bimap(int, Enum)} to update both directions at once;
     * exceptions are thrown if either direction already has a mapping.
     * 
     * @param <E> the enum type
     */
    public static final class Builder<E extends Enum<E>> {

        private final Class<E> type;

        /**
         * Byte-to-enum direction; becomes the lookup array built in build().
         */
        private final Map<Integer, E> forward = new HashMap<>();

        private final Set<E> unmapped = new HashSet<>();

        /**
         * Enum-to-byte direction. It is kept separate from forward so map() can set one direction
         * alone.
         */
        private final EnumMap<E, Byte> reverse;

        /**
         * Largest byte seen so far; sets the lookup array length to highestByte + 1.
         */
        private int highestByte;

        /**
         * Constructs a builder for building an {@link EnumConverter}
         * 
         * @param type The enum type
         */
        public Builder(Class<E> type) {
            this.type = type;
            reverse = new EnumMap<>(type);
        }

        /**
         * Constructs the map and returns an {@link EnumConverter}.
         * <p>
         * This method throws an {@link IllegalStateException} if any enum has
         * not had a byte mapped to it and has not been marked as
         * {@link #unmapped(Enum)}. If this occurs, it is likely either:
         * <ul>
         * <li>An enum has been forgotten/omitted from the builder. This can be
         * fixed by adding the missing byte mapping or marking as
         * {@link #unmapped(Enum) unmapped}.</li>
         * <li>An enum has been added to the class without updating this
         * builder. This can be fixed by adding the newly added enum.</li>
         * </ul>
         * 
         * @return an EnumConverter using the specified mapping
         */
        public EnumConverter<E> build() {
            // Each constant must be reverse-mapped or explicitly unmapped, so adding a new enum
            // constant without updating a builder fails at build time.
            for (E e : type.getEnumConstants()) {
                if (reverse.get(e) == null && !unmapped.contains(e)) {
                    throw new IllegalStateException("No mapping for " + e);
                }
            }
            // The array covers only bytes up to the highest one used. For example, mapping bytes
            // 0, 1 and 2 gives a length of 3, and gaps hold null.
            E[] constants = allocateConstants(type, highestByte + 1);
            for (Map.Entry<Integer, E> e : forward.entrySet()) {
                constants[e.getKey()] = e.getValue();
            }
            // Copies the reverse map so later builder calls cannot alter a converter that is
            // already built.
            return new EnumConverter<>(type, new EnumMap<>(reverse), constants);
        }

        /**
         * Maps a byte to an enum, and an enum to the same byte
         * 
         * @param unsignedByte the byte
         * @param c the enum
         * @return {@code this} (for method chaining)
         */
        public Builder<E> bimap(int unsignedByte, E c) {
            // The forward map goes first, so a duplicate byte throws before the reverse mapping is
            // recorded.
            map(unsignedByte, c);
            return map(c, unsignedByte);
        }

        /**
         * Maps a byte to an enum
         * <p>
         * Mapping the same byte twice results in an
         * {@link IllegalStateException}.
         * 
         * @param unsignedByte the byte
         * @param c the enum
         * @return {@code this} (for method chaining)
         */
        public Builder<E> map(int unsignedByte, E c) {
            // Throws if the byte already had an enum; the earlier mapping has already been
            // replaced by then.
            if (forward.put(addByte(unsignedByte), c) != null) {
                throw new IllegalStateException("Duplicate mapping for " + c);
            }
            return this;
        }

        /**
         * Maps an enum to a byte
         * <p>
         * Mapping the same enum twice results in an
         * {@link IllegalStateException}.
         * 
         * @param c the enum
         * @param unsignedByte the byte
         * @return {@code this} (for method chaining)
         */
        public Builder<E> map(E c, int unsignedByte) {
            // addByte has already range-checked the value, so casting 128 to 255 to a byte wraps
            // to a negative number; readers recover it with & 0xff.
            if (reverse.put(c, (byte) addByte(unsignedByte)) != null) {
                throw new IllegalStateException("Duplicate mapping for " + c);
            }
            return this;
        }

        /**
         * Removes the designated enum from the enum-to-byte mapping
         * 
         * @param c the enum
         * @return {@code this} (for method chaining)
         */
        public Builder<E> unmapped(E c) {
            unmapped.add(c);
            // This also cancels any earlier reverse mapping for the enum, so build() accepts it.
            reverse.remove(c);
            return this;
        }

        private int addByte(int b) {
            // Only 0 to 255 inclusive are accepted.
            if (b > 0xff || b < 0) {
                throw new IllegalArgumentException("Illegal byte: " + b);
            }
            int result = b & 0xff;
            highestByte = Math.max(highestByte, result);
            return result;
        }

        @SuppressWarnings("unchecked")
        private static <E extends Enum<E>> E[] allocateConstants(
                Class<E> type, int size) {
            // Array.newInstance creates a real E[] at runtime, so the unchecked cast holds.
            return (E[]) Array.newInstance(type, size);
        }
    }

    private final Class<E> type;

    private final EnumMap<E, Byte> theValues;

    private final E[] theConstants;

    private EnumConverter(
            Class<E> type, EnumMap<E, Byte> values, E[] constants) {
        this.type = type;
        this.theValues = values;
        this.theConstants = constants;
    }

    /**
     * Maps from a byte ∈ {0,1,…,255} to an enum
     * 
     * @param byteValue the byte. This byte will be treated as unsigned, i.e a
     *            byte of 0xFF will be mapped as if it was 255.
     * @return the E
     * @throws IllegalArgumentException if the value is either undefined for the
     *             enum, or if an ArrayIndexOutOfBounds would occur
     */
    public E fromByte(byte byteValue) {
        try {
            // The mask treats the byte as unsigned; for example, (byte) 0xFF indexes 255.
            E result = theConstants[byteValue & 0xff];
            // A byte inside the array but never mapped has a null slot.
            if (result == null) {
                throw new IllegalArgumentException(
                        "No constant for " + byteValue);
            }
            return result;
        }
        catch (ArrayIndexOutOfBoundsException e) {
            throw new IllegalArgumentException(
                    "No constant for " + byteValue, e);
        }
    }

    /**
     * Maps from a byte ∈ {0,1,…,255} to an enum
     * 
     * @param byteValue the byte
     * @param defaultValue the default value to return if the byte value is
     *            undefined in the mapping
     * @return the E or the default value if the byte value is undefined
     */
    public E fromByte(byte byteValue, E defaultValue) {
        int i = byteValue & 0xff;
        // Bytes beyond the largest mapped byte fall back to the default instead of throwing.
        if (i >= theConstants.length) {
            return defaultValue;
        }
        E e = theConstants[i];
        return e != null ? e : defaultValue;
    }

    /**
     * Returns the byte value that the enum is mapped to
     * 
     * @param constant the enum
     * @return the byte value of the enum
     * @throws IllegalArgumentException if the value is not mapped to the enum
     *             in this {@link EnumConverter}
     * @throws NullPointerException if the supplied {@code constant} is null
     */
    public byte toByte(E constant) {
        // A null argument throws NullPointerException before the lookup.
        Byte b = theValues.get(Objects.requireNonNull(constant));
        if (b == null) {
            throw new IllegalArgumentException("No mapping for " + constant);
        }
        return b;

    }

    /**
     * Tests whether the specified {@code constant} has a byte mapping.
     * 
     * @param constant the enum
     * @return whether or not the enum has a mapping
     */
    public boolean isMapped(E constant) {
        return theValues.containsKey(constant);
    }

    /**
     * Convert the enums in a Set into a long. Each enum is represented as a
     * bit. Useful for serialisation of a Set<Enum> as a long, using the
     * {@link #longToSet(long)} method to convert back.
     * 
     * @param set the set of enums to represent as a long. Each enum must be
     *            mapped to a byte value of 63 or lower, so that a signed long
     *            can hold the result.
     *            <p>
     *            Every enum contained in the set must also be reverse mapped by
     *            this {@link EnumConverter}.
     * 
     * @return a long, where 1 << n is represented by the enum that is reverse
     *         mapped to byte n
     */
    public long setToLong(Set<E> set) {
        long result = 0;
        for (E e : set) {
            // The stored byte is signed, so codes from 128 to 255 come back negative; a negative
            // code cannot be shifted into a bit here.
            byte v = toByte(e);
            // A long has 64 bits, so only codes 0 to 63 fit; for example, code 5 sets bit 1L << 5.
            if (v >= 64) {
                throw new IllegalArgumentException("Cannot encode " + e
                        + " in long, " + v + " >= 64");
            }
            // Requiring a forward mapping means longToSet can later decode this bit.
            if (theConstants[v] == null) {
                throw new IllegalArgumentException(
                        e + "->" + v + " has no reverse mapping");
            }
            result |= 1L << v;
        }
        return result;
    }

    /**
     * Converts a long back into a set of enums.
     * <p>
     * This is only intended as a deserialiser of a long created by
     * {@link #setToLong(Set)}.
     * <p>
     * Each bit set in the long is assumed to be the bit representation of an
     * enum.
     * 
     * @param l the long
     * @return a set containing an enum for each bit that was set in the long
     */
    public Set<E> longToSet(long l) {
        EnumSet<E> result = EnumSet.noneOf(type);
        // Peels off the highest set bit on each pass: the XOR clears the bit just added, so the
        // loop ends once bits reaches 0.
        for (long before, bits = l;; bits ^= before) {
            int z = Long.numberOfLeadingZeros(bits);
            if (z == 64) {
                return result;
            }
            // For example, a long of 0b101 has 61 leading zeros, giving code 2 first and then code
            // 0.
            byte v = (byte) (63 - z);
            before = 1L << v;
            // Throws if a bit has no enum, so the input is expected to come from setToLong.
            result.add(fromByte(v));
        }
    }
}
