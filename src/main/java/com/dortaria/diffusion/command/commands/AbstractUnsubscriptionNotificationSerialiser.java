/*
 * Defines the unsubscription notification wire format shared by the protocol versions: a 32-bit
 * topic ID followed by one byte for the reason. Subclasses supply only the converter, which
 * decides how reasons map to bytes for their protocol. write and readUnchecked must keep the same
 * field order.
 */
package com.dortaria.diffusion.command.commands;

import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link UnsubscriptionNotification}.
 *
 */
@Immutable
/* package */ abstract class AbstractUnsubscriptionNotificationSerialiser
    extends AbstractSerialiser<UnsubscriptionNotification> {

    /**
     * Determines which reasons can be written and which reason each byte is read back as; it is
     * fixed for the serialiser's lifetime.
     */
    private final EnumConverter<Topics.UnsubscribeReason> reasonConverter;

    /**
     * Constructor.
     */
    /* package */ AbstractUnsubscriptionNotificationSerialiser(
        EnumConverter<Topics.UnsubscribeReason> reasonConverter) {
        this.reasonConverter = reasonConverter;
    }

    @Override
    public final void write(OutputStream out, UnsubscriptionNotification notification) throws IOException {
        // The topic ID goes first; reading relies on this order.
        EncodedDataCodec.writeInt32(out, notification.getTopicId());
        EncodedDataCodec.writeByte(out, reasonConverter.toByte(notification.getReason()));
    }

    @Override
    protected final UnsubscriptionNotification readUnchecked(InputStream in) throws IOException {
        // Java evaluates the arguments left to right, so the ID is read before the reason byte,
        // matching the write order.
        return new UnsubscriptionNotification(
            EncodedDataCodec.readInt32(in),
            reasonConverter.fromByte(EncodedDataCodec.readByte(in)));
    }

}
