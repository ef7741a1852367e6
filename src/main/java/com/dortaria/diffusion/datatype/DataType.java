package com.dortaria.diffusion.datatype;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An interface that defines the core API for input/output operations on all types.
 *
 * @param <V> The core value type handled by this data type.
 */
public interface DataType<V> {

    /**
     * Get the name that this type is registered with on the server
     * 
     * @return the type name registered on the server
     */
    public String getTypeName();

    /**
     * write a value to a stream
     * 
     * @param value the value to write
     * @param out   the destination for the value
     * 
     * @throws IOException              if there is an error
     * @throws IllegalArgumentException if the value is invalid
     */
    public void writeValue(V value, OutputStream out) throws IOException,
        IllegalArgumentException;

    /**
     * Get the byte representation of the value.
     * 
     * @param value the value to get the byte representation for.
     * 
     * @return the byte representation of the value.
     * 
     * @throws IllegalArgumentException if the value is invalid
     */
    public Bytes toBytes(V value) throws IllegalArgumentException;

    /**
     * Get a value of the native type for this data type.
     * 
     * @param byteArray containing serialised data
     * @param offset    the offset to start reading from
     * @param length    the length of the array to use
     * 
     * @return value
     * 
     * @throws InvalidDataException     if the byte array is not of the right format
     * @throws IndexOutOfBoundsException if the passed parameters are unusable
     */
    public V readValue(byte[] byteArray, int offset, int length) throws 
        InvalidDataException, IndexOutOfBoundsException;

    /**
     * get a value of the native type for this data type
     * 
     * @param byteArray containing serialised data
     * 
     * @return value
     * 
     * @throws InvalidDataException if the byte array is not of the right format
     */
    public V readValue(byte[] byteArray) throws InvalidDataException;

    /**
     * Get a value of the native type for this data type.
     * 
     * @param byteArray containing serialised data
     * 
     * @return value
     * 
     * @throws InvalidDataException if the byte array is not of the right format
     */
    public V readValue(Bytes byteArray) throws InvalidDataException;

    /**
     * Validates the value.
     * 
     * @param value the value to validate.
     * 
     * @throws InvalidDataException is validation fails
     */
    public void validate(V value) throws InvalidDataException;

    /**
     * get the value in the given type
     * 
     * @param length the expected length of the serialised data
     * @param offset the offset in the original byte array to start reading from
     * @param byteArray the byte array containing the serialised data
     * @param type  the type to convert to
     * 
     * @return value
     * 
     * @throws InvalidDataException     if the value cannot be converted to the
     *                                  requested type
     * @throws IllegalArgumentException if the requested value type is not compatible
     *                                  with this data type
     * @throws IndexOutOfBoundsException if the passed parameters are unusable
     */
    public <T> T readAs(Class<T> type, byte[] byteArray, int offset, int length)
        throws InvalidDataException, IllegalArgumentException, IndexOutOfBoundsException;

    /**
     * Get a value of the given type
     * 
     * @param byteArray containing serialised data
     * @param type  the type of the value to convert to
     * 
     * @return the value
     * 
     * @throws InvalidDataException if the value cannot be converted to the
     *                                  requested type
     * @throws IllegalArgumentException if the requested value type is not compatible
     *                                  with this data type
     */
    public <T> T readAs(Class<T> type, byte[] byteArray) 
        throws InvalidDataException, IllegalArgumentException;

    /**
     * Get a value of the given type
     * 
     * @param byteArray containing serialised data
     * @param type  the type of the value to convert to
     * 
     * @return the value
     * 
     * @throws InvalidDataException if the value cannot be converted to the
     *                                  requested type
     * @throws IllegalArgumentException if the requested value type is not compatible
     *                                  with this data type
     */
    public <T> T readAs(Class<T> type, Bytes byteArray) 
        throws InvalidDataException, IllegalArgumentException;

    /**
     * Return true if it is possible to read the type from this data type.
     * 
     * @param type  a class instance for the type
     * 
     * @return <code>true</code> if the data type supports reading the value
     * into the given type, false otherwise
     */
    public <T> boolean canReadAs(Class<T> type);

    /**
     * Get the delta type for this type.
     * 
     * If there are no delta types for this type an IllegalArgumentException 
     * will be thrown.
     * @param description a description that uniquely identifies the delta type
     * @return the delta type for the named delta type.
     * @throws IllegalArgumentException if there are no delta types for this 
     * data type.
     */
    public DeltaType<V, ?> deltaType(String description);

    /**
     * Get the delta type for this type that can output the delta as the
     * passed type.
     * If there are no delta types for this type as the given representation
     * an IllegalArgumentException will be thrown.
     * @param asType the type that the delta type can serialise the delta as.
     * @return the delta type for the named delta type.
     * @throws IllegalArgumentException if there are no delta types for this 
     * data type.
     */
    public <D> DeltaType<V, D> deltaType(Class<D> asType);

    /**
     * Get the binary delta type for this type.
     * The binary delta type, if present, can serialise deltas to/from a byte
     * array in a standard format.
     * If there are no binary delta types for this type an 
     * IllegalArgumentException will be thrown.
     * @return the delta type for the binary delta.
     * @throws IllegalArgumentException if there are no binary delta types for 
     * this data type.
     */
    public DeltaType<V, BinaryDelta> binaryDeltaType();

}
