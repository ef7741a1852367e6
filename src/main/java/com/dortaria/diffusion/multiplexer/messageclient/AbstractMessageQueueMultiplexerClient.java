package com.dortaria.diffusion.multiplexer.messageclient;

import com.dortaria.diffusion.io.nio.MultiplexerExecutor;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessageChannel;
import com.dortaria.diffusion.message.MessageChannelClosedReason;
import com.dortaria.diffusion.message.MessageChannelFeeder;
import com.dortaria.diffusion.message.MessageChannelListener;
import com.dortaria.diffusion.messagequeue.OutboundMessageQueue;
import com.dortaria.diffusion.messagequeue.RecoveryBuffer;
import com.dortaria.diffusion.messagequeue.RecoveryBufferImpl;
import com.dortaria.diffusion.multiplexer.BaseMultiplexerClient;
import com.dortaria.diffusion.multiplexer.Multiplexer;
import com.dortaria.diffusion.multiplexer.MultiplexerEvent;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.multiplexer.diagnostics.SessionFields;
import com.dortaria.diffusion.reports.Record;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.time.SystemTime;

import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * Abstract base class for multiplexer clients that wrap a {@link OutboundMessageQueue} and are registered on a
 * {@link Multiplexer}.
 * <p>
 * All outbound {@linkplain Message messages} are sent via a {@link MessageChannel} on the multiplexer thread.
 * <p>
 * This class is not thread safe.
 *
 * @param <T> The {@link Multiplexer} class that this client must be registered on
 * @param <C> The {@link MessageQueueMultiplexerClientCallbacks} class that this class must use
 */
@NotThreadSafe
public abstract class AbstractMessageQueueMultiplexerClient<
    T extends Multiplexer,
    C extends MessageQueueMultiplexerClientCallbacks>
    extends BaseMultiplexerClient<T>
    implements MessageQueueMultiplexerClient,
               MessageQueueMultiplexerState,
               MessageChannelFeeder {

    private static final Logger LOG = I18nLogger.getLogger(AbstractMessageQueueMultiplexerClient.class);

    /**
     * Read once at class load; changing the system property later has no effect.
     */
    private static final int RECOVERY_BUFFER_INDEX_SIZE =
        Integer.getInteger("diffusion.recoverybuffer.size", 8);

    private final C clientCallbacks;

    @MultiplexerOnly
    private final RecoveryBuffer recoveryBuffer;

    private final OutboundMessageQueue messageQueue;

    @MultiplexerOnly
    private MessageChannel messageChannel;

    /**
     * Constructor
     *
     * @param multiplexer The {@link Multiplexer} to which this client will be registered
     * @param messageQueue The {@link OutboundMessageQueue} to which
     *   {@link #sendMessage(MultiplexerState, Message) sent messages} will be queued for outbound
     *   {@link MessageChannel message channel} dispatch
     * @param recoveryBufferSize The maximum size of the {@link RecoveryBuffer}; a recovery buffer is only kept if
     *   this and the reconnect period are positive
     * @param clientCallbacks The {@link MessageQueueMultiplexerClientCallbacks} to be used for reporting
     *   the reconnect period
     */
    protected AbstractMessageQueueMultiplexerClient(
        T multiplexer,
        OutboundMessageQueue messageQueue,
        int recoveryBufferSize,
        C clientCallbacks) {
        super(multiplexer);
        this.messageQueue = messageQueue;
        this.clientCallbacks = clientCallbacks;
        // Buffering only makes sense if a client may reconnect, so a zero reconnect period or a
        // zero size falls back to the shared empty buffer.
        if (recoveryBufferSize > 0 && clientCallbacks.getReconnectPeriod() > 0) {
            recoveryBuffer = new RecoveryBufferImpl(recoveryBufferSize, RECOVERY_BUFFER_INDEX_SIZE);
        } else {
            recoveryBuffer = RecoveryBuffer.EMPTY_RECOVERY_BUFFER;
        }
    }

    /**
     * Returns the {@link MessageQueueMultiplexerClientCallbacks callbacks} for this
     * {@link MessageQueueMultiplexerClient}.
     *
     * @return Callbacks
     */
    protected final C getClientCallbacks() {
        return clientCallbacks;
    }

    /**
     * Returns the active {@link MessageChannel}, or {@code null} if there is not a current valid channel.
     *
     * @return MessageChannel
     */
    @MultiplexerOnly
    protected final MessageChannel getMessageChannel() {
        return messageChannel;
    }

    @Override
    @MultiplexerOnly
    public OutboundMessageQueue getMessageQueue() {
        return messageQueue;
    }

    /**
     * Returns whether there is currently a {@link MessageChannel} to dispatch outbound messages to, there are
     * messages available in the queue, and the channel is ready to send them.
     *
     * @return is there a message channel ready to send currently queued messages
     */
    @MultiplexerOnly
    private boolean isReadyToProcess() {
        MessageChannel channel = messageChannel;
        return channel != null && messageQueue.hasAvailableMessages() && channel.prepareToSend();
    }

    @Override
    public final void dispatchInNonMultiplexerThread(final Runnable runnable) {
        getMultiplexer().dispatchInNonMultiplexerThread(runnable);
    }

    @Override
    @MultiplexerOnly
    public final boolean process(MultiplexerState multiplexerState, long now) {
        if (!isReadyToProcess()) {
            return false;
        }
        sendMessages(multiplexerState, now);
        // Sending may stop before the queue is drained, for example when the channel cannot take
        // more, so the client reschedules itself instead of waiting for a new message.
        if (isReadyToProcess()) {
            // We still have queued messages to send
            multiplexerState.queueForProcessing(this);
        }
        return true;
    }

    /**
     * Send queued messages.
     * <p>
     * The message channel is checked for availability before calling this
     * method. Subclasses may choose to override this and perform additional processing, but should always delegate to
     * the superclass.
     * @param multiplexerState Multiplexer's state
     * @param now Current time in millis since epoch
     */
    @MultiplexerOnly
    protected void sendMessages(MultiplexerState multiplexerState, long now) {
        MessageChannel mc = messageChannel;
        LOG.trace("Sending messages to {}...", mc);
        mc.sendMessages(multiplexerState, this, now, this);
        // A true result starts a trim timer, so recovery buffer entries are dropped after the trim
        // period rather than growing without limit.
        if (recoveryBuffer.markTime(now)) {
            multiplexerState.trimRecoveryBufferAfter(getTrimPeriod(multiplexerState), this);
        }
    }

    /**
     * Returns the period after which sent messages should be trimmed from the recovery buffer.
     *
     * @param multiplexerState Multiplexer's state
     * @return The lesser of the reconnect period and the maximum recovery trim time, in milliseconds
     */
    private int getTrimPeriod(final MultiplexerState multiplexerState) {
        // The cast is safe because the minimum cannot exceed the maximum recovery trim time, which
        // is an int.
        return (int) Math.min(clientCallbacks.getReconnectPeriod(), multiplexerState.getMaximumRecoveryTrimTime());
    }

    /**
     * Accepts the specified {@link Message} to be queued at the client. If the
     * {@link OutboundMessageQueue message queue} has no capacity for the message, the queued messages are sent
     * first if possible. If the message still cannot be queued and recovery fails, the session is closed.
     * <p>
     * Otherwise, the message is added to the queue to await processing on the multiplexer thread, when the next
     * messages are {@link #sendMessages(MultiplexerState, long) sent}.
     *
     * @param multiplexerState Multiplexer's state
     * @param message The {@link Message} to be queued
     * @return {@code true} if the message could be queued successfully; {@code false} if not currently registered on a
     *   multiplexer, or the queue limit was reached and could not be recovered from
     */
    @Override
    @MultiplexerOnly
    public final boolean sendMessage(MultiplexerState multiplexerState, Message message) {
        if (!isRegistered()) {
            return false;
        }

        final OutboundMessageQueue queue = getMessageQueue();
        // Flushing first may free room, so a burst does not close the session while the channel
        // could still drain the queue.
        sendQueuedMessagesIfFull(multiplexerState, queue, message);
        if (!tryQueue(queue, multiplexerState, message)) {
            closeSessionOnQueueOverflow(multiplexerState, queue, message);
            return false;
        }

        // Register to send messages on the multiplexer thread
        multiplexerState.queueForProcessing(this);
        return true;
    }

    /**
     * If the queue does not have {@link OutboundMessageQueue#hasCapacityFor(Message) capacity} for
     * the given {@link Message}, send the queued messages first if the message channel is ready.
     */
    protected final void sendQueuedMessagesIfFull(
            MultiplexerState multiplexerState,
            OutboundMessageQueue queue,
            Message message) {
        if (!queue.hasCapacityFor(message)) {
            MessageChannel channel = getMessageChannel();
            if (channel != null && channel.prepareToSend()) {
                sendMessages(multiplexerState, SystemTime.currentTimeMillis());
            }
        }
    }

    /**
     * Report the overflow, close the outbound message channel and unregister this client.
     *
     * @param multiplexerState Multiplexer's state
     * @param queue the outbound message queue
     * @param message the message generating the overflow
     */
    protected final void closeSessionOnQueueOverflow(
            MultiplexerState multiplexerState,
            OutboundMessageQueue queue,
            Message message) {
        String report = queue.createSummary();
        if (LOG.isWarnEnabled()) {
            String reason = queue.describeOverflow();
            LOG.warn(
                "QUEUES_MESSAGE_QUEUE_LIMIT_REACHED",
                clientCallbacks,
                message.bodySize(),
                reason,
                report);
        }

        if (messageChannel != null) {
            messageChannel.closeOutbound(
                    MessageChannelClosedReason.MESSAGE_QUEUE_LIMIT_REACHED,
                    this,
                    multiplexerState.getDirectByteBufferPool());
        }
        unregister(multiplexerState);
    }

    /**
     * Attempt to queue the message. If the queue is full, one recovery attempt will be made via
     * {@link #recoverFromOverflow(MultiplexerState, Message)}.
     */
    private boolean tryQueue(OutboundMessageQueue queue, MultiplexerState multiplexerState, Message message) {
        // The recovery hook is tried only on QUEUE_FULL; any other result counts as queued.
        return queue.queue(message) != OutboundMessageQueue.QueueResult.QUEUE_FULL
               || recoverFromOverflow(multiplexerState, message);
    }

    /**
     * Recover from an overflow situation when adding the given {@link Message} to the message queue. The given message
     * was previously rejected (i.e. {@code queue(messageToQueue)} returned {@code QUEUE_FULL}).
     *
     * @param multiplexerState Multiplexer's state
     * @param messageToQueue the message to be queued
     * @return {@code true}, if the message was successfully queued; {@code false} otherwise
     */
    protected boolean recoverFromOverflow(MultiplexerState multiplexerState, Message messageToQueue) {
        // By default no recovery is attempted, so a full queue closes the session.
        return false;
    }

    /**
     * Invoked by the multiplexer to complete client unregistration. Drops the message channel and clears the
     * message queue and recovery buffer.
     */
    @Override
    @MultiplexerOnly
    protected void doUnregister(MultiplexerState multiplexerState) {
        messageChannel = null;
        messageQueue.clear();
        recoveryBuffer.clear();
    }

    /**
     * Returns the next message in the queue, but does not remove it.
     *
     * @return A message or {@code null} if no message is queued
     * @see MessageChannelFeeder#peekMessage()
     */
    @Override
    @MultiplexerOnly
    public final Message peekMessage() {
        return getMessageQueue().peek();
    }

    /**
     * Returns and removes the next message in the queue, keeping it in the recovery buffer and advancing the
     * sequence.
     *
     * @return A message or {@code null} if no message is queued
     * @see MessageChannelFeeder#pollMessage()
     */
    @Override
    @MultiplexerOnly
    public final Message pollMessage() {
        Message removed = messageQueue.poll();
        // Every sent message is kept so that a reconnecting recipient can be replayed it; with the
        // empty buffer this keeps nothing.
        recoveryBuffer.put(removed);
        // The sequence counts polled messages, so it always matches the number sent since the last
        // reset.
        messageQueue.addToSequence(1);
        return removed;
    }

    @Override
    @MultiplexerOnly
    public final void trimRecoveryBuffer(MultiplexerState state, long now) {
        // Trimming is skipped while no output channel is open, so messages stay recoverable during
        // a disconnection.
        MessageChannel channel = messageChannel;
        if (channel != null && channel.isOutputOpen()) {
            int trimPeriod = getTrimPeriod(state);
            // A true result means entries remain, so another trim is scheduled one period later.
            if (recoveryBuffer.flush(now - trimPeriod)) {
                state.trimRecoveryBufferAfter(trimPeriod, this);
            }
        }
    }

    /**
     * Attempts to recover the messages the recipient has not received from the recovery buffer. If this is
     * possible, the recovered messages are placed in the queue ahead of the currently queued messages and the
     * sequence is {@link OutboundMessageQueue#setSequence(int) set} to the given {@code recipientLastSequence}.
     * <p>
     * Otherwise, the loss is reported, the outbound message channel is closed and this client is unregistered.
     *
     * @param multiplexerState Multiplexer's state
     * @param recipientLastSequence The recipient's last known sequence number
     */
    @MultiplexerOnly
    protected final void recoverMessages(MultiplexerState multiplexerState, int recipientLastSequence) {
        int currentSequence = messageQueue.getSequence();
        // The recipient is behind by this many messages; for example, a queue sequence of 120 and
        // a recipient sequence of 115 means 5 sent messages must be replayed from the recovery
        // buffer.
        int missing = currentSequence - recipientLastSequence;
        if (recoveryBuffer.canRecover(missing)) {
            // Copy the pending messages out so the recovered ones can be queued ahead of them,
            // keeping the original send order.
            final List<Message> snapshot = new ArrayList<>(messageQueue.size());
            for (final Message m : messageQueue) {
                snapshot.add(m);
            }
            messageQueue.clear();
            recoveryBuffer.recover(missing, messageQueue::queue);
            for (final Message m : snapshot) {
                messageQueue.queue(m);
            }
            // The sequence advances again as the recovered messages are sent.
            messageQueue.setSequence(recipientLastSequence);
            // The replayed messages are back in the queue and will be put into the buffer again as
            // they are polled, so the old copies are dropped.
            recoveryBuffer.clear();
        } else {
            // We don't have the required messages to recover the session
            int outboundLoss = currentSequence - recoveryBuffer.size() - recipientLastSequence;
            LOG.warn("CLIENTS_RECONNECT_LOST_OUTBOUND_MESSAGES", outboundLoss, this);
            MessageChannel mc = messageChannel;
            if (mc != null) {
                mc.closeOutbound(
                        MessageChannelClosedReason.MESSAGES_LOST,
                        this,
                        multiplexerState.getDirectByteBufferPool());
            }

            unregister(multiplexerState);
        }
    }

    @MultiplexerOnly
    protected final void resetOutboundSequenceAndRecoveryBuffer() {
        recoveryBuffer.clear();
        // Starting from zero means earlier messages can no longer be recovered for a new
        // recipient.
        messageQueue.setSequence(0);
    }

    @Override
    public final int getAvailableSequence() {
        // The oldest recoverable sequence is the newest one minus what is still buffered; with
        // sequence 50 and 10 buffered messages, 41 is the earliest.
        return messageQueue.getSequence() + 1 - recoveryBuffer.size();
    }

    /**
     * Implementation of {@link MultiplexerEvent} interface for closing message channel.
     */
    private final class CloseChannelEvent implements MultiplexerEvent<MultiplexerState> {
        private final CloseCallback closeCallback;

        private CloseChannelEvent(CloseCallback closeCallback) {
            this.closeCallback = closeCallback;
        }

        @Override
        public void handleEvent(MultiplexerState state) {
            final MessageChannel mc = getMessageChannel();
            // With no open output there is nothing to flush, so the callback runs at once.
            if (mc == null || !mc.isOutputOpen()) {
                closeCallback.onClosed(state);
            } else {
                mc.setListener(new MessageChannelListener.NullMessageChannelListener() {
                    @Override
                    public void messageChannelClosed(MessageChannelClosedReason reason, Throwable cause) {
                        // The listener may run outside the event handler, so the callback is
                        // queued back as an event to run on the multiplexer.
                        enqueueEvent(closeCallback::onClosed);
                    }
                });
                mc.closeOutbound(
                        MessageChannelClosedReason.LOCAL_CLOSE_REQUESTED,
                        AbstractMessageQueueMultiplexerClient.this,
                        state.getDirectByteBufferPool());
            }
        }
    }

    @Override
    public void closeMessageChannel(CloseCallback closeCallback) {
        enqueueEvent(new CloseChannelEvent(closeCallback));
    }

    @Override
    public void closeMessageChannelAndUnregister(final Runnable postCloseAction) {
        closeMessageChannel(state -> {
            unregister(state);
            postCloseAction.run();
        });
    }

    @Override
    @MultiplexerOnly
    public final void setMessageChannel(MultiplexerState state, MessageChannel newChannel) {
        messageChannel = newChannel;
        // Messages may have queued while there was no channel; schedule now so they are not left
        // waiting for the next send.
        if (isReadyToProcess()) {
            state.queueForProcessing(this);
        }
    }

    @Override
    public final void executeInMultiplexer(final MultiplexerExecutor.Task task) {
        enqueueEvent(state -> {
            task.execute(state.getDirectByteBufferPool());
            // The task may have queued messages without scheduling this client, so it is scheduled
            // here.
            if (isReadyToProcess()) {
                state.queueForProcessing(this);
            }
        });
    }

    /**
     * {@inheritDoc}
     * <p>
     * This implementation delays sending if fewer bytes than {@code writeThresholdBytes} are queued
     * for sending, and if the {@link OutboundMessageQueue} reports {@link OutboundMessageQueue#canDelaySend()} as true.
     */
    @Override
    public boolean delaySend(final int writeThresholdBytes) {
        final OutboundMessageQueue mq = messageQueue;
        // Delaying is allowed only when little data is pending and the queue itself permits it.
        return mq.bytesQueued() < writeThresholdBytes && mq.canDelaySend();
    }

    /**
     * Returns a string describing this client.
     * <p>
     * The description is generated using the {@link MessageQueueMultiplexerClientCallbacks}.
     *
     * @return The description
     */
    @Override
    public final String toString() {
        return "MultiplexerClient[" + getClientCallbacks() + "]";
    }

    @Override
    @MultiplexerOnly
    public void diagnosticReport(Record<SessionFields> record) {
        super.diagnosticReport(record);

        record.set(SessionFields.DESCRIPTION, clientCallbacks);

        record.set(SessionFields.MQ_SIZE, messageQueue.size());
        record.set(SessionFields.MQ_LARGEST, messageQueue.getLargestSize());
        record.set(SessionFields.MQ_SEQUENCE, messageQueue.getSequence());

        record.set(SessionFields.RECOVERY_BUFFER_SIZE, recoveryBuffer.size());
        record.set(SessionFields.MESSAGE_CHANNEL, messageChannel);
    }
}
