/*
 * Guards a single network channel behind an atomically swapped immutable snapshot of a state code
 * and its channel, so that at most one creation attempt runs at a time. connect() moves CLOSED to
 * OPENING and hands a NetworkChannelCreator to a non-multiplexer thread. When the resulting future
 * completes, the state becomes OPEN and the channel is registered for its first read; a failure
 * sets FAILED. close() and completeClose() step an open channel through CLOSING to CLOSED, while
 * shutdown() and fail() also close the channel itself. Callers of close() and shutdown() rely on
 * some other thread finishing an in-progress open, because both spin until the state leaves
 * OPENING.
 */
package com.dortaria.diffusion.comms.http;

import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.messagechannel.MessageChannelMultiplexerClient;
import com.dortaria.diffusion.threads.MultiplexerOnly;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Holds methods for creating a multiplexed channel while preventing concurrent
 * creation attempts.
 *
 */
public class MultiplexerChannelCreator {

    /**
     * Each transition replaces the whole object, so a single compare-and-set on the reference
     * changes the state code and the channel together, and a reader that takes one snapshot sees a
     * consistent pair.
     */
    @Immutable
    private static final class State {
        /**
         * Only these five codes are ever created here. The FAILED and CLOSED constants below carry
         * no channel, while states built during transitions keep the previous channel so it can
         * still be closed or returned later.
         */
        private static final int CLOSED = 0;             // no one using channel
        private static final int OPENING = 1;            // being opened
        private static final int OPEN = 2;               // open and idle
        private static final int CLOSING = 3;            // channel wants to be closed
        private static final int FAILED = 4;             // channel has failed

        private final int state;
        private final NetworkChannel channel;

        private State(int state) {
            this(state, null);
        }

        private State(int state, NetworkChannel channel) {
            this.state = state;
            this.channel = channel;
        }

        /**
         * The channel is printed only for CLOSED, CLOSING and OPEN. OPENING and FAILED print just
         * the code, even when a channel is held.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            switch (state) {
                case CLOSED:
                    sb.append("[CLOSED]").append(": ").append(channel);
                    break;
                case OPENING:
                    sb.append("[OPENING]");
                    break;
                case CLOSING:
                    sb.append("[CLOSING]").append(": ").append(channel);
                    break;
                case FAILED:
                    sb.append("[FAILED]");
                    break;
                case OPEN:
                    sb.append("[OPEN]").append(": ").append(channel);
                    break;
                default:
                    sb.append("[UNKNOWN]");
                    break;
            }
            return sb.toString();
        }
    }

    private static final Logger LOG = I18nLogger.getLogger(MultiplexerChannelCreator.class);

    private static final AtomicReferenceFieldUpdater<MultiplexerChannelCreator, State> STATE_UPDATER =
        AtomicReferenceFieldUpdater.newUpdater(MultiplexerChannelCreator.class, State.class, "state");

    /**
     * This shared instance is the initial state. setNetworkChannel compares against it by
     * identity.
     */
    private static final State CLOSED = new State(State.CLOSED);
    private static final State FAILED = new State(State.FAILED);


    private final ChannelCreationConfiguration configuration;
    /**
     * Callers read this field once into a local before inspecting it, so the code and the channel
     * come from the same snapshot.
     */
    private volatile State state = CLOSED;
    private final MessageChannelMultiplexerClient executor;

    /**
     * Constructor
     *
     * @param config {@code ChannelCreationConfiguration}
     * @param executor {@code MessageChannelMultiplexerClient}
     */
    MultiplexerChannelCreator(ChannelCreationConfiguration config, final MessageChannelMultiplexerClient executor) {
        this.configuration = config;
        this.executor = executor;
    }

    /**
     * Sets a channel that is already open and connected.
     *
     * @param networkChannel the open channel
     * @return true if this was able to be set.
     */
    public boolean setNetworkChannel(NetworkChannel networkChannel) {
        // This check runs only when assertions are enabled. Otherwise a closed channel is
        // accepted.
        assert networkChannel.isOpen() : "NetworkChannel provided was closed";
        State newChannelState = new State(State.OPEN, networkChannel);
        // The compare is by reference against the shared CLOSED constant. It succeeds only while
        // the state is still that initial instance, not a CLOSED state built later by
        // completeClose or shutdown, so a channel can be installed here only before any other
        // transition.
        return STATE_UPDATER.compareAndSet(this, CLOSED, newChannelState);
    }

    /*
     * Tries to open a channel if not already.
     */
    @MultiplexerOnly
    public CompletableFuture<NetworkChannel> connect() {
        State current = this.state;
        // The opening state keeps any previous channel, so getChannel returns it rather than
        // throwing while a new open is in progress after a close.
        final State openingState = new State(State.OPENING, current.channel);
        // The state-code check and the compare-and-set together let only one caller start a
        // creation. A concurrent caller that loses the race falls through to the completed future
        // below.
        if (current.state == State.CLOSED
            && STATE_UPDATER.compareAndSet(this, current, openingState)) {
            final CompletableFuture<NetworkChannel> channelCreation = new CompletableFuture<>();
            final NetworkChannelCreator registrar =
                new NetworkChannelCreator(configuration.getNetworkChannelFactory(),
                    configuration.getServerDetails(), configuration.getNetworkContext(), channelCreation);
            // The blocking connect runs on another thread. The registrar completes channelCreation
            // with the new channel or with its ConnectionException.
            executor.dispatchInNonMultiplexerThread(registrar);
            channelCreation.exceptionally(f -> {
                // This overwrites whatever the state is at that moment with the shared FAILED
                // constant, which holds no channel.
                STATE_UPDATER.set(this, FAILED);
                return null;
            });
            return channelCreation.thenApply(nc -> {
                LOG.debug("resolve({}): {}", nc, this);
                // check that state was opening
                final State openState = new State(State.OPEN, nc);
                // The compare is against the exact OPENING instance created above. If fail or any
                // other transition replaced it meanwhile, the fresh channel is closed and the
                // returned future fails instead of publishing it.
                if (!STATE_UPDATER.compareAndSet(this, openingState, openState)) {
                    nc.close();
                    throw new IllegalStateException("Could not transition from OPENING to OPEN");
                }
                // Reading starts only after the state is OPEN, so the initial handler never runs
                // for a channel this object has not recorded.
                registerForInitialRead(nc);
                return nc;
            });
        }
        // Any state other than CLOSED, or a lost race, gives back the current channel as it is.
        // For example, OPEN with channel c yields a future already holding c, while FAILED yields
        // a future holding null.
        return CompletableFuture.completedFuture(current.channel);
    }

    private void registerForInitialRead(NetworkChannel networkChannel) {
        // The channel is registered with the configured execution pool, read-buffer size and
        // initial handler, and with no attachment.
        configuration.getNetworkContext().getSelector().registerForInitialRead(
            configuration.getExecutionPool(),
            configuration.getServerDetails().getInputBufferSize(),
            networkChannel.getSocketChannel(),
            configuration.getInitialHandler(),
            null/*attachment*/);
    }

    public boolean isConnectionPending() {
        return state.state == State.OPENING;
    }

    public boolean isConnected() {
        return state.state == State.OPEN;
    }

    public boolean isConnectedOutbound() {
        final State current = this.state;
        // Open but with output shut down counts as not connected outbound.
        return current.state == State.OPEN && !current.channel.isOutputShutdown();
    }

    public boolean isFailed() {
        return state.state == State.FAILED;
    }

    // Waits while opening, then moves an open channel to closing.
    public void close() {
        LOG.debug("close(): {}", this);
        State current = this.state;
        // This busy-waits on the volatile field until the pending open resolves to OPEN, FAILED or
        // anything else.
        while (current.state == State.OPENING) {
            current = this.state;
        }
        if (current.state == State.OPEN) {
            final State newState = new State(State.CLOSING, current.channel);
            // There is a single attempt. If another thread changed the state since the read,
            // nothing happens and no error is reported.
            STATE_UPDATER.compareAndSet(this, current, newState);
        }
    }

    // Moves a closing channel to closed.
    public void completeClose() {
        LOG.debug("completeClose(): {}", this);
        // Only CLOSING moves to CLOSED. The channel is kept in the new state so getChannelToClose
        // can still return it.
        final State current = this.state;
        if (current.state == State.CLOSING) {
            final State newState = new State(State.CLOSED, current.channel);
            STATE_UPDATER.compareAndSet(this, current, newState);
        }
    }

    // Moves an open or closing channel to closed and closes the channel.
    public final void shutdown() {
        State current = this.state;
        // wait while opening
        while (current.state == State.OPENING) {
            current = this.state;
        }
        // OPENING is never seen here because of the wait above. CLOSED and FAILED are left
        // untouched, and no channel is closed for them.
        if (current.state == State.OPEN || current.state == State.CLOSING) {
            State newState = new State(State.CLOSED, current.channel);

            // On contention the loop retries with the latest snapshot, so the channel closed
            // afterwards is the one held at the moment of the successful swap.
            while (!STATE_UPDATER.compareAndSet(this, current, newState)) {
                current = this.state;
                newState = new State(State.CLOSED, current.channel);
            }
            if (current.channel != null) {
                current.channel.close();
            }
        }
    }

    // Marks as failed and closes any channel.
    public final void fail() {
        State current = this.state;
        // This applies from any state, including CLOSED. The retry loop guarantees the swap
        // eventually succeeds, and the channel is carried into the FAILED state.
        State newState = new State(State.FAILED, current.channel);
        while (!STATE_UPDATER.compareAndSet(this, current, newState)) {
            current = this.state;
            newState = new State(State.FAILED, current.channel);
        }
        if (current.channel != null) {
            // The channel closed is the one held by the state that was replaced, even if that
            // state was already CLOSED.
            current.channel.close();
        }
    }

    public NetworkChannel getChannel() {
        final State current = this.state;
        // This throws only for an OPENING state with no channel, that is, an open in progress with
        // nothing from an earlier connection. In every other case the held channel, possibly null,
        // is returned.
        if (current.state == State.OPENING && current.channel == null) {
            throw new IllegalStateException("Channel should not be null but state is "
                + current + " for " + current.channel + " " + this);
        }
        return current.channel;
    }

    public NetworkChannel getChannelToClose() {
        final State current = this.state;
        // Outside CLOSING and CLOSED this returns null, so an open or opening channel is never
        // handed out for closing.
        if (current.state == State.CLOSING || current.state == State.CLOSED) {
            return current.channel;
        }
        return null;
    }

    @Override
    public String toString() {
        return super.toString() + ":" + state;
    }
}
