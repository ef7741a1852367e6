package com.dortaria.diffusion.util.concurrent.threads;

import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

import org.slf4j.Logger;

/**
 * Factory for creating executors that logs exceptions thrown during task execution.
 * 
 * @see ScheduledThreadPoolExecutor
 */
public final class LoggingExecutorFactory {
    
    private static final Logger LOG = I18nLogger.getLogger(LoggingExecutorFactory.class);
    
    /**
     * A factory method for creating {@link ScheduledThreadPoolExecutor} implementations.
     * 
     * @param logContext information to be prepended to exceptions thrown during execution
     * @param corePoolSize the number of threads in the thread pool
     * @param threadFactory factory for creating threads
     * @return executor
     */
    public ScheduledThreadPoolExecutor newScheduledExecutorService(
        final String logContext, 
        final int corePoolSize, 
        final ThreadFactory threadFactory) {
        
        // Each call returns a new executor, and the caller owns its shutdown.
        return new LoggingScheduledThreadPoolExecutor(logContext, corePoolSize, threadFactory);
    }
    
    /**
     * An implementation of ScheduledThreadPoolExecutor that logs exceptions thrown during execution of a task.
     */
    static final class LoggingScheduledThreadPoolExecutor extends ScheduledThreadPoolExecutor {
        
        /** contextual information to be prepended to exceptions thrown during execution of a submitted task */
        private final String logContext;
        
        LoggingScheduledThreadPoolExecutor(
            final String logContext, 
            final int corePoolSize, 
            final ThreadFactory threadFactory) {

            super(corePoolSize, threadFactory);

            this.logContext = logContext;
        }
        
        @SuppressWarnings("unchecked")
        @Override
        protected void afterExecute(final Runnable r, final Throwable t) {
            super.afterExecute(r, t);

            // Tasks run inside a FutureTask, which catches their exceptions, so t is expected
            // always to be null here. The outcome is read from the future instead.
            assert t == null;
            
            // The cast relies on every task being wrapped as a FutureTask subclass, which
            // ScheduledThreadPoolExecutor does for both submit and schedule.
            final FutureTask<?> f = (FutureTask<?>) r;
            
            try {
                // A periodic task that ran normally is not done, because it is waiting for its
                // next run, so it is skipped. Only failed, cancelled or one-shot tasks are
                // examined.
                if (f.isDone()) {
                   
                    // The task has completed, so this does not block
                    f.get();
                }
            }
            // the task failed with an exception
            catch (final ExecutionException e) {
                if (LOG.isErrorEnabled()) {
                    // The cause is logged, not the wrapping ExecutionException, so the log shows
                    // the task's own failure.
                    final Throwable cause = e.getCause();
                    LOG.error("THREADS_EXECUTOR_TASK_EXCEPTION", logContext, cause);
                }
            }
            // The task was cancelled...
            catch (final CancellationException e) {
                LOG.trace("{}: {} was cancelled", logContext, f);
            }
            // The task was interrupted...
            catch (final InterruptedException e) {
                LOG.debug("{}: {} was interrupted while processing", logContext, f, e);
                // The interrupt flag is restored so the pool thread can see it.
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public String toString() {
            // The prefix shows which executor a log line comes from.
            return logContext + ':' + super.toString();
        }
    }
}
