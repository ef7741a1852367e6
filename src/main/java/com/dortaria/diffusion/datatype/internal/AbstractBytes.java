package com.dortaria.diffusion.datatype.internal;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.bytes.PartialArrayIBytes;
import com.dortaria.diffusion.utils.CharsetUtils;

import net.jcip.annotations.Immutable;

/**
 * Implements common behaviour of the {@link com.dortaria.diffusion.datatype.json.JSON}
 * and {@link com.dortaria.diffusion.datatype.binary.Binary} implementations
 *
 */
@Immutable
public abstract class AbstractBytes extends PartialArrayIBytes {

	/**
	 * Constructor.
	 *
	 * @param bytes the bytes to wrap, must already exist for the lifetime of this wrapper
	 * @param offset of data within the byte array
	 * @param length of data after offset
	 */
	protected AbstractBytes(byte[] bytes, int offset, int length) {
		super(bytes, offset, length);
	}

	@Override
	public String toString() {
		final byte[] bytes = bytes();
		final int offset = offset();
		final int length = length();
		// Only the first 80 bytes are decoded, which keeps the string short for large values; the
		// full length still appears in the prefix.
		final int maxBytes = Math.min(80, length);
		final byte[] b = new byte[maxBytes];
		for (int i = 0; i < maxBytes; i += 1) {
			b[i] = bytes[offset + i];
		}
		return "Binary <" + length() + " bytes> " + CharsetUtils.bytesUTF8ToString(b);
	}

	@Override
	public final boolean equals(Object o) {
		// Equality requires the exact same runtime class, so a JSON and a Binary holding identical
		// bytes are not equal.
		return o == this || (classIsCompatible(o) && super.equals(o));
	}

	@Override
	public final int compareTo(IBytes o) {
		// Values of different classes are ordered by class name first, keeping the ordering total
		// and consistent with equals.
		if (!classIsCompatible(o)) {
			return getClass().getName().compareTo(o.getClass().getName());
		}

		return super.compareTo(o);
	}

	/**
	 * Checks that the argument and "this" are of the same type.
	 *
	 * @param o argument
	 * @return whether the argument is of the same type as "this"
	 */
	protected boolean classIsCompatible(Object o) {
		return o != null && getClass().equals(o.getClass());
	}
}
