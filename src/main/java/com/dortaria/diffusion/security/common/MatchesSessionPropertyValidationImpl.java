/*
 * Represents a session property validation that checks values against a regular expression. It
 * keeps the pattern text alongside the REGEX type held by the superclass. Equality and hashing
 * combine the pattern with the superclass state.
 */
package com.dortaria.diffusion.security.common;

import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * {@link com.dortaria.diffusion.client.features.control.clients.
 * SystemAuthenticationControl.SessionPropertyValidation.MatchesSessionPropertyValidation} implementation.
 */
@Immutable
public final class MatchesSessionPropertyValidationImpl
    extends SessionPropertyValidationImpl
    implements SystemAuthenticationControl.SessionPropertyValidation.MatchesSessionPropertyValidation {

    private final String regex;

    /**
     * Constructor.
     *
     * @param regex the regular expression to match against.
     */
    public MatchesSessionPropertyValidationImpl(String regex) {
        // Fixes the type to REGEX, so every instance of this class reports the same validation
        // kind.
        super(SessionPropertyValidationImpl.Type.REGEX);
        this.regex = regex;
    }

    @Override
    public String getRegex() {
        return regex;
    }

    @Override
    public int hashCode() {
        // Mixes in the superclass hash, which keeps hashing consistent with equals, since equals
        // also checks superclass state.
        return Objects.hash(regex, super.hashCode());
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
        final MatchesSessionPropertyValidationImpl other = (MatchesSessionPropertyValidationImpl) obj;
        // Both the pattern text and the superclass fields must match. Patterns are compared as
        // plain strings, so two equivalent expressions written differently are not equal.
        return regex.equals(other.regex) && super.equals(obj);
    }

    @Override
    public String toString() {
        // For the pattern a.* this produces MatchesSessionPropertyValidationImpl[regex=a.*].
        return String.format("%s[regex=%s]", getClass().getSimpleName(), regex);
    }
}
