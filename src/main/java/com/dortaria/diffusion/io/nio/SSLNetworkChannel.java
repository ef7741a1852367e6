package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.utils.bytebuffer.DirectByteBufferPool;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

import net.jcip.annotations.GuardedBy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link NetworkChannel} that encrypts its data with TLS, taking over the socket of a plain
 * channel.
 * <p>
 * {@link #handShake} must complete before the channel is used. Reads decrypt the records
 * received; writes encrypt the data given. Input decrypted but not yet read is held by the channel,
 * which then has its read task run without waiting for the socket.
 */
public class SSLNetworkChannel extends NetworkChannel {
    private static final Logger LOG = LoggerFactory.getLogger(SSLNetworkChannel.class);

    private final NetworkChannel plainChannel;
    private final SSLEngine engine;

    /**
     * Records received and not yet decrypted, ready to be filled.
     */
    private ByteBuffer netIn;

    /**
     * Data decrypted and not yet read, ready to be read.
     */
    private ByteBuffer appIn;

    private final Object writeLock = new Object();

    /**
     * Records encrypted and not yet written, ready to be written.
     */
    @GuardedBy("writeLock")
    private ByteBuffer netOut;

    /**
     * Set when the last read stopped with input still held by the channel.
     */
    private volatile boolean inputHeld;

    /**
     * Constructor.
     *
     * @param channel the plain channel whose socket is taken over
     * @param sslContext the context to create the engine from, or null for the default context
     * @param clientMode true for the client end of the connection
     * @param host the name of the server, also sent in the server name extension
     * @param inputBufferSize the least size of the buffer for records received
     * @param outputBufferSize the least size of the buffer for records to send
     * @throws NoSuchAlgorithmException if the default context is needed and cannot be created
     */
    public SSLNetworkChannel(
        NetworkChannel channel,
        SSLContext sslContext,
        boolean clientMode,
        String host,
        int inputBufferSize,
        int outputBufferSize) throws NoSuchAlgorithmException {

        super(channel);
        plainChannel = channel;

        final SSLContext context = sslContext != null ? sslContext : SSLContext.getDefault();
        final InetSocketAddress remoteAddress = channel.getRemoteAddress();
        // A port of -1 is passed when the remote address is unknown.
        engine = context.createSSLEngine(host, remoteAddress != null ? remoteAddress.getPort() : -1);
        engine.setUseClientMode(clientMode);
        try {
            SNIExtensionEnabler.enableSNI(engine, host);
        }
        catch (IllegalArgumentException e) {
            // For example an IP address, which is not a valid server name
            LOG.debug("Server name indication not used for {}", host, e);
        }

        final SSLSession session = engine.getSession();
        // netIn starts empty for filling. appIn and netOut start empty for reading, with a limit
        // of 0. Each buffer holds at least one whole record.
        netIn = ByteBuffer.allocate(Math.max(inputBufferSize, session.getPacketBufferSize()));
        appIn = emptyForReading(session.getApplicationBufferSize());
        netOut = emptyForReading(Math.max(outputBufferSize, session.getPacketBufferSize()));
    }

    /**
     * Perform the TLS handshake, blocking until it completes.
     *
     * @param buffer the buffer used for the records received during the handshake; it is left
     *        clear
     * @param writeTimeout the longest time to wait for each write, in milliseconds
     * @throws IOException if the handshake fails
     */
    public void handShake(ByteBuffer buffer, long writeTimeout) throws IOException {
        // The records received are filled from the start of the buffer.
        buffer.clear();
        engine.beginHandshake();
        HandshakeStatus status = engine.getHandshakeStatus();
        while (status != HandshakeStatus.FINISHED && status != HandshakeStatus.NOT_HANDSHAKING) {
            switch (status) {
            case NEED_WRAP:
                // Wrapping no data makes the engine produce its pending handshake message.
                write(EMPTY_BUFFER, writeTimeout);
                break;
            case NEED_TASK:
                runDelegatedTasks();
                break;
            default:
                // Covers the statuses that need records from the peer.
                unwrapHandshake(buffer);
                break;
            }
            status = engine.getHandshakeStatus();
        }

        // Records that followed the handshake are kept for the first read
        buffer.flip();
        if (buffer.remaining() > netIn.remaining()) {
            netIn = enlargeForFilling(netIn, netIn.position() + buffer.remaining());
        }
        netIn.put(buffer);
        buffer.clear();
        LOG.trace("{}: handshake complete, {}", this, engine.getSession());
    }

    private void unwrapHandshake(ByteBuffer buffer) throws IOException {
        buffer.flip();
        final SSLEngineResult result;
        // Compacting appends new decrypted data after any already held. The finally block restores
        // both buffers even if unwrap throws.
        appIn.compact();
        try {
            result = engine.unwrap(buffer, appIn);
        }
        finally {
            appIn.flip();
            buffer.compact();
        }

        switch (result.getStatus()) {
        case BUFFER_UNDERFLOW:
            // The buffer is full yet holds less than one record, so reading more cannot help.
            if (!buffer.hasRemaining()) {
                throw new SSLException("TLS record larger than the buffer of " + buffer.capacity() + " bytes");
            }
            if (readFromSocket(buffer) < 0) {
                throw new EOFException("Connection closed during the TLS handshake");
            }
            break;
        case BUFFER_OVERFLOW:
            // Grows appIn to keep its unread data plus one application buffer.
            appIn = enlargeForReading(appIn, appIn.remaining() + engine.getSession().getApplicationBufferSize());
            break;
        case CLOSED:
            throw new SSLException("Connection closed by the peer during the TLS handshake");
        // On OK the caller's loop checks the new handshake status.
        default:
            break;
        }
    }

    @Override
    public int read(ByteBuffer buffer) throws IOException {
        int total = 0;
        boolean endOfStream = false;
        boolean awaitingNetwork = false;

        while (buffer.hasRemaining()) {
            total += transfer(appIn, buffer);
            // The caller's buffer is full. The rest of the decrypted data stays in appIn for the
            // next read.
            if (appIn.hasRemaining()) {
                break;
            }

            // unwrap() clears appIn first, so it is called only once appIn is empty, as the check
            // above ensures.
            final SSLEngineResult result = unwrap();
            if (result.getStatus() == SSLEngineResult.Status.CLOSED) {
                endOfStream = true;
                break;
            }
            else if (result.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
                // Doubles appIn, to at least one application buffer. For example, a capacity of
                // 16384 becomes 32768.
                appIn = enlargeForReading(
                    appIn,
                    Math.max(engine.getSession().getApplicationBufferSize(), appIn.capacity() * 2));
            }
            else if (result.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
                // Wait for the network only when nothing has been read yet
                if (total > 0) {
                    awaitingNetwork = true;
                    break;
                }
                // netIn is full but still holds less than one record, so it grows by one packet
                // size before the socket is read.
                if (!netIn.hasRemaining()) {
                    netIn = enlargeForFilling(netIn, netIn.capacity() + engine.getSession().getPacketBufferSize());
                }
                final int read = readFromSocket(netIn);
                if (read < 0) {
                    endOfStream = true;
                    break;
                }
                else if (read == 0) {
                    awaitingNetwork = true;
                    break;
                }
            }
            else {
                handleHandshakeStatus(result.getHandshakeStatus());
            }
        }

        // Held input is decrypted data left in appIn or received bytes left at the start of netIn.
        // It counts only when the loop did not stop for the network or the end of stream, because
        // the selector will not report data already taken off the socket.
        inputHeld = !awaitingNetwork && !endOfStream && (appIn.hasRemaining() || netIn.position() > 0);

        // Bytes read before the end are returned first. EOS is returned only when this call read
        // nothing.
        if (total == 0 && endOfStream) {
            return EOS;
        }
        return total;
    }

    /**
     * Leaves appIn ready for reading and netIn compacted, with unconsumed record bytes at its
     * start, ready for filling.
     */
    private SSLEngineResult unwrap() throws SSLException {
        netIn.flip();
        appIn.clear();
        try {
            return engine.unwrap(netIn, appIn);
        }
        finally {
            appIn.flip();
            netIn.compact();
        }
    }

    /**
     * Respond to handshake messages received after the handshake, such as a key update.
     */
    private void handleHandshakeStatus(HandshakeStatus status) throws IOException {
        if (status == HandshakeStatus.NEED_TASK) {
            runDelegatedTasks();
        }
        if (engine.getHandshakeStatus() == HandshakeStatus.NEED_WRAP) {
            // What the network does not take now is written before the next data
            writeNow(EMPTY_BUFFER);
        }
    }

    @Override
    boolean writeNow(ByteBuffer buffer) throws IOException {
        // writeLock serialises encryption and socket writes, so records from different threads
        // never interleave.
        synchronized (writeLock) {
            while (true) {
                wrap(buffer);
                if (!netOut.hasRemaining()) {
                    return !buffer.hasRemaining();
                }
                writeToSocket(netOut);
                if (netOut.hasRemaining()) {
                    // The socket took only part. The remainder stays in netOut and is written
                    // before any new data, because wrap returns at once while records are held.
                    return false;
                }
                // The loop continues while data remains or the engine still has a handshake
                // message to send.
                if (!buffer.hasRemaining() && engine.getHandshakeStatus() != HandshakeStatus.NEED_WRAP) {
                    return true;
                }
            }
        }
    }

    /**
     * Encrypt the data, and any handshake message the engine has to send, into the records to
     * write while there is room for them.
     */
    @GuardedBy("writeLock")
    private void wrap(ByteBuffer buffer) throws IOException {
        // netOut is filled between compact and flip. The finally block always returns it to
        // reading mode, even on failure.
        netOut.compact();
        try {
            while (buffer.hasRemaining() || engine.getHandshakeStatus() == HandshakeStatus.NEED_WRAP) {
                // Each wrap needs room for a whole record. Held records are written before
                // enlarging, so netOut grows only when it is empty.
                if (netOut.remaining() < engine.getSession().getPacketBufferSize()) {
                    if (netOut.position() > 0) {
                        // Write what is held first
                        return;
                    }
                    netOut = enlargeForFilling(netOut, engine.getSession().getPacketBufferSize());
                }

                final SSLEngineResult result = engine.wrap(buffer, netOut);
                if (result.getHandshakeStatus() == HandshakeStatus.NEED_TASK) {
                    runDelegatedTasks();
                }
                // After closeOutbound the engine only produces close_notify. Data still left
                // cannot be sent.
                if (result.getStatus() == SSLEngineResult.Status.CLOSED) {
                    if (buffer.hasRemaining()) {
                        throw new SSLException("Cannot write to " + this + " after it has been closed");
                    }
                    return;
                }
                // The engine made no progress, so stopping here avoids spinning.
                if (result.bytesConsumed() == 0 && result.bytesProduced() == 0 &&
                    result.getStatus() == SSLEngineResult.Status.OK) {
                    return;
                }
            }
        }
        finally {
            netOut.flip();
        }
    }

    private void runDelegatedTasks() {
        Runnable task;
        while ((task = engine.getDelegatedTask()) != null) {
            task.run();
        }
    }

    @Override
    public void registerForRead() {
        // Held input is not signalled by the selector, so the read is scheduled directly.
        if (inputHeld) {
            scheduleRead();
        }
        else {
            super.registerForRead();
        }
    }

    @Override
    public int minimumReadBufferSize() {
        // Room for one whole decrypted record.
        return engine.getSession().getApplicationBufferSize();
    }

    @Override
    public boolean isSecure() {
        return true;
    }

    @Override
    @MultiplexerOnly
    void closeOutput(DirectByteBufferPool pool, MultiplexerExecutor executor, CompletableFuture<Void> result) {
        // The close_notify alert is sent before the output is closed
        engine.closeOutbound();
        nonBlockingWrite(EMPTY_BUFFER, pool, executor).whenComplete((written, failure) -> {
            if (failure != null) {
                result.completeExceptionally(failure);
            }
            else {
                super.closeOutput(pool, executor, result);
            }
        });
    }

    @Override
    public void close() {
        // This channel writes through the plain channel's socket, so closing that channel closes
        // both.
        plainChannel.close();
    }

    /**
     * Lowering the limit makes put copy only count bytes. Example: 10 remaining into 4 copies 4
     * and leaves 6.
     */
    private static int transfer(ByteBuffer from, ByteBuffer to) {
        final int count = Math.min(from.remaining(), to.remaining());
        if (count > 0) {
            final int limit = from.limit();
            from.limit(from.position() + count);
            to.put(from);
            from.limit(limit);
        }
        return count;
    }

    private static ByteBuffer emptyForReading(int capacity) {
        final ByteBuffer result = ByteBuffer.allocate(capacity);
        result.flip();
        return result;
    }

    /**
     * Copy a buffer that is being filled to a larger one, ready to be filled further.
     */
    private static ByteBuffer enlargeForFilling(ByteBuffer buffer, int capacity) {
        // The capacity never shrinks. The old buffer is flipped and must not be used afterwards.
        final ByteBuffer result = ByteBuffer.allocate(Math.max(capacity, buffer.capacity()));
        buffer.flip();
        result.put(buffer);
        return result;
    }

    /**
     * Copy a buffer that is being read to a larger one, ready to be read.
     */
    private static ByteBuffer enlargeForReading(ByteBuffer buffer, int capacity) {
        final ByteBuffer result = ByteBuffer.allocate(Math.max(capacity, buffer.capacity()));
        // Only the unread bytes are kept, moved to the start of the new buffer.
        result.put(buffer);
        result.flip();
        return result;
    }
}
