package com.dortaria.diffusion.command.services.definition;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.command.commands.log.LogEntriesRequest;
import com.dortaria.diffusion.command.commands.log.LogEntriesRequestSerialiser;
import com.dortaria.diffusion.command.commands.log.LogEntriesResponse;
import com.dortaria.diffusion.command.commands.log.Protocol15LogEntriesResponseSerialiser;
import com.dortaria.diffusion.command.commands.log.Protocol18LogEntriesResponseSerialiser;
import com.dortaria.diffusion.command.services.ServiceDefinitionRegistry;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.common.IntegerSerialiser;
import com.dortaria.diffusion.io.serialisation.common.NullSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetricCollector;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetricCollectorSerialiser;
import com.dortaria.diffusion.topics.update.conditional.AddAndSetTopicRequest;
import com.dortaria.diffusion.topics.update.conditional.AddAndSetTopicRequestSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamAndSetRequest;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamAndSetRequestSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamRequest;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamRequestSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamResponse;
import com.dortaria.diffusion.topics.update.update.stream.Protocol15CreateUpdateStreamResponseSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.Protocol15UpdateStreamAddTopicResponseSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.Protocol19CreateUpdateStreamResponseSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.Protocol19UpdateStreamAddTopicResponseSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamAddTopicRequest;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamAddTopicRequestSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamAddTopicResponse;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamId;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamIdSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamRequest;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamRequestSerialiser;
import com.dortaria.diffusion.types.ErrorReportList;
import com.dortaria.diffusion.types.ErrorReportListSerialiser;
import com.dortaria.diffusion.utils.tuple.Pair;

/**
 * Each nested definition picks a request and response serialiser pair from the client type and
 * protocol version. Each pair is built once, on first use.
 */
public final class StandardServices
        implements ServiceDefinitionRegistry {

    /**
     * Service definition for {@code CREATE_UPDATE_STREAM}.
     * <p>
     * <b>Request</b>    {@link CreateUpdateStreamRequest}
     * <p>
     * <b>Response</b>    {@link CreateUpdateStreamResponse}
     */
    private static final class ServiceDefinition125
            extends ServiceDefinitionImpl<CreateUpdateStreamRequest, CreateUpdateStreamResponse> {

        ServiceDefinition125() {
            super(125, "CREATE_UPDATE_STREAM", null);
        }

        /**
         * Written once by serialisers0 and only read after that. It is volatile so that a pair
         * built on one thread is seen fully built by other threads.
         */
        private volatile Pair<Serialiser<CreateUpdateStreamRequest>, Serialiser<CreateUpdateStreamResponse>> serialisers0;

        private Pair<Serialiser<CreateUpdateStreamRequest>, Serialiser<CreateUpdateStreamResponse>> serialisers0(
                SerialisationContext context) {
            // Read the volatile field once into a local, so the null check and the return see the
            // same value.
            Pair<Serialiser<CreateUpdateStreamRequest>, Serialiser<CreateUpdateStreamResponse>> serialisers = serialisers0;
            if (serialisers != null) {
                return serialisers;
            }
            // Two threads may both reach here and each build a pair. The last write wins, and each
            // caller still gets a complete pair. The pair comes from the context of the first call
            // that gets this far, and later calls reuse it whatever context they pass.
            serialisers =
                    Pair.of(
                            context.getInstance(CreateUpdateStreamRequestSerialiser.class),
                            context.getInstance(Protocol15CreateUpdateStreamResponseSerialiser.class));
            this.serialisers0 = serialisers;
            return serialisers;
        }

        private volatile Pair<Serialiser<CreateUpdateStreamRequest>, Serialiser<CreateUpdateStreamResponse>> serialisers1;

        private Pair<Serialiser<CreateUpdateStreamRequest>, Serialiser<CreateUpdateStreamResponse>> serialisers1(
                SerialisationContext context) {
            Pair<Serialiser<CreateUpdateStreamRequest>, Serialiser<CreateUpdateStreamResponse>> serialisers = serialisers1;
            if (serialisers != null) {
                return serialisers;
            }
            serialisers =
                    Pair.of(
                            context.getInstance(CreateUpdateStreamRequestSerialiser.class),
                            context.getInstance(Protocol19CreateUpdateStreamResponseSerialiser.class));
            this.serialisers1 = serialisers;
            return serialisers;
        }

        /**
         * Checks run newest version first and the first match wins, so their order matters. For
         * example, JAVA at 19 gets serialisers1, JAVA at 18 and C at 15 get serialisers0, and IOS
         * at 15, PYTHON at 20 and any type below 15 get null.
         */
        @Override
        public Pair<Serialiser<CreateUpdateStreamRequest>, Serialiser<CreateUpdateStreamResponse>> serialisersFor(
                SerialisationContext context,
                ClientType type,
                int protocolVersion) {

            // At 19 and above, every type except PYTHON takes this branch, including types the
            // switch below does not list. A null type also passes, because null is not PYTHON. If
            // this check moved below the IOS check, IOS at 19 and above would get the older
            // response serialiser.
            if (protocolVersion >= 19 &&
                    type != ClientType.PYTHON) {
                return serialisers1(context);
            }

            // IOS needs version 16, one above the other types. It is kept out of the switch so
            // that IOS at 15 falls to the default and gets null.
            if (protocolVersion >= 16 &&
                    type == ClientType.IOS) {
                return serialisers0(context);
            }

            if (protocolVersion >= 15) {
                // Switching on a null type throws NullPointerException, so a null type fails here
                // at versions 15 to 18.
                switch (type) {
                case C:
                case DOTNET:
                case JAVA:
                case JAVASCRIPT_BROWSER:
                    return serialisers0(context);
                // PYTHON at any version from 15 lands here and gets null, as does IOS at 15 and
                // any other unlisted type below 19.
                default:
                    return null;
                }
            }

            return null;
        }

    }

    /**
     * Service definition for {@code CREATE_UPDATE_STREAM_AND_SET}.
     * <p>
     * <b>Request</b>    {@link CreateUpdateStreamAndSetRequest}
     * <p>
     * <b>Response</b>    {@link CreateUpdateStreamResponse}
     */
    private static final class ServiceDefinition126
            extends ServiceDefinitionImpl<CreateUpdateStreamAndSetRequest, CreateUpdateStreamResponse> {

        ServiceDefinition126() {
            super(126, "CREATE_UPDATE_STREAM_AND_SET", null);
        }

        /**
         * Same lazy build as CREATE_UPDATE_STREAM: the last write wins if threads race, and the
         * first context used is kept.
         */
        private volatile Pair<Serialiser<CreateUpdateStreamAndSetRequest>, Serialiser<CreateUpdateStreamResponse>> serialisers0;

        private Pair<Serialiser<CreateUpdateStreamAndSetRequest>, Serialiser<CreateUpdateStreamResponse>> serialisers0(
                SerialisationContext context) {
            Pair<Serialiser<CreateUpdateStreamAndSetRequest>, Serialiser<CreateUpdateStreamResponse>> serialisers = serialisers0;
            if (serialisers != null) {
                return serialisers;
            }
            serialisers =
                    Pair.of(
                            context.getInstance(CreateUpdateStreamAndSetRequestSerialiser.class),
                            context.getInstance(Protocol15CreateUpdateStreamResponseSerialiser.class));
            this.serialisers0 = serialisers;
            return serialisers;
        }

        private volatile Pair<Serialiser<CreateUpdateStreamAndSetRequest>, Serialiser<CreateUpdateStreamResponse>> serialisers1;

        private Pair<Serialiser<CreateUpdateStreamAndSetRequest>, Serialiser<CreateUpdateStreamResponse>> serialisers1(
                SerialisationContext context) {
            Pair<Serialiser<CreateUpdateStreamAndSetRequest>, Serialiser<CreateUpdateStreamResponse>> serialisers = serialisers1;
            if (serialisers != null) {
                return serialisers;
            }
            serialisers =
                    Pair.of(
                            context.getInstance(CreateUpdateStreamAndSetRequestSerialiser.class),
                            context.getInstance(Protocol19CreateUpdateStreamResponseSerialiser.class));
            this.serialisers1 = serialisers;
            return serialisers;
        }

        /**
         * Same selection rules as CREATE_UPDATE_STREAM. Only the request serialiser differs, and
         * the response serialiser still switches from serialisers0 to serialisers1 at 19.
         */
        @Override
        public Pair<Serialiser<CreateUpdateStreamAndSetRequest>, Serialiser<CreateUpdateStreamResponse>> serialisersFor(
                SerialisationContext context,
                ClientType type,
                int protocolVersion) {

            // Must stay ahead of the IOS check so that IOS at 19 and above gets serialisers1.
            if (protocolVersion >= 19 &&
                    type != ClientType.PYTHON) {
                return serialisers1(context);
            }

            if (protocolVersion >= 16 &&
                    type == ClientType.IOS) {
                return serialisers0(context);
            }

            if (protocolVersion >= 15) {
                switch (type) {
                case C:
                case DOTNET:
                case JAVA:
                case JAVASCRIPT_BROWSER:
                    return serialisers0(context);
                default:
                    return null;
                }
            }

            return null;
        }

    }

    /**
     * Service definition for {@code CHECK_UPDATE_STREAM}.
     * <p>
     * <b>Request</b>    {@link UpdateStreamId}
     * <p>
     * <b>Response</b>    none
     */
    private static final class ServiceDefinition127
            extends ServiceDefinitionImpl<UpdateStreamId, Void> {

        /**
         * This service has a single pair because there is no version 19 branch. The response side
         * uses NullSerialiser since the response type is Void.
         */
        ServiceDefinition127() {
            super(127, "CHECK_UPDATE_STREAM", null);
        }

        private volatile Pair<Serialiser<UpdateStreamId>, Serialiser<Void>> serialisers0;

        private Pair<Serialiser<UpdateStreamId>, Serialiser<Void>> serialisers0(
                SerialisationContext context) {
            // Same single read of the volatile field as in the other definitions. A racing second
            // build only replaces an equal pair.
            Pair<Serialiser<UpdateStreamId>, Serialiser<Void>> serialisers = serialisers0;
            if (serialisers != null) {
                return serialisers;
            }
            serialisers =
                    Pair.of(
                            context.getInstance(UpdateStreamIdSerialiser.class),
                            context.getInstance(NullSerialiser.class));
            this.serialisers0 = serialisers;
            return serialisers;
        }

        /**
         * IOS at 16 and above, and C, DOTNET, JAVA and JAVASCRIPT_BROWSER at 15 and above, get the
         * one pair. Every other type gets null. A null type throws from the switch at 15 and
         * above.
         */
        @Override
        public Pair<Serialiser<UpdateStreamId>, Serialiser<Void>> serialisersFor(
                SerialisationContext context,
                ClientType type,
                int protocolVersion) {

            if (protocolVersion >= 16 &&
                    type == ClientType.IOS) {
                return serialisers0(context);
            }

            if (protocolVersion >= 15) {
                switch (type) {
                case C:
                case DOTNET:
                case JAVA:
                case JAVASCRIPT_BROWSER:
                    return serialisers0(context);
                default:
                    return null;
                }
            }

            return null;
        }

    }

    /**
     * Service definition for {@code STREAM_SET_TOPIC}.
     * <p>
     * <b>Request</b>    {@link UpdateStreamRequest}
     * <p>
     * <b>Response</b>    none
     */
    private static final class ServiceDefinition128
            extends ServiceDefinitionImpl<UpdateStreamRequest, Void> {

        ServiceDefinition128() {
            super(128, "STREAM_SET_TOPIC", null);
        }

        private volatile Pair<Serialiser<UpdateStreamRequest>, Serialiser<Void>> serialisers0;

        private Pair<Serialiser<UpdateStreamRequest>, Serialiser<Void>> serialisers0(
                SerialisationContext context) {
            Pair<Serialiser<UpdateStreamRequest>, Serialiser<Void>> serialisers = serialisers0;
            if (serialisers != null) {
                return serialisers;
            }
            serialisers =
                    Pair.of(
                            context.getInstance(UpdateStreamRequestSerialiser.class),
                            context.getInstance(NullSerialiser.class));
            this.serialisers0 = serialisers;
            return serialisers;
        }

        /**
         * Same rules as CHECK_UPDATE_STREAM. One pair serves every supported version.
         */
        @Override
        public Pair<Serialiser<UpdateStreamRequest>, Serialiser<Void>> serialisersFor(
                SerialisationContext context,
                ClientType type,
                int protocolVersion) {

            if (protocolVersion >= 16 &&
                    type == ClientType.IOS) {
                return serialisers0(context);
            }

            if (protocolVersion >= 15) {
                switch (type) {
                case C:
                case DOTNET:
                case JAVA:
                case JAVASCRIPT_BROWSER:
                    return serialisers0(context);
                default:
                    return null;
                }
            }

            return null;
        }

    }

    /**
     * Service definition for {@code STREAM_APPLY_DELTA}.
     * <p>
     * <b>Request</b>   {@link UpdateStreamRequest}
     * <p>
     * <b>Response</b>    none
     */
    private static final class ServiceDefinition129
            extends ServiceDefinitionImpl<UpdateStreamRequest, Void> {

        ServiceDefinition129() {
            super(129, "STREAM_APPLY_DELTA", null);
        }

        private volatile Pair<Serialiser<UpdateStreamRequest>, Serialiser<Void>> serialisers0;

        private Pair<Serialiser<UpdateStreamRequest>, Serialiser<Void>> serialisers0(
                SerialisationContext context) {
            Pair<Serialiser<UpdateStreamRequest>, Serialiser<Void>> serialisers = serialisers0;
            if (serialisers != null) {
                return serialisers;
            }
            serialisers =
                    Pair.of(
                            context.getInstance(UpdateStreamRequestSerialiser.class),
                            context.getInstance(NullSerialiser.class));
            this.serialisers0 = serialisers;
            return serialisers;
        }

        /**
         * Same rules as CHECK_UPDATE_STREAM. One pair serves every supported version.
         */
        @Override
        public Pair<Serialiser<UpdateStreamRequest>, Serialiser<Void>> serialisersFor(
                SerialisationContext context,
                ClientType type,
                int protocolVersion) {

            if (protocolVersion >= 16 &&
                    type == ClientType.IOS) {
                return serialisers0(context);
            }

            if (protocolVersion >= 15) {
                switch (type) {
                case C:
                case DOTNET:
                case JAVA:
                case JAVASCRIPT_BROWSER:
                    return serialisers0(context);
                default:
                    return null;
                }
            }

            return null;
        }

    }

    /**
     * Service definition for {@code STREAM_ADD_TOPIC}.
     * <p>
     * <b>Request</b>   {@link UpdateStreamAddTopicRequest}
     * <p>
     * <b>Response</b>   {@link UpdateStreamAddTopicResponse}
     */
    private static final class ServiceDefinition130
            extends ServiceDefinitionImpl<UpdateStreamAddTopicRequest, UpdateStreamAddTopicResponse> {

        ServiceDefinition130() {
            super(130, "STREAM_ADD_TOPIC", null);
        }

        /**
         * serialisers0 pairs the request with the Protocol15 response serialiser, and serialisers1
         * pairs it with the Protocol19 one.
         */
        private volatile Pair<Serialiser<UpdateStreamAddTopicRequest>, Serialiser<UpdateStreamAddTopicResponse>> serialisers0;

        private Pair<Serialiser<UpdateStreamAddTopicRequest>, Serialiser<UpdateStreamAddTopicResponse>> serialisers0(
                SerialisationContext context) {
            Pair<Serialiser<UpdateStreamAddTopicRequest>, Serialiser<UpdateStreamAddTopicResponse>> serialisers = serialisers0;
            if (serialisers != null) {
                return serialisers;
            }
            serialisers =
                    Pair.of(
                            context.getInstance(UpdateStreamAddTopicRequestSerialiser.class),
                            context.getInstance(Protocol15UpdateStreamAddTopicResponseSerialiser.class));
            this.serialisers0 = serialisers;
            return serialisers;
        }

        private volatile  Pair<Serialiser<UpdateStreamAddTopicRequest>, Serialiser<UpdateStreamAddTopicResponse>> serialisers1;

        private  Pair<Serialiser<UpdateStreamAddTopicRequest>, Serialiser<UpdateStreamAddTopicResponse>> serialisers1(
                SerialisationContext context) {
             Pair<Serialiser<UpdateStreamAddTopicRequest>, Serialiser<UpdateStreamAddTopicResponse>> serialisers = serialisers1;
            if (serialisers != null) {
                return serialisers;
            }
            serialisers =  Pair.of(
                    context.getInstance(UpdateStreamAddTopicRequestSerialiser.class),
                    context.getInstance(Protocol19UpdateStreamAddTopicResponseSerialiser.class));
            this.serialisers1 = serialisers;
            return serialisers;
        }

        /**
         * Same selection rules as CREATE_UPDATE_STREAM. For example, DOTNET at 19 gets
         * serialisers1, DOTNET at 17 gets serialisers0, and PYTHON at 19 gets null.
         */
        @Override
        public  Pair<Serialiser<UpdateStreamAddTopicRequest>, Serialiser<UpdateStreamAddTopicResponse>> serialisersFor(
                SerialisationContext context,
                ClientType type,
                int protocolVersion) {

            // Must stay first; otherwise IOS at 19 and above would stop at the IOS check below and
            // get the Protocol15 response serialiser.
            if (protocolVersion >= 19 &&
                    type != ClientType.PYTHON) {
                return serialisers1(context);
            }

            if (protocolVersion >= 16 &&
                    type == ClientType.IOS) {
                return serialisers0(context);
            }

            if (protocolVersion >= 15) {
                switch (type) {
                case C:
                case DOTNET:
                case JAVA:
                case JAVASCRIPT_BROWSER:
                    return serialisers0(context);
                default:
                    return null;
                }
            }

            return null;
        }

    }

    /**
     * Service definition for {@code STREAM_ADD_AND_SET_TOPIC}.
     * <p>
     * <b>Request</b>   {@link AddAndSetTopicRequest}
     * <p>
     * <b>Response</b>   {@link UpdateStreamAddTopicResponse}
     */
    private static final class ServiceDefinition131
            extends ServiceDefinitionImpl<AddAndSetTopicRequest, UpdateStreamAddTopicResponse> {

        ServiceDefinition131() {
            super(131, "STREAM_ADD_AND_SET_TOPIC", null);
        }

        private volatile Pair<Serialiser<AddAndSetTopicRequest>, Serialiser<UpdateStreamAddTopicResponse>> serialisers0;

        private Pair<Serialiser<AddAndSetTopicRequest>, Serialiser<UpdateStreamAddTopicResponse>> serialisers0(
                SerialisationContext context) {
            Pair<Serialiser<AddAndSetTopicRequest>, Serialiser<UpdateStreamAddTopicResponse>> serialisers = serialisers0;
            if (serialisers != null) {
                return serialisers;
            }
            serialisers =
                    Pair.of(
                            context.getInstance(AddAndSetTopicRequestSerialiser.class),
                            context.getInstance(Protocol15UpdateStreamAddTopicResponseSerialiser.class));
            this.serialisers0 = serialisers;
            return serialisers;
        }

        private volatile Pair<Serialiser<AddAndSetTopicRequest>, Serialiser<UpdateStreamAddTopicResponse>> serialisers1;

        private Pair<Serialiser<AddAndSetTopicRequest>, Serialiser<UpdateStreamAddTopicResponse>> serialisers1(
                SerialisationContext context) {
            Pair<Serialiser<AddAndSetTopicRequest>, Serialiser<UpdateStreamAddTopicResponse>> serialisers = serialisers1;
            if (serialisers != null) {
                return serialisers;
            }
            serialisers =
                    Pair.of(
                            context.getInstance(AddAndSetTopicRequestSerialiser.class),
                            context.getInstance(Protocol19UpdateStreamAddTopicResponseSerialiser.class));
            this.serialisers1 = serialisers;
            return serialisers;
        }

        /**
         * Same selection rules as STREAM_ADD_TOPIC. The request here uses
         * AddAndSetTopicRequestSerialiser.
         */
        @Override
        public Pair<Serialiser<AddAndSetTopicRequest>, Serialiser<UpdateStreamAddTopicResponse>> serialisersFor(
                SerialisationContext context,
                ClientType type,
                int protocolVersion) {

            if (protocolVersion >= 19 &&
                    type != ClientType.PYTHON) {
                return serialisers1(context);
            }

            if (protocolVersion >= 16 &&
                    type == ClientType.IOS) {
                return serialisers0(context);
            }

            if (protocolVersion >= 15) {
                switch (type) {
                case C:
                case DOTNET:
                case JAVA:
                case JAVASCRIPT_BROWSER:
                    return serialisers0(context);
                default:
                    return null;
                }
            }

            return null;
        }

    }

    /**
     * Service definition for {@code FETCH_LOG_ENTRIES}.
     * <p>
     * <b>Request</b> {@link LogEntriesRequest}
     * <p>
     * <b>Response</b> {@link LogEntriesResponse}
     */
    private static final class ServiceDefinition132
            extends ServiceDefinitionImpl<LogEntriesRequest, LogEntriesResponse> {

        ServiceDefinition132() {
            super(132, "FETCH_LOG_ENTRIES", null);
        }

        /**
         * Here the lower suffix holds the newer format: serialisers0 carries the Protocol18
         * response serialiser and serialisers1 the Protocol15 one.
         */
        private volatile Pair<Serialiser<LogEntriesRequest>, Serialiser<LogEntriesResponse>> serialisers0;

        private Pair<Serialiser<LogEntriesRequest>, Serialiser<LogEntriesResponse>> serialisers0(
                SerialisationContext context) {
            Pair<Serialiser<LogEntriesRequest>, Serialiser<LogEntriesResponse>> serialisers = serialisers0;
            if (serialisers != null) {
                return serialisers;
            }
            serialisers =
                    Pair.of(
                            context.getInstance(LogEntriesRequestSerialiser.class),
                            context.getInstance(Protocol18LogEntriesResponseSerialiser.class));
            this.serialisers0 = serialisers;
            return serialisers;
        }

        private volatile Pair<Serialiser<LogEntriesRequest>, Serialiser<LogEntriesResponse>> serialisers1;

        private Pair<Serialiser<LogEntriesRequest>, Serialiser<LogEntriesResponse>> serialisers1(
                SerialisationContext context) {
            Pair<Serialiser<LogEntriesRequest>, Serialiser<LogEntriesResponse>> serialisers = serialisers1;
            if (serialisers != null) {
                return serialisers;
            }
            serialisers =
                    Pair.of(
                            context.getInstance(LogEntriesRequestSerialiser.class),
                            context.getInstance(Protocol15LogEntriesResponseSerialiser.class));
            this.serialisers1 = serialisers;
            return serialisers;
        }

        /**
         * Only JAVA and JAVASCRIPT_BROWSER are served. For example, JAVA at 17 gets serialisers1,
         * JAVA at 18 and above gets serialisers0, and C at any version gets null.
         */
        @Override
        public Pair<Serialiser<LogEntriesRequest>, Serialiser<LogEntriesResponse>> serialisersFor(
                SerialisationContext context,
                ClientType type,
                int protocolVersion) {

            // This check must come before the version 15 check. If the order were swapped,
            // versions 18 and above would match the version 15 check first and never reach the
            // Protocol18 response serialiser.
            if (protocolVersion >= 18) {
                switch (type) {
                case JAVA:
                case JAVASCRIPT_BROWSER:
                    return serialisers0(context);
                default:
                    // A break rather than a return lets other types fall through to the version 15
                    // check, which rejects them too and leads to null. A null type throws from
                    // this switch at 18 and above.
                    break;
                }
            }

            if (protocolVersion >= 15) {
                switch (type) {
                case JAVA:
                case JAVASCRIPT_BROWSER:
                    return serialisers1(context);
                default:
                    // Unlisted types end at the null return below. A null type throws from this
                    // switch at versions 15 to 17.
                    break;
                }
            }

            return null;
        }

    }

    /**
     * Service definition for {@code ENSURE_PARTITION_REPLICATED}.
     * <p>
     * <b>Request</b> {@link Integer}
     * <p>
     * <b>Response</b> none
     */
    private static final class ServiceDefinition133
            extends ServiceDefinitionImpl<Integer, Void> {

        ServiceDefinition133() {
            super(133, "ENSURE_PARTITION_REPLICATED", null);
        }

        /**
         * Requests carry a single Integer. The response side uses NullSerialiser since the
         * response type is Void.
         */
        private volatile Pair<Serialiser<Integer>, Serialiser<Void>> serialisers0;

        private Pair<Serialiser<Integer>, Serialiser<Void>> serialisers0(
                SerialisationContext context) {
            Pair<Serialiser<Integer>, Serialiser<Void>> serialisers = serialisers0;
            if (serialisers != null) {
                return serialisers;
            }
            serialisers =
                    Pair.of(
                            context.getInstance(IntegerSerialiser.class),
                            context.getInstance(NullSerialiser.class));
            this.serialisers0 = serialisers;
            return serialisers;
        }

        @Override
        public Pair<Serialiser<Integer>, Serialiser<Void>> serialisersFor(
                SerialisationContext context,
                ClientType type,
                int protocolVersion) {

            // Only JAVA at 15 and above is served. There is no switch here, so a null type gets
            // null instead of throwing.
            if (protocolVersion >= 15 &&
                    type == ClientType.JAVA) {
                return serialisers0(context);
            }

            return null;
        }

    }

    /**
     * Service definition for {@code PUT_SESSION_METRIC_COLLECTOR}.
     * <p>
     * <b>Request</b> {@link SessionMetricCollector}
     * <p>
     * <b>Response</b> {@link ErrorReportList}
     */
    private static final class ServiceDefinition135
            extends ServiceDefinitionImpl<SessionMetricCollector, ErrorReportList> {

        ServiceDefinition135() {
            super(135, "PUT_SESSION_METRIC_COLLECTOR", null);
        }

        private volatile Pair<Serialiser<SessionMetricCollector>, Serialiser<ErrorReportList>> serialisers0;

        private Pair<Serialiser<SessionMetricCollector>, Serialiser<ErrorReportList>> serialisers0(
                SerialisationContext context) {
            Pair<Serialiser<SessionMetricCollector>, Serialiser<ErrorReportList>> serialisers = serialisers0;
            if (serialisers != null) {
                return serialisers;
            }
            // Built once, from the context of the first call that gets here, like the other
            // definitions' pairs.
            serialisers =
                    Pair.of(
                            context.getInstance(SessionMetricCollectorSerialiser.class),
                            context.getInstance(ErrorReportListSerialiser.class));
            this.serialisers0 = serialisers;
            return serialisers;
        }

    }
}
