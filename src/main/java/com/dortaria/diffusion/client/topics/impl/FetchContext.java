package com.dortaria.diffusion.client.topics.impl;

import com.dortaria.diffusion.command.commands.fetch.FetchQuery;
import com.dortaria.diffusion.command.commands.fetch.FetchQueryResult;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.impl.TopicTypeToDataType;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParser;

import net.jcip.annotations.Immutable;

/**
 * Provides the context for a {@link FetchRequestImpl}.
 */
@Immutable
public final class FetchContext {
    private final ServiceReference<FetchQuery, FetchQueryResult> service;

    private final TopicSelectorParser selectorParser;

    private final TopicTypeToDataType topicTypeToDataType;

    /**
     * Caps the default maximum result size of every FetchRequestImpl built from this context, and
     * bounds any later maximumResultSize call.
     */
    private final int maximumMessageSize;

    /**
     * Used only when reading time series event values as a class other than Object or
     * TimeSeries.Event.
     */
    private final DataTypes dataTypes;

    /**
     * Constructor.
     *
     * @param service
     *            - a service reference
     * @param selectorParser
     *            - the topic selector parser
     * @param topicTypeToDataType
     *            - the map of topic type to data type
     * @param maximumMessageSize
     *            - the maximum message size
     * @param dataTypes
     *            the data types for reading values
     */
    public FetchContext(
            ServiceReference<FetchQuery, FetchQueryResult> service,
            TopicSelectorParser selectorParser,
            TopicTypeToDataType topicTypeToDataType,
            int maximumMessageSize,
            DataTypes dataTypes) {
        // Fields are stored as given with no null checks, so a null argument surfaces only when
        // the getter's result is used.
        this.service = service;
        this.selectorParser = selectorParser;
        this.topicTypeToDataType = topicTypeToDataType;
        this.maximumMessageSize = maximumMessageSize;
        this.dataTypes = dataTypes;
    }

    /**
     * @return a service reference
     */
    ServiceReference<FetchQuery, FetchQueryResult> service() {
        return service;
    }

    /**
     * @return the topic selector parser
     */
    TopicSelectorParser selectorParser() {
        return selectorParser;
    }

    /**
     * @return the map of topic type to data type
     */
    TopicTypeToDataType topicTypeToDataType() {
        return topicTypeToDataType;
    }

    /**
     * @return the maximum message size.
     */
    int getMaximumMessageSize() {
        return maximumMessageSize;
    }

    /**
     * @return the data types
     */
    DataTypes getDataTypes() {
        return dataTypes;
    }
}
