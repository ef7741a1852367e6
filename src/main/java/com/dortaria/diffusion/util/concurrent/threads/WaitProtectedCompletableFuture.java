/*
 * A CompletableFuture that refuses to block on FastThreadLocalThread threads. The two get methods
 * and join first check the calling thread. If that thread is one of those and the future is still
 * pending, the future is failed with an unchecked exception, so the call throws at once instead of
 * waiting. Every composition method copies the stage built by CompletableFuture into a new
 * instance of this class through decorate, so derived futures keep the same guard. On other
 * threads the calls block as usual.
 */
package com.dortaria.diffusion.util.concurrent.threads;

import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Subclass of {@link CompletableFuture} which prevents waiting from within a Diffusion thread,
 * which may otherwise cause deadlock.
 *
 *
 * @param <T> the result type returned by the future
 */
@ThreadSafe
@SuppressWarnings("unchecked")
public class WaitProtectedCompletableFuture<T> extends CompletableFuture<T> {

    private static final Logger LOG = I18nLogger.getLogger(WaitProtectedCompletableFuture.class);

    /* ======================================================================
     * Blocking calls...
     */

    @Override
    public T get() throws InterruptedException, ExecutionException {
        // If the guard has failed the future, super.get throws ExecutionException wrapping
        // BlockingCallFromDiffusionThreadException instead of waiting.
        checkBlockingAllowed();
        return super.get();
    }

    @Override
    public T get(long timeout, TimeUnit unit)
    throws InterruptedException, ExecutionException, TimeoutException {

        checkBlockingAllowed();
        return super.get(timeout, unit);
    }

    @Override
    public T join() {
        // join reports the same failure as a CompletionException.
        checkBlockingAllowed();
        return super.join();
    }

    /* ======================================================================
     * Composition and transformation...
     */

    @Override
    public <U> WaitProtectedCompletableFuture<U> thenApply(Function<? super T, ? extends U> fn) {
        // CompletableFuture builds the dependent stage itself, and it is then copied into a
        // guarded future. The unguarded base stage is never handed to the caller.
        return decorate(super.thenApply(fn));
    }

    @Override
    public WaitProtectedCompletableFuture<Void> thenAccept(Consumer<? super T> action) {
        return decorate(super.thenAccept(action));
    }

    @Override
    public WaitProtectedCompletableFuture<Void> thenRun(Runnable action) {
        return decorate(super.thenRun(action));
    }

    @Override
    public <U, V> WaitProtectedCompletableFuture<V> thenCombine(
            CompletionStage<? extends U> other,
            BiFunction<? super T, ? super U, ? extends V> fn) {
        return decorate(super.thenCombine(other, fn));
    }

    @Override
    public <U> WaitProtectedCompletableFuture<Void> thenAcceptBoth(
            CompletionStage<? extends U> other,
            BiConsumer<? super T, ? super U> action) {
        return decorate(super.thenAcceptBoth(other, action));
    }

    @Override
    public WaitProtectedCompletableFuture<Void> runAfterBoth(CompletionStage<?> other, Runnable action) {
        return decorate(super.runAfterBoth(other, action));
    }

    @Override
    public <U> WaitProtectedCompletableFuture<U> applyToEither(
            CompletionStage<? extends T> other,
            Function<? super T, U> fn) {
        return decorate(super.applyToEither(other, fn));
    }

    @Override
    public WaitProtectedCompletableFuture<Void> acceptEither(
            CompletionStage<? extends T> other,
            Consumer<? super T> action) {
        return decorate(super.acceptEither(other, action));
    }

    @Override
    public WaitProtectedCompletableFuture<Void> runAfterEither(
            CompletionStage<?> other,
            Runnable action) {
        return decorate(super.runAfterEither(other, action));
    }

    @Override
    public <U> WaitProtectedCompletableFuture<U> thenCompose(
            Function<? super T, ? extends CompletionStage<U>> fn) {
        return decorate(super.thenCompose(fn));
    }

    @Override
    public WaitProtectedCompletableFuture<T> whenComplete(
            BiConsumer<? super T, ? super Throwable> action) {
        return decorate(super.whenComplete(action));
    }

    @Override
    public <U> WaitProtectedCompletableFuture<U> handle(
            BiFunction<? super T, Throwable, ? extends U> fn) {
        return decorate(super.handle(fn));
    }

    @Override
    public WaitProtectedCompletableFuture<T> exceptionally(Function<Throwable, ? extends T> fn) {
        return decorate(super.exceptionally(fn));
    }

    /* ======================================================================
     * Helper methods...
     */

    private void checkBlockingAllowed() {
        // A future that is already done can never block, so a completed result is returned
        // normally even on FastThreadLocalThread threads.
        if (!isDone()) {
            final Thread thread = Thread.currentThread();
            if (thread instanceof FastThreadLocalThread) {

                final BlockingCallFromDiffusionThreadException e = new BlockingCallFromDiffusionThreadException();
                // The failure is permanent: other waiters and every decorated dependent stage also
                // receive it. completeExceptionally returns false when another thread completed
                // the future first. In that case the real result stands, nothing is logged, and
                // the following get or join returns that result.
                if (completeExceptionally(e)) {
                    if (LOG.isWarnEnabled()) {
                        LOG.warn("COMPLETABLE_FUTURE_BLOCKING_DISALLOWED", e);
                    }
                }
            }
        }
    }

    /**
     * Unchecked, with a fixed message; a new instance is created on each guarded call that finds
     * the future pending.
     */
    private static class BlockingCallFromDiffusionThreadException extends UnsupportedOperationException {

        BlockingCallFromDiffusionThreadException() {
            super("To prevent potential deadlock, get() and join() methods cannot be called from Diffusion-managed threads");
        }
    }

    /**
     * Copies the delegate's outcome into a new guarded future. If the delegate has already
     * completed, whenComplete runs the callback at once on the calling thread, so the result is
     * complete before it is returned. Otherwise the callback runs on whichever thread completes
     * the delegate. A failure is passed on as the same Throwable that whenComplete received.
     */
    private static <U> WaitProtectedCompletableFuture<U> decorate(
        final CompletableFuture<? extends U> delegateResult) {

        final WaitProtectedCompletableFuture<U> result = new WaitProtectedCompletableFuture<>();
        delegateResult.whenComplete((u, e) -> {
            if (e != null) {
                result.completeExceptionally(e);
            }
            else {
                result.complete(u);
            }
        });
        return result;
    }
}
