package com.dortaria.diffusion.utils.listener;

/**
 * Add, remove and inform listeners.
 *
 * @param <T> Listener type
 *
 */
public interface ListenerSupport<T> {

    /**
     * A one-parameter informer interface.
     *
     * @param <K> a listener type
     * @param <A> a parameter type
     */
    @FunctionalInterface
    interface OneParameterInformer<K, A> {

        /**
         * Inform the specified listener with the specified parameter
         *
         * @param listener the listener to inform
         * @param parameter
         */
        void inform(K listener, A parameter);
    }

    /**
     * A two-parameter informer interface.
     *
     * @param <K> a listener type
     * @param <A> a first parameter type
     * @param <B> a second parameter type
     */
    @FunctionalInterface
    interface TwoParameterInformer<K, A, B> {

        /**
         * Inform the specified listener with the specified parameters
         *
         * @param listener the listener to inform
         * @param parameter1
         * @param parameter2
         */
        void inform(K listener, A parameter1, B parameter2);
    }

    /**
     * A three-parameter informer interface.
     *
     * @param <K> a listener type
     * @param <A> a first parameter type
     * @param <B> a second parameter type
     * @param <C> a third parameter type
     */
    @FunctionalInterface
    interface ThreeParameterInformer<K, A, B, C> {

        /**
         * Inform the specified listener with the specified parameters
         *
         * @param listener the listener to inform
         * @param parameter1
         * @param parameter2
         * @param parameter3
         */
        void inform(K listener, A parameter1, B parameter2, C parameter3);
    }

    /**
     * A no-parameter informer interface.
     *
     * @param <K> a listener type
     */
    @FunctionalInterface
    interface Informer<K> {

        /**
         * Inform the specified listener.
         *
         * @param listener the listener to inform
         */
        void inform(K listener);
    }


    /**
     * Add a listener.
     *
     * @param listener the listener to add
     */
    void add(T listener);

    /**
     * Remove a listener.
     *
     * @param listener the listener to remove
     */
    void remove(T listener);

    /**
     * Clear all listeners.
     */
    void clear();

    /**
     * Non-strict apply of the informer to all listeners.
     * <p>
     * An informer calls a callback method on the listeners. Depending on the type of
     * {@link ListenerSupport} instance, the listeners can potentially be informed in
     * other ways.
     *
     * @param informer the informer to apply
     */
    void apply(Informer<? super T> informer);

    /**
     * Non-strict apply of a one-parameter informer to all listeners.
     *
     * @param informer the informer to apply
     * @param parameter the parameter
     */
    <A> void apply(OneParameterInformer<? super T, A> informer, A parameter);

    /**
     * Non-strict apply of a two-parameter informer to all listeners.
     *
     * @param informer the informer to apply
     * @param parameter1 the first parameter
     * @param parameter2 the second parameter
     */
    <A, B> void apply(TwoParameterInformer<? super T, A, B> informer, A parameter1, B parameter2);

    /**
     * Non-strict apply of a three-parameter informer to all listeners.
     *
     * @param informer the informer to apply
     * @param parameter1 the first parameter
     * @param parameter2 the second parameter
     * @param parameter3 the third parameter
     */
    <A, B, C> void apply(ThreeParameterInformer<? super T, A, B, C> informer, A parameter1, B parameter2, C parameter3);
}
