/*
 * Holds the registration parameters and conversation ID of a request to register a service. Both
 * are set once in the constructor and together define equality, hashing and the string form.
 */
package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.conversation.ConversationId;

import net.jcip.annotations.Immutable;

/**
 * Base class for requests to register a service with the server.
 *
 * @param <K> the registration parameter type
 */
@Immutable
public abstract class AbstractControlRegistrationRequest<K extends ControlRegistrationParameters>
    implements ControlRegistrationRequest<K> {

    private final K parameters;
    private final ConversationId conversationID;

    /**
     * Constructor.
     *
     * @param parameters the parameters
     * @param conversationID the conversation ID
     */
    protected AbstractControlRegistrationRequest(K parameters, ConversationId conversationID) {
        // No null check is made here; a null in either field would make hashCode and equals throw
        // later.
        this.parameters = parameters;
        this.conversationID = conversationID;
    }

    @Override
    public final K getParameters() {
        return parameters;
    }

    @Override
    public final ConversationId getConversationID() {
        return conversationID;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // The hash is 31 times the parameters hash plus the conversation ID hash; hashes of 2 and
        // 5 give 67.
        int result = parameters.hashCode();
        result = prime * result + conversationID.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing classes means requests of different subclasses are unequal even when their
        // parameters and conversation IDs match.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final AbstractControlRegistrationRequest<?> that = (AbstractControlRegistrationRequest<?>) o;
        return parameters.equals(that.parameters)
            && conversationID.equals(that.conversationID);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + parameters + ", " + conversationID + ")";
    }
}
