package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.conversation.ConversationId;

import net.jcip.annotations.Immutable;

/**
 * The request to register with a control service.
 *
 */
@Immutable
public class ControlRegistrationRequestImpl
    extends AbstractControlRegistrationRequest<ControlRegistrationParameters> {

    /**
     * Constructor.
     *
     * @param parameters the parameters.
     * @param conversationID the conversation ID
     */
    public ControlRegistrationRequestImpl(ControlRegistrationParameters parameters,
        ConversationId conversationID) {

        // Passes the parameters and conversation ID straight to the base request.
        super(parameters, conversationID);
    }
}
