/*
 * Holds an immutable snapshot of one session fetch query reply. The outer class keeps the reported
 * total selection count and a read-only list of per-session results. The nested class builds each
 * result from one session info entry, in the reply's iteration order, and can add the session
 * start time to its property map. Whether more sessions matched than were returned is worked out
 * by comparing the stored total with the list size.
 */
package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQueryResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Implements the {@link InternalClientControl.SessionFetchResult SessionFetchResult} interface
 */
@Immutable
final class SessionFetchResultImpl implements InternalClientControl.SessionFetchResult {

    /**
     * Read-only list built once in the constructor, in the order given by queryResult.sessions().
     */
    private final List<
    InternalClientControl.SessionFetchResult.SessionResult> theSessions;
    /**
     * Number of sessions the query selected, which can be larger than the number held in
     * theSessions.
     */
    private final int theTotalSelected;

    @SuppressWarnings("synthetic-access")
    SessionFetchResultImpl(SessionFetchQueryResult queryResult, boolean includeStartTime) {

        theTotalSelected = queryResult.totalSelectedChecked();

        // Each entry is wrapped so that includeStartTime is applied per session before the list is
        // frozen as an unmodifiable view.
        List<InternalClientControl.SessionFetchResult.SessionResult> results = new ArrayList<>();
        queryResult.sessions().forEach(sessionInfo -> {
            results.add(new SessionResultImpl(sessionInfo, includeStartTime));
        });
        theSessions = Collections.unmodifiableList(results);
    }

    @Override
    public List<InternalClientControl.SessionFetchResult.SessionResult> sessions() {
        return theSessions;
    }

    @Override
    public boolean hasMore() {
        // True when the query selected more sessions than it returned: a total of 25 with 10
        // sessions gives true, while 10 with 10 gives false.
        return (theTotalSelected > theSessions.size());
    }

    @Override
    public int size() {
        return sessions().size();
    }

    @Override
    public boolean isEmpty() {
        return theSessions.isEmpty();
    }

    @Override
    public int totalSelected() {
        return theTotalSelected;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal results always have equal hash
        // codes.
        return Objects.hash(theTotalSelected, theSessions);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }

        // An exact class comparison, so only another SessionFetchResultImpl can be equal.
        if (getClass() != obj.getClass()) {
            return false;
        }

        SessionFetchResultImpl other = (SessionFetchResultImpl) obj;

        return ((theTotalSelected == other.theTotalSelected) && (theSessions.equals(other.theSessions)));
    }

    @Override
    public String toString() {
        StringBuilder buff = new StringBuilder(100);
        buff.append("SessionFetchResult [sessions=");
        buff.append(theSessions);
        buff.append(", total selected=");
        buff.append(theTotalSelected);
        buff.append(']');
        return buff.toString();
    }

    /**
     * Implements the {@link InternalClientControl.SessionFetchResult.SessionResult SessionResult} interface
     */
    @Immutable
    static final class SessionResultImpl implements InternalClientControl.SessionFetchResult.SessionResult {

        /**
         * Unmodifiable view, so callers cannot change it through properties().
         */
        private final Map<String, String> theProperties;

        @SuppressWarnings("synthetic-access")
        SessionResultImpl(SessionFetchQueryResult.SessionInfo sessionInfo, boolean includeStartTime) {
            Map<String, String> props;

            // The start time goes into a HashMap copy, so the map from sessionInfo is left
            // unaltered. put replaces any "$StartTime" entry already there, and the value is the
            // decimal form of the long: 1500 becomes "1500".
            if (includeStartTime) {
                final long startTime = sessionInfo.getStartTime();
                props = new HashMap<>(sessionInfo.getProperties());
                props.put("$StartTime", Long.toString(startTime));
            } else {
                // Without the start time, the session's own map is wrapped directly and no copy is
                // made.
                props = sessionInfo.getProperties();
            }

            theProperties = Collections.unmodifiableMap(props);
        }

        @Override
        public Map<String, String> properties() {
            return theProperties;
        }

        @Override
        public int hashCode() {
            return theProperties.hashCode();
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

            SessionResultImpl other = (SessionResultImpl) obj;
            return theProperties.equals(other.theProperties);
        }

        @Override
        public String toString() {
            StringBuilder buff = new StringBuilder(100);
            buff.append("SessionResult [Properties=");
            buff.append(theProperties);
            buff.append(']');
            return buff.toString();
        }
    }

}
