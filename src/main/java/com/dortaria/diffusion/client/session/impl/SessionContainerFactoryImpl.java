/*
 * Builds a per-session child dependency container on top of a shared parent container, fills a
 * service registry with the handlers the session answers, then creates, tracks and connects the
 * session. The registry and topic routing are shared by the container, the services and the
 * session, so they all see the same state. A close listener ties the container's life to the
 * session: on close the session leaves the shared outbound set and its container is disposed. The
 * caller's hook runs once every component is registered but before the container starts, and the
 * connect request is sent only after the start.
 */
package com.dortaria.diffusion.client.session.impl;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.client.internal.routing.RemoteServerTopicRouting;
import com.dortaria.diffusion.client.internal.routing.RemoteServerTopicRoutingImpl;
import com.dortaria.diffusion.client.internal.routing.TopicRouting;
import com.dortaria.diffusion.client.internal.routing.TopicRoutingImpl;
import com.dortaria.diffusion.client.internal.services.AuthenticatorRegistrationImpl;
import com.dortaria.diffusion.client.internal.services.FilterResponseListenerImpl;
import com.dortaria.diffusion.client.internal.services.MissingTopicHandlerRegistrationImpl;
import com.dortaria.diffusion.client.internal.services.MutableServiceRegistry;
import com.dortaria.diffusion.client.internal.services.NotifySubscriptionService;
import com.dortaria.diffusion.client.internal.services.NotifyUnsubscriptionService;
import com.dortaria.diffusion.client.internal.services.QueryTopicRemovalStateService;
import com.dortaria.diffusion.client.internal.services.QueueEventHandlerRegistrationImpl;
import com.dortaria.diffusion.client.internal.services.RequestReceiverRegistrationImpl;
import com.dortaria.diffusion.client.internal.services.RequestResponseService;
import com.dortaria.diffusion.client.internal.services.RoutingSubscriptionHandlerRegistrationImpl;
import com.dortaria.diffusion.client.internal.services.ServiceRegistryImpl;
import com.dortaria.diffusion.client.internal.services.SessionPropertiesRegistrationImpl;
import com.dortaria.diffusion.client.internal.services.TopicNotificationListenerRegistrationImpl;
import com.dortaria.diffusion.client.internal.services.ping.MonitoredPingService;
import com.dortaria.diffusion.client.internal.session.ClientSessionLocksImpl;
import com.dortaria.diffusion.client.internal.session.ClosedSessionListener;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.internal.session.InternalSessionFactory;
import com.dortaria.diffusion.client.internal.streams.RequestStreamRegistryImpl;
import com.dortaria.diffusion.client.session.SessionAttributes;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.command.commands.ping.PingService;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.comms.connection.CascadeEventListener;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.connection.activity.monitor.SessionActivityMonitor;
import com.dortaria.diffusion.gateway.GatewayRequestService;
import com.dortaria.diffusion.gateway.GatewayRequestStreamProvider;
import org.picocontainer.MutablePicoContainer;
import org.picocontainer.PicoBuilder;
import org.picocontainer.parameters.ComponentParameter;

import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import net.jcip.annotations.ThreadSafe;

/**
 * Factory for creating internal sessions.
 *
 */
@ThreadSafe
public final class SessionContainerFactoryImpl implements SessionContainerFactory {

    /**
     * Parent container: each session container falls back to it for dependencies it lacks, and the
     * session factory and outbound session set are read from it.
     */
    private final MutablePicoContainer globalDependencies;
    /**
     * Components registered in every session container after the session itself, so their
     * constructors may take InternalSession.
     */
    private final List<?> extraSessionComponents;

    /**
     * Constructor.
     *
     * @param extraSessionComponents the extra components to include in sessions
     * @param globalDependencies the parent container to inherit from
     */
    public SessionContainerFactoryImpl(
        MutablePicoContainer globalDependencies,
        List<?> extraSessionComponents) {

        this.globalDependencies = globalDependencies;
        // The list reference is kept, so its contents are read again on each startSession call.
        this.extraSessionComponents = extraSessionComponents;
    }

    @Override
    public <T> T startSession(
        SessionAttributes attributes,
        String principal,
        Credentials credentials,
        Map<String, String> sessionProperties,
        ProtocolVersion requestProtocolVersion,
        InternalConnectionType connectionType,
        String serverUUID,
        BiFunction<InternalSession, MutablePicoContainer, T> hook) {

        // A new registry per session, registered below as an instance, so every
        // MutableServiceRegistry lookup in this container returns this object and the services
        // added further down are the ones the session receives.
        final MutableServiceRegistry services = new ServiceRegistryImpl();
        // Caching gives one instance per component per session, locking guards concurrent access,
        // and lifecycle lets start and dispose reach the components; the routing class depends on
        // the connection type, with its first two constructor arguments resolved by type and its
        // third by the "interned-specifications" key.
        final MutablePicoContainer sessionDependencies =
            new PicoBuilder(globalDependencies)
                .withCaching()
                .withConstructorInjection()
                .withLifecycle()
                .withLocking()
                .build()
                .addAdapter(new SessionFactoryImpl.SessionActivityMonitorProvider())
                .addComponent(attributes)
                .addComponent(GatewayRequestStreamProvider.class)
                .addComponent(AuthenticatorRegistrationImpl.class)
                .addComponent(ClientSessionLocksImpl.class)
                .addComponent(FilterResponseListenerImpl.class)
                .addComponent(MissingTopicHandlerRegistrationImpl.class)
                .addComponent(MutableServiceRegistry.class, services)
                .addComponent(QueueEventHandlerRegistrationImpl.class)
                .addComponent(RequestStreamRegistryImpl.class)
                .addComponent(RequestReceiverRegistrationImpl.class)
                .addComponent(RequestResponseService.class)
                .addComponent(RoutingSubscriptionHandlerRegistrationImpl.class)
                .addComponent(SessionPropertiesRegistrationImpl.class)
                .addComponent(TopicNotificationListenerRegistrationImpl.class)
                .addComponent(
                    TopicRouting.class,
                    connectionType.isRemoteServer()
                        ? RemoteServerTopicRoutingImpl.class
                        : TopicRoutingImpl.class,
                    ComponentParameter.DEFAULT,
                    ComponentParameter.DEFAULT,
                    // Third constructor argument is resolved by this key
                    new ComponentParameter("interned-specifications"));

        // This one routing object is handed to the subscription services and to the session
        // factory, so they share routing state.
        final TopicRouting topicRouting =
            sessionDependencies.getComponent(TopicRoutingImpl.class);

        // Both pings, both subscription notifications and messaging send are registered for every
        // connection type.
        services.add(
            StandardServices.SYSTEM_PING,
            new MonitoredPingService());
        services.add(
            StandardServices.USER_PING,
            new PingService<>());
        services.add(
            StandardServices.NOTIFY_SUBSCRIPTION,
            new NotifySubscriptionService(topicRouting));
        services.add(
            StandardServices.NOTIFY_UNSUBSCRIPTION,
            new NotifyUnsubscriptionService(topicRouting));
        // The cached container instance, so the messaging handler is the same object other
        // components in this session are injected with.
        services.add(
            StandardServices.MESSAGING_SEND,
            sessionDependencies.getComponent(RequestResponseService.class));

        // Register connection-type-specific services
        if (connectionType.isRemoteServer()) {
            // Only remote-server connections answer topic removal state queries; the cast depends
            // on the routing created for that connection type.
            services.add(
                StandardServices.QUERY_TOPIC_REMOVAL_STATE,
                new QueryTopicRemovalStateService((RemoteServerTopicRouting) topicRouting));
        }
        else if (connectionType.isGatewayClient()) {
            // Gateway clients get a request handler wired to the container's stream provider; any
            // other connection type adds no further services.
            services.add(
                StandardServices.GATEWAY_REQUEST,
                new GatewayRequestService(sessionDependencies.getComponent(GatewayRequestStreamProvider.class)));
        }

        // Create the session
        final InternalSessionFactory factory = globalDependencies.getComponent(InternalSessionFactory.class);
        // The session is built on the registry and routing filled above; the activity monitor
        // comes from the provider adapter added to the container.
        final InternalSession internalSession =
            factory.create(
                attributes,
                sessionDependencies.getComponent(MutableServiceRegistry.class),
                sessionDependencies.getComponent(SessionActivityMonitor.class),
                topicRouting,
                CascadeEventListener.LOGGING);

        // Shared set held by the parent container, so it tracks live sessions across calls to this
        // factory.
        final OutboundSessions outboundSessions = globalDependencies.getComponent(OutboundSessions.class);
        // Registered before connecting, so a close at any later point removes the session from the
        // shared set and disposes its container, which stops and releases the cached components.
        internalSession.addListener(new ClosedSessionListener() {

            @Override
            public void onClosed() {
                outboundSessions.remove(internalSession);
                sessionDependencies.dispose();
            }
        });
        // Added before the connect attempt, so the session is tracked while it connects.
        outboundSessions.add(internalSession);
        // Registered only after creation, since the session is built from components of this
        // container; later registrations and the hook can then be injected with it.
        sessionDependencies.addComponent(InternalSession.class, internalSession);

        // Each extra component goes into this session's container, not the parent, so every
        // session gets its own instances.
        for (Object feature : extraSessionComponents) {
            sessionDependencies.addComponent(feature);
        }

        // The hook sees the finished but unstarted container and the unconnected session; an
        // exception from it propagates before start and connect.
        final T result = hook.apply(internalSession, sessionDependencies);
        // Started after the hook, so any components the hook added are started too.
        sessionDependencies.start();

        // Connect to the server
        internalSession.connect(
            requestProtocolVersion,
            connectionType,
            principal,
            credentials,
            sessionProperties,
            serverUUID);

        // The hook result is returned only after connect has been called.
        return result;
    }
}
