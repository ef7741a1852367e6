/*
 * Reads fetch queries that carry no fields after the common ones, and fills the later settings
 * with defaults. Writing is inherited unchanged, so deep-branch and unpublished-delayed settings
 * are never sent.
 */
package com.dortaria.diffusion.command.commands.fetch;

import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;

import java.io.InputStream;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Serialises a {@link FetchQuery} command for the Control Service for Protocol
 * 15 clients.
 *
 */
@Immutable
@CommandSerialiser(
    spec = "protocol15-fetch-query",
    valueType = FetchQuery.class)
public final class Protocol15FetchQuerySerialiser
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

        // A received limit of 0 becomes Integer.MAX_VALUE, while 25 stays 25. Both deep-branch
        // bounds default to Integer.MAX_VALUE, and unpublished delayed topics are excluded.
        return new FetchQuery(
            selector,
            range,
            topicTypes,
            withValues,
            withProperties,
            limit == 0 ? Integer.MAX_VALUE : limit, // Match the protocol 15
            // behaviour, switching 0 to meaning maximum value.
            maximumResultSize,
            Integer.MAX_VALUE,
            Integer.MAX_VALUE,
            false);
    }
}
