package com.dortaria.diffusion.security.common;

import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl;

import net.jcip.annotations.Immutable;

/**
 * Base implementation of {@link SystemAuthenticationControl.SessionPropertyValidation}.
 */
@Immutable
public abstract class SessionPropertyValidationImpl
    implements SystemAuthenticationControl.SessionPropertyValidation {

    /**
     * The kind of validation.
     */
    public enum Type {
        /**
         * The property value must be one of a set of values.
         */
        VALUES,

        /**
         * The property value must match a regular expression.
         */
        REGEX
    }

    /**
     * The type is the only state held here. Subclasses carry the values or the regular expression.
     */
    private final Type type;

    /**
     * Constructor.
     *
     * @param type the kind of validation
     */
    protected SessionPropertyValidationImpl(Type type) {
        this.type = type;
    }

    @Override
    public int hashCode() {
        // The hash is by type only. Subclasses that add state must override this and equals
        // together.
        return type.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The exact class check means instances of different subclasses are never equal, even with
        // the same type.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return type == ((SessionPropertyValidationImpl) obj).type;
    }
}
