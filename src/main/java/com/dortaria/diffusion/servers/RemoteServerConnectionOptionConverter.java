package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;

import net.jcip.annotations.Immutable;

/**
 * Handles serialisation of {@link RemoteServers.RemoteServer.ConnectionOption} as a byte value.
 *
 */
@Immutable
/* package */ final class RemoteServerConnectionOptionConverter {

    /**
     * These byte codes are the wire form of each connection option; numbers must stay fixed and
     * unique for compatibility with peers.
     */
    private static final EnumConverter<RemoteServers.RemoteServer.ConnectionOption> CONNECTION_OPTION_CONVERTER =
        new EnumConverter.Builder<RemoteServers.RemoteServer.ConnectionOption>(
            RemoteServers.RemoteServer.ConnectionOption.class)
            .bimap(1, RemoteServers.RemoteServer.ConnectionOption.CONNECTION_TIMEOUT)
            .bimap(2, RemoteServers.RemoteServer.ConnectionOption.INPUT_BUFFER_SIZE)
            .bimap(3, RemoteServers.RemoteServer.ConnectionOption.MAXIMUM_QUEUE_SIZE)
            .bimap(4, RemoteServers.RemoteServer.ConnectionOption.OUTPUT_BUFFER_SIZE)
            .bimap(5, RemoteServers.RemoteServer.ConnectionOption.RECONNECTION_TIMEOUT)
            .bimap(6, RemoteServers.RemoteServer.ConnectionOption.RECOVERY_BUFFER_SIZE)
            .bimap(7, RemoteServers.RemoteServer.ConnectionOption.RETRY_DELAY)
            .bimap(8, RemoteServers.RemoteServer.ConnectionOption.WRITE_TIMEOUT)
            .build();

    private RemoteServerConnectionOptionConverter() {
    }

    /**
     * Converts a byte value to the corresponding {@link RemoteServers.RemoteServer.ConnectionOption}.
     *
     * @param byteValue the byte value
     * @return the corresponding {@link RemoteServers.RemoteServer.ConnectionOption}
     */
    /* package */ static RemoteServers.RemoteServer.ConnectionOption fromByte(byte byteValue) {
        // Conversion of a byte outside 1 to 8 is left to EnumConverter.
        return CONNECTION_OPTION_CONVERTER.fromByte(byteValue);
    }

    /**
     * Converts a {@link RemoteServers.RemoteServer.ConnectionOption} to its corresponding byte value.
     *
     * @param property the property
     * @return the corresponding byte value
     */
    /* package */ static byte toByte(RemoteServers.RemoteServer.ConnectionOption property) {
        return CONNECTION_OPTION_CONVERTER.toByte(property);
    }
}
