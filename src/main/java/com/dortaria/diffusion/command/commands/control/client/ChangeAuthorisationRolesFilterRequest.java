package com.dortaria.diffusion.command.commands.control.client;

import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Bean for updating roles on a filter.
 */
@Immutable
public final class ChangeAuthorisationRolesFilterRequest {
    private final String filter;
    private final Set<String> rolesToRemove;
    /**
     * The role sets are held as passed in. Equality and hashing use their contents, so requests
     * with the same members compare equal whatever the iteration order.
     */
    private final Set<String> rolesToAdd;

    /**
     * Constructor.
     *
     * @param filter the filter to update
     * @param rolesToRemove the roles to remove
     * @param rolesToAdd the roles to add
     */
    public ChangeAuthorisationRolesFilterRequest(
            String filter,
            Set<String> rolesToRemove,
            Set<String> rolesToAdd) {
        this.filter = filter;
        this.rolesToRemove = rolesToRemove;
        this.rolesToAdd = rolesToAdd;
    }

    /**
     * @return the security filter for the request
     */
    public String getFilter() {
        return filter;
    }

    /**
     * @return the roles to be removed
     */
    public Set<String> getRolesToRemove() {
        return rolesToRemove;
    }
    
    /**
     * @return the roles to be added
     */
    public Set<String> getRolesToAdd() {
        return rolesToAdd;
    }

    @Override
    public int hashCode() {
        // All three fields must be non-null. For example, hashes 1, 2 and 3 give (1 * 31 + 2) * 31
        // + 3 = 1026.
        int result = filter.hashCode();
        result = 31 * result + rolesToRemove.hashCode();
        result = 31 * result + rolesToAdd.hashCode();
        return result;
    }
    
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ChangeAuthorisationRolesFilterRequest)) {
            return false;
        }

        final ChangeAuthorisationRolesFilterRequest other = (ChangeAuthorisationRolesFilterRequest) o;
        return filter.equals(other.getFilter())
                && rolesToRemove.equals(other.getRolesToRemove())
                && rolesToAdd.equals(other.getRolesToAdd());
    }

    @Override
    public String toString() {
        return String.format("%s[%s, %s, %s]", getClass().getSimpleName(), filter, rolesToRemove, rolesToAdd);
    }
}
