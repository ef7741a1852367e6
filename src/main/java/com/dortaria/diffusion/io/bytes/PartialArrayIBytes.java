package com.dortaria.diffusion.io.bytes;

import net.jcip.annotations.Immutable;

/**
 * An {@link IBytes} implementation view over a subset of a byte array. The length and offset arguments are checked using {@link ArrayUtilities#checkBounds(byte[],
 * int, int)}.
 */
@Immutable
public class PartialArrayIBytes extends AbstractArrayIBytes {

	private final int offset;
	private final int length;

	protected PartialArrayIBytes(byte[] bytes, int offset, int length) {
		super(bytes);
		// Bounds are checked once at construction. After that offset and length stay fixed for the
		// life of the view.
		ArrayUtilities.checkBounds(bytes, offset, length);
		this.offset = offset;
		this.length = length;
	}

	/** {@inheritDoc} */
	@Override
	public final int offset() {
		return offset;
	}

	/** {@inheritDoc} */
	@Override
	public final int length() {
		return length;
	}

	/** {@inheritDoc} */
	@Override
	public final byte[] toByteArrayInternal() {
		byte[] bytes = bytes();
		// A view whose length equals the array length must start at 0, so the backing array is
		// returned without copying. Any other view is copied.
		if (length == bytes.length) {
			assert offset == 0;
			return bytes;
		} else {
			return toByteArray();
		}
	}
}
