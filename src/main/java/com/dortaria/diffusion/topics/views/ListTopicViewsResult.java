/*
 * Immutable holder for the topic views returned by a listing, compared by element-wise,
 * order-sensitive list equality.
 */
package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.client.features.control.topics.views.TopicView;

import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Result of listing topic views.
 */
@Immutable
public final class ListTopicViewsResult {
    private final List<TopicView> result;

    /**
     * Constructor.
     */
    public ListTopicViewsResult(List<TopicView> result) {
        // Collections.unmodifiableList wraps rather than copies, so later changes to the caller's
        // list still show through getViews; a null list throws NullPointerException here.
        this.result = Collections.unmodifiableList(result);
    }

    /**
     * @return the views
     */
    public List<TopicView> getViews() {
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ListTopicViewsResult that = (ListTopicViewsResult) o;
        return result.equals(that.result);
    }

    @Override
    public int hashCode() {
        return result.hashCode();
    }

    @Override
    public String toString() {
        return "ListTopicViewsResult[" + result + ']';
    }
}
