/*
 * Session property validation of the VALUES kind, holding the set of permitted values that
 * getValues returns. The kind is fixed by passing Type.VALUES to the superclass, and equality and
 * hashing combine the set with the superclass state.
 */
package com.dortaria.diffusion.security.common;

import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl;

import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link SystemAuthenticationControl.SessionPropertyValidation.ValuesSessionPropertyValidation}.
 *
 */
@Immutable
public final class ValuesSessionPropertyValidationImpl
    extends SessionPropertyValidationImpl
    implements SystemAuthenticationControl.SessionPropertyValidation.ValuesSessionPropertyValidation {

    private final Set<String> set;

    /**
     * Constructor.
     *
     * @param set the set of values
     */
    public ValuesSessionPropertyValidationImpl(Set<String> set) {
        // Every instance of this class carries the VALUES type tag in the superclass.
        super(SessionPropertyValidationImpl.Type.VALUES);
        // The set is stored exactly as given, without being wrapped.
        this.set = set;
    }

    @Override
    public Set<String> getValues() {
        return set;
    }

    @Override
    public int hashCode() {
        // Mixes in super.hashCode, so it stays consistent with equals, which also requires
        // super.equals.
        return Objects.hash(set, super.hashCode());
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
        final ValuesSessionPropertyValidationImpl other = (ValuesSessionPropertyValidationImpl) obj;
        // The exact-class check above means super.equals always receives an object of this same
        // class.
        return set.equals(other.set)
            && super.equals(obj);
    }

    @Override
    public String toString() {
        return String.format(
            "%s[set=%s]",
            getClass().getSimpleName(),
            set);
    }
}
