package com.dortaria.diffusion.command.services.definition;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.command.commands.control.client.CloseClientRequest;
import com.dortaria.diffusion.command.commands.control.client.CloseClientRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.Protocol5CloseClientRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.QueueEventRequest;
import com.dortaria.diffusion.command.commands.control.client.QueueEventRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SetClientQueueConflationRequest;
import com.dortaria.diffusion.command.commands.control.client.SetClientQueueConflationRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.subscription.RoutingSubscriptionControlRequest;
import com.dortaria.diffusion.command.commands.control.subscription.RoutingSubscriptionControlRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.subscription.RoutingSubscriptionResponse;
import com.dortaria.diffusion.command.commands.control.subscription.RoutingSubscriptionResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.subscription.SubscriptionRequest;
import com.dortaria.diffusion.command.commands.control.subscription.SubscriptionRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicPropagationRequest;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicPropagationRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicRequest;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicRequestSerialiser;
import com.dortaria.diffusion.command.services.ServiceDefinitionRegistry;
import com.dortaria.diffusion.control.registration.ControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.ControlRegistrationParametersSerialiser;
import com.dortaria.diffusion.control.registration.ControlRegistrationRequestImpl;
import com.dortaria.diffusion.control.registration.ControlRegistrationRequestImplSerialiser;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationParametersSerialiser;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationRequest;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationRequestSerialiser;
import com.dortaria.diffusion.control.registration.TopicWillParameters;
import com.dortaria.diffusion.control.registration.TopicWillParametersSerialiser;
import com.dortaria.diffusion.control.registration.WillRegistrationResult;
import com.dortaria.diffusion.control.registration.WillRegistrationResultSerialiser;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.common.BooleanSerialiser;
import com.dortaria.diffusion.io.serialisation.common.NullSerialiser;
import com.dortaria.diffusion.utils.tuple.Pair;

/**
 * Each nested class defines one service and lazily caches the serialiser pair
 * it supplies for the client types and protocol versions that use that service.
 */
public final class StandardServices implements ServiceDefinitionRegistry {

    /**
     * Offered from protocol 4 to every client type except PYTHON.
     */
    private static final class ServiceDefinition10 extends ServiceDefinitionImpl<SubscriptionRequest, Void> {
        /**
         * Null until the first supported request; once set it is never cleared.
         */
        private volatile Pair<Serialiser<SubscriptionRequest>, Serialiser<Void>> cachedSerialisers;
        ServiceDefinition10() {
            super(10, "SUBSCRIBE_CONTROL", null);
        }
        private Pair<Serialiser<SubscriptionRequest>, Serialiser<Void>> getSerialisers(SerialisationContext context) {
            // There is no lock. The volatile field makes a fully built pair visible to other
            // threads, but two threads arriving together may each build a pair, and the later
            // write replaces the earlier one. The pair is built from whichever context arrives
            // first, and later calls ignore their context argument.
            if (null == cachedSerialisers) {
                // The response type is Void, so the second serialiser is NullSerialiser and only
                // the request carries data.
                cachedSerialisers = Pair.of(
                    context.getInstance(SubscriptionRequestSerialiser.class),
                    context.getInstance(NullSerialiser.class)
                );
            }
            return cachedSerialisers;
        }
        /**
         * A null result means the service is not offered to this client type at this protocol.
         * Every definition here returns null below protocol 4.
         */
        @Override
        public Pair<Serialiser<SubscriptionRequest>, Serialiser<Void>> serialisersFor(
            SerialisationContext context,
            ClientType type,
            int protocol) {
            if (protocol < 4) {
                return null;
            }
            // This uses == rather than a switch, so a null type is not PYTHON and receives the
            // serialisers. The switch-based definitions throw NullPointerException on a null type
            // instead.
            if (type == ClientType.PYTHON) {
                return null;
            }
            return getSerialisers(context);
        }
    }

    /**
     * Shares the request serialiser with ServiceDefinition10 but has its own cache, so each builds
     * its pair separately. It has the same protocol and client type rule as ServiceDefinition10.
     */
    private static final class ServiceDefinition11 extends ServiceDefinitionImpl<SubscriptionRequest, Void> {
        private volatile Pair<Serialiser<SubscriptionRequest>, Serialiser<Void>> cachedSerialisers;
        ServiceDefinition11() {
            super(11, "UNSUBSCRIBE_CONTROL", null);
        }
        private Pair<Serialiser<SubscriptionRequest>, Serialiser<Void>> getSerialisers(SerialisationContext context) {
            if (null == cachedSerialisers) {
                cachedSerialisers = Pair.of(
                    context.getInstance(SubscriptionRequestSerialiser.class),
                    context.getInstance(NullSerialiser.class)
                );
            }
            return cachedSerialisers;
        }
        @Override
        public Pair<Serialiser<SubscriptionRequest>, Serialiser<Void>> serialisersFor(
            SerialisationContext context,
            ClientType type,
            int protocol) {
            if (protocol < 4) {
                return null;
            }
            if (type == ClientType.PYTHON) {
                return null;
            }
            return getSerialisers(context);
        }
    }

    /**
     * Offered only to IOS, DOTNET and JAVA, from protocol 4.
     */
    private static final class ServiceDefinition13 extends ServiceDefinitionImpl<QueueEventRequest, Void> {
        private volatile Pair<Serialiser<QueueEventRequest>, Serialiser<Void>> cachedSerialisers;
        ServiceDefinition13() {
            super(13, "QUEUE_EVENT_HANDLER", null);
        }
        private Pair<Serialiser<QueueEventRequest>, Serialiser<Void>> getSerialisers(SerialisationContext context) {
            if (null == cachedSerialisers) {
                cachedSerialisers = Pair.of(
                    context.getInstance(QueueEventRequestSerialiser.class),
                    context.getInstance(NullSerialiser.class)
                );
            }
            return cachedSerialisers;
        }
        @Override
        public Pair<Serialiser<QueueEventRequest>, Serialiser<Void>> serialisersFor(
            SerialisationContext context,
            ClientType type,
            int protocol) {
            if (protocol < 4) {
                return null;
            }
            // Switching on a null type throws NullPointerException. Any unlisted type, PYTHON and
            // C included, gets null.
            switch (type) {
                case IOS:
                case DOTNET:
                case JAVA: return getSerialisers(context);
                default: return null;
            }
        }
    }

    /**
     * Two request formats, chosen by protocol and client type; both have a Void response.
     */
    private static final class ServiceDefinition14 extends ServiceDefinitionImpl<CloseClientRequest, Void> {
        /**
         * One cache per request format, each filled only when first chosen. A server that only
         * sees protocol 11 connections never fills defaultSerialisers.
         */
        private volatile Pair<Serialiser<CloseClientRequest>, Serialiser<Void>> protocol5Serialisers;
        private volatile Pair<Serialiser<CloseClientRequest>, Serialiser<Void>> defaultSerialisers;
        ServiceDefinition14() {
            super(14, "CLOSE_CLIENT", null);
        }
        private Pair<Serialiser<CloseClientRequest>, Serialiser<Void>> getProtocol5Serialisers(SerialisationContext context) {
            if (null == protocol5Serialisers) {
                protocol5Serialisers = Pair.of(
                    context.getInstance(Protocol5CloseClientRequestSerialiser.class),
                    context.getInstance(NullSerialiser.class)
                );
            }
            return protocol5Serialisers;
        }
        private Pair<Serialiser<CloseClientRequest>, Serialiser<Void>> getDefaultSerialisers(SerialisationContext context) {
            if (null == defaultSerialisers) {
                defaultSerialisers = Pair.of(
                    context.getInstance(CloseClientRequestSerialiser.class),
                    context.getInstance(NullSerialiser.class)
                );
            }
            return defaultSerialisers;
        }
        @Override
        public Pair<Serialiser<CloseClientRequest>, Serialiser<Void>> serialisersFor(
            SerialisationContext context,
            ClientType type,
            int protocol) {
            // Order matters. JAVA, DOTNET and JAVASCRIPT_BROWSER match both this switch and the
            // one below, so this check must come first for them to get the default serialiser from
            // protocol 12 on. For example, JAVA at protocol 11 gets the Protocol5 pair, and JAVA
            // at protocol 12 gets the default pair.
            if (protocol >= 12) {
                switch (type) {
                    case IOS:
                    case DOTNET:
                    case JAVA:
                    case JAVASCRIPT_BROWSER: return getDefaultSerialisers(context);
                    default:
                        break;
                }
            }
            // Reached by any listed type at protocols 4 to 11, but at 12 and above only by C,
            // which the switch above leaves out. C therefore keeps the Protocol5 serialiser at
            // every protocol from 4 upwards. IOS appears only in the switch above, so IOS below
            // protocol 12 gets null.
            if (protocol >= 4) {
                switch (type) {
                    case DOTNET:
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                    case C: return getProtocol5Serialisers(context);
                    default:
                        break;
                }
            }
            return null;
        }
    }

    /**
     * The client types that may use this service depend on the protocol, with a higher threshold
     * for IOS and JAVASCRIPT_BROWSER.
     */
    private static final class ServiceDefinition15 extends ServiceDefinitionImpl<SetClientQueueConflationRequest, Void> {
        private volatile Pair<Serialiser<SetClientQueueConflationRequest>, Serialiser<Void>> cachedSerialisers;
        ServiceDefinition15() {
            super(15, "SET_CLIENT_CONFLATION", null);
        }
        private Pair<Serialiser<SetClientQueueConflationRequest>, Serialiser<Void>> getSerialisers(SerialisationContext context) {
            if (null == cachedSerialisers) {
                cachedSerialisers = Pair.of(
                    context.getInstance(SetClientQueueConflationRequestSerialiser.class),
                    context.getInstance(NullSerialiser.class)
                );
            }
            return cachedSerialisers;
        }
        @Override
        public Pair<Serialiser<SetClientQueueConflationRequest>, Serialiser<Void>> serialisersFor(
            SerialisationContext context,
            ClientType type,
            int protocol) {
            // IOS and JAVASCRIPT_BROWSER need protocol 18 or higher, while DOTNET and JAVA need
            // only 4. Both branches return the same pair. For example, IOS at 17 gets null and
            // JAVA at 17 gets the pair.
            if (protocol >= 18) {
                switch (type) {
                    case IOS:
                    case JAVASCRIPT_BROWSER: return getSerialisers(context);
                    default:
                        break;
                }
            }
            // IOS and JAVASCRIPT_BROWSER never return from this switch, so below 18 they fall
            // through to null.
            if (protocol >= 4) {
                switch (type) {
                    case DOTNET:
                    case JAVA: return getSerialisers(context);
                    default:
                        break;
                }
            }
            return null;
        }
    }

    /**
     * Offered from protocol 4 to IOS, DOTNET, JAVA and JAVASCRIPT_BROWSER only.
     */
    private static final class ServiceDefinition18 extends ServiceDefinitionImpl<ControlRegistrationRequestImpl, Void> {
        private volatile Pair<Serialiser<ControlRegistrationRequestImpl>, Serialiser<Void>> cachedSerialisers;
        ServiceDefinition18() {
            super(18, "SERVER_CONTROL_REGISTRATION", null);
        }
        private Pair<Serialiser<ControlRegistrationRequestImpl>, Serialiser<Void>> getSerialisers(SerialisationContext context) {
            if (null == cachedSerialisers) {
                cachedSerialisers = Pair.of(
                    context.getInstance(ControlRegistrationRequestImplSerialiser.class),
                    context.getInstance(NullSerialiser.class)
                );
            }
            return cachedSerialisers;
        }
        @Override
        public Pair<Serialiser<ControlRegistrationRequestImpl>, Serialiser<Void>> serialisersFor(
            SerialisationContext context,
            ClientType type,
            int protocol) {
            // C and PYTHON get null at every protocol.
            if (protocol >= 4) {
                switch (type) {
                    case IOS:
                    case DOTNET:
                    case JAVA:
                    case JAVASCRIPT_BROWSER: return getSerialisers(context);
                    default:
                        break;
                }
            }
            return null;
        }
    }

    private static final class ServiceDefinition19 extends ServiceDefinitionImpl<ControlRegistrationParameters, Void> {
        private volatile Pair<Serialiser<ControlRegistrationParameters>, Serialiser<Void>> cachedSerialisers;
        ServiceDefinition19() {
            super(19, "SERVER_CONTROL_DEREGISTRATION", null);
        }
        private Pair<Serialiser<ControlRegistrationParameters>, Serialiser<Void>> getSerialisers(SerialisationContext context) {
            if (null == cachedSerialisers) {
                cachedSerialisers = Pair.of(
                    context.getInstance(ControlRegistrationParametersSerialiser.class),
                    context.getInstance(NullSerialiser.class)
                );
            }
            return cachedSerialisers;
        }
        @Override
        public Pair<Serialiser<ControlRegistrationParameters>, Serialiser<Void>> serialisersFor(
            SerialisationContext context,
            ClientType type,
            int protocol) {
            // The same client type rule as registration in ServiceDefinition18, so a client
            // offered registration is also offered deregistration.
            if (protocol >= 4) {
                switch (type) {
                    case IOS:
                    case DOTNET:
                    case JAVA:
                    case JAVASCRIPT_BROWSER: return getSerialisers(context);
                    default:
                        break;
                }
            }
            return null;
        }
    }

    private static final class ServiceDefinition20 extends ServiceDefinitionImpl<TopicControlRegistrationRequest, Void> {
        private volatile Pair<Serialiser<TopicControlRegistrationRequest>, Serialiser<Void>> cachedSerialisers;
        ServiceDefinition20() {
            super(20, "TOPIC_CONTROL_REGISTRATION", null);
        }
        private Pair<Serialiser<TopicControlRegistrationRequest>, Serialiser<Void>> getSerialisers(SerialisationContext context) {
            if (null == cachedSerialisers) {
                cachedSerialisers = Pair.of(
                    context.getInstance(TopicControlRegistrationRequestSerialiser.class),
                    context.getInstance(NullSerialiser.class)
                );
            }
            return cachedSerialisers;
        }
        @Override
        public Pair<Serialiser<TopicControlRegistrationRequest>, Serialiser<Void>> serialisersFor(
            SerialisationContext context,
            ClientType type,
            int protocol) {
            // Unlike the server control pair in ServiceDefinition18 and ServiceDefinition19, this
            // accepts every type but PYTHON, C included.
            if (protocol < 4) {
                return null;
            }
            if (type == ClientType.PYTHON) {
                return null;
            }
            return getSerialisers(context);
        }
    }

    private static final class ServiceDefinition21 extends ServiceDefinitionImpl<TopicControlRegistrationParameters, Void> {
        private volatile Pair<Serialiser<TopicControlRegistrationParameters>, Serialiser<Void>> cachedSerialisers;
        ServiceDefinition21() {
            super(21, "TOPIC_CONTROL_DEREGISTRATION", null);
        }
        private Pair<Serialiser<TopicControlRegistrationParameters>, Serialiser<Void>> getSerialisers(SerialisationContext context) {
            if (null == cachedSerialisers) {
                cachedSerialisers = Pair.of(
                    context.getInstance(TopicControlRegistrationParametersSerialiser.class),
                    context.getInstance(NullSerialiser.class)
                );
            }
            return cachedSerialisers;
        }
        @Override
        public Pair<Serialiser<TopicControlRegistrationParameters>, Serialiser<Void>> serialisersFor(
            SerialisationContext context,
            ClientType type,
            int protocol) {
            if (protocol < 4) {
                return null;
            }
            if (type == ClientType.PYTHON) {
                return null;
            }
            return getSerialisers(context);
        }
    }

    /**
     * The only service here limited to a single client type. The response is a Boolean rather than
     * Void.
     */
    private static final class ServiceDefinition49 extends ServiceDefinitionImpl<MissingTopicPropagationRequest, Boolean> {
        private volatile Pair<Serialiser<MissingTopicPropagationRequest>, Serialiser<Boolean>> cachedSerialisers;
        ServiceDefinition49() {
            super(49, "MISSING_TOPIC_PROPAGATION", null);
        }
        private Pair<Serialiser<MissingTopicPropagationRequest>, Serialiser<Boolean>> getSerialisers(SerialisationContext context) {
            if (null == cachedSerialisers) {
                // The response is Boolean, so BooleanSerialiser replaces NullSerialiser.
                cachedSerialisers = Pair.of(
                    context.getInstance(MissingTopicPropagationRequestSerialiser.class),
                    context.getInstance(BooleanSerialiser.class)
                );
            }
            return cachedSerialisers;
        }
        @Override
        public Pair<Serialiser<MissingTopicPropagationRequest>, Serialiser<Boolean>> serialisersFor(
            SerialisationContext context,
            ClientType type,
            int protocol) {
            if (protocol < 4) {
                return null;
            }
            // Only JAVA gets this service; every other type, PYTHON included, gets null. A null
            // type is not JAVA, so it also gets null here.
            if (type == ClientType.JAVA) {
                return getSerialisers(context);
            }
            return null;
        }
    }

    private static final class ServiceDefinition50 extends ServiceDefinitionImpl<MissingTopicRequest, Boolean> {
        private volatile Pair<Serialiser<MissingTopicRequest>, Serialiser<Boolean>> cachedSerialisers;
        ServiceDefinition50() {
            super(50, "MISSING_TOPIC", null);
        }
        private Pair<Serialiser<MissingTopicRequest>, Serialiser<Boolean>> getSerialisers(SerialisationContext context) {
            if (null == cachedSerialisers) {
                cachedSerialisers = Pair.of(
                    context.getInstance(MissingTopicRequestSerialiser.class),
                    context.getInstance(BooleanSerialiser.class)
                );
            }
            return cachedSerialisers;
        }
        @Override
        public Pair<Serialiser<MissingTopicRequest>, Serialiser<Boolean>> serialisersFor(
            SerialisationContext context,
            ClientType type,
            int protocol) {
            // Unlike ServiceDefinition49, every type but PYTHON is served.
            if (protocol < 4) {
                return null;
            }
            if (type == ClientType.PYTHON) {
                return null;
            }
            return getSerialisers(context);
        }
    }

    /**
     * Offered to IOS, DOTNET, JAVA and C, but not to JAVASCRIPT_BROWSER or PYTHON.
     */
    private static final class ServiceDefinition51 extends ServiceDefinitionImpl<RoutingSubscriptionControlRequest, Void> {
        private volatile Pair<Serialiser<RoutingSubscriptionControlRequest>, Serialiser<Void>> cachedSerialisers;
        ServiceDefinition51() {
            super(51, "ROUTING_SUBSCRIBE_CONTROL", null);
        }
        private Pair<Serialiser<RoutingSubscriptionControlRequest>, Serialiser<Void>> getSerialisers(SerialisationContext context) {
            if (null == cachedSerialisers) {
                cachedSerialisers = Pair.of(
                    context.getInstance(RoutingSubscriptionControlRequestSerialiser.class),
                    context.getInstance(NullSerialiser.class)
                );
            }
            return cachedSerialisers;
        }
        @Override
        public Pair<Serialiser<RoutingSubscriptionControlRequest>, Serialiser<Void>> serialisersFor(
            SerialisationContext context,
            ClientType type,
            int protocol) {
            // JAVASCRIPT_BROWSER, which most other services accept, gets null here.
            if (protocol >= 4) {
                switch (type) {
                    case IOS:
                    case DOTNET:
                    case JAVA:
                    case C: return getSerialisers(context);
                    default:
                        break;
                }
            }
            return null;
        }
    }

    /**
     * This uses the same client type rule as ServiceDefinition51, so a client offered routing
     * subscription control is also offered the callback.
     */
    private static final class ServiceDefinition52 extends ServiceDefinitionImpl<RoutingSubscriptionResponse, Boolean> {
        private volatile Pair<Serialiser<RoutingSubscriptionResponse>, Serialiser<Boolean>> cachedSerialisers;
        ServiceDefinition52() {
            super(52, "ROUTING_SUBSCRIBE_CALLBACK", null);
        }
        private Pair<Serialiser<RoutingSubscriptionResponse>, Serialiser<Boolean>> getSerialisers(SerialisationContext context) {
            if (null == cachedSerialisers) {
                cachedSerialisers = Pair.of(
                    context.getInstance(RoutingSubscriptionResponseSerialiser.class),
                    context.getInstance(BooleanSerialiser.class)
                );
            }
            return cachedSerialisers;
        }
        @Override
        public Pair<Serialiser<RoutingSubscriptionResponse>, Serialiser<Boolean>> serialisersFor(
            SerialisationContext context,
            ClientType type,
            int protocol) {
            if (protocol >= 4) {
                switch (type) {
                    case IOS:
                    case DOTNET:
                    case JAVA:
                    case C: return getSerialisers(context);
                    default:
                        break;
                }
            }
            return null;
        }
    }

    private static final class ServiceDefinition53 extends ServiceDefinitionImpl<TopicWillParameters, WillRegistrationResult> {
        private volatile Pair<Serialiser<TopicWillParameters>, Serialiser<WillRegistrationResult>> cachedSerialisers;
        ServiceDefinition53() {
            super(53, "TOPIC_SCOPED_WILL_REGISTRATION", "6.1");
        }
        private Pair<Serialiser<TopicWillParameters>, Serialiser<WillRegistrationResult>> getSerialisers(SerialisationContext context) {
            if (null == cachedSerialisers) {
                // The response carries a WillRegistrationResult, so it has its own serialiser
                // rather than NullSerialiser or BooleanSerialiser.
                cachedSerialisers = Pair.of(
                    context.getInstance(TopicWillParametersSerialiser.class),
                    context.getInstance(WillRegistrationResultSerialiser.class)
                );
            }
            return cachedSerialisers;
        }
        @Override
        public Pair<Serialiser<TopicWillParameters>, Serialiser<WillRegistrationResult>> serialisersFor(
            SerialisationContext context,
            ClientType type,
            int protocol) {
            // Every type but PYTHON is served from protocol 4; a null type is served too.
            if (protocol < 4) {
                return null;
            }
            if (type == ClientType.PYTHON) {
                return null;
            }
            return getSerialisers(context);
        }
    }

    private static final class ServiceDefinition54 extends ServiceDefinitionImpl<TopicWillParameters, Void> {
        private volatile Pair<Serialiser<TopicWillParameters>, Serialiser<Void>> cachedSerialisers;
        ServiceDefinition54() {
            super(54, "TOPIC_SCOPED_WILL_DEREGISTRATION", "6.1");
        }
    }
}
