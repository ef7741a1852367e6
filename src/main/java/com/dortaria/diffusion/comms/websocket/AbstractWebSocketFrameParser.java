package com.dortaria.diffusion.comms.websocket;

import com.dortaria.diffusion.io.bytebuffer.serialisation.DeserialisationException;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deserialises WebSocket frames from {@link ByteBuffer}s.
 * @param <R> type for representing none-values and extensible result enums
 * @param <T> exception type allowed to be thrown during deserialisation
 */
public abstract class AbstractWebSocketFrameParser<R, T extends Exception> {
    private static final Logger LOG =
        LoggerFactory.getLogger(AbstractWebSocketFrameParser.class);

    /**
     * High bit of the second header byte; when set, a 4-byte masking key follows the length field.
     */
    private static final byte MASK_FLAG = (byte) 0x80;

    /**
     * Read once at class load from the system property, default 50. It caps the fragment count
     * against maximumMessageSize: with the default and a maximum of 1000, 20 fragments pass (50 *
     * 20 = 1000) and a 21st is rejected.
     */
    private static final int FRAGMENT_WEIGHT =
        Integer.getInteger("diffusion.ws.fragmentweight", 50);

    private final Delegate<R, T> delegate;
    private final int maximumMessageSize;
    /**
     * When true, any frame with the mask bit set is rejected in readMask.
     */
    private final boolean isClient;

    /**
     * Constructor.
     * @param delegate delegate deserialiser for decoded messages
     * @param maximumMessageSize the maximum size of a message, larger messages
     * are rejected.
     * @param isClient is this parser for client
     */
    public AbstractWebSocketFrameParser(Delegate<R, T> delegate,
        int maximumMessageSize,
        boolean isClient) {

        this.delegate = delegate;
        this.maximumMessageSize = maximumMessageSize;
        this.isClient = isClient;
    }

    /**
     * Represents the discarding of data.
     * @return de-serialisation result indicating consumed-and-discarded data
     */
    protected abstract R discarded();

    /**
     * Represents the need for additional data, signals a reset of the buffer.
     * @return de-serialisation result indicating insufficient data available
     */
    protected abstract R insufficientData();

    /**
     * Extension point for invoking the delegate.
     * Overridable to support logging without adding overhead.
     * @param payload payload of buffer containing a frame data
     * @param overhead number of bytes consumed without being part of the
     * message
     * @return result of calling the delegate
     * @throws T if there is an error during processing, it is passed to the
     * caller
     */
    protected R callDelegate(ByteBuffer payload, int overhead)
        throws T {

        return delegate.apply(payload, overhead);
    }

    /**
     * Deserialise WebSocket frames, and return pong, ping and message for the
     * delegate to process
     * @param buffer buffer containing frame data
     * @param closeFrameHandler handler for closing frames
     * @return result of deserialisation
     * @throws DeserialisationException if malformed data or an error processing
     * @throws T if there is an error during processing
     */
    public final R readFrame(
        ByteBuffer buffer,
        IntFunction<R> closeFrameHandler)
        throws DeserialisationException, T {

        // Every insufficient-data path rewinds to this position, so a partial frame or a partial
        // fragment chain is parsed again from its first header byte after the refill.
        final int start = buffer.position();
        try {
            final WebSocketFrameData f = parseFrame(buffer);
            if (f == null) {
                // We do not have enough data for the complete frame
                buffer.position(start);
                buffer.compact();
                return insufficientData();
            }

            // Checked before the fin test, so a chain cannot open with a continuation frame;
            // frames after the first are checked in handleFragment instead.
            f.checkInitialOpcode();

            if (!f.isFin()) {
                // This is a fragmented message, we need to build it before we
                // can de-serialise
                return handleFragment(f, buffer, closeFrameHandler);
            }

            // Unmasks in place using absolute indexes; the buffer position stays at the payload
            // start.
            f.maskPayload(buffer);

            // Process any control frames, i.e. ping, close
            final int oldLimit = buffer.limit();
            final int nextFrame = f.nextFrame();
            // Limits the view to this frame, so a close handler reads only this frame's payload
            // and the delegate cannot run into the next frame.
            buffer.limit(nextFrame);
            final R controlResult =
                handleControlFrame(f.opcode(), buffer, closeFrameHandler);
            if (controlResult != null) {
                buffer.limit(oldLimit)
                    .position(nextFrame);
                return controlResult;
            }
            // Overhead here is the header length, since the position is now the payload start:
            // e.g. 2 bytes for an unmasked payload under 126 bytes, 8 for a masked one with a
            // 2-byte length.
            return callDelegate(buffer, nextFrame, oldLimit, buffer.position() - start);
        }
        catch (BufferUnderflowException e) {
            // We need more data, so put the position back to before the
            // failure, then compact to make room for a refill
            buffer.position(start);
            buffer.compact();
            return insufficientData();
        }
    }

    /**
     * Restores the outer limit and moves past the frame unless the buffer is cleared. Results are
     * compared with ==, so discarded() and insufficientData() must return the same instance on
     * every call.
     */
    private R callDelegate(ByteBuffer payload, int nextFrame, int outerLimit, int overhead)
        throws T {

        final R result = callDelegate(payload, overhead);
        if (result == insufficientData()) {
            if (nextFrame < outerLimit) {
                // there are more messages in the buffer - return discarded
                // instead of insufficient data to avoid compaction
                payload.limit(outerLimit).position(nextFrame);
                return discarded();
            }
            // no data left after this frame - clear the buffer to avoid compaction
            payload.clear();
            return insufficientData();
        }
        else {
            payload.limit(outerLimit).position(nextFrame);
            return result;
        }
    }

    /**
     * Perform the protocol specific handling of a control frame.
     * Mutates the contents of the byte buffer.
     * @param opcode opcode for the fragment
     * @param payloadData frame payload
     * @param closeFrameHandler handler for closing frames
     * @return a control result or null if the fragment is not a protocol
     * specific control frame
     */
    private R handleControlFrame(
        byte opcode,
        ByteBuffer payloadData,
        IntFunction<R> closeFrameHandler) {

        // Any other opcode returns null, meaning the payload is data for the delegate.
        switch (opcode) {
            case WebSocketConstants.CLOSE_OPCODE:
                return closeFrameHandler.apply(readResponseCode(payloadData));
            case WebSocketConstants.PING_OPCODE:
                LOG.trace("Ignoring PING frame");
                return discarded();
            case WebSocketConstants.PONG_OPCODE:
                LOG.trace("Ignoring PONG frame");
                return discarded();
            default:
                return null;
        }
    }

    /**
     * Read in all the required fragment frames so the de-serialiser can leave
     * the remaining data to be processed on the next poll.
     * @param first the first fragment frame of the message
     * @param buffer buffer containing the first fragment frame in the message
     * @param closeFrameHandler handler for closing frames
     * @return the deserialised message or control result
     * @throws DeserialisationException on malformed data and unknown opcode
     * @throws T if there is an error during processing
     */
    private R handleFragment(
        WebSocketFrameData first,
        ByteBuffer buffer,
        IntFunction<R> closeFrameHandler)
        throws DeserialisationException, T {

        // Control frames seen inside the chain are kept in order, so handleCompleteFragmentList
        // can act on them once the whole chain is present.
        final List<WebSocketFrameData> frames = new ArrayList<>();
        // Counts only data payloads; interleaved control frame lengths are never added.
        int combinedLength = first.length();
        int fragments = 1;
        frames.add(first);
        // Skips the first payload. Nothing is unmasked until the final fragment arrives, so a
        // rewind leaves the bytes as received and they can safely be parsed again.
        buffer.position(first.nextFrame());

        while (buffer.hasRemaining()) {
            final WebSocketFrameData f = parseFrame(buffer);
            if (f == null) {
                // Caught in readFrame, which rewinds to the first fragment's header, so the whole
                // chain is parsed again once more data arrives.
                throw new BufferUnderflowException();
            }

            frames.add(f);

            buffer.position(f.nextFrame());

            final byte opcode = f.opcode();
            if (opcode == WebSocketConstants.CONTINUATION_OPCODE) {
                combinedLength += f.length();
                fragments += 1;
                if (combinedLength > maximumMessageSize) {
                    throw MaxMessageSizeException.logWithoutStackTrace("Received fragmented WebSocket data of " +
                        combinedLength +
                        " bytes exceeding the configured maximum message size of " +
                        maximumMessageSize +
                        " bytes");
                }
                else if (fragments > 3 && FRAGMENT_WEIGHT * fragments > maximumMessageSize) {
                    // Reached with more than 3 fragments when FRAGMENT_WEIGHT times the count
                    // exceeds the maximum size, even if the combined bytes are few.
                    throw new DeserialisationException(
                        "Processed fragments exceed allowed complexity: " +
                            combinedLength +
                            " bytes split into " +
                            frames.size() +
                            " fragments");
                }
                else if (f.isFin()) {
                    // Only a final continuation frame ends the chain.
                    return handleCompleteFragmentList(frames, buffer, closeFrameHandler);
                }
            }
            else if (!isControl(opcode)) {
                // A data frame that is not a continuation cannot start inside an unfinished chain.
                throw new DeserialisationException("A frame of opcode " +
                    Integer.toHexString(opcode) +
                    " has interleaved a fragmented frame message.");
            }
        }

        // The buffer ended on a frame boundary before a final fragment; treated as a partial read.
        throw new BufferUnderflowException();
    }

    /**
     * Unmasks each frame of a complete chain and packs the data payloads, in order, from position
     * 0 of the same storage. Writing never overtakes reading: each frame adds at least a 2-byte
     * header to the read position but nothing to the write position. Bytes before the chain's
     * start are overwritten too.
     */
    private R handleCompleteFragmentList(
        List<WebSocketFrameData> frames,
        ByteBuffer buffer,
        IntFunction<R> closeFrameHandler)
        throws DeserialisationException, T {

        // control frames will be reported immediately, the buffer will be mutated and sent into a
        // new delegate.
        // N.B., this is a copy of the input buffer, so it keeps its state
        final ByteBuffer combinedPayload = buffer.duplicate();
        combinedPayload.position(0);
        final ByteBuffer framePayload = buffer.duplicate();

        for (WebSocketFrameData frame : frames) {
            // Views one frame's payload by the absolute positions taken when the chain was parsed.
            framePayload.limit(frame.nextFrame()).position(frame.payloadStart());
            frame.maskPayload(framePayload);

            // A close result ends processing at once, leaving any partly packed data unused.
            final R controlResult = handleControlFrame(frame.opcode(), framePayload, closeFrameHandler);
            if (controlResult == null) {
                // copy the payload to combined buffer
                combinedPayload.put(framePayload);
            }
            else if (controlResult == discarded()) {
                // discard i.e. do nothing
            }
            else {
                // return the control result (probably close result)
                return controlResult;
            }
        }

        // Limit becomes the total data length, position 0.
        combinedPayload.flip();
        // In the case where a control frame is in the middle, some data has been copied to combined,
        // and some is still in input
        final int nextFrame = framePayload.limit();
        // Overhead is the consumed span minus the data delivered: for a chain at 0 of two unmasked
        // 10-byte fragments, nextFrame is 24, data 20, overhead 4.
        return callDelegate(combinedPayload, nextFrame, buffer.limit(), nextFrame - combinedPayload.limit());
    }

    /**
     * Are we a {@link WebSocketConstants#CLOSE_OPCODE},
     * {@link WebSocketConstants#PING_OPCODE}, or
     * {@link WebSocketConstants#PONG_OPCODE}.
     * @param opCode op-code
     * @return {@code true} if the frame is a close, ping, or pong
     */
    private static boolean isControl(int opCode) {
        switch (opCode) {
        case WebSocketConstants.CLOSE_OPCODE:
        case WebSocketConstants.PING_OPCODE:
        case WebSocketConstants.PONG_OPCODE:
            return true;
        }
        return false;
    }

    /**
     * We read and return the frame data without looking into the payload.
     * @return null if there is not enough data to decode fully the frame
     * @throws DeserialisationException invalid message length
     */
    private WebSocketFrameData parseFrame(ByteBuffer buffer)
        throws DeserialisationException {

        // Reading past the limit throws BufferUnderflowException, which readFrame treats as
        // insufficient data.
        final byte frameByte = buffer.get();
        final byte lengthAndMask = buffer.get();
        // The low 7 bits hold either the length itself or the marker for an extended length field.
        final int length = readMessageLength(buffer, (byte) (lengthAndMask & 0x7F));
        // Opcode is the low 4 bits; the fin flag is tested separately from the same byte.
        final byte opcode = (byte) (frameByte & 0xF);
        final int mask = ((lengthAndMask & MASK_FLAG) != 0) ? readMask(buffer) : 0;

        // The header is read but the payload is incomplete; the caller rewinds to the frame start.
        if (buffer.remaining() < length) {
            return null;
        }

        // payloadStart is an absolute position, valid only while the buffer is not compacted.
        return new WebSocketFrameData(frameByte, length, opcode, mask, buffer.position());
    }

    /**
     * Read the code from the close frame payload.
     * @param payloadData frame payload
     * @return response code or the default if a code was not included
     */
    private static int readResponseCode(ByteBuffer payloadData) {
        // Fewer than two payload bytes means no status code was sent.
        if (payloadData.remaining() >= 2) {
            return payloadData.getShort() & 0xFFFF;
        }
        else {
            return 1005;
        }
    }

    /**
     * Read message length from the frame buffer, rejecting negative lengths
     * and lengths not below the maximum message size.
     * @param buffer we are reading from
     * @param lengthLength number of bytes required to read the message length
     * @return length of the message
     * @throws DeserialisationException on invalid message length
     * @throws MaxMessageSizeException if the message length is too large
     */
    private int readMessageLength(ByteBuffer buffer, byte lengthLength)
        throws DeserialisationException {

        final long result;
        if (lengthLength == WebSocketConstants.PAYLOAD_LENGTH_SIZE2) {
            // Unsigned 16-bit length, 0 to 65535.
            result = buffer.getShort() & 0xFFFF;
        }
        else if (lengthLength == WebSocketConstants.PAYLOAD_LENGTH_SIZE8) {
            // A set top bit reads as negative and is rejected.
            result = buffer.getLong();
            if (result < 0) {
                throw new DeserialisationException("Invalid length");
            }
        }
        else {
            result = lengthLength;
        }

        // Checked while still a long, so the int cast below cannot overflow.
        if (result >= maximumMessageSize) {
            throw MaxMessageSizeException.logWithoutStackTrace("Received WebSocket data frame of " +
                result +
                " bytes exceeding the configured maximum message size of " +
                maximumMessageSize +
                " bytes");
        }

        return (int) result;
    }

    /**
     * Read the 4 byte mask from the buffer. Clients reject masked frames.
     * @param buffer we are reading from
     * @return mask to apply to the message
     * @throws DeserialisationException on malformed data
     */
    private int readMask(ByteBuffer buffer)
        throws DeserialisationException {

        if (isClient) {
            throw new DeserialisationException("Received masked message from server");
        }

        return buffer.getInt();
    }

    /**
     * A WebSocket frame not inc. send data.
     */
    @Immutable
    private static final class WebSocketFrameData {
        /**
         * Header fields of one parsed frame; the payload stays in the caller's buffer.
         */
        private final byte frameByte;
        private final int length;
        private final byte opcode;
        private final int mask;
        private final int payloadStart;

        WebSocketFrameData(
            byte frameByte,
            int length,
            byte opcode,
            int mask,
            int payloadStart) {

            this.frameByte = frameByte;
            this.length = length;
            this.opcode = opcode;
            this.mask = mask;
            this.payloadStart = payloadStart;
        }

        /**
         * @return the length of the frame payload
         */
        int length() {
            return length;
        }

        /**
         * @return the opcode of the frame
         */
        byte opcode() {
            return opcode;
        }

        /**
         * @return the payload start position
         */
        int payloadStart() {
            return payloadStart;
        }

        /**
         * @return position in buffer where the next frame starts
         */
        int nextFrame() {
            // Absolute position just past the payload, e.g. payload starting at 6 with length 10
            // gives 16.
            return payloadStart + length;
        }

        /**
         * @return {@code true} if this field has the 'fin' bit set
         */
        boolean isFin() {
            return (frameByte & WebSocketConstants.FIN_FLAG) != 0;
        }

        /**
         * Check that the {@link #opcode()} corresponds to a known valid type of
         * frame.
         * N.B., must only be called on the first message of a fragment chain,
         * continuation fragments are identified solely by a 0x0 opcode.
         * @throws DeserialisationException if opcode is invalid
         */
        void checkInitialOpcode()
            throws DeserialisationException {

            switch (opcode) {
            case WebSocketConstants.TEXT_FRAME_OPCODE:
            case WebSocketConstants.BINARY_FRAME_OPCODE:
            case WebSocketConstants.CLOSE_OPCODE:
            case WebSocketConstants.PING_OPCODE:
            case WebSocketConstants.PONG_OPCODE:
                break;
            default:
                throw new DeserialisationException("A websocket frame [" +
                    Integer.toHexString(frameByte) +
                    "||" +
                    frameByte +
                    "] with unknown opcode " +
                    Integer.toHexString(opcode) +
                    " was received, likely data corruption");
            }
        }

        /**
         * @param payloadData The byte buffer containing the message
         * payload
         */
        void maskPayload(ByteBuffer payloadData) {
            if (mask != 0) {
                doMaskPayload(payloadData);
            }
        }

        /**
         * Perform the masking changing the ByteBuffer in place.
         * @param payloadData the byte buffer containing the message
         * payload
         */
        private void doMaskPayload(ByteBuffer payloadData) {
            // Use as much of the buffer as possible to mask the payload
            final int lastLong = length & ~7;

            // lastLong is the length rounded down to a multiple of 8, e.g. 13 gives 8; those bytes
            // are masked one long at a time.
            if (lastLong > 0) {
                // The mask long and payload longs are both read in native order, so the XOR
                // matches byte for byte whichever order that is.
                payloadData.order(ByteOrder.nativeOrder());

                final ByteBuffer maskBuffer = ByteBuffer.allocate(8);
                // Writes the 4 mask bytes twice, big-endian, so byte j of the long holds mask byte
                // j mod 4.
                maskBuffer.putInt(0, mask);
                maskBuffer.putInt(4, mask);

                final long maskLong = maskBuffer.order(ByteOrder.nativeOrder())
                    .getLong(0);

                // Absolute get and put, so the buffer position does not move.
                for (int i = payloadStart; i < payloadStart + lastLong; i += 8) {
                    payloadData.putLong(i, payloadData.getLong(i) ^ maskLong);
                }

                // Must remember to reset the byte order
                payloadData.order(ByteOrder.BIG_ENDIAN);
            }

            // Process any remaining bytes
            for (int i = lastLong; i < length; i++) {
                // lastLong is a multiple of 8, so i & 3 still gives the offset mod 4; byte i uses
                // mask byte i mod 4 from the most significant, e.g. i = 9 shifts by 16.
                byte maskByte = (byte) (mask >> (8 * (3 - (i & 3))));
                payloadData.put(payloadStart + i, (byte) (payloadData.get(payloadStart + i) ^ maskByte));
            }
        }

    }

    /**
     * A function for the deserialiser to call once it has a complete message.
     * @param <R> The return type of applying the function
     * @param <T> The type of exception thrown on error
     */
    @FunctionalInterface
    public interface Delegate<R, T extends Exception> {

        /**
         * Apply the function.
         * @param payload the complete frame message payload
         * @param overhead number of bytes consumed without being part of the
         * message
         * @return the result of applying
         * @throws T if there is an error during processing, it is passed to the
         * caller
         */
        R apply(ByteBuffer payload, int overhead)
            throws T;

    }
}
