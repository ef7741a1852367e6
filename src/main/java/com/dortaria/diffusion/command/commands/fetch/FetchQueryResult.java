package com.dortaria.diffusion.command.commands.fetch;

import com.dortaria.diffusion.io.bytes.IBytes;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Results of a fetch query.
 *
 */
@Immutable
public final class FetchQueryResult {

    /**
     * Exactly one of properties and serialisedProperties is expected to carry content; the other
     * is an empty list, chosen by the factory method or the public constructor.
     */
    private final List<Map<String, String>> properties;
    private final List<IBytes> serialisedProperties;
    private final List<FetchTopicResult> results;
    private final boolean hasMore;

    /**
     * Create an instance with serialised properties.
     *
     * @param serialisedProperties the serialised properties
     * @param results the results
     * @param hasMore {@code true} if there are more results available
     * @return the {@link FetchQueryResult}
     */
    public static FetchQueryResult createServerResult(
        List<IBytes> serialisedProperties,
        List<FetchTopicResult> results,
        boolean hasMore) {

        // The server result keeps its properties only in serialised form, so the deserialised list
        // is left empty.
        return new FetchQueryResult(
            Collections.<Map<String, String>>emptyList(),
            serialisedProperties,
            results,
            hasMore);
    }

    /**
     * Constructor.
     *
     * @param properties the deserialised properties
     * @param results the results
     * @param hasMore {@code true} if there are more results available
     */
    public FetchQueryResult(
        List<Map<String, String>> properties,
        List<FetchTopicResult> results,
        boolean hasMore) {

        // A client-side result has deserialised properties and an empty serialised list.
        this(
            properties,
            Collections.<IBytes>emptyList(),
            results,
            hasMore);
    }

    private FetchQueryResult(
        List<Map<String, String>> properties,
        List<IBytes> serialisedProperties,
        List<FetchTopicResult> results,
        boolean hasMore) {

        // The lists are stored as given, without copying, so the class is immutable only as long
        // as callers do not modify them afterwards.
        this.properties = properties;
        this.serialisedProperties = serialisedProperties;
        this.results = results;
        this.hasMore = hasMore;
    }

    /**
     * @return the properties
     */
    public List<Map<String, String>> properties() {
        return properties;
    }

    /**
     * @return the serialised properties
     */
    public List<IBytes> serialisedProperties() {
        return serialisedProperties;
    }

    /**
     * @return the results
     */
    public List<FetchTopicResult> results() {
        return results;
    }

    /**
     * @return {@code true} if there are more results available
     */
    public boolean hasMore() {
        return hasMore;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the values Boolean.hashCode returns for true and false.
        result = prime * result + (hasMore ? 1231 : 1237);
        result = prime * result + results.hashCode();
        result = prime * result + properties.hashCode();
        result = prime * result + serialisedProperties.hashCode();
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
        final FetchQueryResult other = (FetchQueryResult) obj;
        return hasMore == other.hasMore
            && results.equals(other.results)
            && properties.equals(other.properties)
            && serialisedProperties.equals(other.serialisedProperties);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(100);
        sb.append("FetchQueryResult [properties=")
            .append(
                properties.isEmpty()
                    ? serialisedProperties
                    : properties)
            .append(", results=")
            .append(results)
            .append(", hasMore=")
            .append(hasMore)
            .append(']');
        return sb.toString();
    }
}
