package com.dortaria.diffusion.io.nio;

/**
 * A non-blocking channel write callback that responds to {@link
 * SelectorOperations#registerForWrite}
 */
public interface SelectorOpCallback {
    /**
     * The channel is now ready.
     */
    void notifyReady();
}
