package com.dortaria.diffusion.client.types;

/**
 * A common interface that represents credentials supplied by clients either
 * to connect sessions, or to change the credentials details of an existing
 * session.
 * <p>
 * A credentials instance can be created using
 * {@link Credentials.Factory#noCredentials()},
 * {@link Credentials.Factory#password(String)} or
 * {@link Credentials.Factory#custom(byte[])}.
 * 
 */
public interface Credentials {

    /**
     * An enumeration of credentials types.
     * <p>
     * A type specifies whether the credentials are absent, contain a plain
     * password, or contain custom bytes.
     *
     */
    public static enum Type {
        /**
         * Declaration order gives each constant its ordinal. The wire codes in
         * CredentialsSerialiser are mapped explicitly, so reordering does not change the encoding,
         * but every constant must be mapped there or the converter build throws.
         */
        NONE, PLAIN_PASSWORD, CUSTOM;
    }

    /**
     * Specifies the type of the credentials.
     *
     * @return the type of the credentials
     */
    Type getType();

    /**
     * Returns the credentials as bytes.
     *
     * @return the bytes of the credentials
     */
    byte[] toBytes();

    /**
     * A factory used to construct a credentials instance.
     *
     */
    public static interface Factory {

        /**
         * Constructs an empty credentials without any password.
         *
         * @return a credentials instance
         */
        Credentials noCredentials();

        /**
         * Constructs a plain text password credentials.
         *
         * @param password a plain text password
         * @return a credentials instance
         */
        Credentials password(String password);

        /**
         * Constructs a credentials instance using a byte array.
         * @param bytes the byte array
         * @return a credentials instance
         */
        Credentials custom(byte[] bytes);
    }
}
