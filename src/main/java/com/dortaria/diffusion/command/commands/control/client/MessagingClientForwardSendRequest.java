package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.commands.control.AbstractContextInjectable;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Request to send a message to another client.
 *
 */
@Immutable
public final class MessagingClientForwardSendRequest extends AbstractContextInjectable {

    /**
     * This is the session the message is sent to, while sessionProperties describe the sender.
     */
    private final InternalSessionId sessionId;
    private final String path;
    private final DataType<?> requestDataType;
    private final IBytes request;
    private final Map<String, String> sessionProperties;

    /**
     * Constructor.
     *
     * @param sessionId         The session id of the client to whom the message is directed.
     * @param path              The path.
     * @param dataType          The request data type.
     * @param request           The request to send.
     * @param sessionProperties The session properties of the requesting client.
     */
    public MessagingClientForwardSendRequest(
        InternalSessionId sessionId,
        String path,
        DataType<?> dataType,
        IBytes request,
        Map<String, String> sessionProperties) {
        // Leaves the conversation id null; the package-private constructor lets the serialiser
        // supply one from the stream.
        this(sessionId, path, dataType, request, sessionProperties, null);
    }

    /**
     * Constructor.
     *
     * @param sessionId         The session id of the client to whom the message is directed.
     * @param path              The path.
     * @param requestDataType   The request data type.
     * @param request           The request to send.
     * @param sessionProperties The session properties of the requesting client.
     * @param cid               The conversation id.
     */
    MessagingClientForwardSendRequest(
        InternalSessionId sessionId,
        String path,
        DataType<?> requestDataType,
        IBytes request,
        Map<String, String> sessionProperties,
        ConversationId cid) {
        // The conversation id is held by the superclass and is read back through getContext.
        super(cid);
        this.sessionId = sessionId;
        this.path = path;
        this.requestDataType = requestDataType;
        this.request = request;
        this.sessionProperties = sessionProperties;
    }

    /**
     * @return The session id of the receiver.
     */
    public InternalSessionId getSessionId() {
        return sessionId;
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
     * @return The session properties.
     */
    public Map<String, String> getSessionProperties() {
        return sessionProperties;
    }

    @Override
    public int hashCode() {
        // Starts from the superclass hash, so the conversation id context also affects the result.
        int result = super.hashCode();
        result = 31 * result + sessionId.hashCode();
        result = 31 * result + path.hashCode();
        result = 31 * result + requestDataType.hashCode();
        result = 31 * result + request.hashCode();
        result = 31 * result + sessionProperties.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Relies on the superclass to reject null and other types before the cast below.
        if (!super.equals(o)) {
            return false;
        }

        MessagingClientForwardSendRequest other = (MessagingClientForwardSendRequest) o;
        // Data types are compared by identity, so equal requests must hold the same DataType
        // instance.
        return sessionId.equals(other.sessionId)
            && path.equals(other.path)
            && requestDataType == other.requestDataType
            && request.equals(other.request)
            && sessionProperties.equals(other.sessionProperties);
    }

    @Override
    public String toString() {
        // Prints the full class name, and puts the properties before the request bytes, not in
        // field order.
        return String.format(
            "%s[%s, %s, %s, %s, %s]",
            getClass().getName(),
            sessionId,
            path,
            requestDataType.getTypeName(),
            sessionProperties,
            request);
    }
}
