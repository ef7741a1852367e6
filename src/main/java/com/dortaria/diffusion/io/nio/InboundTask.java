/*
 * Reads bytes from a channel and passes them to the current read handler; each run is queued on an
 * ExecutionPool under the handler's affinity key. The volatile remainder field carries a buffer of
 * unprocessed or partial data from one run to the next. While a run holds the buffer, remainder is
 * set to PROCESSING, and close() swaps that for CLOSING so the running thread returns the buffer
 * to the pool instead of storing it. Handler results choose what happens next: keep reading,
 * switch handler (possibly rescheduling on another thread), wait on an asynchronous resume, or
 * close.
 */
package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.io.ByteSource;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.util.concurrent.threads.ExecutionPool;
import com.dortaria.diffusion.utils.ConfigurationUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.InterruptedByTimeoutException;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * Post select activity for an active connection. Readtask will be scheduled on
 * an {@link ExecutionPool} but only be executed once at a time.
 *
 */
@NotThreadSafe
public final class InboundTask implements Runnable {
  private static final Logger LOG = I18nLogger.getLogger(InboundTask.class);
  /**
   * Zero-capacity sentinels that are compared only by identity with remainder; they never hold
   * data.
   */
  private static final ByteBuffer PROCESSING = ByteBuffer.allocate(0);
  private static final ByteBuffer CLOSING = ByteBuffer.allocate(0);

  private volatile ByteBuffer remainder = null;
  private static final AtomicReferenceFieldUpdater<InboundTask, ByteBuffer> REMAINDER =
      AtomicReferenceFieldUpdater.newUpdater(
          InboundTask.class,
          ByteBuffer.class,
          "remainder");
  private volatile ReadChannelHandler handler;
  /**
   * When false, the next run skips the channel read and first handles the bytes already stored in
   * remainder.
   */
  private volatile boolean readRequired = true;
  private final ExecutionPool inboundThreadPool;
  private final int bufferCapacity;

  public InboundTask(
      ExecutionPool inboundThreadPool,
      int bufferCapacity,
      ReadChannelHandler handler) {
    this(
        inboundThreadPool,
        bufferCapacity,
        handler,
        null);
  }

  /**
   * A non-null initialBuffer becomes the stored remainder and clears readRequired, so the first
   * run hands those bytes to the handler before reading from the channel.
   */
  InboundTask(
      ExecutionPool inboundThreadPool,
      int bufferCapacity,
      ReadChannelHandler handler,
      ByteBuffer initialBuffer) {
    this.inboundThreadPool = inboundThreadPool;
    this.bufferCapacity = bufferCapacity;
    this.handler = handler;
    remainder = initialBuffer;
    readRequired = initialBuffer == null;
  }

  @Override
  public void run() {
    ReadChannelHandler firstHandler = this.handler;
    NetworkChannel channel = firstHandler.getChannel();
    ByteBuffer buffer = reserveBuffer(channel);
    // The flag is captured before it is reset, so a handler switch later in this run can clear it
    // again for the next run.
    boolean read = readRequired;
    // Reads are required on the next run unless a handler switch clears this
    readRequired = true;

    LOG.trace("'{}' entered, buffer={}, readRequired={}, channel={}",
        this,
        buffer,
        read,
        channel);

    if (read) {
      // Buffers for reading must be in fill mode with the limit at capacity; the PARTIAL case
      // restores this for stored buffers.
      assert buffer.limit() == buffer.capacity(): buffer;
      int result;
      try {
        result = channel.read(buffer);
      } catch (IOException e) {
        closeIfOpen(channel, e);
        release(buffer, channel);
        return;
      } catch (Throwable thr) {
        LOG.error("IO_NIO_UNABLE_TO_PROCESS_READ", this, thr);
        channel.close();
        release(buffer, channel);
        return;
      }

      // End of stream: the handler is told first, then the channel is closed and the buffer
      // released.
      if (result == ByteSource.EOS) {
        firstHandler.handleEOF();
        closeIfOpen(channel);
        release(buffer, channel);
        return;
      } else if (result == 0) {
        // No work - something else may be doing it or random ping
        LOG.trace("'{}' read no bytes {}", this, buffer);
        // Position 0 means the buffer holds nothing, so it can go back to the pool; otherwise it
        // still holds partial data from an earlier run, and that data must be kept.
        if (buffer.position() == 0) {
          release(buffer, channel);
        } else {
          // Assume part data read by another draining task
          storeOrRelease(buffer, channel);
        }
        channel.registerForRead();
        return;
      }
      LOG.trace(
          "'{}' after read {}",
          this, buffer);
      buffer.flip();
    }

    // Repeats only after a SWITCH_HANDLER whose affinity key matches; the new handler receives the
    // same buffer without another read.
    do {
      ReadControlSource.ReadControl
          control;

      if (channel.isInputShutdown()) {
        release(buffer, channel);
        return;
      }

      try {
        control = handler.handleInput(buffer);
      } catch (IOException e) {
        closeIfOpen(channel, e);
        release(buffer, channel);
        return;
      } catch (Throwable thr) {
        LOG.error("IO_NIO_UNABLE_TO_PROCESS_READ", this, thr);
        channel.close();
        release(buffer, channel);
        return;
      }
      LOG.trace("'{}' returned {}, buffer={}",
          this, control, buffer);
      switch (control.getAction()) {
      case SWITCH_HANDLER:
        // Peek at the next handler
        ReadChannelHandler nextHandler = control
            .getNextHandler();
        LOG.trace("nextHandler={}", nextHandler);
        Object prevAffinityKey = handler.inboundThreadAffinityKey();
        handler = nextHandler;
        Object nextAffinityKey = nextHandler
            .inboundThreadAffinityKey();
        // Keys are compared by reference. A different key means the new handler must run on
        // another pool thread, so the buffer is stored without a read and the task is rescheduled
        // under the new key. It is not rescheduled if close() has already marked the task CLOSING.
        if (nextAffinityKey != prevAffinityKey) {
          // Move the buffer to the thread for the new affinity key
          readRequired = false;
          storeOrRelease(buffer, channel);
          if (remainder != CLOSING) {
            schedule(nextAffinityKey);
          }
          return;
        }
        channel = nextHandler.getChannel();
        break;
      case SUSPENDED_SWITCH_HANDLER:
        // Keep any unprocessed data so that it is handled when the task is
        // rescheduled with the next handler.
        if (buffer.hasRemaining()) {
          storeOrRelease(buffer, channel);
          readRequired = false;
        } else {
          release(buffer, channel);
        }
        // Any result that is not a ReadChannelHandler, including a failed resume, closes the task.
        // Otherwise the task switches to that handler and is scheduled under its key.
        control.resumeAction().whenComplete((nextHandler2, failed) -> {
          if (nextHandler2 instanceof ReadChannelHandler) {
            ReadChannelHandler rch  = (ReadChannelHandler) nextHandler2;
            LOG.trace("'{}' handleSuspendedSwitchHandler resumed, next handler={}, remainder={}",
                this,
                nextHandler2,
                this.remainder);
            this.handler = rch;
            schedule(rch.inboundThreadAffinityKey());
          } else {
            LOG.trace("'{}' handleSuspendedSwitchHandler cancelled", this);
            close();
          }
        });
        return;
      // The free space is measured from the buffer position. For example, capacity 4096, position
      // 4000 and a minimum read size of 128 leave 96 bytes, which is at most 128, so the data
      // moves into an 8192-byte buffer.
      case PARTIAL:
        // A message part has been read
        if (buffer.capacity() - buffer.position()
            <= channel.minimumReadBufferSize()) {
          // Too little space left for the next read, so grow the buffer
          int newBufferSize = buffer.capacity() * 2;
          if (LOG.isWarnEnabled()) {
            LOG.warn(
                "IO_NIO_MESSAGE_EXCEED_INPUT_BUFFER",
                ConfigurationUtils.byteNumberToSizeConverter(newBufferSize),
                channel);
          }
          ByteBuffer largeBuffer = channel
              .bufferForReading(newBufferSize);
          // The flip limits the copy to the bytes before the old position; the old buffer then
          // goes back to the pool because only the larger one is stored.
          buffer.flip();
          largeBuffer.put(buffer);
          channel.directBufferPool().release(buffer);
          storeOrRelease(largeBuffer, channel);
        } else {
          // Store the remainder of the buffer ready for the next read
          buffer.limit(buffer.capacity());
          storeOrRelease(buffer, channel);
        }
        channel.registerForRead();
        return;
      case COMPLETE:
        warnIfRemaining(buffer);
        release(buffer, channel);
        channel.registerForRead();
        return;
      case SUSPENDED_COMPLETE:
        warnIfRemaining(buffer);
        release(buffer, channel);
        // Reading resumes only after the asynchronous action succeeds; a failure closes the task.
        control.resumeAction().whenComplete((complete, failed) -> {
          if (failed == null) {
            handler.getChannel().registerForRead();
          } else {
            LOG.trace("'{}' handleSuspendComplete cancelled", this);
            close();
          }
        });
        return;
      default:
        // Close the channel
        closeIfOpen(channel);
        release(buffer, channel);
        return;
      }
    } while (channel != null);
  }

  private ByteBuffer reserveBuffer(NetworkChannel channel) {
    // There should only ever one thread able to get here
    ByteBuffer reserved = REMAINDER.getAndSet(this, PROCESSING);
    if (reserved == null) {
      return channel.bufferForReading(bufferCapacity);
    }
    assert reserved != PROCESSING && reserved != CLOSING : "PROCESSING";
    return reserved;
  }

  private void closeIfOpen(NetworkChannel channel, IOException e) {
    if (channel.isOpen()) {
      handler.closeTaskOnError(e);
      LOG.trace("'{}' closed", this, e);
    }
  }

  private void closeIfOpen(NetworkChannel channel) {
    if (channel.isOpen()) {
      handler.closeTask();
      LOG.trace("'{}' closed", this);
    }
  }

  /**
   * Clears remainder whatever it held, whether PROCESSING, CLOSING or the buffer itself.
   */
  private void release(ByteBuffer buffer, NetworkChannel channel) {
    channel.directBufferPool().release(buffer);
    ByteBuffer r = remainder;
    assert r == null || r == buffer || r == PROCESSING || r == CLOSING : r;
    remainder = null;
  }

  /**
   * This method is called from the execution pool thread.
   */
  private void storeOrRelease(ByteBuffer buffer, NetworkChannel channel) {
    // The CAS fails only if close() replaced PROCESSING with CLOSING during this run. In that case
    // the buffer is released, and remainder stays CLOSING.
    if (!REMAINDER.compareAndSet(this, PROCESSING, buffer)) {
      // Closing whilst processing
      channel.directBufferPool().release(buffer);
    }
  }

  private void warnIfRemaining(ByteBuffer buffer) {
    if (buffer.hasRemaining()) {
      LOG.debug(
          "{}: {} left unprocessed bytes in buffer {}",
          this,
          handler,
          buffer);
    }
  }

  public void onConnectionTimeout() {
    ReadChannelHandler h = this.handler;
    // Only connection handlers whose channel is still open are closed on timeout; the timeout
    // exception is passed as the error reason.
    if (h.isConnectionHandler() && h.getChannel().isOpen()) {
      close(new InterruptedByTimeoutException());
    }
  }

  void close() {
    close(null);
  }

  void close(IOException reason) {
    ReadChannelHandler h = this.handler;
    if (h.getChannel().isOpen()) {
      if (reason != null) {
        h.closeTaskOnError(reason);
      } else {
        h.closeTask();
      }
      LOG.trace("'{}' closed'", this);
    }
    // The loop retries if a run changes remainder between the read and the CAS. A PROCESSING value
    // is replaced by CLOSING so that the running thread releases the buffer. A stored buffer is
    // taken by setting remainder to null and is released here.
    do {
      ByteBuffer r = remainder;
      if (r == null || r == CLOSING) {
        // Done
        return;
      } else if (r == PROCESSING) {
        // Racing with inbound thread see if it wins and will release
        if (REMAINDER.compareAndSet(this, r, CLOSING)) {
          return;
        }
      } else {
        if (REMAINDER.compareAndSet(this, r, null)) {
          release(r, h.getChannel());
          return;
        }
      }
    } while (true);
  }

  void schedule() {
    assert handler
        .getChannel() != null : "InboundTask handler channel was null but selector was registered for read";
    // The task runs on the thread chosen for the current handler's affinity key.
    schedule(handler.inboundThreadAffinityKey());
  }

  private void schedule(Object affinityKey) {
    inboundThreadPool.execute(affinityKey, this);
  }

  @Override
  public String toString() {
    return String.format(
        "%s@%x %s", getClass()
        .getSimpleName(), hashCode(), handler);
  }
}
