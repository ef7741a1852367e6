/*
 * Immutable value object holding a topic path, a JSON patch text and the update constraint that
 * must hold for the patch to apply. Equality and hashing cover all three fields, so requests can
 * be compared or used as map keys.
 */
package com.dortaria.diffusion.topics.update.conditional;

import com.dortaria.diffusion.client.features.UpdateConstraint;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Request to apply a JSON patch to a topic
 *
 */
@Immutable
public final class ApplyJSONPatchRequest {

    /**
     * The target topic path, stored exactly as given, without canonicalisation.
     */
    private final String path;
    /**
     * The patch is kept as raw text; this class does not parse or validate it.
     */
    private final String patch;
    private final UpdateConstraint constraint;

    /**
     * Request details for applying a JSON patch.
     *
     * @param path       the topic path
     * @param patch      the patch
     * @param constraint for the update
     */
    public ApplyJSONPatchRequest(String path,
                                 String patch,
                                 UpdateConstraint constraint) {
        this.path = path;
        this.patch = patch;
        this.constraint = constraint;
    }

    public String getPath() {
        return path;
    }

    public String getPatch() {
        return patch;
    }

    public UpdateConstraint getConstraint() {
        return constraint;
    }

    /**
     * Fields are compared with equals directly, so this relies on path, patch and constraint being
     * non-null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ApplyJSONPatchRequest that = (ApplyJSONPatchRequest) o;
        return path.equals(that.path) &&
                patch.equals(that.patch) &&
                constraint.equals(that.constraint);
    }

    /**
     * Objects.hash over the same three fields keeps the hash consistent with equals.
     */
    @Override
    public int hashCode() {
        return Objects.hash(path, patch, constraint);
    }

    @Override
    public String toString() {
        // The class is final, so the simple name is always ApplyJSONPatchRequest; the full patch
        // text is included verbatim.
        return getClass().getSimpleName() +
                '[' +
                "path='" + path + '\'' +
                ", patch='" + patch + '\'' +
                ", constraint=" + constraint +
                ']';
    }
}
