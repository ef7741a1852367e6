package com.dortaria.diffusion.command.commands.send;

import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;

import net.jcip.annotations.Immutable;

/**
 * Request to send a message to a path.
 *
 **/
@Immutable
public final class MessagingSendRequest {

    private final String path;
    private final DataType<?> requestDataType;
    private final IBytes request;

    /**
     * Constructor.
     *
     * @param path the path.
     * @param dataType the request type.
     * @param request the request data.
     */
    public MessagingSendRequest(
        String path,
        DataType<?> dataType,
        IBytes request) {

        this.path = path;
        this.requestDataType = dataType;
        this.request = request;
    }

    /**
     * @return the path of the request you wish to send.
     */
    public String getPath() {
        return path;
    }

    /**
     * @return the {@link DataType} of the request
     */
    public DataType<?> getDataType() {
        return requestDataType;
    }

    /**
     * @return the request data.
     */
    public IBytes getRequest() {
        return request;
    }

    @Override
    public int hashCode() {
        // hashCode, equals and toString dereference all three fields, so none may be null.
        int result = path.hashCode();
        result = 31 * result + requestDataType.hashCode();
        result = 31 * result + request.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof MessagingSendRequest)) {
            return false;
        }
        final MessagingSendRequest other = (MessagingSendRequest) o;
        // The data type is compared by identity, so equality relies on each type having a single
        // shared instance. Two distinct but equivalent instances make otherwise identical requests
        // unequal.
        return path.equals(other.path) &&
            requestDataType == other.requestDataType &&
            request.equals(other.request);
    }

    @Override
    public String toString() {
        return String.format(
            "%s[%s, %s, %s]", getClass().getSimpleName(), path, requestDataType.getTypeName(), request);
    }
}
