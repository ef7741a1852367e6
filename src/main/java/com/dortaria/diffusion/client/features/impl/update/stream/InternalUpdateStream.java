package com.dortaria.diffusion.client.features.impl.update.stream;

import com.dortaria.diffusion.client.features.UpdateStream;
import com.dortaria.diffusion.threads.InboundThreadOnly;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamResponse;

/**
 * The internal view of an update stream.
 * <p>
 * This interface provides handler methods for all method calls that lead to
 * a server message and/or complete (fail) immediately.
 *
 * @param <T> The type of data that can be changed using the update stream.
 */
interface InternalUpdateStream<T> extends UpdateStream<T> {

    /**
     * Inform the current delegate of the response from the set operation.
     *
     * @param response The create response.
     * @return <code>true</code> If the delegate has changed, otherwise <code>false</code>.
     */
    @InboundThreadOnly
    boolean onSetComplete(CreateUpdateStreamResponse response);

    /**
     * Informs the current delegate that the set operation has failed.
     *
     * @param ex The throwable returned by the failed set operation.
     * @return <code>true</code> If the delegate changed, otherwise <code>false</code>.
     */
    @InboundThreadOnly
    boolean onSetFailed(Throwable ex);

    /**
     * Informs the current delegate of the response from the validate operation.
     *
     * @param response The create response.
     * @return <code>true</code> If the delegate has changed, otherwise <code>false</code>.
     */
    @InboundThreadOnly
    boolean onValidateComplete(CreateUpdateStreamResponse response);

    /**
     * Informs the current delegate that the validate operation has failed.
     *
     * @param ex The throwable returned by the failed validate operation.
     * @return <code>true</code> If the delegate changed, otherwise <code>false</code>.
     */
    @InboundThreadOnly
    boolean onValidateFailed(Throwable ex);
}
