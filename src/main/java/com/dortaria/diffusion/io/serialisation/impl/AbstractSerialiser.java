package com.dortaria.diffusion.io.serialisation.impl;

import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.ReadSerialiser;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.WriteSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stream helpers for commonly encoded values.
 * @param <T> serialised type
 */
public abstract class AbstractSerialiser<T> implements Serialiser<T> {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractSerialiser.class);

    /**
     * Upper bound on the capacity reserved up front for a decoded container.
     * Containers grow beyond this as elements are read.
     */
    private static final int MAX_INITIAL_CAPACITY = 1024;

    /**
     * @param n the element count read from the stream
     * @return the capacity to reserve before reading the elements
     */
    private static int initialCapacity(int n) {
        // Caps the space reserved on the strength of a count taken from the stream. A corrupt
        // count of 2,000,000 reserves only 1024 slots, and the container grows only as elements
        // actually arrive. A negative count passes through unchanged, and ArrayList or HashMap
        // reject it when built.
        return Math.min(n, MAX_INITIAL_CAPACITY);
    }

    /**
     * Actual read invoked by the {@link #read(InputStream)} method after
     * catching any errors.
     *
     * @param in source of binary data
     * @return the typed object.
     * @throws IOException if the binary format is unsupported or unexpected
     */
    protected abstract T readUnchecked(InputStream in) throws IOException;

    @Override
    public final T read(InputStream in) throws IOException {
        try {
            // Runtime failures in a subclass, such as a bad enum byte, are turned into IOException
            // so callers handle a single failure type.
            return readUnchecked(in);
        }
        catch (RuntimeException e) {
            LOG.trace("deserialisation error", e);
            throw new IOException(e);
        }
    }

    /**
     * Writes the size of the collection, then each element.
     *
     * @param out target for the serialisation
     * @param tSerialiser serialiser for the elements
     * @param ts elements to serialise
     * @param <T> element type
     * @throws IOException from the injected serialiser
     */
    protected static final <T> void writeCollection(OutputStream out, WriteSerialiser<T> tSerialiser, Collection<? extends T> ts) throws IOException {
        // Size first, then each element. The reader relies on this count and has no other
        // terminator.
        EncodedDataCodec.writeInt32(out, ts.size());
        for (final T t : ts) {
            tSerialiser.write(out, t);
        }
    }

    /**
     * @param out target for the serialisation
     * @param tSerialiser serialiser for data present in the container
     * @param value nullable value to serialise
     *
     * @param <T> stored type in the container
     * @throws IOException from the injected serialiser unless none thrown
     */
    protected static final <T> void writeNullable(OutputStream out, WriteSerialiser<T> tSerialiser, T value) throws IOException {
        if (value == null) {
            // The presence byte is 0 for absent and 1 for present. readNullable treats any
            // non-zero byte as present.
            EncodedDataCodec.writeByte(out, (byte) 0);
        } else {
            EncodedDataCodec.writeByte(out, (byte) 1);
            tSerialiser.write(out, value);
        }
    }

    /**
     * @param out output stream to serialise the map into
     * @param kSerialiser key serialiser
     * @param vSerialiser value serialiser
     * @param map entries to serialise
     * @param <K> key type
     * @param <V> value type
     * @throws IOException passed down from the provided serialisers
     */
    protected static final <K, V> void writeMap(
            OutputStream out,
            WriteSerialiser<K> kSerialiser,
            WriteSerialiser<V> vSerialiser,
            Map<K, V> map) throws IOException {

        EncodedDataCodec.writeInt32(out, map.size());
        // The order of entries follows the map's iteration order, so the bytes for equal maps may
        // differ between map types.
        for (Map.Entry<K, V> entry : map.entrySet()) {
            kSerialiser.write(out, entry.getKey());
            vSerialiser.write(out, entry.getValue());
        }
    }

    /**
     * @param out its output
     * @param map its data should be serialised as strings
     *
     * @throws IOException if any
     */
    public static final void writeStringMap(OutputStream out, Map<String, String> map) throws IOException {
        writeMap(out,
                EncodedDataCodec::writeString,
                EncodedDataCodec::writeString,
                map);
    }

    /**
     * @param in target for deserialisation of the map
     * @param kSerialiser key deserialiser
     * @param vSerialiser value deserialiser
     * @param <K> key type
     * @param <V> value type
     * @return the deserialised map
     * @throws IOException from any of the provided deserialisers
     */
    protected static final <K, V> Map<K, V> readMap(
            InputStream in,
            ReadSerialiser<K> kSerialiser,
            ReadSerialiser<V> vSerialiser) throws IOException {

        final int n = EncodedDataCodec.readInt32(in);
        // An empty count returns a shared immutable empty map, so callers must not modify the
        // result. A negative count builds a new HashMap only if the capacity check allows it.
        if (n == 0) {
            return Collections.emptyMap();
        }
        else {
            final Map<K, V> map = new HashMap<>(initialCapacity(n));
            for (int i = 0; i < n; i++) {
                // The key is read before the value, matching writeMap. If a key repeats, the later
                // value replaces the earlier one, so the map can end up smaller than n.
                map.put(
                        kSerialiser.read(in),
                        vSerialiser.read(in));
            }
            return map;
        }
    }

    /**
     * @param in target for deserialisation of the map
     * @param mapSupplier returns an empty map sufficiently large to store all
     * the entries.
     * @param kSerialiser key deserialiser
     * @param vSerialiser value deserialiser
     * @param <K> key type
     * @param <V> value type
     * @param <M> type of returned map
     *
     * @return the deserialised map
     * @throws IOException from any of the provided deserialisers
     */
    protected static final <K, V, M extends Map<K, V>> M readMap(
            InputStream in,
            ReadSerialiser<K> kSerialiser,
            ReadSerialiser<V> vSerialiser,
            Supplier<M> mapSupplier) throws IOException {

        final int n = EncodedDataCodec.readInt32(in);
        // The supplier is not told the count, so its map must be able to grow. A count of zero or
        // less yields the supplied map empty.
        final M map = mapSupplier.get();
        for (int i = 0; i < n; i++) {
            map.put(
                    kSerialiser.read(in),
                    vSerialiser.read(in));
        }
        return map;
    }

    /**
     * @param in underlying byte data
     * @return the dictionary.
     * @throws IOException from the underlying input stream
     */
    public static final Map<String, String> readStringMap(InputStream in) throws IOException {
        return readMap(in,
                EncodedDataCodec::readString,
                EncodedDataCodec::readString);
    }

    /**
     * Length, then values.
     *
     * @param in target for deserialisation of the collection into instance of
     * the specified type implementing {link Collection}
     * @param tSerialiser deserialiser for elements stored in the collection
     * @param <T> type of value stored in the list
     * @return the newly instantiated collection filled with deserialised values
     * @throws IOException from the provided serialiser unless it throws none
     */
    protected static final <T> List<T> readList(InputStream in, ReadSerialiser<? extends T> tSerialiser) throws IOException {
        return readCollection(in, ArrayList::new, tSerialiser);
    }

    /**
     * A byte indicating presence, then the value if present.
     *
     * @param in source of binary data
     * @param tSerialiser deserialiser for the value
     * @param <T> type of value stored in the container
     * @return the deserialised value, or null if absent
     * @throws IOException specifically from the presence decoder, or injected
     * serialiser.
     */
    protected static final <T> T readNullable(InputStream in, ReadSerialiser<? extends T> tSerialiser) throws IOException {
        final byte present = EncodedDataCodec.readByte(in);
        if (present == (byte) 0) {
            return null;
        } else {
            return tSerialiser.read(in);
        }
    }

    /**
     * Length, then values.
     *
     * @param in target for deserialisation of the collection into instance of
     * the specified type implementing {link Collection}
     * @param factory {@link Function} instantiating a designated container for
     * data based on an expected size parameter
     * @param tSerialiser deserialiser for elements stored in the collection
     * @param <T> type of value stored in the container
     * @param <C> container type
     * @return the newly instantiated collection filled with deserialised values
     * @throws IOException from the length decoder or the provided deserialiser
     */
    protected static final <T, C extends Collection<? super T>> C readCollection(
            InputStream in,
            Function<Integer, C> factory,
            ReadSerialiser<? extends T> tSerialiser) throws IOException {

        final int n = EncodedDataCodec.readInt32(in);
        // The factory receives the capped capacity and never the raw count, so a large count
        // cannot force a huge up-front allocation.
        final C result = factory.apply(initialCapacity(n));
        // A negative count skips the loop and yields an empty container.
        for (int i = 0; i < n; i++) {
            result.add(tSerialiser.read(in));
        }
        return result;
    }

    /**
     * @param out target for encoded bytes
     * @param converter enum API.
     * @param v the enums to store
     * @param <T> enum type
     * @throws IOException from the injected serialiser
     */
    protected static final <T extends Enum<T>> void writeEnums(
            OutputStream out,
            EnumConverter<T> converter,
            Collection<T> v) throws IOException {

        // Each enum is encoded as a single byte through the converter.
        writeCollection(out, (o, x) -> EncodedDataCodec.writeByte(o, converter.toByte(x)), v);
    }

    /**
     * @param clazz enum type
     * @param in underlying source of binary data to deserialise
     * @param converter the enum API
     * @param <T> enum type
     * @return the enums set.
     * @throws IOException from the underlying input stream
     */
    protected static final <T extends Enum<T>> EnumSet<T> readEnumSet(
            Class<T> clazz,
            InputStream in,
            EnumConverter<T> converter) throws IOException {

        return readCollection(in,
                x -> EnumSet.noneOf(clazz),
                i -> converter.fromByte(EncodedDataCodec.readByte(in)));
    }

    /**
     * @param out target for serialisation
     * @param ss strings to store
     * @throws IOException passed from an injected serialiser in the delegate
     */
    protected static final void writeStrings(OutputStream out, Collection<String> ss) throws IOException {
        writeCollection(out, EncodedDataCodec::writeString, ss);
    }

    /**
     * @param in underlying source of binary data to deserialise
     * @return the list of strings
     * @throws IOException from the underlying input stream
     */
    protected static final List<String> readStrings(InputStream in) throws IOException {
        return readList(in, EncodedDataCodec::readString);
    }

    @Override
    public String toString() {
        final Class<?> clazz = this.getClass();
        final CommandSerialiser annotation = clazz.getAnnotation(CommandSerialiser.class);
        final String simpleName = clazz.getSimpleName();

        // Classes without the annotation fall back to their bare simple name.
        if (annotation != null) {
            return simpleName + '[' + annotation.valueType().getSimpleName() + ", " + annotation.spec() + ']';
        }

        return simpleName;
    }
}
