package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.io.selector.SelectorTask;

/**
 * A handler for new {@link SelectorTask} instances.
 */
public interface ReadSelectorTaskHandler {

    /**
     * Request a task from the handler.
     *
     * @param task the new task
     */
    void request(SelectorTask task);

}
