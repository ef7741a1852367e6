/*
 * Holds the principal, assigned roles, connection type, protocol version and session id of one
 * session as a value object. Two descriptions are compared, hashed and printed by their content.
 * Each getter returns its stored field as given, and equality and the hash code both cover all
 * five fields.
 */
package com.dortaria.diffusion.command.commands.routing;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * The definitive implementation of {@link SessionDescription}.
 */
@Immutable
public final class SessionDescriptionImpl implements SessionDescription {

    private final String principal;
    /**
     * The constructor keeps the reference passed in and does not copy it. Any later change to the
     * caller's set shows through getAssignedRoles, equals and hashCode.
     */
    private final Set<String> roles;
    private final InternalConnectionType connectionType;
    private final ProtocolVersion protocolVersion;
    private final InternalSessionId sessionId;

    /**
     * Constructor.
     */
    public SessionDescriptionImpl(
        String principal,
        Set<String> roles,
        InternalConnectionType connectionType,
        ProtocolVersion protocolVersion,
        InternalSessionId sessionId) {
        super();
        this.principal = principal;
        this.roles = roles;
        this.connectionType = connectionType;
        this.protocolVersion = protocolVersion;
        this.sessionId = sessionId;
    }

    @Override
    public String getPrincipal() {
        return principal;
    }

    @Override
    public Set<String> getAssignedRoles() {
        return roles;
    }

    @Override
    public InternalConnectionType getConnectionType() {
        return connectionType;
    }

    @Override
    public ProtocolVersion getProtocolVersionInternal() {
        return protocolVersion;
    }

    @Override
    public InternalSessionId getSessionId() {
        return sessionId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        SessionDescriptionImpl that = (SessionDescriptionImpl) o;

        // The connection type is an enum, since its values() array is used when decoding, so ==
        // compares it by value. The principal, roles and session id use equals on this object's
        // fields, so a null in any of them throws NullPointerException here.
        return connectionType == that.connectionType &&
            protocolVersion == that.protocolVersion &&
            principal.equals(that.principal) &&
            roles.equals(that.roles) &&
            sessionId.equals(that.sessionId);
    }

    @Override
    public int hashCode() {
        // Folds the same five fields as equals into the hash, in a fixed order with multiplier 31,
        // so equal descriptions hash alike. Like equals, it calls a method on every field and so
        // expects none of them to be null.
        int result = principal.hashCode();
        result = 31 * result + roles.hashCode();
        result = 31 * result + connectionType.hashCode();
        result = 31 * result + protocolVersion.hashCode();
        result = 31 * result + sessionId.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Prints the session id first, then the principal, roles, connection type and protocol
        // version, separated by single spaces inside brackets.
        return
            "SessionDescription[" +
                sessionId + ' ' +
                principal + ' ' +
                roles + ' ' +
                connectionType + ' ' +
                protocolVersion +
                ']';
    }
}
