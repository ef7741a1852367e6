package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.message.MessageChannel;
import com.dortaria.diffusion.message.MessageChannelListener;
import com.dortaria.diffusion.messagechannel.MessageChannelMultiplexerClient;

/**
 * Functional interface used to construct {@link MessageChannel}s.
 *
 */
@FunctionalInterface
public interface ClientMessageChannelFactory {
    /**
     * Creates a {@link MessageChannel}.
     *
     * @param response ConnectionResponse
     * @param networkChannel NetworkChannel
     * @param serverDetails ServerDetails
     * @param connectionType InternalConnectionType
     * @param connectionCapabilities ConnectionCapabilities
     * @param multiplexerClient MessageChannelMultiplexerClient
     * @param messageChannelListener MessageChannelListener
     * @param maximumMessageSize int
     *
     * @return a {@link MessageChannel}
     */
    MessageChannel create(
        ConnectionResponse response,
        NetworkChannel networkChannel,
        ServerDetails serverDetails,
        InternalConnectionType connectionType,
        ConnectionCapabilities connectionCapabilities,
        MessageChannelMultiplexerClient multiplexerClient,
        MessageChannelListener messageChannelListener,
        int maximumMessageSize);
}
