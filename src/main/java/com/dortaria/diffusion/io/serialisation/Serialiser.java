package com.dortaria.diffusion.io.serialisation;

/**
 * A serialiser provides mechanisms for reading and writing object data
 * using input and output streams respectively.
 * <p>
 * Failed attempts to read from the input stream may leave the stream in an
 * undefined state.
 * <p>
 * Implementations should be immutable and thread-safe. Use
 * {@link net.jcip.annotations.Immutable} for singleton instances or
 * {@link net.jcip.annotations.ThreadSafe} where appropriate.
 *
 * @param <V> The value type that can be (de)serialised
 */
public interface Serialiser<V> extends WriteSerialiser<V>, ReadSerialiser<V> {
}
