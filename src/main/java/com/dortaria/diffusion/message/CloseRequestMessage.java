package com.dortaria.diffusion.message;

/**
 * Control message indicating a clean close.
 */
public final class CloseRequestMessage extends ControlMessage {

    /**
     * The sole instance.
     */
    public static final CloseRequestMessage INSTANCE = new CloseRequestMessage();

    /**
     * Private so that INSTANCE is the only instance.
     */
    private CloseRequestMessage() {
    }

    @Override
    public byte getMessageType() {
        return MessageTypes.CLOSE;
    }
}
