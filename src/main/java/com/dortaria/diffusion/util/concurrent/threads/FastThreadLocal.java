package com.dortaria.diffusion.util.concurrent.threads;

import java.util.Objects;
import java.util.function.Supplier;

import net.jcip.annotations.ThreadSafe;

/**
 * Called `FastThreadLocal` in contrast to {@link ThreadLocal} which uses expensive weak reference to do matching of threads.
 * Uses slot storage on threads of type {@link FastThreadLocalThread}, and falls back to {@link ThreadLocal} on other threads.
 *
 * @param <T> local type
 */
@ThreadSafe
public final class FastThreadLocal<T> extends ThreadLocal<T> {

    /**
     * Slots are global across all instances, so each new FastThreadLocal takes the next index for
     * the life of the JVM. Slot indexes are never reused.
     */
    private static int nextSlot;

    private static synchronized int allocateSlot() {
        return nextSlot++;
    }

    /**
     * This supplier is shared by the fast path and the ThreadLocal fallback, so both give the same
     * initial value.
     */
    private final Supplier<? extends T> supplier;
    private final int slot = allocateSlot();

    /**
     * @see ThreadLocal#ThreadLocal()
     */
    public FastThreadLocal() {
        this(() -> null);
    }

    /**
     * @see ThreadLocal#withInitial(Supplier)
     */
    public static <T> FastThreadLocal<T> withInitial(Supplier<? extends T> supplier) {
        Objects.requireNonNull(supplier);
        // withInitial rejects a null initial value when it is created. The plain constructor
        // supplies null.
        return new FastThreadLocal<>(() -> checkNotNull(supplier.get()));
    }

    private FastThreadLocal(Supplier<? extends T> supplier) {
        this.supplier = supplier;
    }

    @Override
    protected T initialValue() {
        return supplier.get();
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        final Thread thread = Thread.currentThread();
        // Only FastThreadLocalThread has slot storage. Any other thread falls back to the
        // ThreadLocal map held by the superclass.
        if (thread instanceof FastThreadLocalThread) {

            final FastThreadLocalThread delegate = (FastThreadLocalThread) thread;
            return (T) delegate.computeIfAbsent(slot, supplier);
        }
        return super.get();
    }

    @Override
    public void set(T value) {
        // Null is refused because the slot storage treats null as "no value". A stored null could
        // not be told apart from an empty slot.
        checkNotNull(value);

        final Thread thread = Thread.currentThread();
        if (thread instanceof FastThreadLocalThread) {

            final FastThreadLocalThread delegate = (FastThreadLocalThread) thread;
            delegate.set(slot, value);
        }
        else {
            super.set(value);
        }
    }

    /**
     * Sets the value and returns any previous value.
     *
     * @param value to set
     * @return previous value
     */
    public T getAndSet(T value) {
        checkNotNull(value);

        final Thread thread = Thread.currentThread();
        if (thread instanceof FastThreadLocalThread) {
            final FastThreadLocalThread delegate = (FastThreadLocalThread) thread;
            // No previous value means the initial value is returned
            final T v = (T) delegate.getAndSet(slot, value);
            // An empty slot gives the supplier's value, without storing it in the slot.
            return v == null ? supplier.get() : v;
        }

        // On a plain thread, super.get() may first create and store the initial value, which the
        // set then overwrites.
        final T previous = super.get();
        super.set(value);
        return previous;
    }

    private static <T> T checkNotNull(T value) {
        return Objects.requireNonNull(value, "Null values not supported");
    }

    @Override
    public void remove() {
        final Thread thread = Thread.currentThread();
        // Clearing the slot to null makes the next get() call the supplier again, the same as
        // ThreadLocal.remove.
        if (thread instanceof FastThreadLocalThread) {
            ((FastThreadLocalThread)thread).set(slot, null);
        }
        else {
            super.remove();
        }
    }
}
