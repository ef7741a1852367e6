package com.dortaria.diffusion.io.nio;

import java.nio.channels.Selector;

/**
 * Processes the keys a {@link Selector} has selected, after each select.
 */
@FunctionalInterface
public interface SelectedKeyProcessor {

    /**
     * Dispatch the selected keys of the selector.
     *
     * @param selector the selector that has just completed a select
     */
    void handleKeys(Selector selector);
}
