package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.exceptions.DiffusionInterruptedException;
import com.dortaria.diffusion.io.selector.SelectorTask;
import com.dortaria.diffusion.io.selector.UnifiedSelectorParameters;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.util.concurrent.threads.ExecutionPool;
import com.dortaria.diffusion.util.concurrent.threads.FastThreadLocalThread;
import com.dortaria.diffusion.util.concurrent.threads.UncaughtExceptionLogger;
import com.dortaria.diffusion.utils.listener.COWListListenerSupport;
import com.dortaria.diffusion.utils.listener.ListenerSupport;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicReference;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Implementation of {@link UnifiedSelector} that is used to read or write to
 * one or more non-blocking {@link SelectableChannel}s. This is a base class
 * that can be extended (using differing underlying queue implementations)
 * rather than instantiated.
 *
 * @param <Q> Underlying {@link Queue} implementation for
 *          {@link SelectorTask} submission
 */
@ThreadSafe
public abstract class AbstractUnifiedSelector<Q extends Queue<SelectorTask>>
    implements UnifiedSelector {
  private static final Logger LOG = I18nLogger.getLogger(AbstractUnifiedSelector.class);

  private final Selector selector;
  private final UnifiedSelectorParameters parameters;

  /**
   * Lifecycle states of the selector. Requests are only accepted while
   * {@link #RUNNING}; otherwise they are ignored.
   */
  private enum InternalState {
    INITIAL,

    RUNNING,

    STOPPING,

    STOPPED
  }

  /**
   * The state that the selector thread is in. This is updated using atomic
   * compare and set operatiions.
   */
  private final AtomicReference<InternalState> state =
      new AtomicReference<>(InternalState.INITIAL);

  /**
   * Run once on the selector thread, after the state has reached STOPPED.
   */
  private final ListenerSupport<Runnable> exitListeners =
      new COWListListenerSupport<>();
  private final Q requestQueue;
  private final Thread thread;
  private final SelectedKeyProcessor keyProcessor;

  /**
   * Creates a new selector instance.
   *
   * @param name name to be used as the thread name
   * @param queue backing data structure for task queue (must not be {@code
   *          null})
   * @param parameters diffusion parameters to pass to this selector
   */
  protected AbstractUnifiedSelector(String name, Q queue,
      UnifiedSelectorParameters parameters) {
    this.parameters = parameters;
    try {
      // A failure here becomes an unchecked IllegalStateException, and no thread is created.
      this.selector = Selector.open();
    } catch (IOException e) {
      throw new IllegalStateException("Unable to open a new selector", e);
    }
    this.keyProcessor = SelectedKeyProcessorFactory.createKeyProcessor(
        selector,
        parameters.isKeySetOptimisationDisabled());
    this.requestQueue = queue;
    this.thread =
        new FastThreadLocalThread(new SelectorRunnable(), name);
    thread.setUncaughtExceptionHandler(new UncaughtExceptionLogger());
    // Daemon, so a selector left running does not keep the JVM alive.
    thread.setDaemon(true);
  }

  @Override
  public final void start() {
    // The compare-and-set makes start a no-op on a second call or after stopping; calling
    // Thread.start twice would throw IllegalThreadStateException.
    if (changeState(InternalState.INITIAL, InternalState.RUNNING)) {
      thread.start();
    }
  }

  @Override
  public final void stop(long timeoutMillis) {
    // Trigger exit
    LOG.info("IO_NIO_SELECTOR_STOPPING", this);
    try {
      // Closing the selector makes runProcessing exit. The state is not changed here; the selector
      // thread's finally block moves it to STOPPING and then STOPPED.
      selector.close();
    } catch (IOException | NullPointerException e) {
      // in case it fails
      LOG.info("IO_NIO_SELECTOR_CLOSE_SELECTOR_FAILURE", this, e);
    }
    // Only join the thread when not called from the selector thread itself
    if (thread == Thread.currentThread()) {
      // Joining the current thread would block for the whole timeout, since that thread is still
      // alive.
      return;
    }
    // Check to see if it stopped
    final long halfTimeout = timeoutMillis / 2;
    // For example, timeoutMillis 3000 gives two waits of 1500 ms, while timeoutMillis 0 or 1 gives
    // two waits of 10,000 ms.
    final long joinTimeout = halfTimeout == 0 ? 10_000 : halfTimeout;
    if (tryJoin(thread, joinTimeout)) {
      return;
    }
    // Try interrupting it
    thread.interrupt();
    if (tryJoin(thread, joinTimeout)) {
      return;
    }
    // Can't do anything about it
    LOG.error("IO_NIO_SELECTOR_SHUTDOWN_FAILURE", this);
  }

  private static boolean tryJoin(Thread thread, long timeout) {
    try {
      thread.join(timeout);
    } catch (InterruptedException e) {
      throw new DiffusionInterruptedException(e);
    }
    return !thread.isAlive();
  }

  @Override
  public final boolean isRunning() {
    return state.get().equals(InternalState.RUNNING);
  }

  @Override
  public final void request(SelectorTask task) {
    // Requests made before start or after stopping are dropped, with only a debug log and no
    // signal to the caller.
    if (!isRunning()) {
      LOG.debug("{}: ignoring request({}), state is {}", this, task, state);
      return;
    }
    // On the selector thread the task runs inline, because a blocking putRequest here would wait
    // on the only thread that drains the queue.
    if (thread == Thread.currentThread()) {
      processTask(selector, task);
    } else {
      // putRequest is used only when offer fails, which matches its contract.
      if (!requestQueue.offer(task)) {
        try {
          putRequest(requestQueue, task);
        } catch (InterruptedException e) {
          throw new DiffusionInterruptedException(e);
        }
      }
    }
    // Wake up thread if parameter is enabled
    if (parameters.useWakeup()) {
      // Makes a blocked select return so the queued task runs now rather than after the next
      // selection.
      selector.wakeup();
    }
  }

  void addExitListener(Runnable listener) {
    exitListeners.add(listener);
  }

  @Override
  public final void registerForAccept(
      final NIOConnector connector,
      final ServerSocketChannel serverSocketChannel) {
    // The connector is stopped when the selector thread exits.
    addExitListener(() -> connector.stop());
    request(s -> {
      try {
        // Runs on the selector thread, because registering while a select is in progress blocks in
        // standard NIO.
        serverSocketChannel.register(
            s,
            SelectionKey.OP_ACCEPT,
            connector);
      } catch (ClosedChannelException e) {
        // processTask logs this and the selector thread keeps running.
        throw new IllegalStateException(
            "Unable to register server socket channel", e);
      }
    });
  }

  @Override
  public final void registerForInitialRead(
      ExecutionPool inboundThreadPool,
      int bufferCapacity,
      final SelectableChannel channel,
      ReadChannelHandler initialHandler,
      ByteBuffer initialBuffer) {

    final InboundTask task =
        new InboundTask(
            inboundThreadPool,
            bufferCapacity,
            initialHandler,
            initialBuffer);
    final KeyAttachment attachment = new KeyAttachment(task);

    assert initialHandler
        .getChannel() != null : "Handler channel is null: "
            + initialHandler;

    request(s -> {
      LOG.trace("registering {} with selector {}", initialHandler, this);
      // 0 is a shortcut for "none" where ops will be added later
      int interestOps = 0;
      try {
        // The channel must be non-blocking before register, or register throws
        // IllegalBlockingModeException.
        channel.configureBlocking(false);
        channel.register(
            s,
            interestOps,
            attachment);
      } catch (IOException e) {
        LOG.debug("Unable to process registration ", e);
        initialHandler.closeTaskOnError(e);
        return;
      }

      // Now schedule the task, even when no data has been read yet
      task.schedule();
      LOG.trace("dispatched first task for {}", task);
    });
  }

  @Override
  public final void registerForRead(final SelectableChannel channel) {
    request(s -> {
      final SelectionKey key = channel.keyFor(s);
      // A missing or cancelled key is ignored, because setting interestOps on a cancelled key
      // throws CancelledKeyException.
      if ((key != null) && key.isValid()) {
        final int prevOps = key.interestOps();
        // OR-ing keeps any interest bits already set, such as OP_WRITE.
        key.interestOps(prevOps | SelectionKey.OP_READ);
      }
    });
  }

  @Override
  public final void registerForWrite(final SelectableChannel channel,
      final SelectorOpCallback callbacks) {
    request(s -> {
      final SelectionKey key = channel.keyFor(s);
      if ((key != null) && key.isValid()) {
        final int prevOps = key.interestOps();
        // The callback replaces any previous one; KeyAttachment hands it out once.
        key.interestOps(prevOps | SelectionKey.OP_WRITE);
        ((KeyAttachment) key.attachment()).setWriteCallback(callbacks);
      }
    });
  }

  @Override
  public final void cancel(final SelectableChannel channel) {
    request(s -> {
      final SelectionKey key = channel.keyFor(s);
      if (key != null) {
        // Cancelling an already cancelled key does nothing, so no validity check is needed.
        key.cancel();
      }
    });
  }

  /**
   * Returns the number of keys registered with the selector, or 0 if the
   * selector is not running.
   *
   * @return the number of keys on the selector
   */
  public final int keyCount() {
    if (isRunning()) {
      try {
        return selector.keys().size();
      } catch (ClosedSelectorException e) {
        // In the window before the selector knows it was closed
      }
    }
    return 0;
  }

  /**
   * Enqueue the task with the requestQueue as appropriate when queue has
   * reached capacity. This is only ever called when {@link Queue#offer(Object)}
   * returns false.
   *
   * @param queue to put request onto
   * @param task to be enqueued
   * @throws InterruptedException if thread is interrupted
   */
  protected abstract void putRequest(Q queue, SelectorTask task)
      throws InterruptedException;

  /**
   * Selector processing loop.
   *
   * @param queue the request queue (must not be {@code null})
   * @param selector to perform select on
   * @param keyProcessor to process keys for read or write
   * @param parameters diffusion parameters to pass to this selector
   * @throws IOException if selector or task throws
   */
  protected abstract void runProcessing(Q queue, Selector selector,
      SelectedKeyProcessor keyProcessor, UnifiedSelectorParameters parameters)
      throws IOException;

  /** Process tasks waiting on the queue. */
  protected final boolean processTasks(Selector s) {
    // Returns whether any task ran; tasks added while draining are run in the same call.
    SelectorTask element = requestQueue.poll();

    // Early out
    if (element == null) {
      return false;
    }

    while (element != null) {
      processTask(s, element);
      element = requestQueue.poll();
    }

    return true;
  }

  /**
   * Process the tasks waiting and ensure that there is no exception produced
   * that would bring the selection thread down.
   */
  protected final void processTask(Selector s, SelectorTask task) {
    try {
      task.run(s);
    } catch (ClosedSelectorException | DiffusionInterruptedException e) {
      // These end the selector loop and are handled in SelectorRunnable; any other
      // RuntimeException is only logged so one task cannot kill the thread.
      throw e; // fatal errors
    } catch (RuntimeException e) {
      LOG.error("IO_NIO_SELECTOR_TASK_FAILURE", this, e);
    }
  }

  /**
   * Atomically change state, logging a failed transition.
   */
  private boolean changeState(InternalState previous, InternalState next) {
    // A failed transition is only logged and never thrown.
    if (!state.compareAndSet(previous, next)) {
      LOG.debug(
          "{}: Failed to transition from {} to {}; currently {}",
          this,
          previous,
          next,
          state);
      return false;
    }
    LOG.debug(
        "{}: {} -> {}",
        this,
        previous,
        next);
    return true;
  }

  @Override
  public String toString() {
    return thread.getName();
  }

  /** Delegated {@link Runnable} for selector thread. */
  private class SelectorRunnable implements Runnable {
    @Override
    public void run() {
      LOG.debug("Starting selector with parameters {}", parameters);
      try {

        runProcessing(
            requestQueue,
            selector,
            keyProcessor,
            parameters);

      } catch (ClosedSelectorException e) {
        // Selector has performed an exit
        LOG.trace("Selector closed");
      } catch (DiffusionInterruptedException e) {
        // Stopped so just exit at this point
        LOG.debug("Stopping due to interrrupt", e);
      } catch (IOException e) {
        LOG.error("IO_NIO_SELECTOR_THREAD_FAILURE", AbstractUnifiedSelector.this, e);
      } finally {
        // Runs on every exit path. Listeners run after STOPPED, so isRunning is false and new
        // requests are dropped.
        changeState(InternalState.RUNNING, InternalState.STOPPING);
        try {
          selector.close();
        } catch (IOException e) {
          LOG.debug("Failed to close selector", e);
        }
        changeState(InternalState.STOPPING, InternalState.STOPPED);
        exitListeners.apply(Runnable::run);
      }
    }
  }

}
