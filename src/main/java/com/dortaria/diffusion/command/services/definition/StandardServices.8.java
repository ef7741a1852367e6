package com.dortaria.diffusion.command.services.definition;

import javax.annotation.Nonnull;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.command.commands.management.JmxFetchRequest;
import com.dortaria.diffusion.command.commands.management.JmxFetchResponse;
import com.dortaria.diffusion.command.commands.management.Protocol17JmxFetchRequestSerialiser;
import com.dortaria.diffusion.command.commands.management.Protocol17JmxFetchResponseSerialiser;
import com.dortaria.diffusion.command.commands.management.Protocol20JmxFetchRequestSerialiser;
import com.dortaria.diffusion.command.commands.management.Protocol20JmxFetchResponseSerialiser;
import com.dortaria.diffusion.command.commands.security.ListGlobalPermissionsResult;
import com.dortaria.diffusion.command.commands.security.ListGlobalPermissionsResultSerialiser;
import com.dortaria.diffusion.command.commands.security.ListPathPermissionsResult;
import com.dortaria.diffusion.command.commands.security.ListPathPermissionsResultSerialiser;
import com.dortaria.diffusion.command.services.ServiceDefinitionRegistry;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.common.NullSerialiser;
import com.dortaria.diffusion.io.serialisation.common.StringSerialiser;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetrics;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetricsRequest;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetricsSerialiser;
import com.dortaria.diffusion.statistics.Protocol16MeasuredEntityClassMetricsRequestSerialiser;
import com.dortaria.diffusion.statistics.Protocol21MeasuredEntityClassMetricsRequestSerialiser;
import com.dortaria.diffusion.statistics.ServerMetrics;
import com.dortaria.diffusion.statistics.ServerMetricsSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetricCollector;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricCollector;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricCollectorSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.service.SessionMetricCollectorList;
import com.dortaria.diffusion.statistics.metriccollectors.service.SessionMetricCollectorListSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.service.TopicMetricCollectorList;
import com.dortaria.diffusion.statistics.metriccollectors.service.TopicMetricCollectorListSerialiser;
import com.dortaria.diffusion.topics.views.CreateTopicViewResult;
import com.dortaria.diffusion.topics.views.CreateTopicViewResultSerialiser;
import com.dortaria.diffusion.topics.views.ListTopicViewsResult;
import com.dortaria.diffusion.topics.views.ListTopicViewsResultSerialiser;
import com.dortaria.diffusion.topics.views.NamedTopicViewSpecification;
import com.dortaria.diffusion.topics.views.NamedTopicViewSpecificationSerialiser;
import com.dortaria.diffusion.types.ErrorReportList;
import com.dortaria.diffusion.utils.tuple.Pair;

/**
 * This is a registry of fixed service definitions. Each one pairs a request serialiser with a
 * response serialiser and picks the pair by client type and protocol version.
 */
public final class StandardServices implements ServiceDefinitionRegistry {

    /**
     * The request is a SessionMetricCollector and the response an ErrorReportList. It is served to
     * JAVA and JAVASCRIPT_BROWSER clients only.
     */
    private static final class ServiceDefinition135
        extends ServiceDefinitionImpl<SessionMetricCollector, ErrorReportList> {

        /**
         * This is null until the first supported call, then holds the pair for every later call.
         */
        private volatile Pair<Serialiser<SessionMetricCollector>, Serialiser<ErrorReportList>> serialisers0;

        @SuppressWarnings("LawOfDemeter")
        @Override
        public Pair<Serialiser<SessionMetricCollector>, Serialiser<ErrorReportList>> serialisersFor(
            @Nonnull final SerialisationContext serialisers,
            @Nonnull final ClientType clientType,
            final int protocolVersion) {
            // Only JAVA and JAVASCRIPT_BROWSER clients at protocol version 16 or above get
            // serialisers. Every other client type or older version gets null.
            if (protocolVersion >= 16) {
                // A switch on an enum throws NullPointerException for a null clientType, so
                // callers must keep to @Nonnull here. Below version 16 the switch is never
                // reached, and null is returned instead.
                switch (clientType) {
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers0(serialisers);
                    default:
                        break;
                }
            }
            // Null means this service has no serialiser pair for the given client type and
            // protocol version.
            return null;
        }
    }

    /**
     * The request is a String and the response is Void. ServiceDefinition139 and
     * ServiceDefinition147 have the same types, but each keeps its own cache and its own client
     * rule.
     */
    private static final class ServiceDefinition136
        extends ServiceDefinitionImpl<String, Void> {

        /**
         * This is null until the first supported call builds the pair, and it is reused after
         * that.
         */
        private volatile Pair<Serialiser<String>, Serialiser<Void>> serialisers0;

        ServiceDefinition136() {
            // A Void response is always paired with NullSerialiser in this registry.
            super(136, "REMOVE_SESSION_METRIC_COLLECTOR", null);
        }

        @SuppressWarnings("LawOfDemeter")
        private Pair<Serialiser<String>, Serialiser<Void>> serialisers0(
            @Nonnull final SerialisationContext serialisers) {
            // The field is read once into a local, so the value tested against null is the value
            // returned, even if another thread writes the field in between. Two threads that both
            // see null each build a pair, and whichever writes last stays in the field. The
            // volatile write makes the Pair fully built before any other thread can see its
            // reference.
            Pair<Serialiser<String>, Serialiser<Void>> result = serialisers0;
            // Once the field is set, the cached pair is returned whatever SerialisationContext
            // later calls pass in. Only the context given on the first call is ever asked for
            // instances.
            return result == null
                ? (serialisers0 = Pair.<Serialiser<String>, Serialiser<Void>>of(
                    serialisers.<String>getInstance(StringSerialiser.class),
                    serialisers.<Void>getInstance(NullSerialiser.class)))
                : result;
        }

        @SuppressWarnings("LawOfDemeter")
        @Override
        public Pair<Serialiser<String>, Serialiser<Void>> serialisersFor(
            @Nonnull final SerialisationContext serialisers,
            @Nonnull final ClientType clientType,
            final int protocolVersion) {
            if (protocolVersion >= 16) {
                switch (clientType) {
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers0(serialisers);
                    default:
                        break;
                }
            }
            return null;
        }
    }

    /**
     * The request is Void and the response is a SessionMetricCollectorList. It is served to JAVA
     * and JAVASCRIPT_BROWSER clients only.
     */
    private static final class ServiceDefinition137
        extends ServiceDefinitionImpl<Void, SessionMetricCollectorList> {

        private volatile Pair<Serialiser<Void>, Serialiser<SessionMetricCollectorList>> serialisers0;

        ServiceDefinition137() {
            super(137, "FETCH_SESSION_METRIC_COLLECTORS", null);
        }

        @SuppressWarnings("LawOfDemeter")
        private Pair<Serialiser<Void>, Serialiser<SessionMetricCollectorList>> serialisers0(
            @Nonnull final SerialisationContext serialisers) {
            Pair<Serialiser<Void>, Serialiser<SessionMetricCollectorList>> result = serialisers0;
            return result == null
                ? (serialisers0 = Pair.<Serialiser<Void>, Serialiser<SessionMetricCollectorList>>of(
                    serialisers.<Void>getInstance(NullSerialiser.class),
                    serialisers
                        .<SessionMetricCollectorList>getInstance(SessionMetricCollectorListSerialiser.class)))
                : result;
        }

        @SuppressWarnings("LawOfDemeter")
        @Override
        public Pair<Serialiser<Void>, Serialiser<SessionMetricCollectorList>> serialisersFor(
            @Nonnull final SerialisationContext serialisers,
            @Nonnull final ClientType clientType,
            final int protocolVersion) {
            if (protocolVersion >= 16) {
                switch (clientType) {
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers0(serialisers);
                    default:
                        break;
                }
            }
            return null;
        }
    }

    /**
     * This takes a NamedTopicViewSpecification and returns a CreateTopicViewResult. It is open to
     * any client type but PYTHON.
     */
    private static final class ServiceDefinition138
        extends ServiceDefinitionImpl<NamedTopicViewSpecification, CreateTopicViewResult> {

        private volatile Pair<Serialiser<NamedTopicViewSpecification>, Serialiser<CreateTopicViewResult>> serialisers0;

        ServiceDefinition138() {
            super(138, "CREATE_TOPIC_VIEW", null);
        }

        @SuppressWarnings("LawOfDemeter")
        private Pair<Serialiser<NamedTopicViewSpecification>, Serialiser<CreateTopicViewResult>> serialisers0(
            @Nonnull final SerialisationContext serialisers) {
            Pair<Serialiser<NamedTopicViewSpecification>, Serialiser<CreateTopicViewResult>> result = serialisers0;
            return result == null
                ? (serialisers0 = Pair
                    .<Serialiser<NamedTopicViewSpecification>, Serialiser<CreateTopicViewResult>>of(
                        serialisers
                            .<NamedTopicViewSpecification>getInstance(NamedTopicViewSpecificationSerialiser.class),
                        serialisers
                            .<CreateTopicViewResult>getInstance(CreateTopicViewResultSerialiser.class)))
                : result;
        }

        @SuppressWarnings("LawOfDemeter")
        @Override
        public Pair<Serialiser<NamedTopicViewSpecification>, Serialiser<CreateTopicViewResult>> serialisersFor(
            @Nonnull final SerialisationContext serialisers,
            @Nonnull final ClientType clientType,
            final int protocolVersion) {
            // Unlike the switch-based services, every client type except PYTHON is served from
            // version 16. A null clientType passes this test instead of throwing.
            if (protocolVersion >= 16 && clientType != ClientType.PYTHON) {
                return serialisers0(serialisers);
            }
            return null;
        }
    }

    /**
     * This takes a String and returns nothing. It is open to any client type but PYTHON, where
     * ServiceDefinition136 and ServiceDefinition147 allow only JAVA and JAVASCRIPT_BROWSER.
     */
    private static final class ServiceDefinition139
        extends ServiceDefinitionImpl<String, Void> {

        private volatile Pair<Serialiser<String>, Serialiser<Void>> serialisers0;

        ServiceDefinition139() {
            super(139, "REMOVE_TOPIC_VIEW", null);
        }

        @SuppressWarnings("LawOfDemeter")
        private Pair<Serialiser<String>, Serialiser<Void>> serialisers0(
            @Nonnull final SerialisationContext serialisers) {
            Pair<Serialiser<String>, Serialiser<Void>> result = serialisers0;
            return result == null
                ? (serialisers0 = Pair.<Serialiser<String>, Serialiser<Void>>of(
                    serialisers.<String>getInstance(StringSerialiser.class),
                    serialisers.<Void>getInstance(NullSerialiser.class)))
                : result;
        }

        @SuppressWarnings("LawOfDemeter")
        @Override
        public Pair<Serialiser<String>, Serialiser<Void>> serialisersFor(
            @Nonnull final SerialisationContext serialisers,
            @Nonnull final ClientType clientType,
            final int protocolVersion) {
            if (protocolVersion >= 16 && clientType != ClientType.PYTHON) {
                return serialisers0(serialisers);
            }
            return null;
        }
    }

    /**
     * The request is Void and the response a ListTopicViewsResult. It is open to any client type
     * but PYTHON from version 16.
     */
    private static final class ServiceDefinition141
        extends ServiceDefinitionImpl<Void, ListTopicViewsResult> {

        private volatile Pair<Serialiser<Void>, Serialiser<ListTopicViewsResult>> serialisers0;

        ServiceDefinition141() {
            super(141, "LIST_TOPIC_VIEWS", null);
        }

        @SuppressWarnings("LawOfDemeter")
        private Pair<Serialiser<Void>, Serialiser<ListTopicViewsResult>> serialisers0(
            @Nonnull final SerialisationContext serialisers) {
            Pair<Serialiser<Void>, Serialiser<ListTopicViewsResult>> result = serialisers0;
            return result == null
                ? (serialisers0 = Pair.<Serialiser<Void>, Serialiser<ListTopicViewsResult>>of(
                    serialisers.<Void>getInstance(NullSerialiser.class),
                    serialisers.<ListTopicViewsResult>getInstance(ListTopicViewsResultSerialiser.class)))
                : result;
        }

        @SuppressWarnings("LawOfDemeter")
        @Override
        public Pair<Serialiser<Void>, Serialiser<ListTopicViewsResult>> serialisersFor(
            @Nonnull final SerialisationContext serialisers,
            @Nonnull final ClientType clientType,
            final int protocolVersion) {
            if (protocolVersion >= 16 && clientType != ClientType.PYTHON) {
                return serialisers0(serialisers);
            }
            return null;
        }
    }

    /**
     * The request is Void and the response ServerMetrics. It is served to JAVA and
     * JAVASCRIPT_BROWSER clients only.
     */
    private static final class ServiceDefinition142
        extends ServiceDefinitionImpl<Void, ServerMetrics> {

        private volatile Pair<Serialiser<Void>, Serialiser<ServerMetrics>> serialisers0;

        ServiceDefinition142() {
            super(142, "GET_SERVER_METRICS", null);
        }

        @SuppressWarnings("LawOfDemeter")
        private Pair<Serialiser<Void>, Serialiser<ServerMetrics>> serialisers0(
            @Nonnull final SerialisationContext serialisers) {
            Pair<Serialiser<Void>, Serialiser<ServerMetrics>> result = serialisers0;
            return result == null
                ? (serialisers0 = Pair.<Serialiser<Void>, Serialiser<ServerMetrics>>of(
                    serialisers.<Void>getInstance(NullSerialiser.class),
                    serialisers.<ServerMetrics>getInstance(ServerMetricsSerialiser.class)))
                : result;
        }

        @SuppressWarnings("LawOfDemeter")
        @Override
        public Pair<Serialiser<Void>, Serialiser<ServerMetrics>> serialisersFor(
            @Nonnull final SerialisationContext serialisers,
            @Nonnull final ClientType clientType,
            final int protocolVersion) {
            if (protocolVersion >= 16) {
                switch (clientType) {
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers0(serialisers);
                    default:
                        break;
                }
            }
            return null;
        }
    }

    /**
     * The request is Void and the response a ListGlobalPermissionsResult. It is open to any client
     * type but PYTHON.
     */
    private static final class ServiceDefinition143
        extends ServiceDefinitionImpl<Void, ListGlobalPermissionsResult> {

        private volatile Pair<Serialiser<Void>, Serialiser<ListGlobalPermissionsResult>> serialisers0;

        ServiceDefinition143() {
            super(143, "LIST_GLOBAL_PERMISSIONS", null);
        }

        @SuppressWarnings("LawOfDemeter")
        private Pair<Serialiser<Void>, Serialiser<ListGlobalPermissionsResult>> serialisers0(
            @Nonnull final SerialisationContext serialisers) {
            Pair<Serialiser<Void>, Serialiser<ListGlobalPermissionsResult>> result = serialisers0;
            return result == null
                ? (serialisers0 = Pair.<Serialiser<Void>, Serialiser<ListGlobalPermissionsResult>>of(
                    serialisers.<Void>getInstance(NullSerialiser.class),
                    serialisers
                        .<ListGlobalPermissionsResult>getInstance(ListGlobalPermissionsResultSerialiser.class)))
                : result;
        }

        @SuppressWarnings("LawOfDemeter")
        @Override
        public Pair<Serialiser<Void>, Serialiser<ListGlobalPermissionsResult>> serialisersFor(
            @Nonnull final SerialisationContext serialisers,
            @Nonnull final ClientType clientType,
            final int protocolVersion) {
            if (protocolVersion >= 16 && clientType != ClientType.PYTHON) {
                return serialisers0(serialisers);
            }
            return null;
        }
    }

    /**
     * The request is a String and the response a ListPathPermissionsResult. It is open to any
     * client type but PYTHON.
     */
    private static final class ServiceDefinition144
        extends ServiceDefinitionImpl<String, ListPathPermissionsResult> {

        private volatile Pair<Serialiser<String>, Serialiser<ListPathPermissionsResult>> serialisers0;

        ServiceDefinition144() {
            super(144, "LIST_PATH_PERMISSIONS", null);
        }

        @SuppressWarnings("LawOfDemeter")
        private Pair<Serialiser<String>, Serialiser<ListPathPermissionsResult>> serialisers0(
            @Nonnull final SerialisationContext serialisers) {
            Pair<Serialiser<String>, Serialiser<ListPathPermissionsResult>> result = serialisers0;
            return result == null
                ? (serialisers0 = Pair
                    .<Serialiser<String>, Serialiser<ListPathPermissionsResult>>of(
                        serialisers.<String>getInstance(StringSerialiser.class),
                        serialisers
                            .<ListPathPermissionsResult>getInstance(ListPathPermissionsResultSerialiser.class)))
                : result;
        }

        @SuppressWarnings("LawOfDemeter")
        @Override
        public Pair<Serialiser<String>, Serialiser<ListPathPermissionsResult>> serialisersFor(
            @Nonnull final SerialisationContext serialisers,
            @Nonnull final ClientType clientType,
            final int protocolVersion) {
            if (protocolVersion >= 16 && clientType != ClientType.PYTHON) {
                return serialisers0(serialisers);
            }
            return null;
        }
    }

    /**
     * This has two serialiser pairs, one for versions 16 to 20 and one for 21 and up. Both are
     * limited to JAVA and JAVASCRIPT_BROWSER.
     */
    private static final class ServiceDefinition145
        extends ServiceDefinitionImpl<MeasuredEntityClassMetricsRequest, MeasuredEntityClassMetrics> {

        private volatile Pair<Serialiser<MeasuredEntityClassMetricsRequest>, Serialiser<MeasuredEntityClassMetrics>> serialisers0;

        /**
         * This is kept apart from serialisers0 so that each protocol range caches its own pair and
         * neither overwrites the other.
         */
        private volatile Pair<Serialiser<MeasuredEntityClassMetricsRequest>, Serialiser<MeasuredEntityClassMetrics>> serialisers1;

        ServiceDefinition145() {
            super(145, "GET_MEASURED_ENTITY_CLASS_METRICS", null);
        }

        @SuppressWarnings("LawOfDemeter")
        private Pair<Serialiser<MeasuredEntityClassMetricsRequest>, Serialiser<MeasuredEntityClassMetrics>> serialisers0(
            @Nonnull final SerialisationContext serialisers) {
            Pair<Serialiser<MeasuredEntityClassMetricsRequest>, Serialiser<MeasuredEntityClassMetrics>> result = serialisers0;
            return result == null
                ? (serialisers0 = Pair
                    .<Serialiser<MeasuredEntityClassMetricsRequest>, Serialiser<MeasuredEntityClassMetrics>>of(
                        serialisers
                            .<MeasuredEntityClassMetricsRequest>getInstance(Protocol16MeasuredEntityClassMetricsRequestSerialiser.class),
                        serialisers
                            .<MeasuredEntityClassMetrics>getInstance(MeasuredEntityClassMetricsSerialiser.class)))
                : result;
        }

        @SuppressWarnings("LawOfDemeter")
        private Pair<Serialiser<MeasuredEntityClassMetricsRequest>, Serialiser<MeasuredEntityClassMetrics>> serialisers1(
            @Nonnull final SerialisationContext serialisers) {
            Pair<Serialiser<MeasuredEntityClassMetricsRequest>, Serialiser<MeasuredEntityClassMetrics>> result = serialisers1;
            // This differs from serialisers0 only in the request serialiser. Both pairs use
            // MeasuredEntityClassMetricsSerialiser for the response, so only the request encoding
            // changes at version 21.
            return result == null
                ? (serialisers1 = Pair
                    .<Serialiser<MeasuredEntityClassMetricsRequest>, Serialiser<MeasuredEntityClassMetrics>>of(
                        serialisers
                            .<MeasuredEntityClassMetricsRequest>getInstance(Protocol21MeasuredEntityClassMetricsRequestSerialiser.class),
                        serialisers
                            .<MeasuredEntityClassMetrics>getInstance(MeasuredEntityClassMetricsSerialiser.class)))
                : result;
        }

        @SuppressWarnings("LawOfDemeter")
        @Override
        public Pair<Serialiser<MeasuredEntityClassMetricsRequest>, Serialiser<MeasuredEntityClassMetrics>> serialisersFor(
            @Nonnull final SerialisationContext serialisers,
            @Nonnull final ClientType clientType,
            final int protocolVersion) {
            // This check must stay ahead of the version 16 check, because every version of 21 or
            // more also passes that one. If the order were reversed, those clients would get the
            // Protocol16 request serialiser. For example, a JAVA client at version 21 gets
            // serialisers1, at version 18 it gets serialisers0, and at version 15 it gets null.
            if (protocolVersion >= 21) {
                switch (clientType) {
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers1(serialisers);
                    // Other client types leave this switch and reach the version 16 check, which
                    // turns them away too. So they end at null whatever the version.
                    default:
                        break;
                }
            }
            // This is reached only by versions 16 to 20, or by client types the branch above
            // turned away.
            if (protocolVersion >= 16) {
                switch (clientType) {
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers0(serialisers);
                    default:
                        break;
                }
            }
            return null;
        }
    }

    /**
     * The request is a TopicMetricCollector and the response Void. It is served to JAVA and
     * JAVASCRIPT_BROWSER clients only.
     */
    private static final class ServiceDefinition146
        extends ServiceDefinitionImpl<TopicMetricCollector, Void> {

        private volatile Pair<Serialiser<TopicMetricCollector>, Serialiser<Void>> serialisers0;

        ServiceDefinition146() {
            super(146, "PUT_TOPIC_METRIC_COLLECTOR", null);
        }

        @SuppressWarnings("LawOfDemeter")
        private Pair<Serialiser<TopicMetricCollector>, Serialiser<Void>> serialisers0(
            @Nonnull final SerialisationContext serialisers) {
            Pair<Serialiser<TopicMetricCollector>, Serialiser<Void>> result = serialisers0;
            return result == null
                ? (serialisers0 = Pair.<Serialiser<TopicMetricCollector>, Serialiser<Void>>of(
                    serialisers.<TopicMetricCollector>getInstance(TopicMetricCollectorSerialiser.class),
                    serialisers.<Void>getInstance(NullSerialiser.class)))
                : result;
        }

        @SuppressWarnings("LawOfDemeter")
        @Override
        public Pair<Serialiser<TopicMetricCollector>, Serialiser<Void>> serialisersFor(
            @Nonnull final SerialisationContext serialisers,
            @Nonnull final ClientType clientType,
            final int protocolVersion) {
            if (protocolVersion >= 16) {
                switch (clientType) {
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers0(serialisers);
                    default:
                        break;
                }
            }
            return null;
        }
    }

    /**
     * The request is a String and the response Void. It is served to JAVA and JAVASCRIPT_BROWSER
     * clients only.
     */
    private static final class ServiceDefinition147
        extends ServiceDefinitionImpl<String, Void> {

        private volatile Pair<Serialiser<String>, Serialiser<Void>> serialisers0;

        ServiceDefinition147() {
            super(147, "REMOVE_TOPIC_METRIC_COLLECTOR", null);
        }

        @SuppressWarnings("LawOfDemeter")
        private Pair<Serialiser<String>, Serialiser<Void>> serialisers0(
            @Nonnull final SerialisationContext serialisers) {
            Pair<Serialiser<String>, Serialiser<Void>> result = serialisers0;
            return result == null
                ? (serialisers0 = Pair.<Serialiser<String>, Serialiser<Void>>of(
                    serialisers.<String>getInstance(StringSerialiser.class),
                    serialisers.<Void>getInstance(NullSerialiser.class)))
                : result;
        }

        @SuppressWarnings("LawOfDemeter")
        @Override
        public Pair<Serialiser<String>, Serialiser<Void>> serialisersFor(
            @Nonnull final SerialisationContext serialisers,
            @Nonnull final ClientType clientType,
            final int protocolVersion) {
            if (protocolVersion >= 16) {
                switch (clientType) {
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers0(serialisers);
                    default:
                        break;
                }
            }
            return null;
        }
    }

    /**
     * The request is Void and the response a TopicMetricCollectorList. It is served to JAVA and
     * JAVASCRIPT_BROWSER clients only.
     */
    private static final class ServiceDefinition148
        extends ServiceDefinitionImpl<Void, TopicMetricCollectorList> {

        private volatile Pair<Serialiser<Void>, Serialiser<TopicMetricCollectorList>> serialisers0;

        ServiceDefinition148() {
            super(148, "FETCH_TOPIC_METRIC_COLLECTORS", null);
        }

        @SuppressWarnings("LawOfDemeter")
        private Pair<Serialiser<Void>, Serialiser<TopicMetricCollectorList>> serialisers0(
            @Nonnull final SerialisationContext serialisers) {
            Pair<Serialiser<Void>, Serialiser<TopicMetricCollectorList>> result = serialisers0;
            return result == null
                ? (serialisers0 = Pair
                    .<Serialiser<Void>, Serialiser<TopicMetricCollectorList>>of(
                        serialisers.<Void>getInstance(NullSerialiser.class),
                        serialisers
                            .<TopicMetricCollectorList>getInstance(TopicMetricCollectorListSerialiser.class)))
                : result;
        }

        @SuppressWarnings("LawOfDemeter")
        @Override
        public Pair<Serialiser<Void>, Serialiser<TopicMetricCollectorList>> serialisersFor(
            @Nonnull final SerialisationContext serialisers,
            @Nonnull final ClientType clientType,
            final int protocolVersion) {
            if (protocolVersion >= 16) {
                switch (clientType) {
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers0(serialisers);
                    default:
                        break;
                }
            }
            return null;
        }
    }

    /**
     * This has two serialiser pairs, one for versions 17 to 19 and one for 20 and up. Versions
     * below 17 get null even for JAVA and JAVASCRIPT_BROWSER, unlike every other service here,
     * which starts at 16.
     */
    private static final class ServiceDefinition149
        extends ServiceDefinitionImpl<JmxFetchRequest, JmxFetchResponse> {

        private volatile Pair<Serialiser<JmxFetchRequest>, Serialiser<JmxFetchResponse>> serialisers0;

        /**
         * This caches the version 20 pair apart from the version 17 pair in serialisers0.
         */
        private volatile Pair<Serialiser<JmxFetchRequest>, Serialiser<JmxFetchResponse>> serialisers1;

        ServiceDefinition149() {
            super(149, "FETCH_JMX_VALUES", null);
        }

        @SuppressWarnings("LawOfDemeter")
        private Pair<Serialiser<JmxFetchRequest>, Serialiser<JmxFetchResponse>> serialisers0(
            @Nonnull final SerialisationContext serialisers) {
            Pair<Serialiser<JmxFetchRequest>, Serialiser<JmxFetchResponse>> result = serialisers0;
            return result == null
                ? (serialisers0 = Pair
                    .<Serialiser<JmxFetchRequest>, Serialiser<JmxFetchResponse>>of(
                        serialisers
                            .<JmxFetchRequest>getInstance(Protocol17JmxFetchRequestSerialiser.class),
                        serialisers
                            .<JmxFetchResponse>getInstance(Protocol17JmxFetchResponseSerialiser.class)))
                : result;
        }

        @SuppressWarnings("LawOfDemeter")
        private Pair<Serialiser<JmxFetchRequest>, Serialiser<JmxFetchResponse>> serialisers1(
            @Nonnull final SerialisationContext serialisers) {
            Pair<Serialiser<JmxFetchRequest>, Serialiser<JmxFetchResponse>> result = serialisers1;
            // Unlike ServiceDefinition145, both the request and the response serialiser change
            // between the two pairs of this service.
            return result == null
                ? (serialisers1 = Pair
                    .<Serialiser<JmxFetchRequest>, Serialiser<JmxFetchResponse>>of(
                        serialisers
                            .<JmxFetchRequest>getInstance(Protocol20JmxFetchRequestSerialiser.class),
                        serialisers
                            .<JmxFetchResponse>getInstance(Protocol20JmxFetchResponseSerialiser.class)))
                : result;
        }

        @SuppressWarnings("LawOfDemeter")
        @Override
        public Pair<Serialiser<JmxFetchRequest>, Serialiser<JmxFetchResponse>> serialisersFor(
            @Nonnull final SerialisationContext serialisers,
            @Nonnull final ClientType clientType,
            final int protocolVersion) {
            // The newer branch has to come first, since any version of 20 or more also passes the
            // version 17 test below. A JAVASCRIPT_BROWSER client at version 20 gets the Protocol20
            // pair, at 17 to 19 the Protocol17 pair, and at 16 or below null.
            if (protocolVersion >= 20) {
                switch (clientType) {
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers1(serialisers);
                    default:
                        break;
                }
            }
            // This is reached only by versions 17 to 19, or by client types the branch above
            // turned away.
            if (protocolVersion >= 17) {
                switch (clientType) {
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers0(serialisers);
                    default:
                        break;
                }
            }
            return null;
        }
    }

}
