/*
 * Holds a credentials type with its raw bytes as an immutable value; passwords become their UTF-8
 * bytes, and equality and hashing depend on both type and content.
 */
package com.dortaria.diffusion.client.types.impl;

import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.utils.CharsetUtils;

import java.util.Arrays;

import net.jcip.annotations.Immutable;

/**
 * A basic implementation of {@link Credentials}
 *
 */
@Immutable
public final class CredentialsImpl implements Credentials {

    /**
     * Shared instance for absent credentials; it is equal to any other NONE instance built with an
     * empty array.
     */
    public static final Credentials NO_CREDENTIALS =
            new CredentialsImpl(Type.NONE, new byte[0]);

    /**
     * Creates plain password credentials from the UTF-8 bytes of the password.
     */
    public static Credentials createPasswordCredentials(String password) {
        return new CredentialsImpl(
                Type.PLAIN_PASSWORD,
                CharsetUtils.stringToBytesUTF8(password));
    }

    private final Type type;
    private final byte[] bytes;

    /**
     * The array is kept by reference, not copied, and toBytes returns that same array.
     */
    public CredentialsImpl(Type type, byte[] bytes) {
        this.type = type;
        this.bytes = bytes;
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public byte[] toBytes() {
        return bytes;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        return type.hashCode() * prime + Arrays.hashCode(bytes);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Because the exact classes must match, another Credentials implementation with the same
        // type and bytes is never equal to this one.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        CredentialsImpl other = (CredentialsImpl) o;

        return type == other.type && Arrays.equals(bytes, other.bytes);

    }

    @Override
    public String toString() {
        // Only the type name is shown, so the credential bytes never appear in the text.
        return type.toString();
    }
}
