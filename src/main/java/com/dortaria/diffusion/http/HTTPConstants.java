package com.dortaria.diffusion.http;

import com.dortaria.diffusion.utils.CharsetUtils;

/**
 * Constants for HTTP fixed headers and responses.
 *
 */
public final class HTTPConstants {
    /**
     * Holds only static constants, so it is never instantiated. The *_BYTES arrays are the ASCII
     * bytes of their strings. Names ending in CRLF include the line terminator.
     * CONTENT_LENGTH_BYTES and HOST_BYTES end at the colon, so the caller must append the value
     * and CRLF. CONNECTION_BYTES has no colon at all. The short header names are looked up in
     * parsed headers by HTTPHeaders.find, which ignores case. Those lookups require the colon to
     * follow the name directly, with no space before it.
     */
    private HTTPConstants() {
    }

    /**
     * The version of HTTP to use on the client side.
     */
    public static final byte[] HTTP_VERSION_CRLF_BYTES =
            CharsetUtils.stringToASCII(" HTTP/1.1\r\n");

    /**
     * Type header.
     */
    public static final String TYPE_HEADER = "ty";
    /**
     * Type header.
     */
    public static final byte[] TYPE_HEADER_BYTES = CharsetUtils.stringToASCII(TYPE_HEADER);

    /**
     * Capabilities header.
     */
    public static final String CAPABILITIES_HEADER = "ca";
    /**
     * Capabilities header.
     */
    public static final byte[] CAPABILITIES_HEADER_BYTES =
            CharsetUtils.stringToASCII(CAPABILITIES_HEADER);

    /**
     * Protocol version header.
     */
    public static final String VERSION_HEADER = "v";
    /**
     * Protocol version header.
     */
    public static final byte[] VERSION_HEADER_BYTES = CharsetUtils.stringToASCII(VERSION_HEADER);

    /**
     * Protocol session token header.
     */
    public static final String SESSION_TOKEN_HEADER = "c";
    /**
     * Protocol session token header.
     */
    public static final byte[] SESSION_TOKEN_HEADER_BYTES =
            CharsetUtils.stringToASCII(SESSION_TOKEN_HEADER);

    /**
     * Principal for authentication.
     */
    public static final String PRINCIPAL_HEADER = "username";
    /**
     * Principal for authentication.
     */
    public static final byte[] PRINCIPAL_HEADER_BYTES =
            CharsetUtils.stringToASCII(PRINCIPAL_HEADER);

    /**
     * Password for authentication.
     */
    public static final String PASSWORD_HEADER = "password";
    /**
     * Password for authentication.
     */
    public static final byte[] PASSWORD_HEADER_BYTES =
            CharsetUtils.stringToASCII(PASSWORD_HEADER);

    /**
     * Reconnect timeout header.
     */
    public static final String RECONNECT_TIMEOUT_HEADER = "r";
    /**
     * Reconnect timeout header.
     */
    public static final byte[] RECONNECT_TIMEOUT_HEADER_BYTES =
            CharsetUtils.stringToASCII(RECONNECT_TIMEOUT_HEADER);

    /**
     * Sequence number of the next client message.
     */
    public static final String AVAILABLE_CLIENT_SEQUENCE_HEADER = "cs";
    /**
     * Sequence number of the next client message.
     */
    public static final byte[] AVAILABLE_CLIENT_SEQUENCE_HEADER_BYTES =
            CharsetUtils.stringToASCII(AVAILABLE_CLIENT_SEQUENCE_HEADER);

    /**
     * Sequence number of the last server message processed.
     */
    public static final String LAST_SERVER_SEQUENCE_HEADER = "ss";
    /**
     * Sequence number of the last server message processed.
     */
    public static final byte[] LAST_SERVER_SEQUENCE_HEADER_BYTES =
            CharsetUtils.stringToASCII(LAST_SERVER_SEQUENCE_HEADER);

    /**
     * Session properties.
     */
    public static final String SESSION_PROPERTIES_HEADER = "sp";
    /**
     * Session properties.
     */
    public static final byte[] SESSION_PROPERTIES_HEADER_BYTES =
            CharsetUtils.stringToASCII(SESSION_PROPERTIES_HEADER);

    /**
     * Server id and instance uuid.
     */
    public static final String SERVER_UUID_HEADER = "svu";
    /**
     * Server id and instance uuid.
     */
    public static final byte[] SERVER_UUID_HEADER_BYTES =
            CharsetUtils.stringToASCII(SERVER_UUID_HEADER);

    /**
     * Method header.
     */
    public static final String METHOD_HEADER = "m";
    /**
     * Method header.
     */
    public static final byte[] METHOD_HEADER_BYTES = CharsetUtils.stringToASCII(METHOD_HEADER);

    /**
     * Message sequence number.
     */
    public static final String MESSAGE_SEQUENCE = "s";
    /**
     * Message sequence number.
     */
    public static final byte[] MESSAGE_SEQUENCE_BYTES = CharsetUtils.stringToASCII(MESSAGE_SEQUENCE);

    /**
     * Register command.
     */
    public static final String REGISTER_COMMAND = "0";

    /**
     * Poll command.
     */
    public static final String POLL_COMMAND = "1";

    /**
     * Send command.
     */
    public static final String SEND_COMMAND = "2";

    /**
     * Carriage return character in ASCII.
     */
    public static final byte CR = (byte) '\r';

    /**
     * Line feed character in ASCII.
     */
    public static final byte LF = (byte) '\n';

    /**
     * Carriage return and line feed in ASCII.
     */
    public static final byte[] CRLF = new byte[] { CR, LF };

    /**
     * The "Connection" header in HTTP.
     */
    public static final byte[] CONNECTION_BYTES = CharsetUtils.stringToASCII("Connection");

    /**
     * The "Content-Length" header for HTTP.
     */
    public static final byte[] CONTENT_LENGTH_BYTES =
            CharsetUtils.stringToASCII("Content-Length:");

    /**
     * The "Content-Type" header for HTTP.
     */
    public static final byte[] TEXT_PLAIN_CHARSET_CRLF_BYTES =
            CharsetUtils.stringToASCII("Content-Type:text/plain; charset=UTF-8\r\n");

    /**
     * "Cache-Control" header for HTTP.
     */
    public static final byte[] CACHE_CONTROL_CRLF_BYTES =
            CharsetUtils.stringToASCII("Cache-Control:no-store, no-cache\r\n");

    /**
     * "Host:" lead in for the "Host" header
     */
    public static final byte[] HOST_BYTES = CharsetUtils.stringToASCII("Host:");

    /**
     * "Content-Length:0" header for HTTP.
     */
    public static final byte[] ZERO_CONTENT_LENGTH_CRLF_BYTES =
            CharsetUtils.stringToASCII("Content-Length:0\r\n");
}
