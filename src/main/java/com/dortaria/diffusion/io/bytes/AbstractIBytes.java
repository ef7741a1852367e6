/*
 * Supplies content-based contains, hashCode, equals and compareTo for IBytes by reading through
 * asInputStream, with shortcuts that index arrays directly when a HasArray is involved. Bytes are
 * handled as unsigned values 0 to 255 throughout, so ordering is lexicographic by unsigned byte
 * and equality agrees with it.
 */
package com.dortaria.diffusion.io.bytes;

/**
 * An abstract base class for IBytes implementations with a default
 * implementation of equals, hashCode and compareTo using the
 * contents.
 *
 */
public abstract class AbstractIBytes implements IBytes, Comparable<IBytes> {

    @Override
    public byte[] toByteArrayInternal() {
        return toByteArray();
    }

    @Override
    public boolean contains(IBytes subValue, int start) {
        // Rejects a subValue that would run past the end, which also lets the skip in
        // asInputStreamAfter cover all of start.
        if (start + subValue.length() > length()) {
            return false;
        }

        if (subValue instanceof HasArray) {
            return contains((HasArray) subValue, start);
        }
        IBytesInputStream valueStream = asInputStreamAfter(start);
        IBytesInputStream subValueStream = subValue.asInputStream();

        while (subValueStream.available() > 0) {
            if (valueStream.read() != subValueStream.read()) {
                return false;
            }
        }

        return true;
    }

    private boolean contains(HasArray subValue, int start) {
        IBytesInputStream valueStream = asInputStreamAfter(start);
        final byte[] subarray = subValue.bytes();
        final int subarrayOffset = subValue.offset();
        for (int i = 0; i < subValue.length(); i++) {
            // Masks the array byte so it matches the unsigned value read() returns.
            if (valueStream.read() != (subarray[i + subarrayOffset] & 0xff)) {
                return false;
            }
        }

        return true;
    }

    private IBytesInputStream asInputStreamAfter(int offset) {
        IBytesInputStream valueStream = asInputStream();
        long skipped = valueStream.skip(offset);
        // Only checked with assertions enabled; callers bound offset by length() first.
        assert(skipped == offset);
        return valueStream;
    }

    /**
     * @return a hash code consistent with equals/compareTo
     */
    @Override
    public int hashCode() {
        // Seeds with the length and folds unsigned bytes: {1, 2} gives 31 * 2 + 1 = 63, then 31 *
        // 63 + 2 = 1955.
        int result = length();
        IBytesInputStream s = asInputStream();
        try {
            for (;;) {
                int b = s.read();
                if (b == -1) {
                    break;
                }
                result = 31 * result + b;
            }
        } finally {
            s.close();
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof AbstractIBytes)) {
            return false;
        }
        IBytes other = (AbstractIBytes) o;
        // A cheap reject before the full comparison.
        if (length() != other.length()) {
            return false;
        }
        return compareTo(other) == 0;
    }

    @Override
    public int compareTo(IBytes o) {
        if (this instanceof HasArray && o instanceof HasArray) {
            return compareTo((HasArray) this, (HasArray) o);
        }
        IBytesInputStream s1 = asInputStream();
        IBytesInputStream s2 = o.asInputStream();
        try {
            for (;;) {
                final int b1 = s1.read();
                final int b2 = s2.read();
                // A value that is a prefix of the other sorts first, e.g. {1} before {1, 0}.
                if (b1 == -1) {
                    return b2 == -1 ? 0 : -1;
                } else if (b2 == -1) {
                    return 1;
                }
                // Returns the unsigned difference rather than just its sign, e.g. 0x01 against
                // 0xFF gives -254.
                final int cmp = b1 - b2;
                if (cmp != 0) {
                    return cmp;
                }
            }
        } finally {
            s1.close();
            s2.close();
        }
    }

    private static int compareTo(HasArray a, HasArray b) {
        final byte[] aBytes = a.bytes();
        final int aOffset = a.offset();
        final int aLength = a.length();
        final byte[] bBytes = b.bytes();
        final int bOffset = b.offset();
        final int bLength = b.length();
        // Compares the shared prefix, then the length difference breaks a tie, so {1, 2} against
        // {1} gives 1.
        for (int i = aOffset, j = bOffset, n = aOffset + Math.min(aLength, bLength); i < n; i++, j++) {
            int cmp = (aBytes[i] & 0xff) - (bBytes[j] & 0xff);
            if (cmp != 0) {
                return cmp;
            }
        }
        return aLength - bLength;
    }

    @Override
    public String toString() {
        return "[" + length() + " bytes]";
    }
}
