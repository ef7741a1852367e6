package com.dortaria.diffusion.v4.adapters;

import com.dortaria.diffusion.message.ParseMessageException;
import com.dortaria.diffusion.message.Sender;
import com.dortaria.diffusion.message.ServiceMessage;

/**
 * Provides handling for service messages.
 *
 * @param <E> the session type
 */
public interface ServiceMessageHandler<E> {

    /**
     * Implementations read and dispatch the message on the given sender. Parse failures are
     * reported with ParseMessageException.
     */
    void handleServiceMessage(E session, Sender sender, ServiceMessage message) throws ParseMessageException;
}
