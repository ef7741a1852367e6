package com.dortaria.diffusion.api.internal.connection;

/**
 * The type of client. Value indicate the characteristics of a connection as well as the capabilities of the
 * remote peer. In other words this is about something at the other end of the network wire that is identified by
 * the {@link InternalConnectionType} ({@code WEBSOCKET_PYTHON_CLIENT} etc).
 *
 */
public enum ClientType {
    /**
     * Several connection types can share one client type. For example, the server, fan-out,
     * cluster peer and gateway connections all use JAVA.
     */
    JAVASCRIPT_BROWSER,
    ANDROID,
    IOS,
    JAVA,
    DOTNET,
    C,
    PYTHON,
    MQTT,
    OTHER
}
