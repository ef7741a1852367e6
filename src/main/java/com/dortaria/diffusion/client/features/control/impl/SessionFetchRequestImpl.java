/*
 * Builds and runs a query that fetches session details from the server. Every setter returns a new
 * instance that copies all fields and changes one, so a request can be shared and varied freely.
 * fetch() turns the current settings into a SessionFetchQuery, sends it through the context's
 * service, and wraps the reply in a SessionFetchResultImpl. The limit uses a sign: positive means
 * the first n, negative the last n, zero no results and Integer.MAX_VALUE all results. Null
 * properties mean all properties are requested.
 */
package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQuery;

import java.time.Instant;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link InternalClientControl.SessionFetchRequest}.
 */
@Immutable
final class SessionFetchRequestImpl implements InternalClientControl.SessionFetchRequest {

    private final SessionFetchContext theContext;
    private final String theFilter;
    private final Set<String> theProperties;
    private final Instant theFromInstant;
    private final Instant theToInstant;
    private final int theLimit;
    private final int theMaximumResultSize;

    SessionFetchRequestImpl(SessionFetchContext context) {
        // Defaults: filter "all", all properties, the query's default time range, no limit, and a
        // result size cap equal to the context's maximum message size.
        this(context, "all", null, SessionFetchQuery.DEFAULT_FROM, SessionFetchQuery.DEFAULT_TO, Integer.MAX_VALUE,
                context.getMaximumMessageSize());
    }

    /**
     * Constructor
     */
    private SessionFetchRequestImpl(SessionFetchContext context,
                String filter,
                Set<String> properties,
                Instant from,
                Instant to,
                int limit,
                int maximumResultSize) {

        theContext = context;
        theFilter = filter;
        theProperties = properties;
        theFromInstant = from;
        theToInstant = to;
        theLimit = limit;
        theMaximumResultSize = maximumResultSize;
    }

    @Override
    public InternalClientControl.SessionFetchRequest filter(String filter) {
        return new SessionFetchRequestImpl(theContext, Objects.requireNonNull(filter, "filter is null"),
                theProperties, theFromInstant, theToInstant, theLimit, theMaximumResultSize);
    }

    @Override
    public InternalClientControl.SessionFetchRequest withProperties(String... requiredProperties) {
        return new SessionFetchRequestImpl(theContext, theFilter,
                requiredProperties.length > 0  && requiredProperties[0] == null ? null :
                        ImmutableSet.of(requiredProperties),
                theFromInstant, theToInstant, theLimit, theMaximumResultSize);
    }

    @Override
    public InternalClientControl.SessionFetchRequest from(Instant time) {
        // The new 'from' may equal but not pass the current 'to', so to move the window later than
        // the current 'to', call to() first.
        if (Objects.requireNonNull(time, "time is null").isAfter(theToInstant)) {
            throw new IllegalArgumentException("time is after the 'to' time");
        }

        return new SessionFetchRequestImpl(theContext, theFilter, theProperties, time, theToInstant,
                theLimit, theMaximumResultSize);
    }

    @Override
    public InternalClientControl.SessionFetchRequest to(Instant time) {
        // The mirror of from(): the new 'to' may equal the current 'from' but not precede it.
        if (Objects.requireNonNull(time, "time is null").isBefore(theFromInstant)) {
            throw new IllegalArgumentException("time is before the 'from' time");
        }

        return new SessionFetchRequestImpl(theContext, theFilter, theProperties, theFromInstant, time,
                theLimit, theMaximumResultSize);
    }

    @Override
    public InternalClientControl.SessionFetchRequest first(int number) {
        return new SessionFetchRequestImpl(theContext, theFilter, theProperties, theFromInstant, theToInstant,
                requireNonNegative(number, "number"), theMaximumResultSize);
    }

    @Override
    public InternalClientControl.SessionFetchRequest last(int number) {
        return new SessionFetchRequestImpl(theContext, theFilter, theProperties, theFromInstant, theToInstant,
                0 - requireNonNegative(number, "number"), theMaximumResultSize);
    }

    @Override
    public InternalClientControl.SessionFetchRequest maximumResultSize(int maximumSize) {
        // Sizes below 1024 are rejected; larger ones are capped at the context's maximum message
        // size, so with a 65536 cap a request for 1000000 stores 65536 and 2048 stays 2048.
        if (maximumSize < 1024) {
            throw new IllegalArgumentException("maximumSize is invalid");
        }

        return new SessionFetchRequestImpl(theContext, theFilter, theProperties, theFromInstant, theToInstant,
                theLimit, Math.min(theContext.getMaximumMessageSize(), maximumSize));
    }

    @Override
    public CompletableFuture<InternalClientControl.SessionFetchResult> fetch() {
        // The same flag goes into the query and into the result wrapper; it is true when all
        // properties are requested or when either named property is.
        boolean requiresStartTime = theProperties == null
                || theProperties.contains("$StartTime")
                || theProperties.contains("*F");
        SessionFetchQuery query = new SessionFetchQuery(theFilter, theProperties, theFromInstant, theToInstant,
                theLimit, theMaximumResultSize, requiresStartTime);
        return theContext.service().sendCommand(query)
                .thenApply(r -> new SessionFetchResultImpl(r, requiresStartTime));
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The context is excluded from both hashing and equality, so requests with identical
        // settings from different contexts compare equal.
        result = prime * result + theFilter.hashCode();
        result = prime * result + theFromInstant.hashCode();
        result = prime * result + theLimit;
        result = prime * result + theMaximumResultSize;
        result = prime * result + (theProperties == null ? 0 : theProperties.hashCode());
        result = prime * result + theToInstant.hashCode();
        return result;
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
        SessionFetchRequestImpl other = (SessionFetchRequestImpl) obj;
        return theFilter.equals(other.theFilter)
                && Objects.equals(theProperties, other.theProperties)
                && theFromInstant.equals(other.theFromInstant)
                && theToInstant.equals(other.theToInstant)
                && theLimit == other.theLimit
                && theMaximumResultSize == other.theMaximumResultSize;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(100);
        sb.append("SessionFetchRequest [");

        // Decodes the signed limit; for example -5 prints "Last 5".
        if (theLimit == 0) {
            sb.append("No results");
        } else if (theLimit == Integer.MAX_VALUE) {
            sb.append("All results");
        } else if (theLimit > 0) {
            sb.append("First ").append(theLimit);
        } else {
            sb.append("Last ").append(-theLimit);
        }

        sb.append(", Filter=").append(theFilter);

        sb.append(", Requested properties=");
        if (theProperties == null) {
            sb.append("All");
        } else if (theProperties.isEmpty()) {
            sb.append("None");
        } else {
            sb.append(theProperties);
        }

        // Time bounds appear only when they differ from the query defaults.
        if (!theFromInstant.equals(SessionFetchQuery.DEFAULT_FROM)) {
            sb.append(", From=").append(theFromInstant);
        }
        if (!theToInstant.equals(SessionFetchQuery.DEFAULT_TO)) {
            sb.append(", To=").append(theToInstant);
        }
        sb.append(", Maximum result size=").append(theMaximumResultSize);

        sb.append(']');
        return sb.toString();
    }

    /**
     * Require that an integer be non-negative
     *
     * @param n the value
     * @param parameter the name of the parameter passed to the public interface
     * @return validated value
     * @throws IllegalArgumentException if the validation fails
     */
    private static int requireNonNegative(int n, String parameter) {
        if (n < 0) {
            throw new IllegalArgumentException(parameter + " must be non-negative");
        }
        return n;
    }
}
