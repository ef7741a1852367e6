package com.dortaria.diffusion.client.session.impl;

import com.dortaria.diffusion.java7.Java7;

import net.jcip.annotations.Immutable;

/**
 * A session lock request cancellation.
 */
@Immutable
public final class SessionLockRequestCancellation {
    private final String lockName;
    private final long requestId;

    /**
     * Constructor.
     *
     * @param lockName the name of the lock
     * @param requestId the id of the lock request
     */
    public SessionLockRequestCancellation(
        String lockName,
        long requestId) {
        this.lockName = lockName;
        this.requestId = requestId;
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

    @Override
    public int hashCode() {
        // The same multiply-by-31 scheme as SessionLockRequest, but without a scope, because a
        // cancellation carries none.
        int result = this.lockName.hashCode();
        result = (31 * result) + Java7.longHashCode(this.requestId);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        // A cancellation equals another only when both the lock name and the request id match.
        if (o == this) {
            return true;
        } else if (!(o instanceof SessionLockRequestCancellation)) {
            return false;
        } else {
            SessionLockRequestCancellation other =
                (SessionLockRequestCancellation) o;
            // A null lock name throws here and in hashCode; the constructor does not reject it.
            return
                (this.requestId == other.requestId)
                    && this.lockName.equals(other.lockName);
        }
    }

    @Override
    public String toString() {
        return
            "SessionLockRequestCancellation["
                + this.lockName
                + ","
                + this.requestId
                + "]";
    }
}
