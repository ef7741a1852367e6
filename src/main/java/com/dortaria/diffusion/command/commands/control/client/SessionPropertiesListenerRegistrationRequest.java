package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.conversation.ConversationId;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Used to request registration (or deregistration) of a session properties
 * listener.
 * <p>
 * If the {@code theRequestedProperties} is non-null the operation is registration,
 * if {@code null} the operation is deregistration.
 */
@Immutable
public final class SessionPropertiesListenerRegistrationRequest {
    /**
     * Null marks a deregistration; a registration holds an unmodifiable view of the caller's set.
     */
    private final Set<String> theRequestedProperties;
    private final ConversationId theConversationId;

    /**
     * Creates a registration request.
     *
     * @param requestedProperties Set of properties for which to receive events.
     * @param conversationId The listening conversation ID.
     * @return A new {@link SessionPropertiesListenerRegistrationRequest}.
     */
    public static SessionPropertiesListenerRegistrationRequest createRegistrationRequest(
        Set<String> requestedProperties,
        ConversationId conversationId) {
        // A null set throws NullPointerException here, so a null set can only come from
        // createDeregistrationRequest.
        return new SessionPropertiesListenerRegistrationRequest(
            Collections.unmodifiableSet(requestedProperties),
            conversationId);
    }

    /**
     * Creates a deregistration request.
     *
     * @param conversationId The listening conversation ID.
     * @return A new {@link SessionPropertiesListenerRegistrationRequest}.
     */
    public static SessionPropertiesListenerRegistrationRequest createDeregistrationRequest(
        ConversationId conversationId) {
        return new SessionPropertiesListenerRegistrationRequest(null, conversationId);
    }

    private SessionPropertiesListenerRegistrationRequest(
        Set<String> requestedProperties,
        ConversationId conversationId) {
        theRequestedProperties = requestedProperties;
        theConversationId = conversationId;
    }

    /**
     * @return the Set of properties for which to receive events.
     */
    public Set<String> getRequestedProperties() {
        return theRequestedProperties;
    }

    /**
     * @return the registered ConversationId.
     */
    public ConversationId getConversationID() {
        return theConversationId;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The conversation ID must be non-null; hashCode and equals throw NullPointerException
        // otherwise.
        result = prime * result + theConversationId.hashCode();
        // A deregistration's null set contributes 0.
        result = prime * result + (theRequestedProperties == null ? 0
            : theRequestedProperties.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final SessionPropertiesListenerRegistrationRequest other = (SessionPropertiesListenerRegistrationRequest)obj;
        return theConversationId.equals(other.theConversationId)
            && Objects.equals(theRequestedProperties, other.theRequestedProperties);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(200);
        sb.append(getClass().getSimpleName())
            .append(':')
            .append(theConversationId)
            .append(' ');
        // The null set is what distinguishes the two request kinds when printed.
        if (theRequestedProperties == null) {
            sb.append("Deregister");
        }
        else {
            sb.append("Register ").append(theRequestedProperties);
        }
        return sb.toString();
    }
}
