package com.dortaria.diffusion.client.topics;

/**
 * Implemented by selectors that select topics based on a single topic path.
 *
 */
public interface TopicPathSelector extends TopicSelector {

    /**
     * Returns the topic path selected by this selector.
     *
     * @return the topic path
     */
    public String getPath();

}
