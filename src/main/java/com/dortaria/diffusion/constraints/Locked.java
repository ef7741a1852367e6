/*
 * Immutable constraint that an update must be made while holding a named session lock. The lock is
 * identified by its name and sequence number, copied out of the lock when the constraint is built.
 * equals and hashCode cover both fields, so the same name with a different sequence is a different
 * constraint. and joins it with others into a Conjunction.
 */
package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.java7.Java7;

import net.jcip.annotations.Immutable;

/**
 * Constraint for update if already locked by the given lock.
 *
 */
@Immutable
public final class Locked implements UpdateConstraint {

    private final String lockName;
    private final long sequence;

    /**
     * Constructor.
     *
     * @param lock the lock
     */
    Locked(Session.SessionLock lock) {
        // Only the name and sequence are kept, not the lock object, so LockedSerialiser can
        // rebuild an equal instance from those two fields alone.
        this(lock.getName(), lock.getSequence());
    }

    /**
     * Constructor.
     *
     * @param lockName the lock name
     * @param sequence the lock sequence
     */
    public Locked(String lockName, long sequence) {
        this.lockName = lockName;
        this.sequence = sequence;
    }

    /**
     * @return the lockName
     */
    public String getLockName() {
        return lockName;
    }

    /**
     * @return the sequence
     */
    public long getSequence() {
        return sequence;
    }

    @Override
    public UpdateConstraint and(UpdateConstraint other) {
        return new Conjunction(this, other);
    }

    @Override
    public String toString() {
        return "Locked[" + lockName + ", " + sequence + ']';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final Locked locked = (Locked) o;

        // Both fields must match: ("a", 1) and ("a", 2) are not equal.
        return lockName.equals(locked.lockName) && sequence == locked.sequence;

    }

    @Override
    public int hashCode() {
        int result = lockName.hashCode();
        // Mixes the 64-bit sequence into the name's hash through Java7.longHashCode, using the
        // usual multiplier of 31.
        result = 31 * result + Java7.longHashCode(sequence);
        return result;
    }
}
