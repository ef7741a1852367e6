package com.dortaria.diffusion.comms.connection;

import net.jcip.annotations.Immutable;

/**
 * Connection capabilities supported by server and client
 *
 */
@Immutable
public final class ConnectionCapabilities {
    /**
     * Low level ZLIB compression message filter.
     */
    private static final byte CAPABILITY_ZLIB = 2;

    /**
     * Unified service capability.
     */
    private static final byte CAPABILITY_UNIFIED = 8;

    /**
     * The connection has no capabilities.
     */
    public static final ConnectionCapabilities NO_CAPABILITIES = new ConnectionCapabilities(
        0);

    /**
     * The connection supports all capabilities.
     */
    public static final ConnectionCapabilities UNIFIED_ALL_CAPABILITIES =
        new ConnectionCapabilities(
            CAPABILITY_ZLIB | CAPABILITY_UNIFIED);

    /**
     * The capabilities byte.
     */
    private final byte capabilitiesByte;

    /**
     * Construct connection capabilities from a byte.
     *
     * @param capabilitiesByte
     *            the capabilities from the wire protocol.
     * @return a capabilities instance.
     */
    public static ConnectionCapabilities fromByte(final byte capabilitiesByte) {
        return new ConnectionCapabilities(capabilitiesByte);
    }

    /**
     * Constructor.
     *
     * @param capabilitiesByte
     *            the capabilities byte.
     */
    private ConnectionCapabilities(int capabilitiesByte) {
        // Only the low eight bits are kept, so bits above those are dropped silently.
        this.capabilitiesByte = (byte) capabilitiesByte;
    }

    /**
     * @return a set of connection capabilities based on this set but without
     *         zlib compression.
     */
    public ConnectionCapabilities withoutZlibCompression() {
        // Returns this when zlib is already absent, so unchanged capabilities share one instance.
        return supportsZlibCompression() ? new ConnectionCapabilities(
            capabilitiesByte & ~CAPABILITY_ZLIB) : this;
    }

    /**
     * @return true if the connection supports ZLIB compression.
     */
    public boolean supportsZlibCompression() {
        return (capabilitiesByte & CAPABILITY_ZLIB) != 0;
    }

    /**
     * @return the capabilities as a byte.
     */
    public byte asByte() {
        return capabilitiesByte;
    }

    @Override
    public String toString() {
        // Reports only the zlib bit; the unified bit and any other set bits are not shown.
        return "ZLIB=" + supportsZlibCompression();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) { return true; }
        // An exact class match keeps equals symmetric; the class is final anyway.
        if (o == null || o.getClass() != ConnectionCapabilities.class) {
            return false;
        }
        ConnectionCapabilities other = (ConnectionCapabilities) o;
        return other.capabilitiesByte == this.capabilitiesByte;
    }

    @Override
    public int hashCode() {
        // The signed byte value serves as the hash, consistent with equals comparing only this
        // byte.
        return capabilitiesByte;
    }
}
