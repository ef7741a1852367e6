package com.dortaria.diffusion.command.commands.control.client;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 *  The set client queue conflation filter request.
 */
@Immutable
public final class SetClientQueueConflationFilterRequest {

    /**
     * equals, hashCode and toString all tolerate a null filter.
     */
    private final String filter;
    private final boolean conflate;

    /**
     * Constructor.
     *
     * @param filter Topic filter
     * @param conflate conflation requested or no conflation
     */
    public SetClientQueueConflationFilterRequest(String filter, boolean conflate) {
        this.filter = filter;
        this.conflate = conflate;
    }

    /**
     * @return the topic filter
     */
    public String getFilter() {
        return filter;
    }

    /**
     * @return true if conflate requested else false
     */
    public boolean getConflate() {
        return conflate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // The cast runs only after the class check above.
        SetClientQueueConflationFilterRequest that = (SetClientQueueConflationFilterRequest) o;
        return conflate == that.conflate &&
            Objects.equals(filter, that.filter);
    }

    @Override
    public int hashCode() {
        return Objects.hash(filter, conflate);
    }

    @Override
    public String toString() {
        return "SetClientQueueConflationFilterRequest{" +
            "filter='" + filter + '\'' +
            ", conflate=" + conflate +
            '}';
    }
}
