package com.dortaria.diffusion.server.security.authorisation.model;

import java.util.Set;

/**
 * An authenticated principal.
 *
 */
public interface AuthenticatedPrincipal {

    /**
     * Get the principal.
     *
     * @return the principal
     */
    String getPrincipal();

    /**
     * Get the assigned roles.
     *
     * @return the assigned roles
     */
    Set<String> getAssignedRoles();

}
