package com.dortaria.diffusion.multiplexer.diagnostics;

/**
 * The fields available in MultiplexerClient context.
 *
 * @see com.dortaria.diffusion.multiplexer.MultiplexerClient
 */
public enum SessionFields {
    
    /**
     * Reordering these constants changes their ordinal() values and the order values() returns.
     */
    ID,
    TYPE,
    DESCRIPTION,
    REQUIRES_PROCESSING,
    MQ_SIZE,
    MQ_LARGEST,
    MQ_SEQUENCE,
    RECOVERY_BUFFER_SIZE,
    MESSAGE_CHANNEL,
    TOPIC_SELECTIONS,
    PRINCIPAL,
    ASSIGNED_ROLES;
}
