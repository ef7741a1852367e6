package com.dortaria.diffusion.command.commands.sessionfetch;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Represents a query from the client to fetch data from sessions.
 */
@Immutable
public final class SessionFetchQuery {
    /**
     * Default from.
     */
    public static final Instant DEFAULT_FROM = Instant.MIN;

    /**
     * Default to.
     */
    public static final Instant DEFAULT_TO = Instant.MAX;

    private final String theFilter;
    private final Set<String> theRequestedProperties;
    private final Instant theFromInstant;
    private final Instant theToInstant;
    private final int theLimit;
    private final int theMaximumResultSize;
    private final boolean thisRequiresStartTime;

    /**
     * Constructor.
     *
     * @param filter the filter
     * @param requestedProperties the requested properties
     * @param fromInstant lowest session start time
     * @param toInstant highest session start time
     * @param limit the maximum number of sessions to return
     * @param maximumResultSize the maximum result size
     * @param requiresStartTime start time is required
     */
    public SessionFetchQuery(
            String filter,
            Set<String> requestedProperties,
            Instant fromInstant,
            Instant toInstant,
            int limit,
            int maximumResultSize,
            boolean requiresStartTime) {

        // The requested properties set is stored as given. The serialiser supplies an immutable
        // set, or null when none were requested.
        theFilter = filter;
        theRequestedProperties = requestedProperties;
        theFromInstant = fromInstant;
        theToInstant = toInstant;
        theLimit = limit;
        theMaximumResultSize = maximumResultSize;
        thisRequiresStartTime = requiresStartTime;
    }

    /**
     * @return the filter to apply to the session properties
     */
    public String getFilter() {
        return theFilter;
    }

    /**
     * @return the requested properties for the session query
     */
    public Set<String> getRequestedProperties() {
        return theRequestedProperties;
    }

    /**
     * @return the lowest session start time
     */
    public Instant getFrom() {
        return theFromInstant;
    }

    /**
     * @return the highest session start time
     */
    public Instant getTo() {
        return theToInstant;
    }

    /**
     * @return the limit
     */
    public int getLimit() {
        return theLimit;
    }

    /**
     * @return maximum result size
     */
    public int getMaximumResultSize() {
        return theMaximumResultSize;
    }

    /**
     * @return true if the start time is required
     */
    public boolean requiresStartTime() {
        return thisRequiresStartTime;
    }

    /**
     * Sets the start time to be required.
     *
     * @return query
     */
    public SessionFetchQuery withStartTime() {
        // Returning the same instance when the flag is already set avoids an allocation and keeps
        // equality unchanged.
        if (thisRequiresStartTime) {
            return this;
        }

        // Every field except the start time flag is carried over, so the new query selects the
        // same sessions.
        return new SessionFetchQuery(
            theFilter,
            theRequestedProperties,
            theFromInstant,
            theToInstant,
            theLimit,
            theMaximumResultSize,
            true);
    }

    /**
     * Threshold the session list.
     *
     * @param sessions the session list
     * @param totalSelected the number of sessions selected by the query
     * @return the return result to send back
     */
    public SessionFetchQueryResult constrainedResult(List<SessionFetchQueryResult.SessionInfo> sessions, int totalSelected) {
        int size = sessions.size();

        // A zero limit returns no sessions, but still reports how many the query selected.
        if (theLimit == 0) {
            return new SessionFetchQueryResult(Collections.emptyList(), totalSelected);
        }

        // A negative limit keeps the last sessions rather than the first. For example, with 10
        // sessions and a limit of -3, the result holds sessions 7 to 9.
        int number = theLimit > 0 ? theLimit : -theLimit;
        // When the list already fits within the limit, it is passed on as it stands and is not
        // copied.
        if (size <= number) {
            return new SessionFetchQueryResult(sessions, totalSelected);
        }

        if (theLimit > 0) {
            // The sublist is copied, so the result does not keep a view onto the caller's list.
            return new SessionFetchQueryResult(new ArrayList<>(sessions.subList(0, number)), totalSelected);
        }

        return new SessionFetchQueryResult(new ArrayList<>(sessions.subList(size - number, size)), totalSelected);
    }

    /**
     * Covers every field, in step with equals.
     */
    @Override
    public int hashCode() {
        return Objects.hash(
            theFilter,
            theRequestedProperties,
            theFromInstant,
            theToInstant,
            theLimit,
            theMaximumResultSize,
            thisRequiresStartTime);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof SessionFetchQuery)) {
            return false;
        }

        SessionFetchQuery other = (SessionFetchQuery) obj;
        // The filter and both instants are compared directly, so they must not be null. The
        // requested properties may be null, matching the null that the query serialiser writes and
        // reads.
        return theFilter.equals(other.theFilter)
            && Objects.equals(theRequestedProperties, other.theRequestedProperties)
            && theFromInstant.equals(other.theFromInstant)
            && theToInstant.equals(other.theToInstant)
            && theLimit == other.theLimit
            && theMaximumResultSize == other.theMaximumResultSize
            && thisRequiresStartTime == other.thisRequiresStartTime
            ;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(200);
        sb.append("SessionFetchQuery [Filter=")
            .append(theFilter)
            .append(", Requested properties=")
            .append(theRequestedProperties)
            .append(", From=")
            .append(theFromInstant)
            .append(", To=")
            .append(theToInstant)
            .append(", Limit=")
            .append(theLimit)
            .append(", Max result size=")
            .append(theMaximumResultSize)
            .append(", Requires start time=")
            .append(thisRequiresStartTime)
            .append(']')
            ;

        return sb.toString();
    }
}
