package com.dortaria.diffusion.client.session;

/**
 * Super interface for all features that are provided by
 * a {@link Session session}.
 *
 */
public interface Feature {

    /**
     * Return the session associated with this feature.
     *
     * @return the session that provided this feature.
     */
    Session getSession();
}
