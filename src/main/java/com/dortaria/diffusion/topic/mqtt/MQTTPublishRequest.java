package com.dortaria.diffusion.topic.mqtt;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Arrays;

import net.jcip.annotations.Immutable;

/**
 * An MQTT publish request.
 *
 */
@Immutable
public final class MQTTPublishRequest {
    private final String topicName;
    private final byte payloadFormat;
    private final byte[] payload;

    /**
     * Constructor.
     *
     * @param topicName
     *            The topic name of the message received from the remote device
     * @param payloadFormat
     *            The format of the message received from the remote device
     * @param payload
     *            The message payload received from the remote device
     */
    @SuppressFBWarnings("EI_EXPOSE_REP2")
    public MQTTPublishRequest(String topicName, byte payloadFormat, byte[] payload) {
        this.topicName = topicName;
        this.payloadFormat = payloadFormat;
        // The array is stored without being copied, so a caller that changes it later also changes
        // this request and its hash code.
        this.payload = payload;
    }

    /**
     * @return The topic name of the message received from the remote device
     */
    public String getTopicName() {
        return topicName;
    }

    /**
     * @return The format of the message received from the remote device
     */
    public byte getPayloadFormat() {
        return payloadFormat;
    }

    /**
     * @return The message payload received from the remote device.
     */
    @SuppressFBWarnings("EI_EXPOSE_REP")
    public byte[] getPayload() {
        return payload;
    }

    @Override
    public int hashCode() {
        int result = topicName.hashCode();
        // The byte is widened with its sign, so a format of -1 adds -1 rather than 255.
        result = 31 * result + payloadFormat;
        // Arrays.hashCode hashes the contents of the payload, and a null payload hashes to 0.
        result = 31 * result + Arrays.hashCode(payload);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof MQTTPublishRequest)) {
            return false;
        }
        MQTTPublishRequest other = (MQTTPublishRequest) o;
        // The payload is compared by content through Arrays.equals, since byte arrays do not
        // override equals.
        return topicName.equals(other.topicName)
            && payloadFormat == other.payloadFormat
            && Arrays.equals(payload, other.payload);
    }

    @Override
    public String toString() {
        // Only the payload length is printed, which keeps large or binary payloads out of logs,
        // and a null payload throws here.
        return getClass().getSimpleName()
            + '('
            + topicName
            + ", "
            + payloadFormat
            + ", "
            + payload.length
            + " bytes"
            + ')';
    }
}
