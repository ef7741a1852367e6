/*
 * Holds a system authentication configuration: the system principals, the action for anonymous
 * connections, the roles for anonymous sessions and, for each property name, the validation of
 * properties proposed by trusted clients. The shorter constructor supplies an empty validation map
 * and delegates to the full one, which is the only place the fields are set. equals, hashCode and
 * toString all cover the same four fields, so instances with equal contents are equal and hash
 * alike.
 */
package com.dortaria.diffusion.security.common;

import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link SystemAuthenticationControl.SystemAuthenticationConfiguration}.
 */
@Immutable
public final class SystemAuthenticationConfigurationImpl
    implements SystemAuthenticationControl.SystemAuthenticationConfiguration {

    private final List<SystemAuthenticationControl.SystemPrincipal> principals;
    private final SystemAuthenticationControl.AnonymousConnectionAction anonymousAction;
    private final Set<String> rolesForAnonymousSessions;
    /**
     * Keyed by session property name, and empty when the three-argument constructor is used.
     */
    private final Map<String, SystemAuthenticationControl.SessionPropertyValidation> trustedClientProposedProperties;

    /**
     * Constructor, with no trusted client proposed properties.
     *
     * @param principals the system principals
     * @param anonymousAction the action for anonymous connections
     * @param rolesForAnonymousSessions the roles assigned to anonymous sessions
     */
    public SystemAuthenticationConfigurationImpl(
        List<SystemAuthenticationControl.SystemPrincipal> principals,
        SystemAuthenticationControl.AnonymousConnectionAction anonymousAction,
        Set<String> rolesForAnonymousSessions) {
        // The empty map is then wrapped like any other map in the full constructor, so both
        // constructors give the same kind of unmodifiable view.
        this(principals, anonymousAction, rolesForAnonymousSessions, Collections.emptyMap());
    }

    /**
     * Constructor.
     *
     * @param principals the system principals
     * @param anonymousAction the action for anonymous connections
     * @param rolesForAnonymousSessions the roles assigned to anonymous sessions
     * @param trustedClientProposedProperties the validations of trusted client proposed
     *        properties, by property name
     */
    public SystemAuthenticationConfigurationImpl(
        List<SystemAuthenticationControl.SystemPrincipal> principals,
        SystemAuthenticationControl.AnonymousConnectionAction anonymousAction,
        Set<String> rolesForAnonymousSessions,
        Map<String, SystemAuthenticationControl.SessionPropertyValidation> trustedClientProposedProperties) {
        // The principal list and the property map are wrapped in unmodifiable views, which still
        // show later changes the caller makes to the originals. The role set is stored as passed.
        // A null list or map fails here with NullPointerException.
        this.principals = Collections.unmodifiableList(principals);
        this.anonymousAction = anonymousAction;
        this.rolesForAnonymousSessions = rolesForAnonymousSessions;
        this.trustedClientProposedProperties = Collections.unmodifiableMap(trustedClientProposedProperties);
    }

    @Override
    public List<SystemAuthenticationControl.SystemPrincipal> getPrincipals() {
        return principals;
    }

    @Override
    public SystemAuthenticationControl.AnonymousConnectionAction getAnonymousAction() {
        return anonymousAction;
    }

    @Override
    public Set<String> getRolesForAnonymousSessions() {
        return rolesForAnonymousSessions;
    }

    @Override
    public Map<String, SystemAuthenticationControl.SessionPropertyValidation> getTrustedClientProposedProperties() {
        return trustedClientProposedProperties;
    }

    @Override
    public int hashCode() {
        // Combines the same four fields that equals compares, so equal instances give equal hash
        // codes.
        return Objects.hash(
            principals,
            anonymousAction,
            rolesForAnonymousSessions,
            trustedClientProposedProperties);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final SystemAuthenticationConfigurationImpl other = (SystemAuthenticationConfigurationImpl) o;
        // Principals compare as lists, so order matters; the map compares its entries by key and
        // by each validation's equals. anonymousAction is compared with ==, so equal actions must
        // be the very same instance.
        return principals.equals(other.principals)
            && anonymousAction == other.anonymousAction
            && rolesForAnonymousSessions.equals(other.rolesForAnonymousSessions)
            && trustedClientProposedProperties.equals(other.trustedClientProposedProperties);
    }

    @Override
    public String toString() {
        return String.format(
            "%s[principals=%s, anonymousAction=%s, rolesForAnonymousSessions=%s, " +
                "trustedClientProposedProperties=%s]",
            getClass().getSimpleName(),
            principals,
            anonymousAction,
            rolesForAnonymousSessions,
            trustedClientProposedProperties);
    }
}
