package com.dortaria.diffusion.util.concurrent.threads;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;

/**
 * An implementation of {@link ThreadFactory } which create a daemon thread.
 *
 */
public final class ThreadFactoryImpl implements ThreadFactory {

    /**
     * One stateless handler is shared by every thread from every factory.
     */
    private static final Thread.UncaughtExceptionHandler UNCAUGHT_HANDLER = new UncaughtExceptionLogger();
    private final String prefix;
    private final AtomicInteger id = new AtomicInteger();
    private final BiFunction<Runnable, String, Thread> threadConstructor;

    /**
     * Creates a new thread factory which will create threads of type {@link FastThreadLocalThread}.
     *
     * @param name prefix for the thread names created until the id
     *
     * @see ThreadFactoryImpl#ThreadFactoryImpl(String, BiFunction)
     * @see FastThreadLocalThread
     */
    public ThreadFactoryImpl(String name) {
        this(name, FastThreadLocalThread::new);
    }

    /**
     * Create a new thread factory that will use the provided thread constructor. Each created thread
     * is given an uncaught exception handler that logs, and is made a daemon.
     *
     * @param name prefix for the thread names created until the id
     * @param threadConstructor creates a thread from the {@link Runnable} and thread name, not {@literal null}
     */
    public ThreadFactoryImpl(String name, BiFunction<Runnable, String, Thread> threadConstructor) {
        this.threadConstructor = threadConstructor;
        // Threads are named like "name Thread_0", "name Thread_1", and so on. Numbering is per
        // factory and starts at zero.
        this.prefix = name + " Thread_";
    }

    @Override
    public Thread newThread(final Runnable r) {
        // The counter is atomic, so threads created at the same time still get different names.
        final Thread thread = this.threadConstructor.apply(r, this.prefix + id.getAndIncrement());
        thread.setUncaughtExceptionHandler(UNCAUGHT_HANDLER);
        // Daemon threads do not keep the JVM alive at exit, so a pool that is never stopped does
        // not block shutdown.
        thread.setDaemon(true);
        return thread;
    }
}
