/*
 * Thread-safe map from path to RequestStreamParameters, holding at most one stream per path. add
 * resolves the response class to a DataType before storing it. Every map access synchronizes on
 * the map itself. discardAll empties the map and reports SESSION_CLOSED to each stream it held.
 */
package com.dortaria.diffusion.client.internal.streams;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.Messaging;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Registry of request streams.
 *
 */
@ThreadSafe
public final class RequestStreamRegistryImpl implements RequestStreamRegistry {
    @GuardedBy("streams")
    private final Map<String, RequestStreamParameters> streams = new HashMap<>();
    private final DataTypes dataTypes;

    /**
     * @param dataTypes The type service.
     */
    public RequestStreamRegistryImpl(DataTypes dataTypes) {
        this.dataTypes = dataTypes;
    }

    @Override
    public <T, R> Messaging.RequestStream<?, ?> add(
            String path,
            Class<? extends T> requestType,
            Class<? super R> responseType,
            Messaging.RequestStream<T,R> requestStream) {

        // The lookup runs before taking the lock, so other registry calls are not held up by it.
        DataType<? super R> responseDataType = dataTypes.getByClass(responseType);
        synchronized (streams) {
            // put replaces any entry at the same path. The stream it displaced is returned, or
            // null when the path was new.
            RequestStreamParameters<T, R> value = streams.put(
                    path,
                    new RequestStreamParameters<>(requestType, responseDataType, requestStream));
            return value == null ? null : value.getRequestStream();
        }
    }

    @Override
    public <T, R> RequestStreamParameters<T, R> getStreamToNotify(String path) {
        synchronized (streams) {
            // Unchecked: the entry comes back at whatever T and R the caller infers, not the types
            // it was registered with.
            @SuppressWarnings("unchecked")
            RequestStreamParameters<T, R> parameters = streams.get(path);
            return parameters;
        }
    }

    @Override
    public Messaging.RequestStream<?, ?> remove(String path) {
        synchronized (streams) {
            RequestStreamParameters<?, ?> value = streams.remove(path);
            return value == null ? null : value.getRequestStream();
        }
    }

    @Override
    public void discardAll() {
        Set<Messaging.RequestStream<?,?>> currentStreams;
        synchronized (streams) {
            // The streams are snapshotted and the map cleared under the lock, and onError runs
            // outside it. A handler that calls back into the registry therefore does not run while
            // the lock is held. The set turns one stream registered at "a" and "b" into a single
            // onError call.
            currentStreams = new HashSet<>();
            for (RequestStreamParameters<?, ?> values : streams.values()) {
                currentStreams.add(values.getRequestStream());
            }
            streams.clear();
        }

        for (Messaging.RequestStream<?, ?> stream : currentStreams) {
            stream.onError(ErrorReason.SESSION_CLOSED);
        }
    }
}
