package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.io.ByteSink;

import java.net.InetSocketAddress;

/**
 * A writable network channel with a remote address.
 *
 */
public interface WritableNetworkChannel extends ByteSink, NonBlockingWritableNetworkChannel {
    /**
     * @return remote address
     */
    InetSocketAddress getRemoteAddress();
}
