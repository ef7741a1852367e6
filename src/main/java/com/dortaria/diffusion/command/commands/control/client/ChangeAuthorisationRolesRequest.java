package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Request to change roles for a session.
 */
@Immutable
public final class ChangeAuthorisationRolesRequest
        extends AbstractSessionIdRequest {

    private final Set<String> rolesToRemove;
    private final Set<String> rolesToAdd;

    /**
     * Constructor.
     *
     * @param sessionId the Session ID of the session whose roles change
     * @param rolesToRemove the roles to be removed
     * @param rolesToAdd the roles to be added
     */
    public ChangeAuthorisationRolesRequest(
            InternalSessionId sessionId,
            Set<String> rolesToRemove,
            Set<String> rolesToAdd) {
        super(sessionId);

        this.rolesToRemove = rolesToRemove;
        this.rolesToAdd = rolesToAdd;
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
        // This extends the superclass session ID hash with both role sets, which must be non-null.
        int result = super.hashCode();
        result = 31 * result + rolesToRemove.hashCode();
        result = 31 * result + rolesToAdd.hashCode();
        return result;
    }
    
    @Override
    public boolean equals(Object o) {
        // The superclass rejects null and any other class, so the cast below cannot fail.
        if (!super.equals(o)) {
            return false;
        }

        final ChangeAuthorisationRolesRequest other = (ChangeAuthorisationRolesRequest) o;
        return rolesToRemove.equals(other.getRolesToRemove())
                && rolesToAdd.equals(other.getRolesToAdd());
    }

    @Override
    protected void appendStringDetails(StringBuilder result) {
        // This gives, for example, "ChangeAuthorisationRolesRequest [<session ID>, [a], [b]]",
        // with the remove set before the add set.
        super.appendStringDetails(result);
        result.append(", ").append(rolesToRemove);
        result.append(", ").append(rolesToAdd);
    }
}
