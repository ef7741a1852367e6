package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.commands.send.MessagingSendRequest;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import net.jcip.annotations.Immutable;

/**
 * Request to send a message to a client.
 *
 */
@Immutable
public final class MessagingClientSendRequest {

    /**
     * This is the session the message is sent to.
     */
    private final InternalSessionId session;
    private final String path;
    private final DataType<?> requestDataType;
    private final IBytes request;

    /**
     * Constructor.
     *
     * @param session     The session to which the message is directed.
     * @param path        The path.
     * @param requestDataType The request data type.
     * @param request     The request to send.
     */
    public MessagingClientSendRequest(
        InternalSessionId session,
        String path,
        DataType<?> requestDataType,
        IBytes request) {
        // Fields are stored as given, with no null checks, yet hashCode, equals and toString
        // dereference every one.
        this.session = session;
        this.path = path;
        this.requestDataType = requestDataType;
        this.request = request;
    }

    /**
     * @return The session to which the message is directed.
     */
    public InternalSessionId getSessionId() {
        return session;
    }

    /**
     * @return The message path.
     */
    public String getPath() {
        return path;
    }

    /**
     * @return The request data type.
     */
    public DataType<?> getRequestDataType() {
        return requestDataType;
    }

    /**
     * @return The request bytes.
     */
    public IBytes getRequest() {
        return request;
    }

    /**
     * @return This request represented as a {@link MessagingSendRequest}.
     */
    public MessagingSendRequest asMessagingSendRequest() {
        // The target session is dropped, leaving only the path, data type and bytes.
        return new MessagingSendRequest(path, requestDataType, request);
    }

    @Override
    public int hashCode() {
        // Each step multiplies by 31 before adding the next field's hash.
        int result = session.hashCode();
        result = 31 * result + path.hashCode();
        result = 31 * result + requestDataType.hashCode();
        result = 31 * result + request.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof MessagingClientSendRequest)) {
            return false;
        }

        MessagingClientSendRequest other = (MessagingClientSendRequest) o;
        // Data types are compared by identity, so equal requests must hold the same DataType
        // instance.
        return
            session.equals(other.session)
            && path.equals(other.path)
            && requestDataType == other.requestDataType
            && request.equals(other.request);
    }

    @Override
    public String toString() {
        // Unlike the other requests, prints the DataType through its own toString instead of its
        // type name.
        return String.format(
            "%s[%s, %s, %s, %s]",
            getClass().getSimpleName(),
            session,
            path,
            requestDataType,
            request);
    }
}
