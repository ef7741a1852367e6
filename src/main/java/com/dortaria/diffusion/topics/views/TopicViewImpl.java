/*
 * Holds an immutable topic view value: a name, a specification string and a set of roles, fixed at
 * construction and exposed through getters. Equality, hash code and string form all derive from
 * those three fields, so two views with equal name, specification and roles compare equal and hash
 * alike.
 */
package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.client.features.control.topics.views.TopicView;

import java.util.Collections;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link TopicView}.
 */
@Immutable
/* package */ final class TopicViewImpl implements TopicView {

    private final String name;
    private final String specification;
    private final Set<String> roles;

    /**
     * Constructor.
     *
     * @param name the view name
     * @param specification the view specification
     * @param roles the roles used to evaluate the view
     */
    /* package */ TopicViewImpl(String name, String specification, Set<String> roles) {
        this.name = name;
        this.specification = specification;
        // Wraps the caller's set in a read-only view, and getRoles hands out this wrapper, so
        // callers cannot add or remove roles through it.
        this.roles = Collections.unmodifiableSet(roles);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getSpecification() {
        return specification;
    }

    @Override
    public Set<String> getRoles() {
        return roles;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Assumes name, specification and roles are non-null: a null field makes hashCode, and
        // likewise equals, throw NullPointerException.
        int result = name.hashCode();
        result = prime * result + specification.hashCode();
        result = prime * result + roles.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final TopicViewImpl other = (TopicViewImpl) obj;
        return name.equals(other.name)
            && specification.equals(other.specification)
            && roles.equals(other.roles);
    }

    @Override
    public String toString() {
        return "TopicView [" + name + ", " + specification + ", Roles=" + roles + "]";
    }
}
