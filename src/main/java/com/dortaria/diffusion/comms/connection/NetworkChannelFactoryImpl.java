/*
 * Opens a socket to the server, wraps it in a plain network channel, and for secure server details
 * layers an SSL channel over it and completes the SSL handshake before returning. Failures surface
 * as ConnectionException, with the partly built channel closed first.
 */
package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.nio.NetworkContext;
import com.dortaria.diffusion.io.nio.SSLNetworkChannel;
import com.dortaria.diffusion.utils.io.IOUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.security.NoSuchAlgorithmException;

import net.jcip.annotations.Immutable;

/**
 * Creates plain or SSL network channels to a server.
 *
 */
@Immutable
final class NetworkChannelFactoryImpl implements NetworkChannelFactory {

    /**
     * Every channel this factory creates opens its socket through this single SocketChannelFactory
     * instance.
     */
    private final SocketChannelFactory socketChannelFactory;

    /**
     * Constructor
     *
     */
    NetworkChannelFactoryImpl() {
        socketChannelFactory = new SocketChannelFactory();
    }

    @Override
    public NetworkChannel createChannel(
        ServerDetails serverDetails,
        ByteBuffer newBuffer,
        NetworkContext networkContext)
        throws ConnectionException {

        SocketChannel socketChannel =
            socketChannelFactory.connect(serverDetails);
        NetworkChannel plainChannel =
            new NetworkChannel(
                socketChannel,
                networkContext
        );
        // A plain connection is returned straight away and leaves the caller's buffer untouched.
        if (serverDetails.isSecureConnection()) {
            try {
                SSLNetworkChannel sslChannel =
                    new SSLNetworkChannel(
                        plainChannel,
                        serverDetails.getSSLContext(),
                        true,
                        serverDetails.getHost(),
                        serverDetails.getInputBufferSize(),
                        serverDetails.getOutputBufferSize());

                try {
                    // The handshake blocks and reads into the caller's buffer, the same buffer
                    // CascadeDriverImpl then reuses for its connect or reconnect handshake.
                    sslChannel.handShake(
                        newBuffer,
                        serverDetails.getWriteTimeout());

                    return sslChannel;
                } catch (IOException ioe) {
                    // The SSL channel is closed before the failure is rethrown, so a failed SSL
                    // handshake does not leave the connection open.
                    sslChannel.close();
                    throw new ConnectionException(
                        String.format(
                            "Failed to connect to %s: %s",
                            serverDetails,
                            ioe.getLocalizedMessage()),
                        ioe);
                }
            } catch (NoSuchAlgorithmException e) {
                // Raised while building or starting the SSL layer; the raw socket is closed
                // quietly so that its own close error cannot hide the one reported here.
                IOUtils.closeQuietly(socketChannel);
                throw new ConnectionException(
                    "Connection to " + serverDetails + " has failed", e);
            }
        } else {
            return plainChannel;
        }
    }
}
