package com.dortaria.diffusion.multiplexer.diagnostics;

/**
 * The fields available in topic selections context.
 *
 * @see com.dortaria.diffusion.multiplexer.MultiplexerClient
 */
public enum TopicSelectionsFields {
    
    /**
     * Reordering these constants changes their ordinal() values and values() order.
     */
    ID,
    INDEX,
    TOPIC_SELECTOR,
    SUBSCRIBE
}
