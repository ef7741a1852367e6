package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.io.nio.NetworkChannel;

import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

/**
 * Class which captures the result of a successful connection.
 *
 */
@Immutable
public final class CascadeResult {
    private final NetworkChannel channel;
    /**
     * The buffer came from the network context's pool; whoever holds this result owns it and is
     * responsible for releasing it.
     */
    private final ByteBuffer initialBuffer;
    private final ConnectionResponse connectionResponse;
    private final ServerDetails serverDetails;
    /**
     * Null when the driver had no factory registered for the transport used.
     */
    private final ClientMessageChannelFactory messageChannelFactory;

    /**
     * Constructor.
     *
     * @param channel NetworkChannel
     * @param initialBuffer ByteBuffer
     * @param response ConnectionResponse
     * @param serverDetails ServerDetails
     * @param messageChannelFactory ClientMessageChannelFactory
     */
    public CascadeResult(
            NetworkChannel channel,
            ByteBuffer initialBuffer,
            ConnectionResponse response,
            ServerDetails serverDetails,
            ClientMessageChannelFactory messageChannelFactory) {
        this.channel = channel;
        this.initialBuffer = initialBuffer;
        this.connectionResponse = response;
        this.serverDetails = serverDetails;
        this.messageChannelFactory = messageChannelFactory;
    }

    /**
     * @return the newly established {@link NetworkChannel}
     */
    public NetworkChannel getChannel() {
        return channel;
    }

    /**
     * @return the {@link ByteBuffer} used to establish the connection
     */
    public ByteBuffer getInitialBuffer() {
        return initialBuffer;
    }

    /**
     * @return the {@link ConnectionResponse} received
     */
    public ConnectionResponse getConnectionResponse() {
        return connectionResponse;
    }

    /**
     * @return the {@link ServerDetails} from which this cascade result obtained
     */
    public ServerDetails getServerDetails() {
        return serverDetails;
    }

    /**
     * @return the {@link ClientMessageChannelFactory} which can be used to
     * construct a new message channel from this cascade result
     */
    public ClientMessageChannelFactory getMessageChannelFactory() {
        return messageChannelFactory;
    }
}
