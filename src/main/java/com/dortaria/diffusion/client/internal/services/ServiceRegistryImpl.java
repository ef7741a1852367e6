/*
 * Holds a client session's inbound command services, keyed by service ID, and wraps each in a
 * logging decorator when it is added. Each ID can be registered once: the first service is kept,
 * and a later add for the same ID throws. get returns null for an ID with no service.
 */
package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.receiver.LoggingCommandService;
import com.dortaria.diffusion.command.services.ServiceDefinition;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.jcip.annotations.ThreadSafe;

/**
 * Contains the services the client receives forwarded messages.
 */
@ThreadSafe
public final class ServiceRegistryImpl implements MutableServiceRegistry {

    private final ConcurrentMap<Integer, CommandService<?, ?, InternalSession>> services = new ConcurrentHashMap<>();

    @Override
    public <C, R> void add(ServiceDefinition<C, R> definition, CommandService<C, R, InternalSession> service) {
        CommandService<C, R, InternalSession> wrappedService = LoggingCommandService.create(service);

        // putIfAbsent makes the check and the insert one atomic step, so two concurrent adds for
        // the same ID cannot both succeed.
        CommandService<?, ?, InternalSession> existingService =
                services.putIfAbsent(definition.getID(), wrappedService);

        if (existingService != null) {
            // The message reads the map again, so it shows the wrapped service already registered,
            // not the one being rejected.
            throw new IllegalStateException(
                    "Existing implementation registered for "
                    + definition
                    + " [" + services.get(definition.getID()) + "]");
        }
    }

    @Override
    public CommandService<?, ?, InternalSession> get(int serviceId) {
        return services.get(serviceId);
    }

    int size() {
        return services.size();
    }

}
