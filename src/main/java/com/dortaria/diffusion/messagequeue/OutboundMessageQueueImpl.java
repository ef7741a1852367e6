package com.dortaria.diffusion.messagequeue;

import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.utils.unsafe.UnsafeAccess;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import org.slf4j.Logger;

/**
 * A message queue.
 *
 * <h2>Stats</h2>
 *
 * <p>The {@link #bytesQueued} field is only updated in the Multiplexer thread. Readers on other threads may
 * see a stale value.
 *
 * <h2>Sequence numbers</h2>
 *
 * <p>A helper method {@link #addToSequence(int)} performs the increment.
 *
 * <h2>Other multiplexer-only fields</h2>
 *
 * These fields may safely be vanilla fields / not volatile since they are only mutated via
 * the Multiplexer thread.
 *
 */
@MultiplexerOnly
public class OutboundMessageQueueImpl implements OutboundMessageQueue {
    private static final Logger LOG = I18nLogger.getLogger(OutboundMessageQueueImpl.class);
    private static final boolean IS_TRACE_LOGGING = LOG.isTraceEnabled();

    /** The queue itself */
    private final Queue<Message> messageQueue;
    /** Immutable configuration. */
    @MultiplexerOnly
    private OutboundQueueConfiguration configuration;

    /** The current size of the queue */
    private volatile int queueSize;
    private static final long QUEUE_SIZE_OFFSET;
    static {
        try {
            // Startup fails if the queueSize field is renamed, because its offset is looked up by
            // name.
            QUEUE_SIZE_OFFSET = UnsafeAccess.UNSAFE.objectFieldOffset(
                OutboundMessageQueueImpl.class.getDeclaredField("queueSize"));
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }
    /** Largest size the queue has reached */
    private volatile int largestQueueSize = 0;
    private static final AtomicIntegerFieldUpdater<OutboundMessageQueueImpl> LARGEST_QUEUE_SIZE_UPDATER =
        AtomicIntegerFieldUpdater.newUpdater(OutboundMessageQueueImpl.class, "largestQueueSize");
    /** The queue sequence. */
    private volatile int sequence = 0;
    private static final AtomicIntegerFieldUpdater<OutboundMessageQueueImpl> SEQUENCE_UPDATER
        = AtomicIntegerFieldUpdater.newUpdater(OutboundMessageQueueImpl.class, "sequence");
    /** The maximum size of the queue */
    private volatile int maximumQueueSize = 0;

    @MultiplexerOnly
    private long bytesQueued;

    /**
     * Constructor.
     *
     * @param configuration not null
     * @param queue backing queue to use
     */
    public OutboundMessageQueueImpl(OutboundQueueConfiguration configuration, Queue<Message> queue) {
        messageQueue = queue;
        // maximumQueueSize is set here, so a queue is never without a limit.
        reconfigure(configuration);
    }

    // -- SIZES AND THRESHOLDS --

    @Override
    public final int size() {
        return queueSize;
    }

    @Override
    public final int getLargestSize() {
        return largestQueueSize;
    }

    @Override
    public final int getMaximumSize() {
        return maximumQueueSize;
    }

    @Override
    public final int getSequence() {
        return sequence;
    }

    @Override
    public final void setSequence(int s) {
        // This is an ordered write with no read-modify-write, safe only because a single
        // multiplexer thread writes.
        SEQUENCE_UPDATER.lazySet(this, s);
    }

    /**
     * Increment the sequence number by {@code numberOfMessages}.
     * @param numberOfMessages to add to the sequence number
     */
    @Override
    public final void addToSequence(int numberOfMessages) {
        // Not atomic: it reads then writes, relying on the multiplexer being the only writer.
        // Integer overflow wraps silently.
        setSequence(sequence + numberOfMessages);
    }

    // -- CONFIGURATION --

    /**
     * Reconfigure via a new immutable configuration instance.
     * @param newConfiguration not null
     */
    @Override
    public final void reconfigure(OutboundQueueConfiguration newConfiguration) {
        configuration = newConfiguration;
        maximumQueueSize = newConfiguration.getMaximumQueueSize();
    }

    @Override
    public final OutboundQueueConfiguration getConfiguration() {
        return configuration;
    }

    // -- QUEUE ACCESS --

    @Override
    public final boolean hasCapacityFor(Message msg) {
        OutboundQueueConfiguration c = configuration; // Getter - guard against config change
        // Both limits must pass: the count must be strictly below the maximum and the bytes must
        // fit after adding this body, for example 100 queued plus 50 fits a limit of 150.
        return this.lpQueueSize() < c.getMaximumQueueSize() &&
            hasCapacityForBytes(c, msg.bodySize());
    }

    // allow sub-classes to check capacity with different input for bytes
    protected boolean hasCapacityForBytes(OutboundQueueConfiguration c, long deltaBytes) {
        // The byte limit is inclusive, so with a limit of 0 only empty bodies fit.
        return this.bytesQueued + deltaBytes <= c.getMaximumQueuedBytes();
    }

    @Override
    public final boolean hasAvailableMessages() {
        return this.lpQueueSize() != 0;
    }

    @Override
    public void clear() {
        messageQueue.clear();
        // Size and bytes are reset separately; other threads may briefly see one reset and not the
        // other.
        this.soCurrentSize(0);
        this.bytesQueued = 0;
    }

    @Override
    public final Iterator<Message> iterator() {
        return messageQueue.iterator();
    }

    @Override
    public final Message poll() {
        // Going by the counter rather than the deque lets an empty queue return null without
        // touching the deque.
        final int oldSize = lpQueueSize();
        if (oldSize == 0) {
            return null;
        }
        final Message message = messageQueue.poll();
        // The byte count drops by the same body size that was added when the message was queued,
        // keeping the total balanced.
        this.queueIsSmaller(oldSize - 1, message, message.bodySize());
        return message;
    }

    // allow sub-classes to maintain additional state
    protected void queueIsSmaller(int newSize, Message message, int messageSize) {
        this.soCurrentSize(newSize);
        this.bytesQueued -= messageSize;
    }

    @Override
    public final Message peek() {
        return messageQueue.peek();
    }

    private void trace(String what, Message message) {
        // check the cached flag first to avoid querying the logger
        if (IS_TRACE_LOGGING && LOG.isTraceEnabled()) {
            LOG.trace("{} {}: {} ({})", this, lpQueueSize(), what, message);
        }
    }

    @Override
    public final QueueResult queue(Message message) {
        // The message is added before the limits are checked, so it stays queued even when
        // QUEUE_FULL is returned.
        messageQueue.add(message);
        trace("queued", message);
        OutboundQueueConfiguration c = configuration;
        int newSize = lpQueueSize() + 1;
        int reportedSize = message.bodySize();
        // Overflow = too many messages OR too many bytes.
        QueueResult result = (newSize <= c.getMaximumQueueSize() && hasCapacityForBytes(c, reportedSize))
            ? QueueResult.ACCEPTED
            : QueueResult.QUEUE_FULL;
        // Counters are updated whatever the result, so size and bytes always match what the deque
        // holds.
        queueIsLarger(newSize, message, reportedSize);
        return result;
    }

    // allow sub-classes to maintain additional state
    // For this class all we care about are the bytes and size
    protected void queueIsLarger(int newQueueSize, Message message, int messageSize) {
        this.setSize(newQueueSize, messageSize);
    }

    // for sub-classes
    protected final void setSize(int totalMessages, long deltaBytes) {
        // Bytes are updated before the size is published, so a reader that sees the new size also
        // sees the larger byte total.
        this.bytesQueued += deltaBytes;
        this.soCurrentSize(totalMessages);
        // Track the peak size
        if (largestQueueSize < totalMessages) {
            this.soLargestSize(totalMessages);
        }
    }

    // -- fast field access

    protected final int lpQueueSize() {
        // A plain read of the volatile field, only valid on the writing multiplexer thread.
        return UnsafeAccess.UNSAFE.getInt(this, QUEUE_SIZE_OFFSET);
    }

    private void soCurrentSize(int newSize) {
        // An ordered store: cheaper than a volatile write, and other threads may see the new size
        // late.
        UnsafeAccess.UNSAFE.putOrderedInt(this, QUEUE_SIZE_OFFSET, newSize);
    }

    private void soLargestSize(int newSize) {
        LARGEST_QUEUE_SIZE_UPDATER.lazySet(this, newSize);
    }

    @Override
    public String describeOverflow() {
        String type;
        // If the count has reached its limit the overflow is put down to messages, otherwise to
        // bytes.
        if (queueSize >= maximumQueueSize) {
            type = " outbound message";
        } else {
            type = "outbound byte";
        }
        return type;
    }

    @Override
    public String createSummary() {
        return new StringBuilder(240)
            .append(this).append(" size=").append(queueSize)
            .append(" peak=").append(largestQueueSize)
            .append(" maxSize=").append(maximumQueueSize)
            .append(" sequence=").append(sequence)
            .append(" bytesQueued=").append(bytesQueued)
            .append(" maxBytesQueued=").append(configuration.getMaximumQueuedBytes())
            .toString();
    }

    /**
     * @return {@link #bytesQueued}
     */
    @Override
    public final long bytesQueued() {
        return this.bytesQueued;
    }

    @Override
    public boolean canDelaySend() {
        return false;
    }

    protected final Queue<Message> getMessageQueue() {
        return messageQueue;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '/' + messageQueue.getClass().getSimpleName();
    }
}
