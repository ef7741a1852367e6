package com.dortaria.diffusion.util.concurrent.threads;

import com.dortaria.diffusion.logs.i18n.I18nLogger;
import org.jctools.queues.MpscBlockingConsumerArrayQueue;

import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Generic queue-based task executor for ensuring serialisation of event
 * processing. Provides {@link FastThreadLocal}
 */
@ThreadSafe
public final class ExecutionPoolImpl implements ExecutionPool {

    private static final Logger LOG = I18nLogger.getLogger(ExecutionPoolImpl.class);

    /**
     * Implement this to handle a thread queue exceeding its limit.
     */
    public interface QueueFullHandler {

        /**
         * The {@code task} failed to offer to the queue because it was full. It is supplied so that it can
         * be processed, or otherwise handled, in the supplier's context.
         *
         * @param task   to run
         * @param queue  full queue
         * @param thread that the task would be executed on
         */
        void handleQueueFull(
            Runnable task,
            BlockingQueue<Runnable> queue,
            Thread thread);
    }

    /**
     * Wrapper for service threads.
     */
    private final class ExecutionThread implements Executor {

        /** Base service thread. */
        private final Thread thread;

        /** Incoming items. */
        private final BlockingQueue<Runnable> queue;

        /** Flag for thread stop. */
        private volatile boolean stopped = false;

        /**
         * The queue is bounded at queueSize. It allows many producers but only this thread as
         * consumer, which is why only process() ever takes from it.
         */
        ExecutionThread(ThreadFactory factory, int queueSize) {
            this.queue = new MpscBlockingConsumerArrayQueue<>(queueSize);
            this.thread = factory.newThread(this::process);
        }

        /**
         * Execute the item on the thread, or submit it to a single consumer
         * queue.
         *
         * @param task item to process
         */
        @Override
        public void execute(Runnable task) {
            // Once stopped, a thread never accepts new work, even if its queue still has room.
            if (stopped) {
                throw new RejectedExecutionException(thread + " stopped");
            }

            // A task submitted from the pool thread itself runs inline. Queuing it would put it
            // behind its caller, and if the queue were full a blocking handler would wait on the
            // very thread that must drain it.
            if (thread == Thread.currentThread()) {
                task.run();
            }
            else if (!queue.offer(task)) {
                // The handler runs on the caller's thread and may block it, as
                // HandleInboundQueueFull does.
                queueFullHandler.handleQueueFull(task, queue, thread);
            }
        }

        void start() {
            thread.start();
        }

        /**
         * The interrupt wakes a thread blocked in take(). Tasks still queued are dropped, not run.
         */
        void stop() {
            stopped = true;
            thread.interrupt();
        }

        /**
         * Tasks run in arrival order on this single thread, which is what keeps tasks for one
         * affinity key in sequence.
         */
        private void process() {
            final BlockingQueue<Runnable> q = queue;
            while (!isStopped()) {
                final Runnable task;
                try {
                    task = q.take();
                }
                catch (final InterruptedException e) {
                    return;
                }
                runTask(task);
            }
        }

        /**
         * Only Exception is caught, so an Error escapes, ends this thread and reaches its uncaught
         * exception handler. After that the queue is never drained again.
         */
        private void runTask(Runnable task) {
            try {
                task.run();
            }
            catch (final Exception e) {
                LOG.error("THREADS_UNCAUGHT_EXCEPTION", this.thread, e);
            }
        }

        /**
         * Checking the interrupt flag as well means a task that interrupts its own thread also
         * ends the loop.
         */
        private boolean isStopped() {
            return this.stopped || this.thread.isInterrupted();
        }
    }

    private final ExecutionThread[] pool;
    private final QueueFullHandler queueFullHandler;

    /**
     * Constructs an executor whose threads are created by a
     * {@link ThreadFactoryImpl} with names prefixed by {@code name}.
     *
     * @param name prefix for thread names
     * @param size number of threads
     * @param queueSize maximum pending queue depth
     * @param queueFullHandler handler for QUEUE_FULL situation
     */
    public ExecutionPoolImpl(
        String name,
        final int size,
        final int queueSize,
        final QueueFullHandler queueFullHandler) {

        this(new ThreadFactoryImpl(name), size, queueSize, queueFullHandler);
    }

    /**
     * @param threadFactory thread factory
     * @param size number of threads
     * @param queueSize maximum pending queue depth
     * @param queueFullHandler handler for QUEUE_FULL situation
     */
    public ExecutionPoolImpl(
        final ThreadFactory threadFactory,
        final int size,
        final int queueSize,
        final QueueFullHandler queueFullHandler) {

        this.queueFullHandler = Objects.requireNonNull(queueFullHandler);
        // At least one thread is needed, or the modulo in execute would divide by zero.
        if (size < 1) {
            throw new IllegalArgumentException("Size: " + size);
        }

        this.pool = new ExecutionThread[size];
        for (int i = 0; i < size; ++i) {
            this.pool[i] = new ExecutionThread(threadFactory, queueSize);
        }
    }

    /**
     * Start all threads in the executor.
     */
    public void start() {
        forEachExecutionThread(ExecutionThread::start);
    }

    /**
     * Stop all threads in the executor.
     */
    public void stop() {
        forEachExecutionThread(ExecutionThread::stop);
    }

    /**
     * Visitor for the threads in the executor. Can be used for e.g.
     * {@link ThreadLocal#set(Object)}. Do not use for enqueueing tasks on individual threads as
     * revealing the {@link Executor} for each thread prevents later changes in implementation, e.g.
     * using a thread affine disruptor.
     *
     * @param consumer invoked with each and the delegate thread
     */
    public void forEachThread(BiConsumer<Executor, Thread> consumer) {
        forEachExecutionThread(et -> consumer.accept(et, et.thread));
    }

    private void forEachExecutionThread(Consumer<ExecutionThread> consumer) {
        for (final ExecutionThread thread : this.pool) {
            consumer.accept(thread);
        }
    }

    /**
     * The same key object always maps to the same thread. Mapping uses identity, not equals, so
     * two equal but distinct keys may go to different threads. Math.abs is taken after the modulo,
     * so a negative hash still gives an index in range, for example -7 % 4 = -3, giving 3. A null
     * key hashes to 0 and goes to thread 0.
     */
    @Override
    public void execute(Object affinityKey, Runnable task) {
        final int tid = Math.abs(System.identityHashCode(affinityKey) % this.pool.length);
        this.pool[tid].execute(Objects.requireNonNull(task));
    }
}
