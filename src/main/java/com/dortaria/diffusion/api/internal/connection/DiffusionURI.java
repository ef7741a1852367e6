/*
 * Turns a connection URL string into the transport, host, port, security flag and path used to
 * reach a server. parse first canonicalises the string, adding "//" when no host was parsed and
 * appending "/diffusion" when the path lacks it. The private constructor then maps the scheme to a
 * transport and a default port. The schemes ws and xhr default to port 80, wss and xhrs default to
 * 443, and any other scheme is rejected with IllegalArgumentException.
 */
package com.dortaria.diffusion.api.internal.connection;

import com.dortaria.diffusion.client.session.SessionAttributes;

import java.net.URI;
import java.net.URISyntaxException;

import net.jcip.annotations.Immutable;

/**
 * Parser for session URIs.
 */
@Immutable
public final class DiffusionURI {
    private final SessionAttributes.Transport transport;
    private final String host;
    private final int port;
    private final boolean isSecure;
    private final String path;

    /**
     * Factory method to parse a URI.
     * @param url the URL to parse
     * @return the parsed URI
     * @throws IllegalArgumentException if the uri is invalid
     */
    public static DiffusionURI parse(String url) {
        URI uri = canonicaliseConnectionURI(url);
        String scheme = uri.getScheme();
        // A string with no scheme is rejected here, because switching on a null String in the
        // constructor would throw NullPointerException instead.
        if(scheme == null) {
            throw new IllegalArgumentException("No scheme: " + uri);
        }

        return new DiffusionURI(scheme, uri);
    }

    private DiffusionURI(String scheme, URI uri) {
        host = uri.getHost();
        switch(scheme) {
            case "ws":
                transport = SessionAttributes.Transport.WEBSOCKET;
                isSecure = false;
                port = portOrHTTPDefault(uri);
                path = uri.getPath();
                break;
            case "wss":
                transport = SessionAttributes.Transport.WEBSOCKET;
                isSecure = true;
                port = portOrHTTPSDefault(uri);
                path = uri.getPath();
                break;
            case "xhr":
                transport = SessionAttributes.Transport.HTTP_POLLING;
                isSecure = false;
                port = portOrHTTPDefault(uri);
                path = uri.getPath();
                break;
            case "xhrs":
                transport = SessionAttributes.Transport.HTTP_POLLING;
                isSecure = true;
                port = portOrHTTPSDefault(uri);
                path = uri.getPath();
                break;
            default:
                throw new IllegalArgumentException("Unknown scheme: " + scheme);
        }
    }

    private static int portOrHTTPDefault(URI uri) {
        // URI.getPort returns -1 when the URL names no port, which selects the default.
        int configured = uri.getPort();
        return (configured != -1) ? configured : 80;
    }

    private static int portOrHTTPSDefault(URI uri) {
        int configured = uri.getPort();
        return (configured != -1) ? configured : 443;
    }

    public SessionAttributes.Transport getTransport() {
        return transport;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public boolean isSecure() {
        return isSecure;
    }

    public String getPath() {
        return path;
    }

    /**
     * Canonicalise the connection URI by ensuring the correct path exists.
     *
     * @param url The URI to canonicalise.
     *
     * @return The canonicalised URI.
     */
    private static URI canonicaliseConnectionURI(String url) {
        try {
            URI uri = new URI(url);

            URI canonicalURI;
            // An opaque form such as "ws:localhost" has no parsed host, so prefixing "//" to its
            // scheme-specific part makes it hierarchical and lets the host be read.
            if (uri.getHost() == null) {
                canonicalURI = new URI(uri.getScheme(), "//" + uri.getSchemeSpecificPart(), null);
            } else {
                canonicalURI = new URI(uri.getScheme(), uri.getSchemeSpecificPart(), null);
            }

            final String uriPath = canonicalURI.getPath();
            if (uriPath.contains("/diffusion")) {
                return canonicalURI;
            }


            // The path is appended to the string form of a URI built without one
            return URI.create(new URI(
                    canonicalURI.getScheme(),
                    null,
                    canonicalURI.getHost(),
                    canonicalURI.getPort(),
                    null,
                    null,
                    null) + "/diffusion");
        } catch (URISyntaxException e) {
            // The syntax error is kept as the cause, so callers of parse only ever see
            // IllegalArgumentException.
            throw new IllegalArgumentException("url " + url + " is invalid", e);
        }
    }
}
