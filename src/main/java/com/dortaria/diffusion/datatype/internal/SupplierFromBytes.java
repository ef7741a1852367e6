package com.dortaria.diffusion.datatype.internal;

/**
 * A functional interface to supply an instance of type&lt;T&gt; that may
 * take a byte array and an offset and length to parse an instance of
 * that type from. 
 *
 * @param <T> the type supplied
 */
@FunctionalInterface
public interface SupplierFromBytes<T> {
	/**
	 * Builds a T from the length bytes of the array starting at offset.
	 */
	T get(byte[] bytes, int offset, int length);
}
