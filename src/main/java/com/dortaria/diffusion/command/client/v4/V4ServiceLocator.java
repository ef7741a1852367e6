package com.dortaria.diffusion.command.client.v4;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.message.Sender;
import com.dortaria.diffusion.utils.tuple.Pair;
import com.dortaria.diffusion.v4.services.ServiceReferenceImpl;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of {@link ServiceLocator} that constructs
 * {@link ServiceReference} instances. It is linked to a session and
 * can obtain the serialisers etc. for the environment.
 */
@ThreadSafe
final class V4ServiceLocator implements ServiceLocator {
    private static final Logger LOG = LoggerFactory.getLogger(V4ServiceLocator.class);

    private final InternalSession session;
    private final SerialisationContext commandSerialisers;
    private final Sender sender;

    /**
     * Constructor.
     * @param session the session to which the reference belongs
     * @param commandSerialisers the context to extract serialisers from
     * @param sender a sender to send a request
     */
    V4ServiceLocator(
        InternalSession session,
        SerialisationContext commandSerialisers,
        Sender sender) {
        // Every reference created by this locator sends its requests through this sender.
        this.sender = sender;
        this.session = session;
        this.commandSerialisers = commandSerialisers;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <C, R> ServiceReference<C, R> obtainService(ServiceDefinition<C, R> definition) {
        // Requires a connected session, because the protocol version is null until a connection
        // response has arrived.
        final Pair<Serialiser<C>, Serialiser<R>> serialisers =
            definition.serialisersFor(commandSerialisers,
                ClientType.JAVA,
                session.getProtocolVersion().asByte());

        // A null pair means the definition has no serialisers for a Java client at this protocol
        // version.
        if (serialisers == null) {
            LOG.warn("Session {} attempted to obtain unsupported service {}", session, definition);
            // Returns the shared unsupported reference rather than throwing. The unchecked cast is
            // why the warning is suppressed.
            return (ServiceReference<C, R>) UNSUPPORTED_SERVICE;
        }

        final ServiceReferenceImpl<C, R, Sender> reference = new ServiceReferenceImpl<>(
            definition,
            serialisers.getFirst(),
            serialisers.getSecond(),
            session,
            sender);

        LOG.trace("'{}' : Created {}", this, reference);
        return reference;
    }

    @Override
    public String toString() {
        return "ServiceLocator<" + session + ">";
    }
}
