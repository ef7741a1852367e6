/*
 * Reads fetch queries that carry only the common fields, like the protocol 15 form but without its
 * limit remapping. Writing is inherited, so the extra query settings are not sent.
 */
package com.dortaria.diffusion.command.commands.fetch;

import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;

import java.io.InputStream;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Serialises a {@link FetchQuery} command for the Control Service for Protocol
 * 16 clients.
 *
 */
@Immutable
@CommandSerialiser(
    spec = "protocol16-fetch-query",
    valueType = FetchQuery.class)
public final class Protocol16FetchQuerySerialiser
    extends AbstractFetchQuerySerialiser {

    @Override
    protected FetchQuery completeRead(
        InputStream in,
        String selector,
        FetchRange range,
        Set<TopicType> topicTypes,
        boolean withValues,
        boolean withProperties,
        int limit,
        int maximumResultSize) {

        // The limit is kept as received, so 0 stays 0 here. Deep-branch depth and limit default to
        // Integer.MAX_VALUE, and unpublished delayed topics are excluded.
        return new FetchQuery(
            selector,
            range,
            topicTypes,
            withValues,
            withProperties,
            limit,
            maximumResultSize,
            Integer.MAX_VALUE,
            Integer.MAX_VALUE,
            false);
    }
}
