/*
 * Immutable request naming an authenticated principal and a selector expression, with equality and
 * hashing over both fields so identical requests compare equal.
 */
package com.dortaria.diffusion.command.commands.routing;

import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipal;

import net.jcip.annotations.Immutable;

/**
 * A request to remove topics owned by a session, if there are no live subscribers.
 *
 */
@Immutable
public final class RemoveOwnedTopicsRequest {

    private final AuthenticatedPrincipal authenticatedPrincipal;
    private final String selectorExpression;

    /**
     * Construct the request.
     *
     * @param authenticatedPrincipal
     * @param selectorExpression
     */
    public RemoveOwnedTopicsRequest(AuthenticatedPrincipal authenticatedPrincipal, String selectorExpression) {
        this.authenticatedPrincipal = authenticatedPrincipal;
        this.selectorExpression = selectorExpression;
    }

    /**
     * @return the authenticatedPrincipal
     */
    public AuthenticatedPrincipal getAuthenticatedPrincipal() {
        return authenticatedPrincipal;
    }

    /**
     * @return the selectorExpression
     */
    public String getSelectorExpression() {
        return selectorExpression;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RemoveOwnedTopicsRequest that = (RemoveOwnedTopicsRequest) o;
        // Both fields are dereferenced directly, so equals and hashCode need a non-null principal
        // and selector; a null field throws NullPointerException instead of comparing.
        return authenticatedPrincipal.equals(that.authenticatedPrincipal)
            && selectorExpression.equals(that.selectorExpression);
    }

    @Override
    public int hashCode() {
        // Starts from the principal hash and folds in the selector with multiplier 31, so a
        // principal hash of 2 and a selector hash of 3 give 31*2+3 = 65.
        int result = authenticatedPrincipal.hashCode();
        result = 31 * result + selectorExpression.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Prints the selector first, then the principal, each through its own toString form.
        return "Remove Topics :" + selectorExpression + " for: " + authenticatedPrincipal;
    }
}
