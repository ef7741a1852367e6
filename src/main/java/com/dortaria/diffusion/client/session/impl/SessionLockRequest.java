package com.dortaria.diffusion.client.session.impl;

import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.java7.Java7;

import net.jcip.annotations.Immutable;

/**
 * A session lock request details.
 */
@Immutable
public final class SessionLockRequest {
    private final String lockName;
    private final long requestId;
    private final Session.SessionLockScope scope;

    /**
     * Constructor.
     *
     * @param lockName the name of the lock
     * @param requestId the id of the lock request
     * @param scope the scope of the lock
     */
    public SessionLockRequest(
        String lockName,
        long requestId,
        Session.SessionLockScope scope) {
        this.lockName = lockName;
        this.requestId = requestId;
        this.scope = scope;
    }

    /**
     * @return the name of the lock
     */
    public String getLockName() {
        return this.lockName;
    }

    /**
     * @return the id of the lock request
     */
    public long getRequestId() {
        return this.requestId;
    }

    /**
     * @return the scope of the lock
     */
    public Session.SessionLockScope getScope() {
        return this.scope;
    }

    @Override
    public int hashCode() {
        // The lock name and scope are dereferenced here, so a null name or scope makes hashCode
        // throw.
        int result = this.lockName.hashCode();
        // Combines the fields with the usual multiply-by-31 scheme, in the same fields that equals
        // compares, so equal requests hash alike.
        result = (31 * result) + Java7.longHashCode(this.requestId);
        result = (31 * result) + this.scope.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        // Two requests are equal only when name, id and scope all match; the same name and id with
        // a different scope are different requests.
        if (o == this) {
            return true;
        } else if (!(o instanceof SessionLockRequest)) {
            return false;
        } else {
            SessionLockRequest other = (SessionLockRequest) o;
            // The long and enum are compared first because they are cheap; the name is
            // dereferenced last and throws on a null name.
            return
                (this.requestId == other.requestId)
                    && (this.scope == other.scope)
                    && this.lockName.equals(other.lockName);
        }
    }

    @Override
    public String toString() {
        return
            "SessionLockRequest["
                + this.lockName
                + ","
                + this.requestId
                + ", "
                + this.scope
                + "]";
    }
}
