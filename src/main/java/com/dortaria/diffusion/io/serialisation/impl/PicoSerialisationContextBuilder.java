/*
 * Collects objects in a caching, constructor-injecting PicoContainer. On build, it copies each
 * component that implements Serialiser into a map keyed by that instance's exact runtime class.
 * Callers add instances and then call build. A lookup must pass that exact concrete class; a
 * superclass or an interface finds nothing and throws IllegalArgumentException.
 */
package com.dortaria.diffusion.io.serialisation.impl;

import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import org.picocontainer.MutablePicoContainer;
import org.picocontainer.PicoBuilder;
import org.picocontainer.PicoCompositionException;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A builder for serialisation contexts, backed by its own pico container.
 */
public class PicoSerialisationContextBuilder {

    private final MutablePicoContainer container;

    /**
     * Constructor.
     */
    public PicoSerialisationContextBuilder() {
         container = new PicoBuilder()
                .withCaching()
                .withConstructorInjection()
                .build();
    }

    /**
     * Include a potential serialiser, filtering will only register implementations that match {@link Serialiser}.
     * @param instance serialiser instance
     * @return the builder
     */
    public PicoSerialisationContextBuilder add(Object instance) {
        // Objects of any type are accepted. Those that are not serialisers stay in the container
        // but are skipped when build filters by Serialiser.
        container.addComponent(instance);
        return this;
    }

    /**
     * @return the context.
     * @throws PicoCompositionException from the container
     */
    public SerialisationContext build() throws PicoCompositionException {
        // Each call builds a new context from the container's current components, so later adds do
        // not change contexts already built.
        return new SerialisationContextImpl(container.getComponents(Serialiser.class));
    }

    private static final class SerialisationContextImpl implements SerialisationContext {

        private final Map<Class<?>, Serialiser<?>> serialiserClasses;

        SerialisationContextImpl(List<Serialiser> serialisers) {
            this.serialiserClasses = new HashMap<>(serialisers.size());
            for (Serialiser<?> s: serialisers) {
                // Two instances of the same class share one key, and the later one in the
                // container's list replaces the earlier.
                serialiserClasses.put(s.getClass(), s);
            }
        }

        @Override
        public <V> Serialiser<V> getInstance(Class<? extends Serialiser<V>> clazz) {
            // The cast holds because each key is the stored serialiser's own class.
            @SuppressWarnings("unchecked")
            final Serialiser<V> serialiser = (Serialiser<V>) serialiserClasses.get(clazz);
            if (serialiser == null) {
                throw new IllegalArgumentException("No serialiser registered for " + clazz.getName());
            }
            return serialiser;
        }

        @Override
        public Collection<Serialiser<?>> serialisers() {
            // Callers can read the registry through this view but cannot change it.
            return Collections.unmodifiableCollection(serialiserClasses.values());
        }

        @Override
        public String toString() {
            return serialiserClasses.values().toString();
        }
    }
}
