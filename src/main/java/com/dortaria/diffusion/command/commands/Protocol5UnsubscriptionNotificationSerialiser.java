/*
 * Maps reasons for protocol 5, which uses only codes 0 to 3. Newer reasons are collapsed onto
 * existing codes, and three reasons are declared with no code.
 */
package com.dortaria.diffusion.command.commands;

import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;

import net.jcip.annotations.Immutable;

/**
 * Protocol 5 serialisation for {@link UnsubscriptionNotification}.
 *
 */
@Immutable
@CommandSerialiser(
    spec = "protocol5-unsubscription-notification",
    valueType = UnsubscriptionNotification.class)
public final class Protocol5UnsubscriptionNotificationSerialiser
    extends AbstractUnsubscriptionNotificationSerialiser {

    /**
     * Constructor.
     */
    @SuppressWarnings("nls")
    public Protocol5UnsubscriptionNotificationSerialiser() {
        // The map entries pair in one direction only, in the order given. Byte 3 reads as CONTROL,
        // while CONTROL itself still writes 1 through its bimap. AUTHORIZATION and BACK_PRESSURE
        // both write 1, so after a round trip they come back as CONTROL.
        super(new EnumConverter.Builder<>(Topics.UnsubscribeReason.class)
            .bimap(0, Topics.UnsubscribeReason.REQUESTED)
            .bimap(1, Topics.UnsubscribeReason.CONTROL)
            .bimap(2, Topics.UnsubscribeReason.REMOVAL)
            .map(3, Topics.UnsubscribeReason.CONTROL)
            .map(Topics.UnsubscribeReason.AUTHORIZATION, 1)
            .map(Topics.UnsubscribeReason.BACK_PRESSURE, 1)
            .unmapped(Topics.UnsubscribeReason.STREAM_CHANGE)
            .unmapped(Topics.UnsubscribeReason.SUBSCRIPTION_REFRESH)
            .unmapped(Topics.UnsubscribeReason.UNKNOWN_UNSUBSCRIBE_REASON)
            .build());
    }

}
