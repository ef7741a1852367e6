package com.dortaria.diffusion.message;

/**
 * Control message indicating an abort.
 */
public final class AbortNotificationMessage extends ControlMessage {

    /**
     * The sole instance.
     */
    public static final AbortNotificationMessage INSTANCE = new AbortNotificationMessage();

    /**
     * Private so that INSTANCE is the only instance and identity comparison works.
     */
    private AbortNotificationMessage() {
    }

    @Override
    public byte getMessageType() {
        return MessageTypes.ABORT;
    }
}
