package com.dortaria.diffusion.io.nio;

/**
 * Receives the number of bytes read from and written to network channels.
 */
public interface NetworkStatisticsCollector {

    /**
     * Record bytes read from the network.
     *
     * @param bytesReceived the number of bytes read
     */
    void updateNetworkInbound(int bytesReceived);

    /**
     * Record bytes written to the network.
     *
     * @param bytesSent the number of bytes written
     */
    void updateNetworkOutbound(int bytesSent);
}
