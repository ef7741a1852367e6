package com.dortaria.diffusion.multiplexer.impl;

import com.dortaria.diffusion.collections.ExpandableArray;
import com.dortaria.diffusion.multiplexer.MultiplexerClientState;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.utils.bytebuffer.DirectByteBufferPool;
import com.dortaria.diffusion.utils.bytebuffer.MultiplexerByteBufferPool;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.NotThreadSafe;

/**
 * Implementation of {@link MultiplexerState}.
 * <p>
 * Note @NotThreadSafe annotation to clarify that most of functionality of this
 * class is reserved for the multiplexer thread through {@link MultiplexerOnly}
 * annotation.
 *
 */
@NotThreadSafe
@MultiplexerOnly
public class MultiplexerStateImpl extends CacheLinePadding implements MultiplexerState {

    private static final int MAXIMUM_SUBSCRIBERS = Integer.MAX_VALUE;

    /**
     * The maximum amount of time to buffer session messages for recovery.
     */
    private static final int MAXIMUM_RECOVERY_TRIM_TIME_MS = Integer.getInteger(
        "diffusion.recovery.trim_time",
        (int) TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));

    private final MultiplexerByteBufferPool bufferPool = new MultiplexerByteBufferPool();

    /**
     * Multiplexer name. For logging purposes
     */
    private final String multiplexerName;

    /**
     * Delayed expiry to trim the recovery buffer
     */
    private final ClientTimerWheel recoveryBufferTimer;

    /**
     * The maximum amount of time to buffer session messages for recovery.
     */
    private final int maximumRecoveryTrimTimeMS;

    /**
     * Client queued.
     */
    private final Deque<MultiplexerClientState> processingQueue = new ArrayDeque<>();

    /**
     * Allocated client ids.
     */
    private final IntegerPool clientIdPool = new IntegerPool(MAXIMUM_SUBSCRIBERS);

    /**
     * Clients by id.
     */
    private final ExpandableArray<MultiplexerClientState> clients = new ExpandableArray<>();

    /**
     * @return a {@link MultiplexerStateImpl} for client side multiplexer
     */
    public static MultiplexerStateImpl createClientMultiplexerState() {

        return new MultiplexerStateImpl("ClientMultiplexer");
    }

    /**
     * Constructor.
     * @param multiplexerName
     */
    protected MultiplexerStateImpl(String multiplexerName) {
        this(multiplexerName, MAXIMUM_RECOVERY_TRIM_TIME_MS);
    }

    /**
     * Constructor to allow sub class to see maximum recovery time.
     *
     * @param multiplexerName
     * @param maximumRecoveryTrimTimeMS
     */
    MultiplexerStateImpl(String multiplexerName, int maximumRecoveryTrimTimeMS) {

        this.multiplexerName = multiplexerName;
        this.maximumRecoveryTrimTimeMS =  maximumRecoveryTrimTimeMS;
        // The wheel is built from the trim time shifted right by 12, so the default 300000 ms
        // gives 300000 >> 12 = 73, and any value below 4096 ms gives 0.
        this.recoveryBufferTimer =
            new ClientTimerWheel(maximumRecoveryTrimTimeMS >> 12, 12);
    }

    public final String getMultiplexerName() {
        return this.multiplexerName;
    }


    /**
     * @return {@link #clients}.
     */
    protected final ExpandableArray<MultiplexerClientState> clients() {
        return this.clients;
    }

    /**
     * @param handle The client handle
     * @return the client registered with the handle
     */
    protected final MultiplexerClientState getClient(int handle) {
        // The handle must be an id returned by register and not yet unregistered.
        return clients().getUnchecked(handle);
    }

    /**
     * @return The peak client id as managed by the client id pool
     */
    protected final int getPeakClientId() {
        return this.clientIdPool.getPeak();
    }

    /**
     * @param client The client
     * @return A previously unused client id
     */
    @Override
    public int register(MultiplexerClientState client) {
        // Only a client that has no identity yet may be registered. This is checked only when
        // assertions are enabled.
        assert client.getIdentity() == MultiplexerClientState.INITIAL_ID;

        int id = this.clientIdPool.allocate();
        // The pool may have just raised its peak, so capacity grows to peak + 1 before the set: a
        // peak of 9 needs slots 0 to 9.
        this.clients.ensureCapacity(this.clientIdPool.getPeak() + 1);
        this.clients.set(id, client);

        return id;
    }


    /**
     * @param clientHandle The client handle
     */
    @Override
    public void unregister(int clientHandle) {
        this.clientIdPool.recycle(clientHandle);
        // Clearing the slot makes later lookups of this handle return null until register hands
        // the id out again.
        this.clients.set(clientHandle, null);
    }

    /**
     * Poll client for processing.
     *
     * @return the client.
     */
    @SuppressWarnings("null")
    final MultiplexerClientState pollClientForProcessing() {
        return this.processingQueue.poll();
    }

    @Override
    public void queueForProcessing(MultiplexerClientState client) {

        // A client is only added when markForProcessing returns true, so a client that is already
        // marked is not queued a second time.
        if (client.markForProcessing()) {
            this.processingQueue.add(client);
        }
    }

    /**
     * Queue clients for processing where they have delayed messages briefing due.
     * <p>
     * Currently delayed messages for trimming the recovery buffer.
     *
     * @param cycleUpdatedTime millis. Maximum entitlement to defer client processing.
     * @return nanos. The delay before we need to run again to continue expiring delayed client messages. or Long.MAX if
     * none pending.
     */
    @SuppressWarnings("boxing")
    protected long queueDelayedClientsForProcessing(long cycleUpdatedTime) {

        // Each expired entry is resolved through clients and passed to trimRecoveryBuffer.
        final long delayMS =
            this.recoveryBufferTimer.drainExpired(cycleUpdatedTime, this.clients, this.trimRecoveryBuffer); // millis

        // A non-empty processing queue forces a 0 delay so the caller runs again at once.
        // Otherwise the wheel delay is turned into nanos, which TimeUnit caps at Long.MAX_VALUE
        // instead of overflowing.
        return Math.min(TimeUnit.MILLISECONDS.toNanos(delayMS), this.processingQueue.isEmpty() ? Long.MAX_VALUE : 0);
    }

    /**
     * Shutdown all resources
     */
    public final void destroy() {

        this.bufferPool.destroy();
    }

    @Override
    public final DirectByteBufferPool getDirectByteBufferPool() {

        return this.bufferPool;
    }

    /**
     * @param wait
     * @param session
     */
    @Override
    public void trimRecoveryBufferAfter(int wait, MultiplexerClientState session) {

        int identity = session.getIdentity();
        assert identity >= 0 : session;
        // The wheel holds identities and resolves them through clients when they expire, so the
        // session must be registered (identity >= 0) and stay registered until then.
        this.recoveryBufferTimer.add(identity, wait);
    }

    /**
     * @return The maximum time we wait to trim a recovery buffer.
     */
    @Override
    public final int getMaximumRecoveryTrimTime() {

        return this.maximumRecoveryTrimTimeMS;
    }

    /**
     * Visit client expired from recovery buffer trim wheel.
     */
    private final ClientTimerWheel.ExpiryCallback<MultiplexerClientState> trimRecoveryBuffer =
        (n, c) -> c.trimRecoveryBuffer(MultiplexerStateImpl.this, n);

}
