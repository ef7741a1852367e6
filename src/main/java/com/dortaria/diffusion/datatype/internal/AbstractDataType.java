package com.dortaria.diffusion.datatype.internal;

import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DeltaType;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.io.bytes.ArrayIBytes;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;
import com.dortaria.diffusion.util.concurrent.threads.FastThreadLocal;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Implements common behaviour of the data type implementations.
 *
 * @param <V> Java type used by the client to set values of this type
 * @param <C> view of V as ArrayIBytes
 */
@SuppressWarnings("unchecked")
public abstract class AbstractDataType<V, C extends ArrayIBytes> implements DataType<V> {

	/**
	 * The stream is shared by all calls on one thread; each caller gets it reset, so a result must
	 * be taken out before the next call on that thread reuses it.
	 */
	private final static FastThreadLocal<IBytesOutputStreamImpl> THREAD_LOCAL_OUTPUT_STREAM =
			FastThreadLocal.withInitial(IBytesOutputStreamImpl::new);

	protected static final IBytesOutputStreamImpl threadLocalIBytesOutputStream() {
		IBytesOutputStreamImpl result = THREAD_LOCAL_OUTPUT_STREAM.get();
		result.reset();
		return result;
	}

	private final String typeName;
	private final Class<C> implementationClass;
	private final Class<?> valueClass;
	private final BinaryDeltaType<V, C> binaryDeltaType;
	private final SupplierFromBytes<C> implementationFactory;
	private final Function<V, C> vToC;
	private final Function<C, V> cToV;
	private final Map<Class<?>, SupplierFromBytes<?>> valueConverters = new HashMap<>();

	/**
	 * @param typeName the unique identifying name of this data type
	 * @param valueClass the result of readValue
	 * @param implementationClass the class of the ArrayIBytes implementation used to represent the data
	 * @param implementationFactory the implementation bytes supplier
	 * @param vToC function from the computed value (JSON, Binary, etc) to its bytes representation
	 * @param cToV function from the bytes representation to the value (JSON, Binary, etc)
	 * @param extraValueConverters value converters keyed by class; cannot apply to this.valueClass nor to
	 *            Bytes or IBytes
	 * @param withBinaryDelta whether to support binary deltas
	 */
	protected AbstractDataType(
			String typeName,
			Class<?> valueClass,
			Class<C> implementationClass,
			SupplierFromBytes<C> implementationFactory,
			Function<V, C> vToC,
			Function<C, V> cToV,
			Map<Class<?>, SupplierFromBytes<?>> extraValueConverters,
			boolean withBinaryDelta) {

		this.typeName = typeName;
		this.valueClass = valueClass;
		this.implementationClass = implementationClass;
		this.implementationFactory = implementationFactory;
		this.vToC = vToC;
		this.cToV = cToV;
		// Null when binary deltas are not supported; deltaType lookups then throw
		// IllegalArgumentException.
		this.binaryDeltaType = withBinaryDelta ? new BinaryDeltaType<>(implementationFactory, vToC, cToV) : null;

		// Extra converters must not already cover Bytes or IBytes
		this.valueConverters.putAll(extraValueConverters);
		// Mandatory converters, will be always present
		putIfAbsent(this.valueConverters, Bytes.class, implementationFactory);
		// Bytes and IBytes are always added after the extra converters, so an extra converter for
		// either key makes construction fail.
		putIfAbsent(this.valueConverters, IBytes.class, implementationFactory);
	}

	private static <K, V> void putIfAbsent(Map<K, V> map, K key, V value) {
		// Throws if the key was already present; the map has by then been overwritten, but the
		// object is abandoned as construction fails.
		if (map.put(key, value) != null) {
			throw new IllegalArgumentException("Invalid extra value converter: " + key);
		}
	}

	@Override
	public final String getTypeName() {
		return this.typeName;
	}

	/**
	 * The reference implementation: converts the value to bytes and copies them to the stream.
	 */
	@Override
	public void writeValue(V value, OutputStream out) throws IOException {
		toBytes(value).copyTo(out);
	}

	@Override
	public final ArrayIBytes toBytes(V value) throws IllegalArgumentException {
		// A null result from the conversion function signals a value this type cannot represent.
		C bytes = this.vToC.apply(value);
		if (bytes == null) {
			throw new IllegalArgumentException(this + " cannot convert value to Bytes: " + value);
		}
		return bytes;
	}

	@Override
	public final V readValue(byte[] in, int offset, int length) {
		return this.cToV.apply(this.implementationFactory.get(in, offset, length));
	}

	@Override
	public final V readValue(Bytes bytes) throws InvalidDataException {
		// Exact class match reuses the instance without copying; any other Bytes is copied to a
		// new array first.
		if (bytes.getClass().equals(this.implementationClass)) {
			return this.cToV.apply(this.implementationClass.cast(bytes));
		}
		return readValue(IBytes.toByteArray(bytes));
	}

	@Override
	public final V readValue(byte[] bytes) throws InvalidDataException {
		return readValue(bytes, 0, bytes.length);
	}

	@Override
	public final DeltaType<V, ?> deltaType(String name) {
		BinaryDeltaType<V, C> bdt = binaryDeltaType();
		if (bdt != null && name.equals(bdt.getName())) {
			return bdt;
		}
		throw new IllegalArgumentException(this + " has no '" + name + "' delta type");
	}

	@Override
	public final <D> DeltaType<V, D> deltaType(Class<D> deltaClass) {
		if (BinaryDelta.class.isAssignableFrom(deltaClass)) {
			final DeltaType<V, D> bdt = (DeltaType<V, D>) binaryDeltaType();
			if (bdt != null) {
				return bdt;
			}
		}
		throw new IllegalArgumentException(this + " has no delta type for " + deltaClass);
	}

	@Override
	public final BinaryDeltaType<V, C> binaryDeltaType() {
		return this.binaryDeltaType;
	}

	@Override
	public final <T> T readAs(Class<T> classOfT, byte[] bytes, int offset, int length)
			throws InvalidDataException, IllegalArgumentException, IndexOutOfBoundsException {

		// Reading as the value class or any supertype of it goes through readValue; only otherwise
		// are the converters consulted.
		if (classOfT.isAssignableFrom(this.valueClass)) {
			return classOfT.cast(readValue(bytes, offset, length));
		}
		// Converter lookup is by exact class, so a subclass of a registered key is not found.
		SupplierFromBytes<?> converter = this.valueConverters.get(classOfT);
		if (converter != null) {
			return classOfT.cast(converter.get(bytes, offset, length));
		}
		throw new IllegalArgumentException(this + " is incompatible with values of " + classOfT);
	}

	@Override
	public final <T> T readAs(Class<T> classOfT, byte[] bytes) throws InvalidDataException, IllegalArgumentException {
		return readAs(classOfT, bytes, 0, bytes.length);
	}

	@Override
	public final <T> T readAs(Class<T> classOfT, Bytes bytes) throws InvalidDataException, IllegalArgumentException {
		// The given instance is returned directly only if it already is the implementation type
		// and an instance of the requested class; Object is allowed only when the implementation
		// class is itself a valid value class.
		if (
				isCompatible(bytes) &&
				(classOfT != Object.class || this.valueClass.isAssignableFrom(this.implementationClass)) &&
				classOfT.isInstance(bytes)
		) {
			return classOfT.cast(bytes);
		}

		return readAs(classOfT, IBytes.toByteArray(bytes));
	}

	protected boolean isCompatible(Bytes bytes) {
		return this.implementationClass.isInstance(bytes);
	}

	@Override
	public final <T> boolean canReadAs(Class<T> otherValueClass) {
		return otherValueClass.isAssignableFrom(this.valueClass) || this.valueConverters.containsKey(otherValueClass);
	}

	@Override
	public final String toString() {
		return getTypeName() + " data type";
	}

	/**
	 * @return the number of bytes needed to store the provided integer, in CBOR uint or neg serialisation.
	 */
	protected static final int cborIntegerCost(long i) {
		// Special tricky case
		if (i == Long.MIN_VALUE) {
			return 9;
		}
		// Convert negative to positive
		final long a = Math.abs(i);
		// 5 bits
		if (a < 0x18L) {
			return 1;
		}
		// 8 bits
		if (a <= 0xffL) {
			return 2;
		}
		// 16 bits
		if (a <= 0xffffL) {
			return 3;
		}
		// 32 bits
		if (a <= 0xffffffffL) {
			return 5;
		}
		// 64 bits
		return 9;
	}
}
