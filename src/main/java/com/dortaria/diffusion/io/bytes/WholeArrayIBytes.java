package com.dortaria.diffusion.io.bytes;

import net.jcip.annotations.Immutable;

/**
 * An {@link IBytes} implementation backed by a byte array.
 */
@Immutable
final class WholeArrayIBytes extends AbstractArrayIBytes {

	WholeArrayIBytes(byte[] bytes) {
		super(bytes);
	}

	/** {@inheritDoc} */
	@Override
	public int offset() {
		return 0;
	}

	/** {@inheritDoc} */
	@Override
	public int length() {
		return bytes().length;
	}

	/** {@inheritDoc} */
	@Override
	public byte[] toByteArrayInternal() {
		// The backing array itself is returned, so writing to it changes this instance.
		return bytes();
	}
}
