package com.dortaria.diffusion.comms.connection;

import java.nio.channels.SocketChannel;

/**
 * Provides a means to connect to a server through some kind of proxy, for example. In some cases this might
 * involve communicating with that proxy, for example in cases where an HTTP CONNECT request needs to be sent
 * to an HTTP proxy before the real host can be connected to.
 *
 */
public interface ProxyConnector {
    /**
     * Sends any initial communication required by the proxy.
     *
     * @param host the host that the client is trying to connect to
     * @param port the port that the client is trying to connect to
     * @return a socket channel that is connected, or about to be connected. Unless the channel is
     *     connected in blocking mode, it will likely not yet be valid for read/write yet
     * @throws ConnectionException if anything goes wrong
     */
    SocketChannel sendConnectRequest(final String host, final int port) throws ConnectionException;
}
