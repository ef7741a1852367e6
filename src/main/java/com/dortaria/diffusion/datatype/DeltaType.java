package com.dortaria.diffusion.datatype;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Converts, reads, writes and applies deltas of type D between values of type V.
 */
public interface DeltaType<V, D> {

    /**
     * Name identifying this delta type.
     */
    public String getName();

    /**
     * Write a delta to a stream
     * 
     * @param delta the delta to write
     * @param out   the destination for the delta
     * 
     * @throws IOException              if there is an error
     */
    public void writeDelta(D delta, OutputStream out) throws IOException;

    /**
     * Get the byte representation of the delta.
     * 
     * @param delta the delta to get the byte representation for.
     * 
     * @return the byte representation of the delta.
     */
    public Bytes toBytes(D delta);

    /**
     * Reads a delta from length bytes of the array, starting at offset.
     */
    public D readDelta(byte[] byteArray, int offset, int length) throws
        InvalidDataException, IndexOutOfBoundsException;

    /**
     * Reads a delta from the whole array.
     */
    public D readDelta(byte[] byteArray) throws InvalidDataException;

    /**
     * Reads a delta from all bytes of the given Bytes.
     */
    public D readDelta(Bytes byteArray) throws InvalidDataException;

    /**
     * Compute the difference between two values.
     * 
     * @param original the original value.
     * @param target the target value.
     * 
     * @return the difference between the original and the target values.
     * 
     * @throws InvalidDataException if the original and target values are for
     * different data types.
     */
    public D diff(V original, V target) throws InvalidDataException;

    /**
     * Apply the delta to the original value.
     * @param original the original value.
     * @param delta the delta to apply.
     * @return the modified value.
     * @throws InvalidDataException if the delta cannot be applied to the
     * given original value.
     */
    public V apply(V original, D delta) throws InvalidDataException;

    /**
     * Indicates whether the value is either the same size as, or is smaller
     * than, the serialised delta.
     * 
     * It is not possible to compare the deltas directly since the deltas are
     * opaque objects.
     * 
     * @param value the value.
     * @param delta the delta.
     * @return true if the serialised value is the same or smaller than the
     * serialised delta.
     */
    public boolean isValueCheaper(V value, D delta) throws InvalidDataException;

    /**
     * Get the no-change delta. 
     * It is guaranteed that this delta has no effect on apply.
     * Equality is not guaranteed for multiple invocations.
     * This method is required so that it is possible to create a delta
     * without knowing the value type.
     * @return no-change delta.
     */
    public D noChange();

}
