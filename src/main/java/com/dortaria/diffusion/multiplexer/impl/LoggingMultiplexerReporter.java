/*
 * Logs each slow-cycle report as an info message under a message key, passing the cycle count and
 * the cycle's event and client counts and latencies as boxed arguments; the single stateless
 * INSTANCE serves every caller.
 */
package com.dortaria.diffusion.multiplexer.impl;

import com.dortaria.diffusion.logs.i18n.I18nLogger;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * A {@code MultiplexerReporter} that logs slow cycles.
 */
@Immutable
public enum LoggingMultiplexerReporter implements MultiplexerReporter {

    INSTANCE;
    
    private static final Logger LOG = I18nLogger.getLogger(LoggingMultiplexerReporter.class);

    @Override
    public void reportSlowCycle(long cycles, int events, long eventsLatency, int clients, long clientsLatency) {

        LOG.info("MULTIPLEXER_LATENCY_WARNING",
                Long.valueOf(cycles),
                Integer.valueOf(events), Long.valueOf(eventsLatency),
                Integer.valueOf(clients), Long.valueOf(clientsLatency));
    }
}
