/*
 * Holds one gateway status report: a level, a timestamp, a title and a description, all fixed at
 * construction. GatewayImplementation.newStatusItem builds these. Two items are equal when all
 * four fields match, and the hash is taken from the same four fields.
 */
package com.dortaria.diffusion.command.commands.gateway.status;

import com.dortaria.diffusion.gateway.Gateway;

import java.time.Instant;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link Gateway.StatusItem}.
 */
@Immutable
public final class GatewayStatusItem implements Gateway.StatusItem {

    private final Level level;
    private final Instant timestamp;
    private final String title;
    private final String description;

    /**
     * Constructor.
     *
     * @param level the severity
     * @param timestamp the time of the status
     * @param title the title
     * @param description the description
     */
    public GatewayStatusItem(
        Level level,
        Instant timestamp,
        String title,
        String description) {
        // Nothing is checked, so any of the four values may be null. equals, hashCode and toString
        // all accept nulls.
        this.level = level;
        this.timestamp = timestamp;
        this.title = title;
        this.description = description;
    }

    @Override
    public Level getLevel() {
        return level;
    }

    @Override
    public Instant getTimestamp() {
        return timestamp;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final GatewayStatusItem that = (GatewayStatusItem) o;
        // The level is compared by reference, while the other three fields use Objects.equals, so
        // two null timestamps, titles or descriptions count as equal.
        return level == that.level &&
            Objects.equals(timestamp, that.timestamp) &&
            Objects.equals(title, that.title) &&
            Objects.equals(description, that.description);
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so items that are equal get the same hash.
        return Objects.hash(level, timestamp, title, description);
    }

    @Override
    public String toString() {
        // The title and description are printed in single quotes, and a null one shows as 'null'.
        return "GatewayStatusItem{" +
            "level=" + level +
            ", timestamp=" + timestamp +
            ", title='" + title + '\'' +
            ", description='" + description + '\'' +
            '}';
    }
}
