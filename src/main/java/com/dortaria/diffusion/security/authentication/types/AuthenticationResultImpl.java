/*
 * Holds the roles and properties granted by an authentication attempt as a value object whose
 * getters return the stored collections unchanged. Two instances are equal when both collections
 * match, and the shared EMPTY instance stands for a result that grants nothing.
 */
package com.dortaria.diffusion.security.authentication.types;

import com.dortaria.diffusion.collections.ImmutableSet;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link AuthenticationResult}.
 *
 */
@Immutable
public class AuthenticationResultImpl implements AuthenticationResult {

    /**
     * Shared result with no roles and no properties, so callers can meet the getters'
     * empty-collection contract without building a new instance.
     */
    public static final AuthenticationResult EMPTY =
        new AuthenticationResultImpl(ImmutableSet.empty(), Collections.emptyMap());

    private final Set<String> roles;
    private final Map<String, String> properties;

    /**
     * Constructor.
     *
     * @param roles the set of roles
     * @param properties the map of properties
     */
    public AuthenticationResultImpl(Set<String> roles, Map<String, String> properties) {
        this.roles = roles;
        this.properties = properties;
    }

    @Override
    public final Set<String> getAdditionalRoles() {
        return roles;
    }

    @Override
    public Map<String, String> getAdditionalProperties() {
        return properties;
    }

    /**
     * Combines both collections, which keeps the hash consistent with equals.
     */
    @Override
    public int hashCode() {
        return Objects.hash(roles, properties);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requires an exact class match, so an instance of a subclass never equals an instance of
        // this class, even when its roles and properties are the same.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final AuthenticationResultImpl other = (AuthenticationResultImpl) o;
        return roles.equals(other.roles) &&
            properties.equals(other.properties);
    }

    @Override
    public String toString() {
        // The roles follow the class name directly, and a single space separates them from the
        // properties.
        return getClass().getSimpleName() + roles + ' ' + properties;
    }
}
