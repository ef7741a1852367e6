/*
 * Immutable value holding a session id together with an MQTT client id and a principal. Equality,
 * hashing and the text form all use all three fields, so every field must be non-null for these
 * methods to work.
 */
package com.dortaria.diffusion.session.mqtt;

import com.dortaria.diffusion.session.impl.InternalSessionId;

import net.jcip.annotations.Immutable;

@Immutable
public final class MQTTSessionNotification {
    private final InternalSessionId sessionId;
    private final String clientId;
    private final String principal;

    public MQTTSessionNotification(InternalSessionId sessionId, String clientId, String principal) {
        this.sessionId = sessionId;
        this.clientId = clientId;
        this.principal = principal;
    }

    public InternalSessionId getSessionId() {
        return sessionId;
    }

    public String getClientId() {
        return clientId;
    }

    public String getPrincipal() {
        return principal;
    }

    /**
     * Combines the three field hashes with the usual 31 multiplier, so equal notifications give
     * equal hashes.
     */
    @Override
    public int hashCode() {
        int result = sessionId.hashCode();
        result = 31 * result + clientId.hashCode();
        result = 31 * result + principal.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Because the class is final, this instanceof check accepts only MQTTSessionNotification
        // instances.
        if (!(o instanceof MQTTSessionNotification)) {
            return false;
        }
        MQTTSessionNotification other = (MQTTSessionNotification) o;
        // The fields are compared in the same order as they are hashed, and equals is called on
        // this object's fields, so they must not be null.
        return sessionId.equals(other.sessionId)
            && clientId.equals(other.clientId)
            && principal.equals(other.principal);
    }

    @Override
    public String toString() {
        // Produces the form MQTTSessionNotification(sessionId, clientId, principal), using the
        // session id's own toString.
        return getClass().getSimpleName() + '(' + sessionId + ", " + clientId + ", " + principal + ')';
    }
}
