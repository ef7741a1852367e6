package com.dortaria.diffusion.io.bytes;

/**
 * An internal interface that reveals the byte data directly. Used in
 * conjunction with an IBytes for optimisation.
 *
 */
interface HasArray {
    /**
     * Return internal byte array.
     * @return the byte array;
     */
    byte[] bytes();

    /**
     * Return offset within array that this instance represents bytes from.
     * @return the byte array offset
     */
    int offset();

    /**
     * Return number of bytes from offset this instance represents.
     * @return the byte array length
     */
    int length();

}
