package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.utils.bytebuffer.DirectByteBufferPool;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A network connection over one {@link SocketChannel}.
 * <p>
 * While the connection is established the socket is in blocking mode: {@link #read(ByteBuffer)}
 * blocks, and {@link #write(ByteBuffer, long)} blocks for at most the timeout it is given. Once the
 * socket has been registered with the selector of its {@link NetworkContext} it is non-blocking:
 * reads are made by an {@link InboundTask} and writes by the multiplexer, which waits for the
 * selector when the network cannot take all the data.
 */
public class NetworkChannel implements ReadableNetworkChannel, WritableNetworkChannel {
    private static final Logger LOG = LoggerFactory.getLogger(NetworkChannel.class);

    /**
     * A read is worth making only with at least this much free space in the buffer.
     */
    private static final int MINIMUM_READ_BUFFER_SIZE = 1024;

    /**
     * Written to send the output a channel holds without adding any data. It has no content, so
     * it can be shared.
     */
    static final ByteBuffer EMPTY_BUFFER = ByteBuffer.allocate(0).asReadOnlyBuffer();

    private final SocketChannel socketChannel;
    private final NetworkContext networkContext;
    private final InetSocketAddress remoteAddress;

    /**
     * Volatile, because these are set on the selector or multiplexer thread and read from any
     * thread.
     */
    private volatile boolean inputShutdown;
    private volatile boolean outputShutdown;

    /**
     * The buffer whose writing waits for the network, and the pool it is released to once
     * written.
     */
    @MultiplexerOnly
    private ByteBuffer pendingWrite;
    @MultiplexerOnly
    private DirectByteBufferPool pendingWritePool;

    /**
     * Completed when the pending buffer has been written; null when no write waits.
     */
    @MultiplexerOnly
    private CompletableFuture<Void> pendingFlush;

    /**
     * Constructor.
     *
     * @param socketChannel the connected socket
     * @param networkContext the selector, buffers and statistics to use
     */
    public NetworkChannel(SocketChannel socketChannel, NetworkContext networkContext) {
        this.socketChannel = socketChannel;
        this.networkContext = networkContext;
        final SocketAddress address = socketChannel.socket().getRemoteSocketAddress();
        // The address is null when the socket has no internet address, and toString and timeout
        // messages then show null.
        this.remoteAddress = address instanceof InetSocketAddress ? (InetSocketAddress) address : null;
    }

    /**
     * Constructor for a channel that takes over the socket of another.
     *
     * @param channel the channel to take over
     */
    NetworkChannel(NetworkChannel channel) {
        // Both channels then act on the same socket. The pending write state is not taken over and
        // starts empty.
        this(channel.socketChannel, channel.networkContext);
    }

    @Override
    public int read(ByteBuffer buffer) throws IOException {
        return readFromSocket(buffer);
    }

    /**
     * Read from the socket, counting the bytes read.
     */
    final int readFromSocket(ByteBuffer buffer) throws IOException {
        final int read = socketChannel.read(buffer);
        // Only positive counts are recorded; 0 and the end-of-stream result of -1 add nothing.
        if (read > 0) {
            networkContext.getStatistics().updateNetworkInbound(read);
        }
        return read;
    }

    /**
     * Write to the socket as much as it takes without blocking, counting the bytes written.
     */
    final int writeToSocket(ByteBuffer buffer) throws IOException {
        int total = 0;
        while (buffer.hasRemaining()) {
            final int written = socketChannel.write(buffer);
            // Zero means a non-blocking socket is full. The loop stops here rather than spinning.
            if (written == 0) {
                break;
            }
            total += written;
        }
        if (total > 0) {
            networkContext.getStatistics().updateNetworkOutbound(total);
        }
        return total;
    }

    /**
     * Write as much as the network takes. A blocking socket takes all of it.
     *
     * @param buffer the data to write
     * @return true if the buffer and any output held by the channel have been written
     * @throws IOException if the write fails
     */
    boolean writeNow(ByteBuffer buffer) throws IOException {
        writeToSocket(buffer);
        return !buffer.hasRemaining();
    }

    /**
     * Write the whole buffer.
     *
     * @param buffer the data to write
     * @param writeTimeout the longest time to wait for the network, in milliseconds; zero or less
     *        waits without limit
     * @return the number of bytes written
     * @throws IOException if the write fails or times out
     */
    @Override
    public int write(ByteBuffer buffer, long writeTimeout) throws IOException {
        // The size is captured before writing, because afterwards nothing remains in the buffer.
        final int size = buffer.remaining();
        final boolean blocking = socketChannel.isBlocking();
        // A blocking write cannot be bounded, so the socket is non-blocking while it is written and
        // the wait is made on a selector
        if (blocking) {
            socketChannel.configureBlocking(false);
        }
        try {
            if (!writeNow(buffer)) {
                awaitWritten(buffer, writeTimeout);
            }
        }
        finally {
            // This runs even after a timeout. It works only because awaitWritten has deregistered
            // the key, since a registered socket cannot be made blocking.
            if (blocking) {
                socketChannel.configureBlocking(true);
            }
        }
        return size;
    }

    private void awaitWritten(ByteBuffer buffer, long writeTimeout) throws IOException {
        // With a timeout of 5000 ms, each select waits only for what is left of the 5000 ms. A
        // timeout of zero or less leaves the deadline unused.
        final long deadline = SystemTime.currentTimeMillis() + writeTimeout;
        final Selector selector = ThreadTemporarySelector.getSelector();
        try {
            final SelectionKey key = socketChannel.register(selector, SelectionKey.OP_WRITE);
            try {
                do {
                    // A select with zero waits until the socket is ready, with no limit.
                    long wait = 0;
                    if (writeTimeout > 0) {
                        wait = deadline - SystemTime.currentTimeMillis();
                        if (wait <= 0) {
                            throw new SocketTimeoutException(
                                "Write to " + remoteAddress + " timed out after " + writeTimeout + "ms");
                        }
                    }
                    // A wakeup that did not make the socket writable only means writeNow runs
                    // again.
                    selector.select(wait);
                    selector.selectedKeys().clear();
                }
                while (!writeNow(buffer));
            }
            finally {
                // The key is cancelled even after a timeout or failure, so the socket does not
                // stay registered.
                key.cancel();
            }
        }
        finally {
            // Deregisters the cancelled key, so the socket can be made blocking again
            ThreadTemporarySelector.returnSelector(selector);
        }
    }

    @Override
    public void close() {
        try {
            // Closing the socket also cancels its selection keys
            socketChannel.close();
        }
        catch (IOException e) {
            LOG.debug("Failed to close {}", this, e);
        }
    }

    /**
     * @return true if the socket is open
     */
    public boolean isOpen() {
        return socketChannel.isOpen();
    }

    /**
     * @return true once the input has been closed by {@link #nonBlockingCloseInbound}
     */
    public boolean isInputShutdown() {
        return inputShutdown;
    }

    /**
     * @return true once the output has been closed by {@link #nonBlockingCloseOutbound}
     */
    public boolean isOutputShutdown() {
        return outputShutdown;
    }

    /**
     * @return the pool of the buffers for reading
     */
    public DirectByteBufferPool directBufferPool() {
        return networkContext.getBufferPool();
    }

    /**
     * @return the socket
     */
    public SocketChannel getSocketChannel() {
        return socketChannel;
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        return remoteAddress;
    }

    @Override
    public boolean isSecure() {
        return false;
    }

    @Override
    public void registerForRead() {
        networkContext.getSelector().registerForRead(socketChannel);
    }

    /**
     * Run the read task at once rather than wait for the socket, because the channel already
     * holds input.
     */
    final void scheduleRead() {
        networkContext.getSelector().request(selector -> {
            final SelectionKey key = socketChannel.keyFor(selector);
            // The key is null or invalid once the socket is closed or was never registered, and
            // then nothing is scheduled.
            if (key != null && key.isValid()) {
                ((KeyAttachment) key.attachment()).getReadTask().schedule();
            }
        });
    }

    @Override
    public ByteBuffer bufferForReading(int size) {
        return directBufferPool().provide(size);
    }

    @Override
    public int minimumReadBufferSize() {
        return MINIMUM_READ_BUFFER_SIZE;
    }

    /**
     * Provide a buffer to fill and pass to a write.
     *
     * @param pool the pool to take the buffer from
     * @param size the least capacity needed
     * @return a buffer ready to be filled
     */
    public ByteBuffer bufferForWriting(DirectByteBufferPool pool, int size) {
        return pool.provide(size);
    }

    @Override
    public void nonBlockingCloseInbound(MultiplexerExecutor executor, Runnable onAccepted) {
        networkContext.getSelector().request(selector -> {
            // The flag is set before the attempt, so it is true even when the shutdown fails or
            // the socket is already closed. onAccepted runs in every case.
            inputShutdown = true;
            try {
                if (socketChannel.isOpen()) {
                    socketChannel.shutdownInput();
                }
            }
            catch (IOException e) {
                LOG.debug("Failed to close input of {}", this, e);
            }
            executor.executeInMultiplexer(pool -> onAccepted.run());
        });
    }

    @Override
    @MultiplexerOnly
    public boolean nonBlockingWriteImmediate(ByteBuffer buffer, DirectByteBufferPool pool) throws IOException {
        // Only one buffer can wait at a time, so the pending write must be flushed before another
        // immediate write.
        assert pendingWrite == null : "A write is already pending on " + this;
        final boolean written;
        try {
            written = writeNow(buffer);
        }
        catch (IOException e) {
            // This method owns the buffer. It releases it on failure or once written, or keeps it
            // until completePending releases it.
            pool.release(buffer);
            throw e;
        }
        if (written) {
            pool.release(buffer);
        }
        else {
            pendingWrite = buffer;
            pendingWritePool = pool;
        }
        return written;
    }

    @Override
    @MultiplexerOnly
    public CompletableFuture<?> flushWhenWriteReady(MultiplexerExecutor executor) {
        return flush(executor);
    }

    @Override
    @MultiplexerOnly
    public CompletableFuture<?> nonBlockingWrite(
        ByteBuffer buffer,
        DirectByteBufferPool pool,
        MultiplexerExecutor executor) {
        try {
            if (nonBlockingWriteImmediate(buffer, pool)) {
                return CompletableFuture.completedFuture(null);
            }
        }
        catch (IOException e) {
            // The failure is reported through the future rather than thrown.
            final CompletableFuture<Void> failed = new CompletableFuture<>();
            failed.completeExceptionally(e);
            return failed;
        }
        return flush(executor);
    }

    @Override
    @MultiplexerOnly
    public CompletableFuture<?> nonBlockingCloseOutbound(DirectByteBufferPool pool, MultiplexerExecutor executor) {
        final CompletableFuture<Void> result = new CompletableFuture<>();
        // The output is closed only after pending data has been written. If the flush fails, the
        // output stays open and the result fails.
        flush(executor).whenComplete((flushed, failure) -> {
            if (failure != null) {
                result.completeExceptionally(failure);
            }
            else {
                closeOutput(pool, executor, result);
            }
        });
        return result;
    }

    /**
     * Close the output once the pending output has been written.
     *
     * @param pool the multiplexer buffer pool
     * @param executor the multiplexer executor
     * @param result completed when the output is closed
     */
    @MultiplexerOnly
    void closeOutput(DirectByteBufferPool pool, MultiplexerExecutor executor, CompletableFuture<Void> result) {
        try {
            // A repeated call completes without a second shutdown. The flag is set only after a
            // shutdown that succeeds.
            if (!outputShutdown) {
                socketChannel.shutdownOutput();
                outputShutdown = true;
            }
            result.complete(null);
        }
        catch (IOException e) {
            result.completeExceptionally(e);
        }
    }

    @MultiplexerOnly
    private CompletableFuture<Void> flush(MultiplexerExecutor executor) {
        // Callers share one future, so a pending buffer has only one write registration.
        if (pendingFlush != null) {
            return pendingFlush;
        }
        if (pendingWrite == null) {
            return CompletableFuture.completedFuture(null);
        }
        // The future exists before the registration, so the write callback always finds it.
        pendingFlush = new CompletableFuture<>();
        awaitWriteReady(executor);
        return pendingFlush;
    }

    private void awaitWriteReady(MultiplexerExecutor executor) {
        networkContext.getSelector().registerForWrite(
            socketChannel,
            () -> executor.executeInMultiplexer(pool -> writePending(executor)));
    }

    @MultiplexerOnly
    private void writePending(MultiplexerExecutor executor) {
        final ByteBuffer buffer = pendingWrite;
        // A wakeup after the pending write has completed finds nothing to write.
        if (buffer == null) {
            return;
        }
        try {
            if (!writeNow(buffer)) {
                // Partial progress keeps the buffer pending and waits again for the socket.
                awaitWriteReady(executor);
                return;
            }
        }
        catch (IOException e) {
            completePending(e);
            return;
        }
        completePending(null);
    }

    @MultiplexerOnly
    private void completePending(IOException failure) {
        final CompletableFuture<Void> result = pendingFlush;
        // The fields are cleared before the future completes. A callback that starts a new write
        // then finds no pending write.
        pendingWritePool.release(pendingWrite);
        pendingWrite = null;
        pendingWritePool = null;
        pendingFlush = null;
        if (failure == null) {
            result.complete(null);
        }
        else {
            result.completeExceptionally(failure);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '[' + remoteAddress + ']';
    }
}
