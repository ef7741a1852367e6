/*
 * Opens outbound TCP socket channels for a server description and returns them in blocking mode.
 * connect hands the work to the server's proxy connector when one is set. Otherwise
 * connectDirectly opens the channel, sets TCP no-delay, buffer sizes and an optional local bind,
 * then connectSocket makes a non-blocking connect bounded by the configured timeout, using a
 * private selector. The two flags are shared by every call on one factory instance, so each
 * buffer-size shortfall is reported at INFO at most once.
 */
package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.utils.ConfigurationUtils;
import com.dortaria.diffusion.utils.io.IOUtils;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * A factory for creating outbound socket channels.
 *
 */
@Immutable
final class SocketChannelFactory {
    private static final Logger LOG = I18nLogger.getLogger(SocketChannelFactory.class);

    /**
     * Set by the first receive-buffer shortfall this instance sees; compareAndSet lets only one of
     * several concurrent callers log the warning.
     */
    private final AtomicBoolean inputBufferOversizedWarned = new AtomicBoolean();

    /**
     * Plays the same role as the receive flag, for the send buffer.
     */
    private final AtomicBoolean outputBufferOversizedWarned = new AtomicBoolean();

    /**
     * Create a socket channel.
     * @param serverDetails How to create the connection.
     *
     * @return A configured socket channel configured in blocking mode.
     * @throws ConnectionException if the connection is not successful.
     */
    SocketChannel connect(ServerDetails serverDetails) throws ConnectionException {
        ProxyConnector proxyConnector = serverDetails.getProxyConnector();

        // If the user has set a "proxy", i.e., another socket-level connection, we delegate the connecting to that.
        if (proxyConnector != null) {
            // The proxy path returns its channel untouched: this class applies no no-delay, buffer
            // sizes, local bind or timeout to it, and its ConnectionException is not rewrapped.
            return proxyConnector.sendConnectRequest(serverDetails.getHost(), serverDetails.getPort());
        }

        try {
            // Both checked I/O failures and the unchecked UnresolvedAddressException raised for an
            // unknown host become a ConnectionException that carries the server details and the
            // cause.
            return connectDirectly(serverDetails);
        } catch (IOException | UnresolvedAddressException e) {
            throw new ConnectionException(
                String.format(
                    "Failed to connect to %s: %s",
                    serverDetails,
                    e.getLocalizedMessage()),
                e);
        }
    }

    /**
     * Connects a channel from the specified peer.
     *
     * @param socketDetails How to connect to the server.
     *
     * @return Connected channel for the server.
     * @throws IOException - if the connection could not be established.
     */
    private SocketChannel connectDirectly(ServerDetails socketDetails) throws IOException {
        final SocketChannel channel = SocketChannel.open();
        if (LOG.isTraceEnabled()) {
            LOG.trace(
                "{}.connectDirectly(), opened: {} {}",
                getClass().getSimpleName(),
                channel.hashCode(),
                channel);
        }

        // Blocking is only the starting mode; connectSocket switches to non-blocking for the timed
        // connect and back again before returning.
        channel.configureBlocking(true); // start as blocking as we may have to wait for the connect.

        final Socket socket = channel.socket();
        socket.setTcpNoDelay(true);

        setSendBufferSize(socket, socketDetails.getOutputBufferSize());
        setReceiveBufferSize(socket, socketDetails.getInputBufferSize());

        final SocketAddress localSocketAddress = socketDetails.getLocalSocketAddress();
        if (localSocketAddress != null) {
            try {
                channel.bind(localSocketAddress);
            } catch (NoSuchMethodError e) {
                LOG.info("COMMS_LOCAL_BIND_FAILED", localSocketAddress);
            } catch (BindException e) {
                // A bind failure is fatal: the channel is closed here so it does not leak, then
                // the failure is reported as a ConnectionException.
                IOUtils.closeQuietly(channel);
                throw new ConnectionException(
                    String.format(
                        "Cannot bind socket to local address \"%s\": %s",
                        localSocketAddress,
                        e.getLocalizedMessage()),
                    e);
            }
        }

        connectSocket(
            channel,
            new InetSocketAddress(
                socketDetails.getHost(),
                socketDetails.getPort()),
            socketDetails.getConnectionTimeout());
        return channel;
    }

    private void setSendBufferSize(final Socket socket, final int sendBufferSize) throws SocketException {
        socket.setSendBufferSize(sendBufferSize);
        final int actualSendBufferSize = socket.getSendBufferSize();
        // The OS may round or cap the requested size. The first mismatch logs at INFO; later
        // mismatches find the flag already set and fall into the trace branch.
        if (actualSendBufferSize != sendBufferSize &&
            outputBufferOversizedWarned.compareAndSet(false, true)) {
            if (LOG.isInfoEnabled()) {
                LOG.info(
                    "COMMS_UNABLE_TO_ALLOCATE_SEND_BUFFER",
                    "Outbound Connection",
                    ConfigurationUtils.byteNumberToSizeConverter(sendBufferSize),
                    ConfigurationUtils.byteNumberToSizeConverter(actualSendBufferSize));
            }
        } else {
            if (LOG.isTraceEnabled()) {
                LOG.trace(
                    "Outbound Connection: socket send buffer requested was allocated: {}",
                    ConfigurationUtils.byteNumberToSizeConverter(actualSendBufferSize));
            }
        }
    }

    private void setReceiveBufferSize(final Socket socket, final int receiveBufferSize) throws SocketException {
        socket.setReceiveBufferSize(receiveBufferSize);
        final int actualReceiveBufferSize = socket.getReceiveBufferSize();
        if (actualReceiveBufferSize != receiveBufferSize &&
            inputBufferOversizedWarned.compareAndSet(false, true)) {
            if (LOG.isInfoEnabled()) {
                LOG.info(
                    "COMMS_UNABLE_TO_ALLOCATE_RECEIVE_BUFFER",
                    "Outbound Connection",
                    ConfigurationUtils.byteNumberToSizeConverter(receiveBufferSize),
                    ConfigurationUtils.byteNumberToSizeConverter(actualReceiveBufferSize));
            }
        } else {
            if (LOG.isTraceEnabled()) {
                LOG.trace(
                    "Outbound Connection: socket receive buffer requested was allocated: {}",
                    ConfigurationUtils.byteNumberToSizeConverter(actualReceiveBufferSize));
            }
        }
    }

    private static void connectSocket(
        SocketChannel channel,
        SocketAddress endpoint,
        long timeout) throws IOException {
        Selector selector = null;
        try {
            // If the selector cannot be opened, the channel is closed before rethrowing, because
            // the catch below only covers later steps.
            selector = Selector.open();
        } catch (IOException e) {
            IOUtils.closeQuietly(channel);
            throw e;
        }

        channel.configureBlocking(false);
        try {
            // A true result means the connection completed at once, so the selector is discarded
            // and the channel is returned in blocking mode.
            if (channel.connect(endpoint)) {
                selector.close();
                channel.configureBlocking(true);
                return;
            }
            long timeoutLeft = timeout;
            // endTime is a fixed deadline. For example, with a timeout of 5000, a select that
            // wakes after 2000 without completion leaves timeoutLeft at 3000 for the next wait.
            long endTime = SystemTime.currentTimeMillis() + timeout;

            channel.register(selector, SelectionKey.OP_CONNECT);
            do {
                int ret = selector.select(timeoutLeft);
                // select can return with nothing ready, and finishConnect can still report a
                // pending connection, so both must succeed before returning; otherwise the
                // remaining time is recomputed.
                if (ret > 0 && channel.finishConnect()) {
                    selector.close();
                    channel.configureBlocking(true);
                    return;
                }

                timeoutLeft = endTime - SystemTime.currentTimeMillis();
            } while (timeout <= 0 || timeoutLeft > 0);

            // The selector is closed before blocking mode is restored, because a channel still
            // registered with an open selector cannot be made blocking.
            selector.close();
            channel.configureBlocking(true);
            // This SocketTimeoutException is itself caught below, which closes the channel, so a
            // timed-out channel is never returned or left open.
            throw new SocketTimeoutException("SocketChannel.connect() timed out after " + timeout + "ms");
        } catch (IOException | UnresolvedAddressException e) {
            selector.close();
            IOUtils.closeQuietly(channel);
            throw e;
        }
    }
}
