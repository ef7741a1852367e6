package com.dortaria.diffusion.utils.listener;

import java.util.Collection;

/**
 * Abstract implementation of listener support that clones its listeners before any
 * {@link ListenerSupport.Informer}s are applied.
 *
 * @param <T> the listener type
 *
 */
public abstract class AbstractListenerSupport<T> implements ListenerSupport<T> {

    /**
     * Clones the listener list.
     *
     * @return a collection of the listeners to inform
     */
    protected abstract Collection<T> cloneListenerList();


    /**
     * Each apply iterates over whatever cloneListenerList returns. A listener added or removed
     * during notification affects only later calls, as long as the subclass returns a snapshot.
     */
    @Override
    public final void apply(
        final Informer<? super T> informer) {

        // Listeners are taken fresh on every call, so subclasses decide how consistent the view
        // is. An informer that throws stops the remaining listeners from being informed.
        final Collection<T> list = cloneListenerList();
        for (final T listener : list) {
            informer.inform(listener);
        }
    }

    @Override
    public final <A> void apply(
        final OneParameterInformer<? super T, A> informer,
        final A parameter) {

        for (final T listener : cloneListenerList()) {
            informer.inform(listener, parameter);
        }
    }

    @Override
    public final <A, B> void apply(
        final TwoParameterInformer<? super T, A, B> informer,
        final A parameter1,
        final B parameter2) {

        for (final T listener : cloneListenerList()) {
            informer.inform(listener, parameter1, parameter2);
        }
    }

    @Override
    public final <A, B, C> void apply(
        final ThreeParameterInformer<? super T, A, B, C> informer,
        final A parameter1,
        final B parameter2,
        final C parameter3) {

        for (final T listener : cloneListenerList()) {
            informer.inform(listener, parameter1, parameter2, parameter3);
        }
    }
}
