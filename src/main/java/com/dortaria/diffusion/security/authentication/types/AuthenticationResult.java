package com.dortaria.diffusion.security.authentication.types;

import java.util.Map;
import java.util.Set;

/**
 * Describes the result of an authentication attempt.
 *
 */
@Deprecated
public interface AuthenticationResult {

    /**
     * Return the roles, if any, to be assigned to the client on the successful completion
     * of the authentication attempt.
     *
     * @return the roles to be assigned. Returns an empty set if there are no roles.
     */
    Set<String> getAdditionalRoles();

    /**
     * Return the properties, if any, to be associated with the client on the
     * successful completion of the authentication attempt.
     *
     * @return the properties. Returns an empty map if there are no properties.
     */
    Map<String, String> getAdditionalProperties();
}
