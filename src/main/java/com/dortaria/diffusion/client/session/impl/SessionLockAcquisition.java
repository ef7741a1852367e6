package com.dortaria.diffusion.client.session.impl;

import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.java7.Java7;

import net.jcip.annotations.ThreadSafe;

/**
 * The state of a lock in a Diffusion topic-server.
 */
@ThreadSafe
public final class SessionLockAcquisition {

    /**
     * All fields are final and set in the constructor, which is why the class is marked
     * thread-safe.
     */
    private final String lockName;
    private final long sequence;
    private final Session.SessionLockScope scope;

    /**
     * Constructor.
     *
     * @param lockName the lock name
     * @param sequence the lock sequence number
     * @param scope the scope of locks required
     */
    public SessionLockAcquisition(
        String lockName,
        long sequence,
        Session.SessionLockScope scope) {

        this.lockName = lockName;
        this.sequence = sequence;
        this.scope = scope;
    }

    /**
     * Returns the locks required state.
     *
     * @return The scope of locks required
     */
    public Session.SessionLockScope getScope() {
        return scope;
    }

    /**
     * Returns the name of the lock to acquire or release.
     * @return A {@link String}
     */
    public String getLockName() {
        return lockName;
    }

    /**
     * Returns the sequence number to associate with the acquired or
     * released lock.
     * @return A {@code long}
     */
    public long getSequence() {
        return sequence;
    }

    @Override
    public int hashCode() {

        // lockName and scope are assumed to be non-null here; a null in either would throw.
        int result = lockName.hashCode();

        result = 31 * result + Java7.longHashCode(sequence);
        result = 31 * result + scope.hashCode();

        return result;
    }

    @Override
    public boolean equals(Object o) {

        if (o == this) {
            return true;
        }

        if (!(o instanceof SessionLockAcquisition)) {
            return false;
        }

        SessionLockAcquisition other = (SessionLockAcquisition) o;

        // The cheap comparisons come first. The scope is compared with ==, which is an identity
        // check.
        return
            sequence == other.sequence &&
                scope == other.scope &&
                lockName.equals(other.lockName);
    }

    @Override
    public String
    toString() {
        return "SessionLockAcquisition[" + lockName + ", " + sequence + ", " +
            scope + "]";
    }
}
