/*
 * Base for clients of a multiplexer, tracking the identity that the multiplexer's state assigns
 * and a flag recording whether the client is queued for processing. Any thread may call
 * enqueueEvent, which forwards to the multiplexer; registration, unregistration and the processing
 * flag are for the multiplexer thread. The identity moves from INITIAL_ID to an assigned value on
 * register and to UNREGISTERED_ID on unregister, and each step happens at most once.
 */
package com.dortaria.diffusion.multiplexer;

import com.dortaria.diffusion.multiplexer.diagnostics.SessionFields;
import com.dortaria.diffusion.reports.Record;
import com.dortaria.diffusion.threads.MultiplexerOnly;

/**
 * <strong>NB there are methods on this class that can only be called by the multiplexer thread.</strong>
 *
 * @param <T>
 *
 * @see MultiplexerClientState
 */
public abstract class BaseMultiplexerClient<T extends Multiplexer>
        implements MultiplexerClient, MultiplexerClientState {
    private final T multiplexer;

    @MultiplexerOnly
    private int identity = MultiplexerClientState.INITIAL_ID;

    @MultiplexerOnly
    private boolean markedForProcessing;

    /**
     * Constructor.
     */
    protected BaseMultiplexerClient(T multiplexer) {
        this.multiplexer = multiplexer;
    }

    /**
     * @return the multiplexer
     */
    protected final T getMultiplexer() {
        return multiplexer;
    }

    /*
     * MultiplexerClient Methods
     */
    @Override
    public final void enqueueEvent(MultiplexerEvent<?> e) {
        multiplexer.enqueueEvent(e);
    }

    /*
     * MultiplexerClientState methods
     */
    @Override
    @MultiplexerOnly
    public final void register(MultiplexerState state) {
        // Only a fresh client registers, so a repeat call, or one after unregister, does nothing.
        if (identity == MultiplexerClientState.INITIAL_ID) {
            identity = state.register(this);
        }
    }

    @MultiplexerOnly
    protected final boolean isRegistered() {
        // Both sentinels are negative, so this is false before register and after unregister.
        return identity >= 0;
    }

    @Override
    @MultiplexerOnly
    public final void unregister(MultiplexerState state) {
        int oldIdentity = identity;
        if (oldIdentity >= 0) {
            // The identity is cleared before the callbacks run, so a second unregister, even one
            // made from inside doUnregister, does nothing.
            identity = MultiplexerClientState.UNREGISTERED_ID;
            state.unregister(oldIdentity);
            doUnregister(state);
        }
    }

    @Override
    public final int getIdentity() {
        return identity;
    }

    @MultiplexerOnly
    protected void doUnregister(MultiplexerState state) {
        // derived classes should override this if they need to do additional unregistration.
        // this will be called immediately *after* unregister is called on the multiplexer
    }

    @Override
    @MultiplexerOnly
    public final boolean markForProcessing() {
        if (isRegistered()) {
            // True only on the change from unmarked to marked, so the caller queues the client
            // once however often it is marked.
            boolean result = !markedForProcessing;
            markedForProcessing = true;
            return result;
        }

        return false;
    }

    @Override
    @MultiplexerOnly
    public final boolean requiresProcessing() {
        if (isRegistered() && markedForProcessing) {
            // Reading the flag consumes it; an unregistered client reports false and keeps its
            // flag unchanged.
            markedForProcessing = false;
            return true;
        } else {
            return false;
        }
    }

    @Override
    @MultiplexerOnly
    public boolean delaySend(int writeThresholdBytes) {
        return false;
    }

    @Override
    @MultiplexerOnly
    public void trimRecoveryBuffer(MultiplexerState state, long now) {
        // Clients that keep a recovery buffer must override this.
        throw new UnsupportedOperationException(this + " does not support a recovery buffer");
    }

    @Override
    @MultiplexerOnly
    public void diagnosticReport(Record<SessionFields> record) {
        record.set(SessionFields.ID, identity);
        record.set(SessionFields.REQUIRES_PROCESSING, markedForProcessing);
    }
}
