/*
 * Maps reasons for protocol 14, the widest of the three tables: codes 0 to 5 each pair both ways
 * with one reason, including authorization, unknown and back pressure. Stream change and
 * subscription refresh are declared with no code.
 */
package com.dortaria.diffusion.command.commands;

import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;

import net.jcip.annotations.Immutable;

/**
 * Protocol 14 serialisation for {@link UnsubscriptionNotification}.
 *
 */
@Immutable
@CommandSerialiser(
    spec = "protocol14-unsubscription-notification",
    valueType = UnsubscriptionNotification.class)
public final class Protocol14UnsubscriptionNotificationSerialiser
    extends AbstractUnsubscriptionNotificationSerialiser {

    /**
     * Constructor.
     */
    @SuppressWarnings("nls")
    public Protocol14UnsubscriptionNotificationSerialiser() {
        // Each bimap entry works in both directions, so a reason round-trips unchanged. Example:
        // BACK_PRESSURE writes byte 5, and byte 5 reads back as BACK_PRESSURE.
        super(new EnumConverter.Builder<>(Topics.UnsubscribeReason.class)
            .bimap(0, Topics.UnsubscribeReason.REQUESTED)
            .bimap(1, Topics.UnsubscribeReason.CONTROL)
            .bimap(2, Topics.UnsubscribeReason.REMOVAL)
            .bimap(3, Topics.UnsubscribeReason.AUTHORIZATION)
            .bimap(4, Topics.UnsubscribeReason.UNKNOWN_UNSUBSCRIBE_REASON)
            .bimap(5, Topics.UnsubscribeReason.BACK_PRESSURE)
            .unmapped(Topics.UnsubscribeReason.STREAM_CHANGE)
            .unmapped(Topics.UnsubscribeReason.SUBSCRIPTION_REFRESH)
            .build());
    }

}
