package com.dortaria.diffusion.io.selector;

import com.dortaria.diffusion.io.nio.UnifiedSelector;

/**
 * A factory to produce an instance of {@link UnifiedSelector}
 *
 */
public interface UnifiedSelectorFactory {
    /**
     * Create a new {@link UnifiedSelector}
     *
     * @param selectorName name of the selector.
     *
     * @return the new selector
     */
    UnifiedSelector createUnifiedSelector(String selectorName);
}
