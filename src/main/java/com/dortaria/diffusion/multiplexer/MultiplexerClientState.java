package com.dortaria.diffusion.multiplexer;

import com.dortaria.diffusion.multiplexer.diagnostics.SessionFields;
import com.dortaria.diffusion.reports.Record;
import com.dortaria.diffusion.threads.MultiplexerOnly;

import net.jcip.annotations.NotThreadSafe;

/**
 * <strong>NB this is all multiplexer thread only methods.</strong>
 */
@NotThreadSafe
@MultiplexerOnly
public interface MultiplexerClientState {
    /**
     * Identity before register. Valid identities are never negative, so it can be told apart from
     * any assigned one.
     */
    int INITIAL_ID = -1;
    /**
     * Identity after unregister. Because it differs from INITIAL_ID, BaseMultiplexerClient refuses
     * to register again, and being negative it also fails isRegistered, so the client is never
     * marked for processing.
     */
    int UNREGISTERED_ID = -2;

    /**
     * This should only ever be called once.
     *
     * <p>Immediately calls {@link MultiplexerState#register(MultiplexerClientState)} and records the returned identity
     * for use in all future requests of the multplexer.
     *
     * @param state the multiplexer state to use.
     */
    void register(MultiplexerState state);

    /**
     * This can only be called once. Subsequent calls are no-ops.
     *
     * <p>Immediately calls {@link MultiplexerState#unregister(int)}.
     *
     * <p>Note that this may not completely cleanup the state of a client.
     *
     * @param state
     */
    void unregister(MultiplexerState state);

    /**
     * @return the client identity assigned by the multiplexer.
     */
    int getIdentity();

    /**
     * In general a client will typically be marked for processing as a result of an event being added to its
     * queue.
     *
     * <p>It is a bug for a client to be in the 'requiresProcessing' state and have no events.</p>
     *
     * @return {@code true} if the client was previously not marked for processing.
     */
    boolean markForProcessing();

    /**
     * If the client has requiresProcessing.
     *
     * <p>If the client has been unregistered this method should always return false.</p>
     *
     * @return true if the client was marked for processing.
     */
    boolean requiresProcessing();

    /**
     * Process messages.
     *
     * @param state
     * @param now the current time.
     * @return true if the client needs reprocessing.
     */
    boolean process(MultiplexerState state, long now);

    /**
     * Tell's the multiplexer whether this client should delay sending data.
     *
     * @return true if sending should be delayed.
     */
    boolean delaySend(int writeThresholdBytes);

    /**
     * Notifies the client that it can trim it's recovery buffer as long as the
     * messages are older than the specified maximum age.
     *
     * @param state
     * @param maximumAge maximum age
     */
    void trimRecoveryBuffer(MultiplexerState state, long maximumAge);

    /**
     * Dump useful debug information.
     */
    void diagnosticReport(Record<SessionFields> record);
}
