package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;

import net.jcip.annotations.Immutable;

/**
 * Request to send a filtered message request.
 */
@Immutable
public final class MessagingClientFilterSendRequest {
    /**
     * The correlation id links the request with its reply and can be replaced using
     * withConversationId.
     */
    private final ConversationId cid;
    private final String filter;
    private final String path;
    private final DataType<?> requestDataType;
    private final IBytes request;

    /**
     * Constructor.
     *
     * @param cid             The correlation id.
     * @param filter          The filter clause.
     * @param path            The path.
     * @param requestDataType The request data type
     * @param request         The request to send.
     */
    public MessagingClientFilterSendRequest(
        ConversationId cid,
        String filter,
        String path,
        DataType<?> requestDataType,
        IBytes request) {
        // Fields are stored as given, with no null checks, yet hashCode, equals and toString
        // dereference every one.
        this.cid = cid;
        this.filter = filter;
        this.path = path;
        this.requestDataType = requestDataType;
        this.request = request;
    }

    /**
     * @return The correlation id.
     */
    public ConversationId getConversationId() {
        return cid;
    }

    /**
     * @return The filter clause.
     */
    public String getFilter() {
        return filter;
    }

    /**
     * @return The path.
     */
    public String getPath() {
        return path;
    }

    /**
     * @return The request data type.
     */
    public DataType<?> getDataType() {
        return requestDataType;
    }

    /**
     * @return The request bytes.
     */
    public IBytes getRequest() {
        return request;
    }

    /**
     * Creates a new request by changing the correlation id.
     *
     * @param id correlation id
     * @return new request
     */
    public MessagingClientFilterSendRequest withConversationId(ConversationId id) {
        // Copies the other fields unchanged; this instance keeps its own correlation id.
        return new MessagingClientFilterSendRequest(id, filter, path, requestDataType, request);
    }

    @Override
    public int hashCode() {
        int result = cid.hashCode();
        // Each step multiplies by 31 before adding the next field's hash.
        result = 31 * result + filter.hashCode();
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
        if (!(o instanceof MessagingClientFilterSendRequest)) {
            return false;
        }

        MessagingClientFilterSendRequest other = (MessagingClientFilterSendRequest) o;
        // Data types are compared by identity, so equal requests must hold the same DataType
        // instance, for example one from the same DataTypes registry.
        return
            cid.equals(other.cid)
                && filter.equals(other.filter)
                && path.equals(other.path)
                && requestDataType == other.requestDataType
                && request.equals(other.request);
    }

    @Override
    public String toString() {
        // Shows the data type by its name, while the request bytes use their own toString.
        return String.format(
            "%s[%s, %s, %s, %s, %s]",
            getClass().getSimpleName(),
            cid,
            filter,
            path,
            requestDataType.getTypeName(),
            request);
    }
}
