package com.dortaria.diffusion.topics.update;

import com.dortaria.diffusion.client.callbacks.ErrorReason;

import java.util.Objects;
import java.util.function.BiConsumer;

import net.jcip.annotations.Immutable;

/**
 * Result type denoting the success or failure of an update operation.
 *
 */
@Immutable
public final class UpdateResult {

    /**
     * Instance denoting success.
     */
    public static final UpdateResult SUCCESS = new UpdateResult(null, null);

    /**
     * Null only in SUCCESS; fromErrorReason never allows null, so a null reason means success.
     */
    private final ErrorReason reason;
    private final String description;

    private UpdateResult(ErrorReason reason, String description) {
        this.reason = reason;
        this.description = description;
    }

    /**
     * Create an instance from an {@link ErrorReason}.
     *
     * @param errorReason an {@link ErrorReason}
     * @param description a description
     * @return An {@link UpdateResult} instance.
     */
    public static UpdateResult fromErrorReason(ErrorReason errorReason, String description) {
        // Both arguments must be non-null so ifError always passes a real reason and description.
        return new UpdateResult(
            Objects.requireNonNull(errorReason, "errorReason is null"),
            Objects.requireNonNull(description, "description is null"));
    }

    /**
     * Perform the given action in case of an error.
     *
     * @param warnConsumer callback
     * @return {@code true} if there was an error, {@code false} otherwise.
     */
    public boolean ifError(BiConsumer<ErrorReason, String> warnConsumer) {
        // Success is detected by the null reason alone; the consumer is not called on success.
        if (reason != null) {
            warnConsumer.accept(reason, description);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        // Only SUCCESS has both fields null, since the factory rejects nulls.
        if (reason == null && description == null) {
            return "Update result success";
        }
        return "UpdateResult{" +
            "reason=" + reason +
            ", description='" + description + '\'' +
            '}';
    }
}
