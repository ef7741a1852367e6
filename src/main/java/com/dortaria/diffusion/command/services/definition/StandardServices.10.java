package com.dortaria.diffusion.command.services.definition;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.command.commands.Protocol14UnsubscriptionNotificationSerialiser;
import com.dortaria.diffusion.command.commands.Protocol5UnsubscriptionNotificationSerialiser;
import com.dortaria.diffusion.command.commands.Protocol9UnsubscriptionNotificationSerialiser;
import com.dortaria.diffusion.command.commands.UnsubscriptionNotification;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientKey;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientKeySerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientList;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientListSerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientRequestSerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayRequestSerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponseSerialiser;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQuery;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQueryResult;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQueryResultSerialiser;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQuerySerialiser;
import com.dortaria.diffusion.command.services.OneWayServiceDefinition;
import com.dortaria.diffusion.command.services.ServiceDefinitionRegistry;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.common.NullSerialiser;
import com.dortaria.diffusion.io.serialisation.common.StringSerialiser;
import com.dortaria.diffusion.servers.CheckRemoteServerResultSerialiser;
import com.dortaria.diffusion.servers.ListRemoteServersResult;
import com.dortaria.diffusion.servers.ListRemoteServersResultSerialiser;
import com.dortaria.diffusion.session.mqtt.MQTTSessionNotification;
import com.dortaria.diffusion.session.mqtt.MQTTSessionNotificationSerialiser;
import com.dortaria.diffusion.session.mqtt.MQTTSessionTakeOverResult;
import com.dortaria.diffusion.session.mqtt.MQTTSessionTakeOverResultSerialiser;
import com.dortaria.diffusion.sessiontrees.ExternalBranchMappingTable;
import com.dortaria.diffusion.sessiontrees.ExternalBranchMappingTableSerialiser;
import com.dortaria.diffusion.timeseries.update.TimeSeriesTimestampAppendRequest;
import com.dortaria.diffusion.timeseries.update.TimeSeriesTimestampAppendRequestSerialiser;
import com.dortaria.diffusion.timeseries.update.TimeSeriesUpdateResponseSerialiser;
import com.dortaria.diffusion.topic.mqtt.MQTTPublishRequest;
import com.dortaria.diffusion.topic.mqtt.MQTTPublishRequestSerialiser;
import com.dortaria.diffusion.types.ErrorReportList;
import com.dortaria.diffusion.types.ErrorReportListSerialiser;
import com.dortaria.diffusion.utils.tuple.Pair;

/**
 * Registry of the standard service definitions. Each nested class fixes a numeric id and a name,
 * and decides per client type and protocol version whether serialisers are offered. Every
 * definition except 42 follows the same lazy-cache pattern, so a change to one usually belongs in
 * all of them.
 */
public final class StandardServices implements ServiceDefinitionRegistry {

    /**
     * Definition 164, LIST_REMOTE_SERVERS. The request side is Void and uses NullSerialiser. The
     * pair order must match the type arguments: first the Void serialiser, then the result
     * serialiser.
     */
    private static final class ServiceDefinition164 extends
            ServiceDefinitionImpl<Void, ListRemoteServersResult> {

        ServiceDefinition164() {
            super(164, "LIST_REMOTE_SERVERS", null);
        }

        /**
         * Volatile so that a Pair built by one thread is seen fully constructed by other threads
         * reading the cache.
         */
        private volatile
        Pair<Serialiser<Void>, Serialiser<ListRemoteServersResult>>
        cachedSerialisers;

        private
        Pair<Serialiser<Void>, Serialiser<ListRemoteServersResult>>
        getSerialisers(SerialisationContext context) {
            // The volatile field is read once into a local so that the null check and the return
            // see the same value. Reading the field twice could observe two different writes.
            Pair<
                    Serialiser<Void>,
                    Serialiser<ListRemoteServersResult>> serialisers =
                            cachedSerialisers;

            if (serialisers != null) {
                return serialisers;
            }

            // There is no lock, so concurrent first calls may each build a pair and each store it.
            // Whichever write lands last stays cached. This relies on getInstance for the same
            // class giving serialisers that behave the same.
            serialisers = Pair.of(
                    context.getInstance(NullSerialiser.class),
                    context.getInstance(ListRemoteServersResultSerialiser.class));

            // The cache belongs to the definition, not to the context. Once it is set, the context
            // passed on later calls is ignored and the serialisers from the first context are
            // returned.
            cachedSerialisers = serialisers;

            return serialisers;
        }

        @Override
        public Pair<Serialiser<Void>, Serialiser<ListRemoteServersResult>> serialisersFor(
                SerialisationContext context, ClientType clientType,
                int protocolVersion) {
            // Offered from protocol 18 to every client type except PYTHON. Because this is a !=
            // test, a null clientType also passes and gets serialisers.
            if (protocolVersion >= 18 &&
                    clientType != ClientType.PYTHON) {
                return getSerialisers(context);
            }
            // Null is returned for every combination outside the gate above. It is never an empty
            // pair.
            return null;
        }

    }

    /**
     * Definition 165, CHECK_REMOTE_SERVER. The request is a String, and the response is
     * RemoteServers.CheckRemoteServerResult.
     */
    private static final class ServiceDefinition165 extends
            ServiceDefinitionImpl<String, RemoteServers.CheckRemoteServerResult> {

        ServiceDefinition165() {
            super(165, "CHECK_REMOTE_SERVER", null);
        }

        private volatile
        Pair<Serialiser<String>, Serialiser<RemoteServers.CheckRemoteServerResult>>
        cachedSerialisers;

        private
        Pair<Serialiser<String>, Serialiser<RemoteServers.CheckRemoteServerResult>>
        getSerialisers(SerialisationContext context) {
            Pair<
                    Serialiser<String>,
                    Serialiser<RemoteServers.CheckRemoteServerResult>> serialisers =
                            cachedSerialisers;

            if (serialisers != null) {
                return serialisers;
            }

            serialisers = Pair.of(
                    context.getInstance(StringSerialiser.class),
                    context.getInstance(CheckRemoteServerResultSerialiser.class));

            cachedSerialisers = serialisers;

            return serialisers;
        }

        @Override
        public Pair<Serialiser<String>, Serialiser<RemoteServers.CheckRemoteServerResult>> serialisersFor(
                SerialisationContext context, ClientType clientType,
                int protocolVersion) {
            // Same gate as 164: protocol 18 or later, any client type except PYTHON.
            if (protocolVersion >= 18 &&
                    clientType != ClientType.PYTHON) {
                return getSerialisers(context);
            }
            return null;
        }

    }


    /**
     * Definition 166, TIME_SERIES_TIMESTAMP_APPEND. The response type is TimeSeries.EventMetadata,
     * but it is serialised by TimeSeriesUpdateResponseSerialiser.
     */
    private static final class ServiceDefinition166 extends
    ServiceDefinitionImpl<TimeSeriesTimestampAppendRequest, TimeSeries.EventMetadata> {

        ServiceDefinition166() {
            super(166, "TIME_SERIES_TIMESTAMP_APPEND", null);
        }

        private volatile
        Pair<Serialiser<TimeSeriesTimestampAppendRequest>, Serialiser<TimeSeries.EventMetadata>>
        cachedSerialisers;

        private
        Pair<Serialiser<TimeSeriesTimestampAppendRequest>, Serialiser<TimeSeries.EventMetadata>>
        getSerialisers(SerialisationContext context) {
            Pair<
            Serialiser<TimeSeriesTimestampAppendRequest>,
            Serialiser<TimeSeries.EventMetadata>> serialisers =
                            cachedSerialisers;

            if (serialisers != null) {
                return serialisers;
            }

            serialisers = Pair.of(
                    context.getInstance(TimeSeriesTimestampAppendRequestSerialiser.class),
                    context.getInstance(TimeSeriesUpdateResponseSerialiser.class));

            cachedSerialisers = serialisers;

            return serialisers;
        }

        @Override
        public
        Pair<Serialiser<TimeSeriesTimestampAppendRequest>, Serialiser<TimeSeries.EventMetadata>> serialisersFor(
                SerialisationContext context, ClientType clientType,
                int protocolVersion) {
            // This gate needs protocol 19, one above the remote-server services, and still
            // excludes only PYTHON.
            if (protocolVersion >= 19 &&
                    clientType != ClientType.PYTHON) {
                return getSerialisers(context);
            }
            return null;
        }

    }


    /**
     * Definition 167, FORWARD_MQTT_PUBLISH. It carries an MQTTPublishRequest, and its Void
     * response uses NullSerialiser.
     */
    private static final class ServiceDefinition167 extends
    ServiceDefinitionImpl<MQTTPublishRequest, Void> {

        ServiceDefinition167() {
            super(167, "FORWARD_MQTT_PUBLISH", null);
        }

        private volatile
        Pair<Serialiser<MQTTPublishRequest>, Serialiser<Void>>
        cachedSerialisers;

        private
        Pair<Serialiser<MQTTPublishRequest>, Serialiser<Void>>
        getSerialisers(SerialisationContext context) {
            Pair<
            Serialiser<MQTTPublishRequest>,
            Serialiser<Void>> serialisers =
                            cachedSerialisers;

            if (serialisers != null) {
                return serialisers;
            }

            serialisers = Pair.of(
                    context.getInstance(MQTTPublishRequestSerialiser.class),
                    context.getInstance(NullSerialiser.class));

            cachedSerialisers = serialisers;

            return serialisers;
        }

        @Override
        public Pair<Serialiser<MQTTPublishRequest>, Serialiser<Void>> serialisersFor(
                SerialisationContext context, ClientType clientType,
                int protocolVersion) {
            // Offered only to JAVA clients, from protocol 20. A null clientType fails this check.
            if (protocolVersion >= 20 &&
                    clientType == ClientType.JAVA) {
                return getSerialisers(context);
            }
            return null;
        }

    }


    /**
     * Definition 168, SESSION_FETCH.
     */
    private static final class ServiceDefinition168 extends
    ServiceDefinitionImpl<SessionFetchQuery, SessionFetchQueryResult> {

        ServiceDefinition168() {
            super(168, "SESSION_FETCH", null);
        }

        private volatile
        Pair<Serialiser<SessionFetchQuery>, Serialiser<SessionFetchQueryResult>>
        cachedSerialisers;

        private
        Pair<Serialiser<SessionFetchQuery>, Serialiser<SessionFetchQueryResult>>
        getSerialisers(SerialisationContext context) {
            Pair<
            Serialiser<SessionFetchQuery>,
            Serialiser<SessionFetchQueryResult>> serialisers =
                            cachedSerialisers;

            if (serialisers != null) {
                return serialisers;
            }

            serialisers = Pair.of(
                    context.getInstance(SessionFetchQuerySerialiser.class),
                    context.getInstance(SessionFetchQueryResultSerialiser.class));

            cachedSerialisers = serialisers;

            return serialisers;
        }

        @Override
        public
        Pair<Serialiser<SessionFetchQuery>, Serialiser<SessionFetchQueryResult>> serialisersFor(
                SerialisationContext context, ClientType clientType,
                int protocolVersion) {
            // Two independent gates: JAVASCRIPT_BROWSER needs protocol 21, while JAVA needs only
            // 20. For example, a browser client at 20 gets null and a Java client at 20 gets
            // serialisers. The two client types never overlap, so the order of the checks does not
            // matter.
            if (protocolVersion >= 21 &&
                    clientType == ClientType.JAVASCRIPT_BROWSER) {
                return getSerialisers(context);
            }
            if (protocolVersion >= 20 &&
                    clientType == ClientType.JAVA) {
                return getSerialisers(context);
            }
            return null;
        }

    }


    /**
     * Definition 169, MQTT_SESSION_TAKE_OVER. It maps an MQTTSessionNotification to an
     * MQTTSessionTakeOverResult and is offered only to JAVA clients from protocol 20.
     */
    private static final class ServiceDefinition169 extends
            ServiceDefinitionImpl<MQTTSessionNotification, MQTTSessionTakeOverResult> {

        ServiceDefinition169() {
            super(169, "MQTT_SESSION_TAKE_OVER", null);
        }

        private volatile
        Pair<Serialiser<MQTTSessionNotification>, Serialiser<MQTTSessionTakeOverResult>>
        cachedSerialisers;

        private
        Pair<Serialiser<MQTTSessionNotification>, Serialiser<MQTTSessionTakeOverResult>>
        getSerialisers(SerialisationContext context) {
            Pair<
            Serialiser<MQTTSessionNotification>,
            Serialiser<MQTTSessionTakeOverResult>> serialisers =
                            cachedSerialisers;

            if (serialisers != null) {
                return serialisers;
            }

            serialisers = Pair.of(
                    context.getInstance(MQTTSessionNotificationSerialiser.class),
                    context.getInstance(MQTTSessionTakeOverResultSerialiser.class));

            cachedSerialisers = serialisers;

            return serialisers;
        }

        @Override
        public
        Pair<Serialiser<MQTTSessionNotification>, Serialiser<MQTTSessionTakeOverResult>> serialisersFor(
                SerialisationContext context, ClientType clientType,
                int protocolVersion) {
            if (protocolVersion >= 20 &&
                    clientType == ClientType.JAVA) {
                return getSerialisers(context);
            }
            return null;
        }

    }


    /**
     * Definition 170, GATEWAY_CLIENT_REQUEST. It has the same payload and serialisers as 172,
     * which differs only in id, name and which clients are allowed.
     */
    private static final class ServiceDefinition170 extends
            ServiceDefinitionImpl<GatewayClientRequest, GatewayResponse> {

        ServiceDefinition170() {
            super(170, "GATEWAY_CLIENT_REQUEST", null);
        }

        private volatile
        Pair<Serialiser<GatewayClientRequest>, Serialiser<GatewayResponse>>
        cachedSerialisers;

        private
        Pair<Serialiser<GatewayClientRequest>, Serialiser<GatewayResponse>>
                getSerialisers(SerialisationContext context) {
            Pair<
            Serialiser<GatewayClientRequest>,
            Serialiser<GatewayResponse>> serialisers =
                            cachedSerialisers;

            if (serialisers != null) {
                return serialisers;
            }

            serialisers = Pair.of(
                    context.getInstance(GatewayClientRequestSerialiser.class),
                    context.getInstance(GatewayResponseSerialiser.class));

            cachedSerialisers = serialisers;

            return serialisers;
        }

        @Override
        public
        Pair<Serialiser<GatewayClientRequest>, Serialiser<GatewayResponse>> serialisersFor(
                SerialisationContext context, ClientType clientType,
                int protocolVersion) {
            if (protocolVersion >= 21) {
                // A switch on an enum throws NullPointerException for a null clientType, unlike
                // the == checks in the other definitions. Any client type not listed falls out of
                // the switch and gets null.
                switch (clientType) {
                    case JAVASCRIPT_BROWSER:
                    case JAVA:
                        return getSerialisers(context);
                }
            }
            return null;
        }

    }

    /**
     * Definition 171, GATEWAY_REQUEST. It shares GatewayResponseSerialiser with 170 and 172 but
     * takes a GatewayRequest. It is offered only to JAVA clients from protocol 21.
     */
    private static final class ServiceDefinition171 extends
            ServiceDefinitionImpl<GatewayRequest, GatewayResponse> {

        ServiceDefinition171() {
            super(171, "GATEWAY_REQUEST", null);
        }

        private volatile
        Pair<Serialiser<GatewayRequest>, Serialiser<GatewayResponse>>
        cachedSerialisers;

        private
        Pair<Serialiser<GatewayRequest>, Serialiser<GatewayResponse>>
                getSerialisers(SerialisationContext context) {
            Pair<
            Serialiser<GatewayRequest>,
            Serialiser<GatewayResponse>> serialisers =
                            cachedSerialisers;

            if (serialisers != null) {
                return serialisers;
            }

            serialisers = Pair.of(
                    context.getInstance(GatewayRequestSerialiser.class),
                    context.getInstance(GatewayResponseSerialiser.class));

            cachedSerialisers = serialisers;

            return serialisers;
        }

        @Override
        public
        Pair<Serialiser<GatewayRequest>, Serialiser<GatewayResponse>> serialisersFor(
                SerialisationContext context, ClientType clientType,
                int protocolVersion) {
            if (protocolVersion >= 21 &&
                    clientType == ClientType.JAVA) {
                return getSerialisers(context);
            }
            return null;
        }

    }

    /**
     * Definition 172, PEER_GATEWAY_CLIENT_REQUEST. It uses the same types as 170 but is offered
     * only to JAVA clients, not browsers.
     */
    private static final class ServiceDefinition172 extends
            ServiceDefinitionImpl<GatewayClientRequest, GatewayResponse> {

        ServiceDefinition172() {
            super(172, "PEER_GATEWAY_CLIENT_REQUEST", null);
        }

        private volatile
        Pair<Serialiser<GatewayClientRequest>, Serialiser<GatewayResponse>>
        cachedSerialisers;

        private
        Pair<Serialiser<GatewayClientRequest>, Serialiser<GatewayResponse>>
                getSerialisers(SerialisationContext context) {
            Pair<
            Serialiser<GatewayClientRequest>,
            Serialiser<GatewayResponse>> serialisers =
                            cachedSerialisers;

            if (serialisers != null) {
                return serialisers;
            }

            serialisers = Pair.of(
                    context.getInstance(GatewayClientRequestSerialiser.class),
                    context.getInstance(GatewayResponseSerialiser.class));

            cachedSerialisers = serialisers;

            return serialisers;
        }

        @Override
        public
        Pair<Serialiser<GatewayClientRequest>, Serialiser<GatewayResponse>> serialisersFor(
                SerialisationContext context, ClientType clientType,
                int protocolVersion) {
            if (protocolVersion >= 21 &&
                    clientType == ClientType.JAVA) {
                return getSerialisers(context);
            }
            return null;
        }

    }

    /**
     * Definition 173, REGISTER_GATEWAY_CLIENT. It takes a GatewayClientKey and has a Void
     * response.
     */
    private static final class ServiceDefinition173 extends
            ServiceDefinitionImpl<GatewayClientKey, Void> {

        ServiceDefinition173() {
            super(173, "REGISTER_GATEWAY_CLIENT", null);
        }

        private volatile
        Pair<Serialiser<GatewayClientKey>, Serialiser<Void>>
        cachedSerialisers;

        private
        Pair<Serialiser<GatewayClientKey>, Serialiser<Void>>
                getSerialisers(SerialisationContext context) {
            Pair<
            Serialiser<GatewayClientKey>,
            Serialiser<Void>> serialisers =
                            cachedSerialisers;

            if (serialisers != null) {
                return serialisers;
            }

            serialisers = Pair.of(
                    context.getInstance(GatewayClientKeySerialiser.class),
                    context.getInstance(NullSerialiser.class));

            cachedSerialisers = serialisers;

            return serialisers;
        }

        @Override
        public
        Pair<Serialiser<GatewayClientKey>, Serialiser<Void>> serialisersFor(
                SerialisationContext context, ClientType clientType,
                int protocolVersion) {
            // JAVA and JAVASCRIPT_BROWSER from protocol 21. This is the same gate as 170, 174 and
            // 175.
            if (protocolVersion >= 21) {
                switch (clientType) {
                    case JAVASCRIPT_BROWSER:
                    case JAVA:
                        return getSerialisers(context);
                }
            }
            return null;
        }

    }

    /**
     * Definition 174, REMOVE_GATEWAY_CLIENT. Its types and serialisers are identical to 173, so
     * only the id 174 tells the two apart.
     */
    private static final class ServiceDefinition174 extends
            ServiceDefinitionImpl<GatewayClientKey, Void> {

        ServiceDefinition174() {
            super(174, "REMOVE_GATEWAY_CLIENT", null);
        }

        private volatile
        Pair<Serialiser<GatewayClientKey>, Serialiser<Void>>
        cachedSerialisers;

        private
        Pair<Serialiser<GatewayClientKey>, Serialiser<Void>>
                getSerialisers(SerialisationContext context) {
            Pair<
            Serialiser<GatewayClientKey>,
            Serialiser<Void>> serialisers =
                            cachedSerialisers;

            if (serialisers != null) {
                return serialisers;
            }

            serialisers = Pair.of(
                    context.getInstance(GatewayClientKeySerialiser.class),
                    context.getInstance(NullSerialiser.class));

            cachedSerialisers = serialisers;

            return serialisers;
        }

        @Override
        public
        Pair<Serialiser<GatewayClientKey>, Serialiser<Void>> serialisersFor(
                SerialisationContext context, ClientType clientType,
                int protocolVersion) {
            if (protocolVersion >= 21) {
                switch (clientType) {
                    case JAVASCRIPT_BROWSER:
                    case JAVA:
                        return getSerialisers(context);
                }
            }
            return null;
        }

    }

    /**
     * Definition 175, GET_GATEWAY_CLIENTS. It has no request payload, so NullSerialiser comes
     * first and the client list serialiser second.
     */
    private static final class ServiceDefinition175 extends
            ServiceDefinitionImpl<Void, GatewayClientList> {

        ServiceDefinition175() {
            super(175, "GET_GATEWAY_CLIENTS", null);
        }

        private volatile
        Pair<Serialiser<Void>, Serialiser<GatewayClientList>>
        cachedSerialisers;

        private
        Pair<Serialiser<Void>, Serialiser<GatewayClientList>>
                getSerialisers(SerialisationContext context) {
            Pair<
            Serialiser<Void>,
            Serialiser<GatewayClientList>> serialisers =
                            cachedSerialisers;

            if (serialisers != null) {
                return serialisers;
            }

            serialisers = Pair.of(
                    context.getInstance(NullSerialiser.class),
                    context.getInstance(GatewayClientListSerialiser.class));

            cachedSerialisers = serialisers;

            return serialisers;
        }

        @Override
        public
        Pair<Serialiser<Void>, Serialiser<GatewayClientList>> serialisersFor(
                SerialisationContext context, ClientType clientType,
                int protocolVersion) {
            if (protocolVersion >= 21) {
                switch (clientType) {
                    case JAVASCRIPT_BROWSER:
                    case JAVA:
                        return getSerialisers(context);
                }
            }
            return null;
        }

    }

    /**
     * Definition 176, PUT_BRANCH_MAPPING_TABLE. An ExternalBranchMappingTable is answered with an
     * ErrorReportList. It is offered only to JAVA clients from protocol 21.
     */
    private static final class ServiceDefinition176 extends
            ServiceDefinitionImpl<ExternalBranchMappingTable, ErrorReportList> {

        ServiceDefinition176() {
            super(176, "PUT_BRANCH_MAPPING_TABLE", null);
        }

        private volatile
        Pair<Serialiser<ExternalBranchMappingTable>, Serialiser<ErrorReportList>>
        cachedSerialisers;

        private
        Pair<Serialiser<ExternalBranchMappingTable>, Serialiser<ErrorReportList>>
        getSerialisers(SerialisationContext context) {
            Pair<
            Serialiser<ExternalBranchMappingTable>,
            Serialiser<ErrorReportList>> serialisers =
                            cachedSerialisers;

            if (serialisers != null) {
                return serialisers;
            }

            serialisers = Pair.of(
                    context.getInstance(ExternalBranchMappingTableSerialiser.class),
                    context.getInstance(ErrorReportListSerialiser.class));

            cachedSerialisers = serialisers;

            return serialisers;
        }

        @Override
        public
        Pair<Serialiser<ExternalBranchMappingTable>, Serialiser<ErrorReportList>> serialisersFor(
                SerialisationContext context, ClientType clientType,
                int protocolVersion) {
            if (protocolVersion >= 21 &&
                    clientType == ClientType.JAVA) {
                return getSerialisers(context);
            }
            return null;
        }

    }

    /**
     * Definition 42, NOTIFY_UNSUBSCRIPTION, is one-way. Unlike the others it caches single
     * serialisers rather than a pair, with three wire forms of UnsubscriptionNotification named
     * for protocols 5, 9 and 14.
     */
    private static final class ServiceDefinition42 extends
            ServiceDefinitionImpl<UnsubscriptionNotification, Void>
            implements
            OneWayServiceDefinition<UnsubscriptionNotification> {

        ServiceDefinition42() {
            super(42, "NOTIFY_UNSUBSCRIPTION", null);
        }

        /**
         * Each field is filled lazily and independently, so resolving one form never builds the
         * other two. Each is volatile for the same publication reason as the pair caches above.
         */
        private volatile
        Serialiser<UnsubscriptionNotification> protocol14Serialiser;
        private volatile
        Serialiser<UnsubscriptionNotification> protocol5Serialiser;
        private volatile
        Serialiser<UnsubscriptionNotification> protocol9Serialiser;

        /**
         * Same unlocked single-check caching as the pair definitions. Concurrent first calls may
         * both call getInstance, and the last write stays cached. Later calls ignore their context
         * argument.
         */
        private Serialiser<UnsubscriptionNotification> protocol14Serialiser(
                SerialisationContext context) {
            Serialiser<UnsubscriptionNotification> serialiser =
                    protocol14Serialiser;

            if (serialiser != null) {
                return serialiser;
            }

            serialiser = context.getInstance(
                    Protocol14UnsubscriptionNotificationSerialiser.class);

            protocol14Serialiser = serialiser;

            return serialiser;
        }

        private Serialiser<UnsubscriptionNotification> protocol5Serialiser(
                SerialisationContext context) {
            Serialiser<UnsubscriptionNotification> serialiser =
                    protocol5Serialiser;

            if (serialiser != null) {
                return serialiser;
            }

            serialiser = context.getInstance(
                    Protocol5UnsubscriptionNotificationSerialiser.class);

            protocol5Serialiser = serialiser;

            return serialiser;
        }

        private Serialiser<UnsubscriptionNotification> protocol9Serialiser(
                SerialisationContext context) {
            Serialiser<UnsubscriptionNotification> serialiser =
                    protocol9Serialiser;

            if (serialiser != null) {
                return serialiser;
            }

            serialiser = context.getInstance(
                    Protocol9UnsubscriptionNotificationSerialiser.class);

            protocol9Serialiser = serialiser;

            return serialiser;
        }

    }

}
