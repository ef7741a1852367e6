package com.dortaria.diffusion.datatype;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base interface for reading / copying the bytes that are used to back a value
 * in an efficient manner.
 * 
 * Whilst this does not expose a generic structure for data which would allow
 * access to arbitrary bytes the main use would be to support a wrapping
 * byte[] for values.
 */
public interface Bytes {

    /**
     * Get the number of bytes that are backing the value.
     * 
     * Although implementations are not strictly constrained to having a fixed
     * length it is advisable to do so.
     * 
     * @return the number of bytes that are used to back the value, if this were
     * to be streamed or written out this would be the number of bytes.
     */
    public int length();

    /**
     * Get an InputStream to read the bytes from.
     * 
     * @return an InputStream to read the bytes from, this may not correspond
     * directly to the value input stream so don't expect it to be able to be 
     * read from the value directly.
     */
    public InputStream asInputStream();

    /**
     * Get the byte array representation.
     * 
     * This should not require a buffer copy to provide the view onto the
     * bytes that encode the value.
     * 
     * @return a byte[] for this value, this should be thought of as read only
     * and it is undefined (but probably horrible) what might happen if this 
     * byte array was tampered with.
     */
    public byte[] toByteArray();

    /**
     * Copies the bytes to the target output stream, this may also be done
     * via a toByteArray() / write call so this method is only useful if the
     * byte representation actually needs to be generated.
     * 
     * @param out the output stream to write the bytes to, the byte stream
     * length is indefinite here and must be handled externally.
     * @throws IOException if there was any problem writing to the output stream
     */
    public void copyTo(OutputStream out) throws IOException;

}
