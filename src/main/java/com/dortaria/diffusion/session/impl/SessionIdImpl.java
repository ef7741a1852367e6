package com.dortaria.diffusion.session.impl;

import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.utils.CharsetUtils;

import net.jcip.annotations.Immutable;

@Immutable
public final class SessionIdImpl implements InternalSessionId, Comparable<SessionIdImpl> {

    private final long serverInstance;
    private final long value;

    public SessionIdImpl(long serverInstance, long value) {
        super();
        this.serverInstance = serverInstance;
        this.value = value;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds each long to an int the same way Long.hashCode does, keeping hashCode consistent
        // with equals over both fields.
        result = prime * result + (int) (serverInstance ^ (serverInstance >>> 32));
        result = prime * result + (int) (value ^ (value >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;

        } else if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }

        SessionIdImpl other = (SessionIdImpl) obj;
        return (value == other.value) && (serverInstance == other.serverInstance);
    }

    /**
     * Formats as two zero-padded 16 digit hex values separated by '-'.
     */
    @Override
    public String toString() {
        // 33 characters: 16 hex digits, '-' at index 16, then 16 hex digits starting at index 17;
        // digits are right-aligned over the '0' padding.
        char[] chars =
            new char[]{'0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '-', '0', '0',
                '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'};

        setHex(chars, 0, serverInstance);
        setHex(chars, 17, value);
        return new String(chars);
    }

    private static void setHex(char[] chars, int start, long l) {
        // Long.toHexString treats the value as unsigned, so a negative long gives 16 digits and
        // fills its half exactly; zero gives "0" and leaves 15 padding zeros.
        String s = Long.toHexString(l);
        int offset = start + 16 - s.length();

        for (int i = s.length() - 1; i >= 0; i--) {
            chars[offset + i] = s.charAt(i);
        }
    }

    @Override
    public long getServerInstance() {
        return serverInstance;
    }

    @Override
    public long getValue() {
        return value;
    }

    /**
     * Accepts the toString form; a missing '-' makes indexOf return -1 and substring throw, which
     * is reported as an unknown format.
     */
    public static InternalSessionId parseString(String string) {
        if (string == null) {
            throw new IllegalArgumentException("Session Id is null");
        }
        int separator = string.indexOf('-');
        try {
            long server = parseUnsignedLong(string.substring(0, separator));
            long value = parseUnsignedLong(string.substring(separator + 1));
            return new SessionIdImpl(server, value);

        } catch (IndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Unknown format: " + string);
        }
    }

    public static InternalSessionId parseASCII(byte[] b) {
        return parseString(CharsetUtils.asciiToString(b));
    }

    private static long parseUnsignedLong(String string) {
        // Splits into the first 8 digits and the rest because Long.parseLong would overflow on 16
        // hex digits with the top bit set; each half parsed alone fits. Example:
        // "ffffffff00000001" gives high 0xffffffff, low 1.
        Long high = Long.parseLong(string.substring(0, 8), 16);
        Long low = Long.parseLong(string.substring(8), 16);

        // Each half holds at most 32 bits here, so the shifted high and the low do not overlap and
        // the sum equals a bitwise OR.
        return (high << 32) + low;
    }

    /**
     * Determine if two {@link SessionIdImpl}s have the same upper 32 bits
     * of their server instance.
     *
     * @param otherId the other session id
     * @return true when the upper 32 bits of the two server instances match
     */
    public boolean sameServer(SessionId otherId) {
        // Casts without checking, so any SessionId that is not a SessionIdImpl throws
        // ClassCastException.
        return ((serverInstance >>> 32) == (((SessionIdImpl) otherId).serverInstance >>> 32));
    }

    /**
     * Determine if two {@link SessionIdImpl}s have the same server instance
     *
     * @param otherId the other session id
     * @return true when the two session ids have the same server instance
     */
    public boolean sameServerInstance(SessionId otherId) {
        // Same cast as sameServer: the argument must be a SessionIdImpl.
        return serverInstance == ((SessionIdImpl) otherId).serverInstance;
    }

    /**
     * Compares two session ids. The comparison uses the following steps:
     * <ol>
     * <li>if this and other are the same object then the two objects are equal</li>
     * <li>if this server id is less than other then this is less than other</li>
     * <li>if this server id is greater than other then this is greater than other</li>
     * <li>if this id is less than other then this is less than other</li>
     * <li>if this id is greater than other then this is greater than other</li>
     * <li>both objects are equal</li>
     * </ol>
     */
    @Override
    public int compareTo(SessionIdImpl other) {
        if (this == other) {
            return 0;
        }
        // Compares as signed longs, so an instance with its top bit set sorts before smaller
        // unsigned values, unlike the hex string order from toString.
        if (this.serverInstance > other.serverInstance) {
            return 1;
        }
        if (this.serverInstance < other.serverInstance) {
            return -1;
        }
        if (this.value > other.value) {
            return 1;
        }
        if (this.value < other.value) {
            return -1;
        }
        return 0;
    }

}
