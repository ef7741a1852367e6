package com.dortaria.diffusion.clients.token.impl;

import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.utils.CharsetUtils;

import java.util.Arrays;

import net.jcip.annotations.Immutable;

/**
 * A simple session token implementation that is ignorant of how the token is
 * used or verified.
 * 
 * 
 */
@Immutable
public final class SessionTokenImpl implements SessionToken {
    /**
     * Translates a token from its external ASCII string format into a token.
     *
     * @param externalString token in its external string format
     * @return session token for use
     */
    public static SessionToken fromExternalString(String externalString) {
        // The string is taken as ASCII; toString reverses this conversion.
        final byte[] external = CharsetUtils.stringToASCII(externalString);
        return new SessionTokenImpl(external);
    }

    private final byte[] external;

    /**
     * Constructor.
     *
     * @param external the bytes of the token
     */
    public SessionTokenImpl(byte[] external) {
        // The array is stored as given, not copied; equality and ordering depend on it staying
        // unchanged.
        this.external = external;
    }

    @Override
    public IBytes toBytes() {
        return IBytes.toIBytes(external);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(external);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SessionTokenImpl other = (SessionTokenImpl) o;
        return Arrays.equals(external, other.external);
    }

    @Override
    public String toString() {
        // Renders the token in its external ASCII form, the inverse of fromExternalString.
        return CharsetUtils.asciiToString(external);
    }

    @Override
    public int compareTo(SessionToken o) {
        if (o == this) {
            return 0;
        }

        // The cast assumes every SessionToken compared is a SessionTokenImpl; any other
        // implementation throws ClassCastException.
        SessionTokenImpl other = (SessionTokenImpl) o;
        byte[] thisArray = external;
        byte[] thatArray = other.external;
        // Shorter tokens sort first, whatever their contents.
        if (thisArray.length < thatArray.length) {
            return -1;
        } else if (thisArray.length > thatArray.length) {
            return 1;
        }
        for (int i = 0; i < thisArray.length; i++) {
            // Bytes are compared as signed values, so 0x80 to 0xFF sort before 0x00.
            int c = Byte.compare(thisArray[i], thatArray[i]);
            if (c != 0) {
                return c;
            }
        }

        // Behaviour is consistent with {@link #equals(Object)}
        return 0;
    }
}
