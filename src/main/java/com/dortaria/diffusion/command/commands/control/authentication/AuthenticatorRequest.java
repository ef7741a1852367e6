package com.dortaria.diffusion.command.commands.control.authentication;

import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.command.commands.control.AbstractContextInjectable;
import com.dortaria.diffusion.conversation.ConversationId;

import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Contains details of a request to an external authenticator controller.
 */
@Immutable
public final class AuthenticatorRequest extends AbstractContextInjectable {

    /**
     * None of these four fields may be null, because hashCode and equals dereference each of them.
     */
    private final String principal;
    private final Credentials credentials;
    private final Map<String, String> sessionProperties;
    private final Map<String, String> proposedProperties;

    /**
     * Constructor without a conversation ID.
     *
     * @param principal The principal
     * @param credentials The credentials
     * @param sessionProperties Session properties
     * @param proposedProperties Proposed authentication properties
     */
    public AuthenticatorRequest(
            String principal,
            Credentials credentials,
            Map<String, String> sessionProperties,
            Map<String, String> proposedProperties) {
        // The context starts unset. Calling getContext, or writing this request, throws
        // IllegalStateException until setContext has been called.
        this(principal, credentials, sessionProperties, proposedProperties, null);
    }

    /**
     * @param principal The principal
     * @param credentials The credentials
     * @param sessionProperties Session properties
     * @param proposedProperties Proposed authentication properties
     * @param conversationID ID of the conversation that this request is a part of
     */
    public AuthenticatorRequest(
            String principal,
            Credentials credentials,
            Map<String, String> sessionProperties,
            Map<String, String> proposedProperties,
            ConversationId conversationID) {
        // A null conversation ID leaves the context unset; a non-null one is fixed for good.
        super(conversationID);
        this.principal = principal;
        this.credentials = credentials;
        this.sessionProperties = sessionProperties;
        this.proposedProperties = proposedProperties;
    }

    /**
     * @return The principal
     */
    public String getPrincipal() {
        return principal;
    }

    /**
     * @return The credentials
     */
    public Credentials getCredentials() {
        return credentials;
    }

    /**
     * @return The current session properties
     */
    public Map<String, String> getSessionProperties() {
        return sessionProperties;
    }

    /**
     * @return The proposed authentication properties
     */
    public Map<String, String> getProposedProperties() {
        return proposedProperties;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Starts from the context hash (0 when unset), then folds in each field by multiplying by
        // 31 and adding its hash.
        result = result * 31 + principal.hashCode();
        result = result * 31 + credentials.hashCode();
        result = result * 31 + sessionProperties.hashCode();
        result = result * 31 + proposedProperties.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // The superclass check rejects null, any other class and a differing context, so the cast
        // below cannot fail.
        if (!super.equals(o)) {
            return false;
        }
        AuthenticatorRequest other = (AuthenticatorRequest) o;
        return principal.equals(other.principal) &&
                credentials.equals(other.credentials) &&
                sessionProperties.equals(other.sessionProperties) &&
                proposedProperties.equals(other.proposedProperties);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(200);
        // Uses the unchecked getter so that toString also works before a context is set.
        sb.append("AuthenticatorRequest [")
                .append("principal=").append(principal)
                .append(", credentials=").append(credentials)
                .append(", sessionProperties=").append(sessionProperties)
                .append(", proposedProperties=").append(proposedProperties)
                .append(", context=").append(super.getContextUnchecked())
                .append(']')
                ;
        return sb.toString();
    }
}
