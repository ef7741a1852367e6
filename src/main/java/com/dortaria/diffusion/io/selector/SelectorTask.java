package com.dortaria.diffusion.io.selector;

import java.nio.channels.Selector;

/**
 * Generalized {@link Selector} manipulator.
 *
 */
public interface SelectorTask {
    /**
     * Execute the request against the selector.
     * <p>
     * The selector must be in a state such that execution is possible.
     *
     * @param selector the {@link Selector} to operate on
     */
    void run(Selector selector);
}
