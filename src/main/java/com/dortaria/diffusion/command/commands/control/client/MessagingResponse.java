package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;

import net.jcip.annotations.Immutable;

/**
 * Response to a messaging request: the response bytes and the data type they are encoded with.
 */
@Immutable
public final class MessagingResponse {

    private final DataType<?> dataType;
    private final IBytes response;

    /**
     * Constructor.
     *
     * @param dataType the data type of the response
     * @param response the response bytes
     */
    public MessagingResponse(DataType<?> dataType, IBytes response) {
        this.dataType = dataType;
        this.response = response;
    }

    /**
     * @return the data type of the response
     */
    public DataType<?> getDataType() {
        return dataType;
    }

    /**
     * @return the response bytes
     */
    public IBytes getResponse() {
        return response;
    }

    @Override
    public int hashCode() {
        // Both fields must be non-null, because hashCode and equals dereference them.
        return 31 * dataType.hashCode() + response.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof MessagingResponse)) {
            return false;
        }
        final MessagingResponse other = (MessagingResponse) o;
        // The data types are compared with equals, and the bytes with IBytes.equals.
        return dataType.equals(other.dataType) && response.equals(other.response);
    }

    @Override
    public String toString() {
        // This prints the data type's name rather than the DataType object, followed by the bytes'
        // own toString.
        return String.format(
            "%s[%s, %s]",
            getClass().getSimpleName(),
            dataType.getTypeName(),
            response);
    }
}
