package com.dortaria.diffusion.client.types;

/**
 * A marker interface for permissions.
 *
 * @see GlobalPermission for permissions which control system level access
 * @see PathPermission for all permissions related to paths i.e. topics
 */
public interface Permission {

}
