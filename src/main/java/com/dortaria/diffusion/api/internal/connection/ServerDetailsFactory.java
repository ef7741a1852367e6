package com.dortaria.diffusion.api.internal.connection;

import com.dortaria.diffusion.client.session.SessionAttributes;

import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Factory for {@link ServerDetails}. Methods for creating {@link ServerDetails} based on the information available.
 */
@Immutable
public final class ServerDetailsFactory {

    /**
     * Create {@link ServerDetails} for a connection URL.
     *
     * @param url URL to connect.
     *
     * @return the details.
     */
    public ServerDetails create(String url) {
        // Throws IllegalArgumentException for a malformed URL or an unknown scheme. The timeouts
        // and buffer sizes keep their defaults.
        final DiffusionURI uri = DiffusionURI.parse(url);
        return new ServerDetailsImpl(
            uri.getTransport(),
            uri.getHost(),
            uri.getPort(),
            uri.isSecure(),
            uri.getPath());
    }

    /**
     * Create {@link ServerDetails} for all requested transports in connection details.
     *
     * @param sessionAttributes connection details.
     *
     * @return the details.
     */
    public List<ServerDetails> create(SessionAttributes sessionAttributes) {
        final List<ServerDetails> detailsList = new ArrayList<>();
        // Builds one details object per requested transport, in the requested order. If no
        // transports are requested, the list is empty.
        for (SessionAttributes.Transport transport : sessionAttributes.getRequestedTransports()) {
            ServerDetails details = new ServerDetailsImpl(
                transport,
                sessionAttributes.getServerHost(),
                sessionAttributes.getServerPort(),
                sessionAttributes.isTransportSecure(),
                sessionAttributes.getRequestPath());
            // Connection and write timeouts pass through LimitTimeouts in the setters, and buffer
            // sizes below 8 are adjusted there too.
            details.setConnectionTimeout(sessionAttributes.getConnectionTimeout());
            details.setWriteTimeout(sessionAttributes.getWriteTimeout());
            details.setInputBufferSize(sessionAttributes.getInputBufferSize());
            details.setOutputBufferSize(sessionAttributes.getOutputBufferSize());
            details.setLocalSocketAddress(sessionAttributes.getLocalSocketAddress());

            // The proxy connector is not set here, so these details always start with a direct
            // connection.
            details.setSSLContext(sessionAttributes.getSslContext());
            detailsList.add(details);
        }
        return detailsList;
    }

    /**
     * Build a server URI from some attributes.
     *
     * @param serverHost - hostname.
     * @param targetServerPort - port.
     * @param protocol - protocol.
     * @param isSecure - whether TLS or not.
     * @param path - the path.
     *
     * @return the URL.
     */
    public static String getURI(String serverHost, int targetServerPort, SessionAttributes.Transport protocol,
            boolean isSecure, String path) {
        final String scheme = getScheme(protocol, isSecure);
        if(isSecure && targetServerPort == 443 || !isSecure && targetServerPort == 80) {
            // Neither the host nor the path is escaped, and an IPv6 host gets no brackets.
            return scheme + serverHost + path;
        }
        else {
            return scheme + serverHost + ':' + targetServerPort + path;
        }
    }

    private static String getScheme(SessionAttributes.Transport protocol, boolean isSecure) {
        switch(protocol) {
        case WEBSOCKET:
            return isSecure ? "wss://" : "ws://";
        case HTTP_POLLING:
            return isSecure ? "xhrs://" : "xhr://";
        default:
            throw new IllegalArgumentException("The protocol " + protocol + " is not supported");
        }
    }
}
