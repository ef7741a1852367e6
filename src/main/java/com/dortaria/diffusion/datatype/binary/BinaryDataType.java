package com.dortaria.diffusion.datatype.binary;

import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DeltaType;

/**
 * An interface for the binary data type.
 */
public interface BinaryDataType extends DataType<Binary> {

    /**
     * Narrowed so binary callers get the binary delta type without a cast.
     */
    @Override
    public DeltaType<Binary, BinaryDelta> binaryDeltaType();

    /**
     * Get the binary data.
     * 
     * @param binaryData the byte array.
     * @param offset the offset in the byte array.
     * @param length the length of the data.
     * @return the Bytes object.
     */
    @Override
    public Binary readValue(byte[] binaryData, int offset, int length)
        throws IndexOutOfBoundsException ;

    /**
     * Narrowed to return Binary and, unlike DataType, declares no InvalidDataException.
     */
    @Override
    public Binary readValue(byte[] binaryData);

    /**
     * Narrowed to return Binary for any Bytes input.
     */
    @Override
    public Binary readValue(Bytes b);

    /**
     * Declares no InvalidDataException, only an incompatible target type or bad bounds.
     */
    @Override
    public <T> T readAs(Class<T> type, byte[] byteArray, int offset,
        int length) 
        throws IllegalArgumentException, IndexOutOfBoundsException;

    @Override
    public <T> T readAs(Class<T> type, byte[] byteArray)
        throws IllegalArgumentException;

    @Override
    public <T> T readAs(Class<T> type, Bytes byteArray)
        throws IllegalArgumentException;

}
