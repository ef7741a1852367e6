/*
 * Builds one client session per call to create, combining the session attributes with
 * infrastructure held since construction. create first resolves the server list. When a proxy is
 * configured it gives each server entry an HTTP proxy negotiator. It then picks a reconnection
 * strategy and builds a new conversation set, that set's flow measurement and an outbound
 * connection factory, and hands all of them to the V4InternalSession constructor. Thread pools,
 * serialisers, service definitions, the multiplexer source, network contexts, the cascade driver
 * and the message queue factory are shared by every session this factory creates.
 */
package com.dortaria.diffusion.command.client.v4;

import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.api.internal.connection.ServerDetailsFactory;
import com.dortaria.diffusion.client.internal.routing.TopicRouting;
import com.dortaria.diffusion.client.internal.services.MutableServiceRegistry;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.internal.session.InternalSessionFactory;
import com.dortaria.diffusion.client.internal.session.SessionConversationSetFactory;
import com.dortaria.diffusion.client.session.SessionAttributes;
import com.dortaria.diffusion.client.session.proxy.HTTPProxyAuthentication;
import com.dortaria.diffusion.client.session.reconnect.ReconnectionStrategy;
import com.dortaria.diffusion.command.client.v4.reconnect.DelayedReconnectionStrategy;
import com.dortaria.diffusion.command.client.v4.reconnect.ImmediateAbortReconnectionStrategy;
import com.dortaria.diffusion.command.services.ServiceDefinitionRegistry;
import com.dortaria.diffusion.comms.connection.CascadeDriver;
import com.dortaria.diffusion.comms.connection.CascadeEventListener;
import com.dortaria.diffusion.comms.connection.NetworkContextPool;
import com.dortaria.diffusion.comms.connection.OutboundConnectionFactory;
import com.dortaria.diffusion.comms.connection.OutboundConnectionFactoryImpl;
import com.dortaria.diffusion.connection.activity.monitor.SessionActivityMonitor;
import com.dortaria.diffusion.conversation.ConversationIdGenerator;
import com.dortaria.diffusion.conversation.ConversationSet;
import com.dortaria.diffusion.conversation.ConversationSetFactory;
import com.dortaria.diffusion.flowcontrol.ConversationSetFlowMeasurement;
import com.dortaria.diffusion.flowcontrol.FlowControlBuilder;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.messagequeue.ClientOutboundMessageQueueFactory;
import com.dortaria.diffusion.messagequeue.ClientOutboundMessageQueueFactoryImpl;
import com.dortaria.diffusion.messagequeue.OutboundQueueConfiguration;
import com.dortaria.diffusion.multiplexer.Multiplexer;
import com.dortaria.diffusion.multiplexer.MultiplexerSource;
import com.dortaria.diffusion.proxy.HTTPProxyNegotiator;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;

import java.util.List;

/**
 * The {@link InternalSessionFactory} for {@link V4InternalSession} sessions.
 *
 */
public class V4SessionFactory implements InternalSessionFactory {

    private final CommonThreadPools threadPools;

    private final ServiceDefinitionRegistry serviceDefinitions;
    private final SerialisationContext serialisers;

    private final ConversationSetFactory conversationSetFactory;

    private final FlowControlBuilder flowControlBuilder;
    private final MultiplexerSource<Multiplexer> multiplexerSource;
    private final ServerDetailsFactory serverDetailsFactory;
    /**
     * Created once with the factory, so every connection factory built by create receives this
     * same queue factory instance.
     */
    private final ClientOutboundMessageQueueFactory messageQueueFactory = new ClientOutboundMessageQueueFactoryImpl();

    private final NetworkContextPool networkContexts;
    private final CascadeDriver cascadeDriver;

    /**
     * Constructor.
     */
    public V4SessionFactory(
        CommonThreadPools threadPools,
        ServiceDefinitionRegistry serviceDefinitions,
        SerialisationContext serialisers,
        ConversationSetFactory conversationSetFactory,
        FlowControlBuilder flowControlBuilder,
        MultiplexerSource<Multiplexer> multiplexerSource,
        NetworkContextPool networkContexts,
        CascadeDriver cascadeDriver) {
        this.threadPools = threadPools;
        this.serviceDefinitions = serviceDefinitions;
        this.serialisers = serialisers;
        this.conversationSetFactory = conversationSetFactory;
        this.flowControlBuilder = flowControlBuilder;
        this.multiplexerSource = multiplexerSource;
        this.networkContexts = networkContexts;
        this.cascadeDriver = cascadeDriver;
        // Built here rather than passed in; create relies on it to turn the session attributes
        // into the list of servers to try.
        this.serverDetailsFactory = new ServerDetailsFactory();
    }

    @Override
    public InternalSession create(
        SessionAttributes sessionAttributes,
        MutableServiceRegistry serviceRegistry,
        SessionActivityMonitor sessionActivityMonitor,
        TopicRouting topicRouting,
        CascadeEventListener cascadeEventListener) {
        // The same list objects are given proxy connectors below and then passed to the session,
        // so those connectors reach the session through its elements.
        List<ServerDetails> serverDetailsList = serverDetailsFactory.create(sessionAttributes);

        final String proxyHost = sessionAttributes.getHttpProxyHost();
        final int proxyPort = sessionAttributes.getHttpProxyPort();
        // Proxying needs both conditions: a host with a port of zero or more. A negative port, for
        // example -1, skips proxying entirely even when a host is set.
        if (proxyHost != null && proxyPort >= 0) {
            // One challenge handler is created per session and shared by the negotiators of every
            // server entry in the list.
            final HTTPProxyAuthentication.ChallengeHandler challengeHandler =
                sessionAttributes.getHttpProxyAuth().createHandler(sessionAttributes);

            // Each server entry gets its own negotiator with the same proxy host, port, handler
            // and buffer sizes taken from the attributes.
            for (ServerDetails connectionDetails : serverDetailsList) {
                connectionDetails.setProxyConnector(
                    new HTTPProxyNegotiator(
                        proxyHost,
                        proxyPort,
                        challengeHandler,
                        2000,
                        sessionAttributes.getOutputBufferSize(),
                        sessionAttributes.getInputBufferSize()));
            }
        }

        final int reconnectionTimeout = sessionAttributes.getReconnectionTimeout();

        // Precedence: an explicitly configured strategy always wins. Otherwise a positive timeout
        // selects the delayed retry. Otherwise the attempt is aborted. Example: with no strategy
        // and a timeout of 0, the abort strategy is used.
        final ReconnectionStrategy configured = sessionAttributes.getReconnectionStrategy();
        final ReconnectionStrategy reconnectionStrategy;
        if (configured != null) {
            reconnectionStrategy = configured;
        }
        else if (reconnectionTimeout > 0) {
            reconnectionStrategy = new DelayedReconnectionStrategy(threadPools);
        }
        else {
            reconnectionStrategy = new ImmediateAbortReconnectionStrategy();
        }

        // Each session gets its own conversation ID generator, not shared with other sessions.
        // This session-level factory is both used here for the initial set and passed to the
        // session.
        SessionConversationSetFactory sessionConversationSetFactory =
            new SessionConversationSetFactory(
                conversationSetFactory,
                new ConversationIdGenerator());
        ConversationSet conversations = sessionConversationSetFactory.newConversationSet();

        // The single attribute value bounds both the flow measurement and the outbound queue
        // configuration passed to the session, so the two limits always agree.
        int maximumQueueSize = sessionAttributes.getMaximumQueueSize();
        ConversationSetFlowMeasurement conversationFlowMeasurement =
            new ConversationSetFlowMeasurement(conversations, maximumQueueSize);
        // The flow control is built around this session's measurement, so connections from this
        // factory are governed by this session's conversations only.
        OutboundConnectionFactory connectionFactory =
            OutboundConnectionFactoryImpl.createOutboundConnectionFactory(
                networkContexts,
                multiplexerSource,
                messageQueueFactory,
                flowControlBuilder.with(conversationFlowMeasurement),
                threadPools.getDefaultInboundThreadPool(),
                cascadeDriver,
                sessionAttributes.getMaximumMessageSize());
        // The timeout is passed alongside the strategy; it was also what chose the default
        // strategy when none was configured.
        return new V4InternalSession(
            connectionFactory,
            threadPools,
            serialisers,
            sessionConversationSetFactory,
            conversations,
            conversationFlowMeasurement,
            serviceRegistry,
            serviceDefinitions,
            OutboundQueueConfiguration.DEFAULT_QUEUE_CONFIGURATION.withMaximumQueueSize(maximumQueueSize),
            serverDetailsList,
            reconnectionStrategy,
            reconnectionTimeout,
            sessionAttributes.getRecoveryBufferSize(),
            sessionActivityMonitor,
            topicRouting,
            cascadeEventListener);
    }
}
