/*
 * Maps reasons for protocol 9: codes 0 to 3 pair both ways, now including authorization. Back
 * pressure still collapses onto code 1, and unknown has no code, unlike protocol 14.
 */
package com.dortaria.diffusion.command.commands;

import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;

import net.jcip.annotations.Immutable;

/**
 * Protocol 9 serialisation for {@link UnsubscriptionNotification}.
 *
 */
@Immutable
@CommandSerialiser(
    spec = "protocol9-unsubscription-notification",
    valueType = UnsubscriptionNotification.class)
public final class Protocol9UnsubscriptionNotificationSerialiser
    extends AbstractUnsubscriptionNotificationSerialiser {

    /**
     * Constructor.
     */
    public Protocol9UnsubscriptionNotificationSerialiser() {
        // Example: BACK_PRESSURE is written as byte 1, and byte 1 is bimapped to CONTROL, so the
        // receiver sees CONTROL.
        super(new EnumConverter.Builder<>(Topics.UnsubscribeReason.class)
            .bimap(0, Topics.UnsubscribeReason.REQUESTED)
            .bimap(1, Topics.UnsubscribeReason.CONTROL)
            .bimap(2, Topics.UnsubscribeReason.REMOVAL)
            .bimap(3, Topics.UnsubscribeReason.AUTHORIZATION)
            .map(Topics.UnsubscribeReason.BACK_PRESSURE, 1)
            .unmapped(Topics.UnsubscribeReason.STREAM_CHANGE)
            .unmapped(Topics.UnsubscribeReason.SUBSCRIPTION_REFRESH)
            .unmapped(Topics.UnsubscribeReason.UNKNOWN_UNSUBSCRIBE_REASON)
            .build());
    }

}
