package com.dortaria.diffusion.messagechannel;

import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.io.nio.MultiplexerExecutor;
import com.dortaria.diffusion.io.nio.NonBlockingWritableNetworkChannel;
import com.dortaria.diffusion.io.nio.ReadableNetworkChannel;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessageChannel;
import com.dortaria.diffusion.message.MessageChannelClosedReason;
import com.dortaria.diffusion.message.MessageChannelFeeder;
import com.dortaria.diffusion.message.MessageChannelListener;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.threads.InboundThreadOnly;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.utils.bytebuffer.DirectByteBufferPool;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;
import java.util.function.Consumer;

import org.slf4j.Logger;

/**
 * Base implementation of a message channel contained inside a connection. It is configured with a listener that
 * receives messages and notifications from the channel.
 *
 */
public abstract class MessageChannelImpl implements MessageChannel {

  static final private Logger LOG = I18nLogger.getLogger(MessageChannelImpl.class);

  /**
   * Threshold for issuing a warning about how long messages took to send. Messages over this threshold are logged at
   * WARN level and lower ones at TRACE.
   */
  private static final long MESSAGE_SEND_DELAY_WARN = Long.getLong("diffusion.message.send_delay_warning_ms", 2000);

  protected final MessageChannelMultiplexerClient getMultiplexerClient() {
    return this.multiplexerClient;
  }

  /**
   * Listener that ignores all notifications, used once the real listener has been removed.
   */
  private static final MessageChannelListener NULL_LISTENER =
      new MessageChannelListener.NullMessageChannelListener() {
        @Override
        public String toString() {
          return "NULL_LISTENER";
        }
      };

  private static final int READY_TO_SEND = 0;
  private static final int BUSY = 1;
  private static final int CLOSED = 2;

  private final MessageChannelMultiplexerClient multiplexerClient;
  private final ConnectionInfo connectionInfo;
  private final int outputBufferSize;
  private volatile int outputState = READY_TO_SEND;
  private static final AtomicIntegerFieldUpdater<MessageChannelImpl> OUTPUT_STATE_UPDATER =
      AtomicIntegerFieldUpdater.newUpdater(MessageChannelImpl.class, "outputState");

  private volatile MessageChannelListener listener;

  /**
   * Tracks notifier that will send the closed notification once the outbound side of this channel has been closed.
   */
  private volatile Consumer<MessageChannelListener> closeNotifier;

  /**
   * Constructor.
   *
   * @param connectionInfo information about the connection.
   * @param outputBufferSize the size of the output buffer.
   * @param multiplexerClient multiplexer client for the channel.
   * @param listener the initial listener.
   */
  protected MessageChannelImpl(ConnectionInfo connectionInfo, int outputBufferSize,
      MessageChannelMultiplexerClient multiplexerClient, MessageChannelListener listener) {
    this.connectionInfo = connectionInfo;
    this.outputBufferSize = outputBufferSize;
    this.multiplexerClient = multiplexerClient;
    this.listener = listener;
  }

  @Override
  @MultiplexerOnly
  public final void setReadyToSend() {
    // This only goes from BUSY to READY_TO_SEND, so a CLOSED channel is never reopened. It fails
    // quietly if the channel is in any other state.
    boolean result = OUTPUT_STATE_UPDATER.compareAndSet(this, BUSY, READY_TO_SEND);
    if (LOG.isTraceEnabled()) {
      LOG.trace("{}: setReadyToSend -> {}", this, result);
    }
  }

  @Override
  @MultiplexerOnly
  public final void setBusy() {
    // This only goes from READY_TO_SEND to BUSY. A closed channel stays CLOSED, so a later send
    // sees that the output is shut.
    boolean result = OUTPUT_STATE_UPDATER.compareAndSet(this, READY_TO_SEND, BUSY);
    if (LOG.isTraceEnabled()) {
      LOG.trace("{}: setBusy -> {}", this, result);
    }
  }

  private boolean setClosed() {
    // getAndSet makes closing a one-time event. Only the first caller gets true, so the listener
    // is told about the close exactly once, even when close and onCloseCompleted race.
    boolean result = OUTPUT_STATE_UPDATER.getAndSet(this, CLOSED) != CLOSED;
    if (LOG.isTraceEnabled()) {
      LOG.trace("{}: setClosed -> {}", this, result);
    }
    return result;
  }

  @Override
  @MultiplexerOnly
  public boolean prepareToSend() {
    return outputState == READY_TO_SEND;
  }

  @Override
  @MultiplexerOnly
  public final boolean isOutputOpen() {
    return outputState != CLOSED;
  }

  /**
   * Set the message channel listener.
   *
   * @param listener the new listener.
   */
  @Override
  public void setListener(MessageChannelListener listener) {
    this.listener = listener;
  }

  /**
   * @see com.dortaria.diffusion.message.MessageChannel#removeListener()
   */
  @Override
  public final void removeListener() {
    setListener(NULL_LISTENER);
  }

  /**
   * @return the outputBufferSize
   */
  @MultiplexerOnly
  protected final int getOutputBufferSize() {
    return this.outputBufferSize;
  }

  /**
   * @see com.dortaria.diffusion.message.MessageChannel#getConnectionInfo()
   */
  @Override
  public final ConnectionInfo getConnectionInfo() {
    return connectionInfo;
  }

  /**
   * Close the channel.
   */
  @Override
  public final void close(MessageChannelClosedReason reason, final Throwable cause) {
    LOG.trace("{}: close({})", this, reason, cause);

    // The connections are closed before the listener is notified. The listener is then swapped for
    // NULL_LISTENER so no further callbacks reach the old listener.
    if (setClosed()) {
      forceCloseConnections();

      listener.messageChannelClosed(reason, cause);

      removeListener();
    }
  }

  protected void forceCloseConnections() {
    getChannel().close();
  }

  /**
   * Close the socket for reading. Should only be called in an inbound thread
   *
   * @param readChannel the inbound channel to close
   * @param onComplete the action to run once the close is complete
   */
  @InboundThreadOnly
  protected final void closeInbound(final ReadableNetworkChannel readChannel, final Runnable onComplete) {
    LOG.trace("{}: closeInbound({})", this, readChannel);

    // The close runs as an event in the multiplexer thread, even though this method is called from
    // an inbound thread.
    multiplexerClient.enqueueEvent(state -> readChannel.nonBlockingCloseInbound(multiplexerClient, onComplete));
  }

  /**
   * Records the notifier to send the closed notification with the given reason and cause.
   */
  @Override
  public void onCloseOutbound(final MessageChannelClosedReason reason, final Throwable cause) {
    LOG.trace("'{}': onCloseOutbound({})", this, reason, cause);
    // Only the reason and cause are captured. The listener is read when onCloseCompleted runs, so
    // a listener set in the meantime still receives the close notification.
    closeNotifier = l -> l.messageChannelClosed(reason, cause);
  }

  /**
   * @see com.dortaria.diffusion.message.MessageChannel#onCloseCompleted(com.dortaria.diffusion.message.MessageChannelClosedReason)
   */
  @Override
  public final void onCloseCompleted(MessageChannelClosedReason reason) {
    if (setClosed()) {
      // If outbound close recorded a reason and cause, they take priority. Otherwise the
      // completion reason is used, with a null cause.
      Consumer<MessageChannelListener> notifier = closeNotifier;
      if (notifier != null) {
        notifier.accept(listener);
      } else {
        listener.messageChannelClosed(reason, null);
      }

      removeListener();
    }
  }

  /**
   * @see com.dortaria.diffusion.message.MessageChannel#requestLocalClose()
   */
  @Override
  public void requestLocalClose() {
    close(MessageChannelClosedReason.LOCAL_CLOSE_REQUESTED, null);
  }

  /**
   * @see com.dortaria.diffusion.message.MessageChannel#closeOutbound(com.dortaria.diffusion.message.MessageChannelClosedReason,
   *      com.dortaria.diffusion.io.nio.MultiplexerExecutor,
   *      com.dortaria.diffusion.utils.bytebuffer.DirectByteBufferPool)
   */
  @Override
  @MultiplexerOnly
  public void closeOutbound(MessageChannelClosedReason reason, MultiplexerExecutor multiplexerExecutor,
      DirectByteBufferPool directByteBufferPool) {

    // The close notification is recorded even when the outbound close fails; in that case the
    // exception is stored as the cause.
    getChannel().nonBlockingCloseOutbound(directByteBufferPool, multiplexerExecutor)
        .whenComplete((result, ex) -> onCloseOutbound(reason, ex));
  }

  /**
   * Write a buffer to the channel and then notify the listener. If the send result is ABORT, the outbound side of the
   * channel is closed.
   *
   * @param outputBuffer the buffer to write
   * @param messageCount the number of messages in the buffer
   * @param startTime the time the write started
   * @param partialWriteExecutor the executor for handling partial writes. Multiplexer Thread only.
   */
  @MultiplexerOnly
  protected final void writeBuffer(final MultiplexerState state, final ByteBuffer outputBuffer,
      final MessageChannelFeeder feeder, final MessageChannelListener.SendResult resultType,
      final int messageCount, final int billedMessageCount, final long startTime,
      final MultiplexerExecutor partialWriteExecutor) {
    writeBufferToChannel(getChannel(), state, outputBuffer, feeder,
        resultType, messageCount, billedMessageCount, startTime, partialWriteExecutor);
  }

  @MultiplexerOnly
  protected final void writeBufferToChannel(NonBlockingWritableNetworkChannel channel,
      final MultiplexerState state, final ByteBuffer outputBuffer,
      final MessageChannelFeeder feeder, final MessageChannelListener.SendResult result,
      final int messageCount, final int billedMessageCount, final long startTime,
      final MultiplexerExecutor multiplexerExecutor) {

    // The size is taken before writing, because the write consumes the buffer and remaining()
    // would then be zero.
    final int bytesToWrite = outputBuffer.remaining();
    try {
      if (channel.nonBlockingWriteImmediate(outputBuffer, state.getDirectByteBufferPool())) {
        onWriteComplete(state, result, messageCount, billedMessageCount, bytesToWrite,
            startTime, multiplexerExecutor);

      } else {

        // A partial write finishes asynchronously. Only this delayed path logs the time taken, and
        // a flush failure closes the whole channel.
        channel.flushWhenWriteReady(multiplexerExecutor)
            .whenComplete((flushes, e1) -> {
              if (e1 != null) {
                close(MessageChannelClosedReason.WRITE_ERROR, e1);
              } else {
                onWriteComplete(state, result, messageCount, billedMessageCount, bytesToWrite,
                    startTime, multiplexerExecutor);

                logDelayedWrite(feeder, messageCount, bytesToWrite, startTime);
              }
            });
      }
    } catch (IOException e) {
      close(MessageChannelClosedReason.WRITE_ERROR, e);
    }
  }

  /**
   * Notify the listener of the write complete and manage the state depending on the result
   *
   * @param state for this operation
   * @param result the write result
   * @param messageCount the number of messages written
   * @param bytesWritten the number of bytes written
   * @param startTime the time the write started
   * @param multiplexerExecutor executor for closing the outbound side
   */
  @MultiplexerOnly
  private void onWriteComplete(final MultiplexerState state,
      MessageChannelListener.SendResult result,
      final int messageCount, final int billedMessageCount, final int bytesWritten, final long startTime,
      final MultiplexerExecutor multiplexerExecutor) {
    // The listener is notified before the ABORT check, so it sees the final send even when it asks
    // for the channel to be closed.
    listener.messageSendComplete(state, result, messageCount, billedMessageCount, bytesWritten, startTime);

    if (result == MessageChannelListener.SendResult.ABORT) {
      /* Listener requested that the channel is closed */
      closeOutbound(MessageChannelClosedReason.LOCAL_CLOSE_REQUESTED,
          multiplexerExecutor, state.getDirectByteBufferPool());
    } else {
      // For any result other than ABORT, the subclass hands the channel back to the multiplexer.
      writeBufferComplete();
    }
  }

  /**
   * Log how long a delayed write took, at WARN level if over the threshold, otherwise at TRACE.
   *
   * @param feeder the feeder the messages came from
   * @param messagesSent the number of messages sent
   * @param bytesWritten the number of bytes written
   * @param startTime the time the write started
   */
  private static void logDelayedWrite(MessageChannelFeeder feeder, final int messagesSent, final int bytesWritten,
      final long startTime) {
    // The clock is read only if one of the two log levels would print.
    if (LOG.isWarnEnabled() || LOG.isTraceEnabled()) {
      final long took = SystemTime.currentTimeMillis() - startTime;
      if (took > MESSAGE_SEND_DELAY_WARN && LOG.isWarnEnabled()) {
        LOG.warn("MESSAGE_CHANNEL_SEND_DELAY", messagesSent, bytesWritten, feeder, took);
      } else {
        LOG.trace("MESSAGE_CHANNEL_SEND_DELAY", messagesSent, bytesWritten, feeder, took);
      }
    }
  }

  /**
   * Update state and give thread back to multiplexer. Multiplexer Thread only.
   */
  @MultiplexerOnly
  protected abstract void writeBufferComplete();

  protected abstract NonBlockingWritableNetworkChannel getChannel();

  @Override
  public final boolean isSecure() {
    return getChannel().isSecure();
  }

  /**
   * Get data from the message feeder and send it to the client. Multiplexer Thread Only
   *
   * @param now the current time
   */
  @Override
  @MultiplexerOnly
  public final void sendMessages(final MultiplexerState state, final MessageChannelFeeder feeder,
      final long now, final MultiplexerExecutor partialWriteExecutor) {
    // The channel is marked busy before the feeder is checked. Every path must then end in
    // writeBufferComplete or a close, or the channel stays BUSY.
    setBusy();

    final Message firstMessage = feeder.peekMessage();
    if (firstMessage == null) {
      LOG.trace("Nothing to write");

      // nothing to write
      writeBufferComplete();
      return;
    }

    // remove from feeder.
    removePolled(feeder,
        firstMessage);

    // prepare to send at least the first message
    doSendMessages(state, firstMessage, feeder,
        now, partialWriteExecutor);
  }

  /**
   * @return the listener
   */
  protected final MessageChannelListener getListener() {
    return listener;
  }

  /**
   * @param firstMessage the first message, already removed from the feeder
   * @param df the feeder supplying further messages
   * @param now the current time
   */
  @MultiplexerOnly
  protected abstract void doSendMessages(final MultiplexerState state,
      final Message firstMessage, final MessageChannelFeeder df, final long now,
      final MultiplexerExecutor partialWriteExecutor);

  /**
   * Write the supplied response buffer on this channel.
   *
   * @param buffer the response to write
   * @param directBufferPool the pool of direct buffers
   * @param partialWriteExecutor the executor to handle partial writes
   */
  @Override
  @MultiplexerOnly
  public void writeResponse(ByteBuffer buffer, DirectByteBufferPool directBufferPool,
      MultiplexerExecutor partialWriteExecutor) {
    setBusy();

    // A successful write makes the channel ready to send again. A failed write closes it, which
    // overrides BUSY.
    getChannel().nonBlockingWrite(buffer, directBufferPool, partialWriteExecutor)
        .whenComplete((result, e) -> {
          if (e != null) {
            close(MessageChannelClosedReason.WRITE_ERROR, e);
          } else {
            setReadyToSend();
          }
        });
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + '[' + outputStateToString() + "]:" + getChannel();
  }

  protected final String outputStateToString() {
    switch (outputState) {
      case READY_TO_SEND:
        return "READY_TO_SEND";
      case BUSY:
        return "BUSY";
      // CLOSED is the only state outside the two named cases.
      default:
        return "CLOSED";
    }
  }

  /**
   * Remove the expected message from the feeder and assert that this is the one removed.
   *
   * @param df the feeder
   * @param sm the message expected to be removed
   */
  protected static void removePolled(MessageChannelFeeder df, Message sm) {
    Message polled = df.pollMessage();
    // This check runs only when assertions are enabled. Otherwise the polled message is discarded
    // without being checked.
    assert (polled == sm)
        : "Expected " + sm + ", got " + polled;
  }
}
