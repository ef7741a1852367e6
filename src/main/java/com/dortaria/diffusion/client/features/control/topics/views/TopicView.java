package com.dortaria.diffusion.client.features.control.topics.views;

import java.util.Set;

/**
 * A named view with its specification and the roles that apply to it; all three values are
 * read-only through this interface.
 */
public interface TopicView {

    /**
     * @return the name of this {@link TopicView}
     */
    String getName();

    /**
     * @return the topic view specification.
     */
    String getSpecification();


    /**
     * @return the security roles with respect to this TopicView
     */
    Set<String> getRoles();
}
