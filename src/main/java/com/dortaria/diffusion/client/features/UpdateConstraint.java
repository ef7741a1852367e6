package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.session.Session;

/**
 * A constraint that the server checks before applying a topic update.
 *
 */
public interface UpdateConstraint {

    /**
     * Combine this constraint with another.
     *
     * @param other The other constraint
     * @return A constraint that is satisfied when both are satisfied
     */
    UpdateConstraint and(UpdateConstraint other);

    /**
     * Factory for {@link UpdateConstraint}s.
     */
    interface Factory {

        /**
         * @param lock The session lock
         * @return A constraint satisfied when the session holds the lock
         */
        UpdateConstraint locked(Session.SessionLock lock);

        /**
         * @param value The value
         * @param <V> The value type
         * @return A constraint satisfied when the topic has the value
         */
        <V> UpdateConstraint value(V value);

        /**
         * @return A constraint satisfied when the topic has no value
         */
        UpdateConstraint noValue();

        /**
         * @return A constraint satisfied when there is no topic at the path
         */
        UpdateConstraint noTopic();

        /**
         * @return A constraint on parts of a JSON topic value
         */
        PartialJSON jsonValue();
    }

    /**
     * A constraint on the values at JSON pointers in a JSON topic value.
     */
    interface PartialJSON extends UpdateConstraint {

        /**
         * Require a value at a pointer.
         *
         * @param pointer The JSON pointer
         * @param valueClass The class of the value: String, Long or Double
         * @param value The value
         * @param <V> The value type
         * @return A new constraint
         */
        <V> PartialJSON with(String pointer, Class<V> valueClass, V value);

        /**
         * Require that there is no value at a pointer.
         *
         * @param pointer The JSON pointer
         * @return A new constraint
         */
        PartialJSON without(String pointer);
    }
}
