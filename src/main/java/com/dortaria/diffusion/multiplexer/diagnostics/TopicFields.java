package com.dortaria.diffusion.multiplexer.diagnostics;

/**
 * The fields available in MultiplexerTopic context.
 *
 * @see com.dortaria.diffusion.multiplexer.MultiplexerTopic
 */
public enum TopicFields {
    
    /**
     * Reordering these constants changes their ordinal() values and values() order.
     */
    ID,
    TYPE,
    PATH,
    SIZE;
}
