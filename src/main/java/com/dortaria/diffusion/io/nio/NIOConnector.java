package com.dortaria.diffusion.io.nio;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.channels.SocketChannel;

/**
 * NIO connectors are responsible for creating connections and registering
 * connections with NIO multiplexer threads through the multiplexers dispatch
 * thread pool.
 *
 */
public interface NIOConnector {

  /**
   * The name of the connector.
   *
   * @return the NIO connector name
   */
  String getName();

  /**
   * Indicates if the NIO connector ignores connection errors from a particular
   * host.
   *
   * @param host the host address to be queried.
   * @return true if the connection errors from the target host will be ignored.
   *         Otherwise, false will be returned.
   */
  boolean ignoresErrorsFrom(final InetAddress host);

  /**
   * Stops the connector to kill its threads.
   */
  void stop();

  /**
   * A connector registered for accept is stopped when the selector thread exits, through an exit
   * listener.
   */
  void start() throws IOException;

  void channelSetup(final SocketChannel socketChannel);
}
