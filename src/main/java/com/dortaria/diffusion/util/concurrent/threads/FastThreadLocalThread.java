package com.dortaria.diffusion.util.concurrent.threads;

import com.dortaria.diffusion.collections.ExpandableArray;

import java.util.function.Supplier;

/**
 * Thread to use with {@link FastThreadLocal} storage mechanism. This class prevents slow lookups through the
 * {@link ThreadLocal} map and stores values in indexed slots held by the thread.
 */
public class FastThreadLocalThread extends Thread {

    /**
     * The array starts empty and grows on demand, since slot numbers can be any index handed out
     * so far.
     */
    private final ExpandableArray<Object> slots = new ExpandableArray<>(0);

    /**
     * @see java.lang.Thread#Thread(Runnable, String)
     */
    public FastThreadLocalThread(Runnable target, String name) {
        super(target, name);
    }

    /**
     * These accessors are package-private so that only FastThreadLocal reads and writes the slots.
     * Each thread keeps its own array, so no locking is done here.
     */
    Object computeIfAbsent(int slot, Supplier<?> supplier) {
        return slots.computeIfAbsent(slot, supplier);
    }

    void set(int slot, Object value) {
        slots.set(slot, value);
    }

    Object getAndSet(int slot, Object newValue) {
        return slots.getAndSet(slot, newValue);
    }
}
