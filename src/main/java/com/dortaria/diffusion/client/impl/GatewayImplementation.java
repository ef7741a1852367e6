/*
 * Gives the gateway layer its client-side entry points: session factories set up for a gateway
 * connection, and status items. The two-argument factory takes the global session factory from
 * Diffusion, marks the connection as a Java gateway client, adds the gateway type and id as
 * session properties, and applies the gateway default queue and buffer sizes. The six-argument
 * factory first sends a blocking HTTP registration request and only then builds the same factory,
 * so a failed registration yields no factory. Every registration failure, whether an I/O error or
 * a non-2xx status, comes out as a SessionEstablishmentException.
 */
package com.dortaria.diffusion.client.impl;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.client.Diffusion;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionEstablishmentException;
import com.dortaria.diffusion.client.session.SessionFactory;
import com.dortaria.diffusion.client.session.impl.SessionFactoryImpl;
import com.dortaria.diffusion.command.commands.gateway.status.GatewayStatusItem;
import com.dortaria.diffusion.gateway.DiffusionGateway;
import com.dortaria.diffusion.gateway.Gateway;
import com.dortaria.diffusion.utils.CharsetUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Instant;
import java.util.Map;

/**
 * The implementation that {@link DiffusionGateway} loads by name. Its session factories derive
 * from the client globals behind {@link Diffusion}.
 */
public final class GatewayImplementation implements DiffusionGateway.Implementation {

    /**
     * The cast needs Diffusion.sessions() to return a SessionFactoryImpl; any other implementation
     * throws ClassCastException here. The queue and buffer sizes come from the DiffusionGateway
     * defaults and not from the global factory.
     */
    @Override
    public SessionFactory newSessionFactory(String type, String id) {
        // The type and id are sent as session properties, which is how the server recognises the
        // gateway when a session is recovered.
        return ((SessionFactoryImpl) Diffusion.sessions())
            .requestedConnectionType(InternalConnectionType.WEBSOCKET_JAVA_GATEWAY_CLIENT)
            .property(Session.GATEWAY_TYPE, type)
            .property(Session.GATEWAY_ID, id)
            .maximumQueueSize(DiffusionGateway.DEFAULT_MAXIMUM_QUEUE_SIZE)
            .inputBufferSize(DiffusionGateway.DEFAULT_INPUT_BUFFER_SIZE)
            .outputBufferSize(DiffusionGateway.DEFAULT_OUTPUT_BUFFER_SIZE);
    }

    /**
     * The caller's thread blocks until the registration request gets a response or fails.
     */
    @Override
    public SessionFactory newSessionFactory(
            String type,
            String id,
            URL registrationUrl,
            String registrationMethod,
            Map<String, String> registrationHeaders,
            String registrationBody) throws SessionEstablishmentException {

        // Registration must finish before the factory is made; if it throws, the exception reaches
        // the caller and no factory is built.
        register(registrationUrl, registrationMethod, registrationHeaders, registrationBody);
        // Reusing the two-argument overload keeps both paths configuring the factory identically.
        return newSessionFactory(type, id);
    }

    @Override
    public Gateway.StatusItem newStatusItem(Gateway.StatusItem.Level level, Instant timestamp, String title,
            String details) {
        // The caller's details argument becomes the item's description, and the values pass
        // through unchanged.
        return new GatewayStatusItem(level, timestamp, title, details);
    }

    /**
     * Sends the registration request; any response other than 2xx fails the registration. A null
     * method leaves the connection's default (GET, or POST when there is a body).
     */
    private static void register(URL url, String method, Map<String, String> headers, String body) {
        // SessionEstablishmentException must be unchecked, since this method declares no throws
        // clause, so the one thrown for a bad status is not caught by the IOException handler
        // below and is not wrapped a second time.
        try {
            // The URL must use http or https, because any other scheme gives a connection that
            // fails this cast with a ClassCastException, which is not converted.
            final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // The inner try makes disconnect run on every exit: success, a bad status, or an
            // IOException on its way to the outer handler.
            try {
                if (method != null) {
                    // The method has to be set before anything is written or the response is read.
                    // A method name HttpURLConnection rejects raises ProtocolException, an
                    // IOException, so it is reported as a failed registration.
                    connection.setRequestMethod(method);
                }
                if (headers != null) {
                    // Each entry replaces any earlier value for the same header name. These calls
                    // must come before the output stream is opened, since request properties can't
                    // be changed once the connection is made.
                    headers.forEach(connection::setRequestProperty);
                }
                if (body != null) {
                    // Without doOutput, getOutputStream throws a ProtocolException.
                    connection.setDoOutput(true);
                    // Closing the stream completes the request body before the status is read.
                    try (OutputStream out = connection.getOutputStream()) {
                        // The body is sent as UTF-8, but no Content-Type header is set here, so
                        // one must come in the headers map if the server expects it. An empty body
                        // still turns output on and writes zero bytes.
                        out.write(CharsetUtils.stringToBytesUTF8(body));
                    }
                }
                // This sends the request if it has not gone yet and blocks until the status line
                // arrives. It returns -1 when the response is not valid HTTP, and that value fails
                // the range check below.
                final int status = connection.getResponseCode();
                // For example, 200 and 204 pass, while 199, 301 and 404 fail, as does -1. The
                // response body is never read.
                if (status < 200 || status >= 300) {
                    throw new SessionEstablishmentException(
                        "Gateway registration with " + url + " failed with HTTP status " + status);
                }
            }
            finally {
                // Releases the connection once this single request is done.
                connection.disconnect();
            }
        }
        catch (IOException e) {
            // The original IOException is kept as the cause.
            throw new SessionEstablishmentException("Gateway registration with " + url + " failed", e);
        }
    }
}
