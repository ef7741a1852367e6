/*
 * Immutable result listing the session ids that conflict in an MQTT session takeover. Its equality
 * and hash are those of the list itself.
 */
package com.dortaria.diffusion.session.mqtt;

import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.List;

import net.jcip.annotations.Immutable;

@Immutable
public final class MQTTSessionTakeOverResult {
    /**
     * The list passed to the constructor is stored by reference.
     */
    private final List<InternalSessionId> conflictingSessions;

    public MQTTSessionTakeOverResult(List<InternalSessionId> conflictingSessions) {
        this.conflictingSessions = conflictingSessions;
    }

    public List<InternalSessionId> getConflictingSessions() {
        return conflictingSessions;
    }

    /**
     * The hash and equality follow the List contract, so two results are equal only when their
     * lists hold the same ids in the same order.
     */
    @Override
    public int hashCode() {
        return conflictingSessions.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof MQTTSessionTakeOverResult)) {
            return false;
        }
        MQTTSessionTakeOverResult other = (MQTTSessionTakeOverResult) o;
        return conflictingSessions.equals(other.conflictingSessions);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '(' + conflictingSessions + ')';
    }
}
