package com.dortaria.diffusion.multiplexer.diagnostics;

/**
 * The fields available in subscription context.
 *
 * @see com.dortaria.diffusion.multiplexer.MultiplexerTopic
 */
public enum SubscriptionFields {
    
    /**
     * Reordering these constants changes their ordinal() values and values() order.
     */
    TOPIC_ID,
    SUBSCRIBER_ID;
}
