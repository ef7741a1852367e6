/*
 * Immutable value describing one registered request handler: the accepted request class, the data
 * type used to encode responses, and the stream to notify. Equality and hashing combine all three
 * fields.
 */
package com.dortaria.diffusion.client.internal.streams;

import com.dortaria.diffusion.client.features.Messaging;
import com.dortaria.diffusion.datatype.DataType;

import net.jcip.annotations.Immutable;

/**
 * Request stream parameters.
 *
 * @param <T> the request type
 * @param <R> the response type
 */
@Immutable
public final class RequestStreamParameters<T, R> {
    private final Class<? extends T> requestType;
    private final DataType<? super R> responseDataType;
    private final Messaging.RequestStream<T, R> requestStream;

    /**
     * Constructor.
     *
     * @param requestType The request type.
     * @param responseDataType The response data type.
     * @param requestStream The request stream.
     */
    public RequestStreamParameters(
            Class<? extends T> requestType,
            DataType<? super R> responseDataType,
            Messaging.RequestStream<T, R> requestStream) {

        this.requestType = requestType;
        this.responseDataType = responseDataType;
        this.requestStream = requestStream;
    }

    /**
     * @return The request type.
     */
    public Class<? extends T> getRequestType() {
        return requestType;
    }

    /**
     * @return The response data type.
     */
    public DataType<? super R> getResponseDataType() {
        return responseDataType;
    }

    /**
     * @return The request stream.
     */
    public Messaging.RequestStream<T, R> getRequestStream() {
        return requestStream;
    }

    /**
     * Combines the fields with the usual 31 multiplier. Every field is dereferenced, so all three
     * must be non-null here and in equals. Hashing the data type with its own hashCode still
     * agrees with the identity test in equals.
     */
    @Override
    public int hashCode() {
        int result = requestType.hashCode();
        result = 31 * result + responseDataType.hashCode();
        result = 31 * result + requestStream.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        // Generic arguments are erased at runtime, so any RequestStreamParameters passes this
        // check. The cast below is therefore unchecked, and only fields are read through it.
        if (!(o instanceof RequestStreamParameters<?, ?>)) {
            return false;
        }

        @SuppressWarnings("unchecked")
        RequestStreamParameters<T, R> other = (RequestStreamParameters<T, R>) o;

        // The data type is compared by identity: two instances holding distinct but equal DataType
        // objects are unequal.
        return requestType.equals(other.requestType) &&
                responseDataType == other.responseDataType &&
                requestStream.equals(other.requestStream);
    }

    @Override
    public String toString() {
        return String.format("%s[%s, %s, %s]",
                getClass().getSimpleName(),
                requestType,
                responseDataType,
                requestStream);
    }
}
