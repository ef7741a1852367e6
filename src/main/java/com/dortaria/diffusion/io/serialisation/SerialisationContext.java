package com.dortaria.diffusion.io.serialisation;

import java.util.Collection;

/**
 * Serialiser container and registry. Run-time lookup for registered serialiser
 * instances keyed by the serialiser class.
 * @see Serialiser
 */
public interface SerialisationContext {

    /**
     * Lookup a serialiser within this context.
     *
     * @param serialiserClass class registered to handle the serialisation
     *
     * @param <V> serialised type
     * @return compatible instance.
     *
     * @throws IllegalArgumentException if there is no instance registered for
     * the provided serialiser class.
     */
    <V> Serialiser<V> getInstance(Class<? extends Serialiser<V>> serialiserClass);

    /**
     * The underlying registered serialisers in this context.
     *
     * @return the serialisers in this context
     */
    Collection<Serialiser<?>> serialisers();
}
