/*
 * Keeps listeners in a copy-on-write list, so each apply loops over a snapshot and listeners added
 * or removed while it runs do not change that loop.
 */
package com.dortaria.diffusion.utils.listener;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.jcip.annotations.ThreadSafe;

/**
 * Thread-safe copy-on-write based listener support.
 *
 */
@ThreadSafe
public final class COWListListenerSupport<T>
        extends AbstractListenerSupport<T> {

    private final List<T> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void add(final T listener) {
        listeners.add(listener);
    }

    @Override
    public void remove(final T listener) {
        // add accepts duplicates, so this repeats until every copy of the listener is gone.
        while (listeners.remove(listener)) {
            // Continue
        }
    }

    @Override
    protected Collection<T> cloneListenerList() {
        return listeners;
    }

    @Override
    public void clear() {
        listeners.clear();
    }
}
