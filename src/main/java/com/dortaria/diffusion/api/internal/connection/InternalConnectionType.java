package com.dortaria.diffusion.api.internal.connection;

import java.util.HashMap;
import java.util.Map;

/**
 * Types of connection.
 */
public enum InternalConnectionType {

    /** unknown - internal error. */
    UNSPECIFIED_CLIENT("Unspecified Client", "X", TransportType.OTHER, ClientType.OTHER),
    /** WebSocket connection from Java client. */
    WEBSOCKET_JAVA_CLIENT("WebSocket Java Client", "WJ", TransportType.WEBSOCKET, ClientType.JAVA),
    /** HTTP connection from Java client. */
    HTTP_JAVA_CLIENT("HTTP Java Client", "JXHR", TransportType.HTTP_LONG_POLL, ClientType.JAVA),
    /** WebSocket connection from JavaScript client. */
    WEBSOCKET_JAVASCRIPT_CLIENT("WebSocket JavaScript Client", "WB", TransportType.WEBSOCKET,
        ClientType.JAVASCRIPT_BROWSER),
    /** HTTP connection from JavaScript client. */
    HTTP_JAVASCRIPT_CLIENT("HTTP JavaScript Client", "B", TransportType.HTTP_LONG_POLL,
        ClientType.JAVASCRIPT_BROWSER),
    /** WebSocket connection from .NET client. */
    WEBSOCKET_DOTNET_CLIENT("WebSocket .NET Client", "WN", TransportType.WEBSOCKET, ClientType.DOTNET),
    /** HTTP connection from .NET client. */
    HTTP_DOTNET_CLIENT("HTTP .Net Client", "N", TransportType.HTTP_LONG_POLL, ClientType.DOTNET),
    /** WebSocket connection from iOS client. */
    WEBSOCKET_IOS_CLIENT("WebSocket iOS Client", "WIOS", TransportType.WEBSOCKET, ClientType.IOS),
    /** WebSocket connection from C client. */
    WEBSOCKET_C_CLIENT("WebSocket C Client", "WC", TransportType.WEBSOCKET, ClientType.C),
    /** WebSocket fan-out Java client. */
    WEBSOCKET_FANOUT_CLIENT("WebSocket Fan-out Client", "WSFC", TransportType.WEBSOCKET, ClientType.JAVA),
    /** HTTP fan-out Java client. */
    HTTP_FANOUT_CLIENT("HTTP Fan-out Client", "JPFC", TransportType.HTTP_LONG_POLL, ClientType.JAVA),
    /** WebSocket connection from Server. */
    WEBSOCKET_SERVER_CLIENT("WebSocket Server Client", "WSSC", TransportType.WEBSOCKET, ClientType.JAVA),
    /** HTTP connection from Server. */
    HTTP_SERVER_CLIENT("HTTP Server Client", "PSC", TransportType.HTTP_LONG_POLL, ClientType.JAVA),
    /** Connection from cluster peer. */
    CLUSTER_PEER_CLIENT("Cluster peer Client", "CPC", TransportType.WEBSOCKET, ClientType.JAVA),
    /** WebSocket connection from Python client. */
    WEBSOCKET_PYTHON_CLIENT("WebSocket Python Client", "PY", TransportType.WEBSOCKET, ClientType.PYTHON),
    /** MQTT TCP connection. */
    MQTT_TCP_CLIENT("MQTT TCP Client", "MQTT-TCP", TransportType.TCP, ClientType.MQTT),
    /** MQTT WebSocket connection. */
    MQTT_WEBSOCKET_CLIENT("MQTT WebSocket Client", "MQTT-WS", TransportType.WEBSOCKET, ClientType.MQTT),
    /** WebSocket transmission for Java Gateway Client */
    WEBSOCKET_JAVA_GATEWAY_CLIENT("WebSocket Java Gateway Client", "WJGC", TransportType.WEBSOCKET, ClientType.JAVA);


    private final String displayName;
    private final String headerValue;
    private final TransportType transportType;
    private final ClientType clientType;
    /**
     * Filled once in the static block; every constant has a distinct header value, so no entry
     * overwrites another.
     */
    private static final Map<String, InternalConnectionType> BY_HEADER = new HashMap<>();

    static {
        for (InternalConnectionType ct : InternalConnectionType.values()) {
            String headerValue = ct.headerValue;
            // All shown constants pass a non-null header value; the check only matters for a
            // constant added with a null one.
            if (headerValue != null) {
                BY_HEADER.put(headerValue, ct);
            }
        }
    }

    /**
     * The header value is the key that byHeader looks up, so two constants must never share one.
     */
    InternalConnectionType(
        String displayName,
        String headerValue,
        TransportType transportType,
        ClientType clientType) {

        this.displayName = displayName;
        this.headerValue = headerValue;
        this.transportType = transportType;
        this.clientType = clientType;
    }

    public String getDisplayName() {
        return displayName;
    }

    public ClientType getClientType() {
        return clientType;
    }

    /**
     * @return if this is a fan-out channel
     */
    public boolean isFanOut() {
        // Fan-out types are also counted as remote servers by isRemoteServer.
        return this == WEBSOCKET_FANOUT_CLIENT || this == HTTP_FANOUT_CLIENT;
    }

    /**
     * @return if this is a remote server channel
     */
    public boolean isRemoteServer() {
        // CLUSTER_PEER_CLIENT and WEBSOCKET_JAVA_GATEWAY_CLIENT are not treated as remote servers,
        // even though both have ClientType.JAVA.
        return this == WEBSOCKET_SERVER_CLIENT || this == HTTP_SERVER_CLIENT || this.isFanOut();
    }

    public boolean isGatewayClient() {
        return this == WEBSOCKET_JAVA_GATEWAY_CLIENT;
    }

    public TransportType getTransportType() {
        return transportType;
    }

    public String getHeaderValue() {
        return headerValue;
    }

    /**
     * Returns null for an unknown header value. Passing null also returns null, because HashMap
     * accepts null keys.
     */
    public static InternalConnectionType byHeader(String headerValue) {
        return BY_HEADER.get(headerValue);
    }
}
