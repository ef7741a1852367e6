package com.dortaria.diffusion.command.commands.sessionfetch;

import com.dortaria.diffusion.client.features.InvalidFilterException;
import com.dortaria.diffusion.client.types.ErrorReport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BinaryOperator;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * The response from a {@link SessionFetchQuery} command.
 */
@ThreadSafe
public final class SessionFetchQueryResult {
    /**
     * Empty result.
     */
    public static final SessionFetchQueryResult EMPTY_SESSION_FETCH_RESULT =
        new SessionFetchQueryResult(Collections.emptyList(), 0);

    /**
     * The sessions and the errors are exclusive. The errors constructor leaves the session list
     * empty and the total at zero.
     */
    private final List<SessionInfo> theSessions;
    private final int theTotalSelected;
    private final List<ErrorReport> theErrors;

    /**
     * Constructor.
     *
     * @param sessions the sessions and their properties
     * @param totalSelected the number of sessions selected by the query
     */
    public SessionFetchQueryResult(List<SessionInfo> sessions, int totalSelected) {
        theSessions = sessions;
        theTotalSelected = totalSelected;
        theErrors = Collections.emptyList();
    }

    /**
     * Constructor (errors).
     *
     * @param errors the reported errors
     */
    public SessionFetchQueryResult(List<ErrorReport> errors) {
        theSessions = Collections.emptyList();
        theTotalSelected = 0;
        theErrors = errors;
    }

    /**
     * @return the sessions matching the query
     */
    public List<SessionInfo> sessions() {
        return theSessions;
    }

    /**
     * @return the number of sessions matching the filter in the query
     */
    public int totalSelected() {
        return theTotalSelected;
    }

    /**
     * @return the number of sessions matching the filter in the query
     * @throws InvalidFilterException if the query is invalid
     */
    public int totalSelectedChecked() throws InvalidFilterException {
        // The count is only meaningful when the filter was accepted, so any error is raised here
        // instead of returning zero.
        if (!theErrors.isEmpty()) {
            throw new InvalidFilterException("Invalid session filter", theErrors);
        }
        return theTotalSelected;
    }

    /**
     * @return true if the result is empty
     */
    public boolean isEmpty() {
        // A result with an empty session list can still report a nonzero total, for example under
        // a zero limit. Such a result does not count as empty, so merging keeps its total.
        return theSessions.isEmpty() && theTotalSelected == 0;
    }

    /**
     * @return true if the query had errors
     */
    public boolean hasErrors() {
        return !theErrors.isEmpty();
    }

    /**
     * @return the errors
     */
    public List<ErrorReport> errors() {
        return theErrors;
    }

    /**
     * This changes the shared SessionInfo instances in place, so every list holding them loses its
     * start times.
     */
    void removeStartTimes() {
        theSessions.forEach(s -> s.removeStartTime());
    }

    @Override
    public int hashCode() {
        return Objects.hash(theSessions, theTotalSelected, theErrors);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (getClass() != obj.getClass()) {
            return false;
        }

        SessionFetchQueryResult other = (SessionFetchQueryResult) obj;
        return theTotalSelected == other.theTotalSelected
            && Objects.equals(theSessions, other.theSessions)
            && Objects.equals(theErrors, other.theErrors)
            ;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(100);
        sb.append("SessionFetchQueryResult [sessions=")
            .append(theSessions)
            .append(", total=")
            .append(theTotalSelected)
            .append(", Errors=")
            .append(theErrors)
            .append(']')
            ;

        return sb.toString();
    }

    /**
     * Session attributes for a particular session.
     */
    @ThreadSafe
    public static final class SessionInfo implements Comparable<SessionInfo> {
        /**
         * The field is volatile so that clearing it is seen by threads reading the same
         * SessionInfo.
         */
        @GuardedBy("this")
        private volatile Long theStartTime;

        private final Map<String, String> theProperties;

        /**
         * Constructor.
         *
         * @param startTime session start time
         * @param properties session properties
         */
        public SessionInfo(Long startTime, Map<String, String> properties) {
            theStartTime = startTime;
            theProperties = properties;
        }

        private void removeStartTime() {
            theStartTime = null;
        }

        /**
         * @return session start time
         */
        public Long getStartTime() {
            return theStartTime;
        }

        /**
         * @return session properties
         */
        public Map<String, String> getProperties() {
            return theProperties;
        }

        @Override
        public int compareTo(SessionInfo o) {
            // The start time is unboxed here, so sorting throws an exception once the start times
            // have been removed. Sorting must happen before removeStartTimes.
            return Long.compare(theStartTime, o.theStartTime);
        }

        @Override
        public int hashCode() {
            return Objects.hash(theStartTime, theProperties);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }

            SessionInfo other = (SessionInfo) obj;
            // Two sessions with equal properties are distinct if their start times differ.
            // Clearing the start times can therefore make them equal.
            return Objects.equals(theStartTime, other.theStartTime) && theProperties.equals(other.theProperties);
        }

        @Override
        public String toString() {
            return "SessionInfo [Start time=" + theStartTime + ", Properties=" + theProperties + "]";
        }
    }

    /**
     * Merger of session lists that is immutable and thus thread-safe.
     */
    @Immutable
    public static final class Merger implements BinaryOperator<SessionFetchQueryResult> {
        private final SessionFetchQuery theQuery;

        public Merger(SessionFetchQuery query) {
            theQuery = query;
        }

        /**
         * Merge the two provided results. The sessions are constrained by
         * {@code query.getLimit()} and start times are removed unless the query
         * requires them.
         *
         * @param result1 the current result
         * @param result2 the new result
         * @return the merged result
         */
        public SessionFetchQueryResult finalise(SessionFetchQueryResult result1, SessionFetchQueryResult result2) {
            // Start times are kept through every apply so that merged lists can still be sorted.
            // They are dropped only at the final step.
            SessionFetchQueryResult result = apply(result1, result2);
            if (!theQuery.requiresStartTime()) {
                result.removeStartTimes();
            }
            return result;
        }

        @Override
        public SessionFetchQueryResult apply(SessionFetchQueryResult result1, SessionFetchQueryResult result2) {
            // An empty result is the identity for this operator, so EMPTY_SESSION_FETCH_RESULT can
            // seed a reduction.
            if (result1.isEmpty()) {
                return result2;
            } else if (result2.isEmpty()) {
                return result1;
            }

            List<SessionInfo> sessions1 = result1.sessions();
            List<SessionInfo> sessions2 = result2.sessions();
            List<SessionInfo> allSessions;

            // When one side has no sessions, the other side's list is reused without sorting. That
            // list should already be in start time order from earlier merges.
            if (sessions1.isEmpty()) {
                allSessions = sessions2;
            } else if (sessions2.isEmpty()) {
                allSessions = sessions1;
            } else {
                allSessions = new ArrayList<SessionInfo>(sessions1.size() + sessions2.size());
                allSessions.addAll(sessions1);
                allSessions.addAll(sessions2);
                // Sorting by start time before constraining makes the limit keep the earliest
                // sessions, or the latest when the limit is negative.
                Collections.sort(allSessions);
            }

            // The totals are added together even though the session list is trimmed, so the total
            // can exceed the number of sessions returned.
            return theQuery.constrainedResult(allSessions, result1.totalSelected() + result2.totalSelected());
        }
    }
}
