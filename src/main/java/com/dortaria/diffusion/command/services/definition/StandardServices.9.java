package com.dortaria.diffusion.command.services.definition;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.command.commands.control.authentication.PeerAuthenticatorRequest;
import com.dortaria.diffusion.command.commands.control.authentication.PeerAuthenticatorRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.authentication.PeerAuthenticatorResponse;
import com.dortaria.diffusion.command.commands.control.authentication.PeerAuthenticatorResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrorsSerialiser;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientFilterSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientFilterSendRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientSendRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.MessagingResponse;
import com.dortaria.diffusion.command.commands.control.client.MessagingResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.client.ReplaceLicenceResponse;
import com.dortaria.diffusion.command.commands.control.client.ReplaceLicenceResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SetClientQueueConflationFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.SetClientQueueConflationFilterRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicPropagationRequest;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicPropagationRequestSerialiser;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateChangeEvent;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateChangeEventSerialiser;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateRequest;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateRequestSerialiser;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateResponse;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateResponseSerialiser;
import com.dortaria.diffusion.command.commands.routing.IBytesSerialiser;
import com.dortaria.diffusion.command.commands.routing.TopicRemovalClusterStateRequest;
import com.dortaria.diffusion.command.commands.routing.TopicRemovalClusterStateRequestSerialiser;
import com.dortaria.diffusion.command.commands.send.PeerMessagingSendRequest;
import com.dortaria.diffusion.command.commands.send.PeerMessagingSendRequestSerialiser;
import com.dortaria.diffusion.command.services.ServiceDefinitionRegistry;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.common.IntegerSerialiser;
import com.dortaria.diffusion.io.serialisation.common.NullSerialiser;
import com.dortaria.diffusion.io.serialisation.common.StringSerialiser;
import com.dortaria.diffusion.servers.CreateRemoteServerResult;
import com.dortaria.diffusion.servers.CreateRemoteServerResultSerialiser;
import com.dortaria.diffusion.servers.ListRemoteServersResult;
import com.dortaria.diffusion.servers.RemoteServerDefinition;
import com.dortaria.diffusion.servers.RemoteServerDefinitionSerialiser;
import com.dortaria.diffusion.topics.update.conditional.ApplyJSONPatchRequest;
import com.dortaria.diffusion.topics.update.conditional.ApplyJSONPatchRequestSerialiser;
import com.dortaria.diffusion.utils.tuple.Pair;

/**
 * Registry of the standard service definitions, each pairing request and
 * response serialisers for a protocol version and client type.
 */
public final class StandardServices implements ServiceDefinitionRegistry {

    /**
     * Service id 150.
     */
    private static final class ServiceDefinition150
            extends ServiceDefinitionImpl<PeerAuthenticatorRequest,PeerAuthenticatorResponse> {

        ServiceDefinition150() {
            super(150, "PEER_AUTHENTICATOR", null);
        }

        /**
         * Cached request/response pair, filled on the first lookup that passes the version and
         * type check. It is volatile so that a thread reading a non-null value sees the Pair as
         * fully built by the thread that wrote it.
         */
        private volatile Pair<Serialiser<PeerAuthenticatorRequest>, Serialiser<PeerAuthenticatorResponse>> serialisers0;

        private Pair<Serialiser<PeerAuthenticatorRequest>, Serialiser<PeerAuthenticatorResponse>> serialisers0(
                SerialisationContext serialisers) {

            // Two threads passing this check together may each build a pair. The field then holds
            // whichever write came last.
            if (serialisers0 == null) {
                serialisers0 = Pair.of(
                    serialisers.getInstance(PeerAuthenticatorRequestSerialiser.class),
                    serialisers.getInstance(PeerAuthenticatorResponseSerialiser.class));
            }

            // Once set, this pair is returned whatever context is passed in later. The serialisers
            // therefore come from the first context that reached this method.
            return serialisers0;
        }

        @Override
        public Pair<Serialiser<PeerAuthenticatorRequest>, Serialiser<PeerAuthenticatorResponse>> serialisersFor(
                SerialisationContext serialisers,
                ClientType type,
                int protocol) {

            // Only Java clients on protocol 17 or later get serialisers. For example, protocol 17
            // with JAVA returns the pair, while protocol 16 with JAVA, or protocol 17 with any
            // other type, returns null. A null type also gives null here, since it never equals
            // JAVA.
            if (protocol >= 17 && type == ClientType.JAVA) {
                return serialisers0(serialisers);
            }
            // Null means this definition gives no serialisers for the given client type and
            // protocol. The cache is neither read nor filled on this path.
            return null;
        }
    }

    /**
     * Service id 151.
     */
    private static final class ServiceDefinition151
    extends ServiceDefinitionImpl<ApplyJSONPatchRequest,Integer> {

        ServiceDefinition151() {
            super(151, "APPLY_JSON_PATCH", null);
        }

        private volatile Pair<Serialiser<ApplyJSONPatchRequest>, Serialiser<Integer>> serialisers0;

        private Pair<Serialiser<ApplyJSONPatchRequest>, Serialiser<Integer>> serialisers0(
                SerialisationContext serialisers) {

            if (serialisers0 == null) {
                serialisers0 = Pair.of(
                    serialisers.getInstance(ApplyJSONPatchRequestSerialiser.class),
                    serialisers.getInstance(IntegerSerialiser.class));
            }

            return serialisers0;
        }

        @Override
        public Pair<Serialiser<ApplyJSONPatchRequest>, Serialiser<Integer>> serialisersFor(
                SerialisationContext serialisers,
                ClientType type,
                int protocol) {

            // From protocol 17 this is open to every client type except PYTHON. Because the test
            // is "not PYTHON", a null type passes and gets the serialisers.
            if (protocol >= 17 && type != ClientType.PYTHON) {
                return serialisers0(serialisers);
            }
            return null;
        }
    }

    /**
     * Service id 152.
     */
    private static final class ServiceDefinition152
    extends ServiceDefinitionImpl<MissingTopicPropagationRequest,Integer> {

        ServiceDefinition152() {
            super(152, "PEER_HANDLE_MISSING_TOPIC", null);
        }

        private volatile Pair<Serialiser<MissingTopicPropagationRequest>, Serialiser<Integer>> serialisers0;

        private Pair<Serialiser<MissingTopicPropagationRequest>, Serialiser<Integer>> serialisers0(
                SerialisationContext serialisers) {

            if (serialisers0 == null) {
                serialisers0 = Pair.of(
                    serialisers.getInstance(MissingTopicPropagationRequestSerialiser.class),
                    serialisers.getInstance(IntegerSerialiser.class));
            }

            return serialisers0;
        }

        @Override
        public Pair<Serialiser<MissingTopicPropagationRequest>, Serialiser<Integer>> serialisersFor(
                SerialisationContext serialisers,
                ClientType type,
                int protocol) {

            // This uses the same gate as service 150: JAVA only, from protocol 17.
            if (protocol >= 17 && type == ClientType.JAVA) {
                return serialisers0(serialisers);
            }
            return null;
        }
    }

    /**
     * Service id 153.
     */
    private static final class ServiceDefinition153
    extends ServiceDefinitionImpl<TopicRemovalStateChangeEvent,Void> {

        ServiceDefinition153() {
            super(153, "NOTIFY_TOPIC_REMOVAL_STATE_CHANGE", null);
        }

        private volatile Pair<Serialiser<TopicRemovalStateChangeEvent>, Serialiser<Void>> serialisers0;

        private Pair<Serialiser<TopicRemovalStateChangeEvent>, Serialiser<Void>> serialisers0(
                SerialisationContext serialisers) {

            if (serialisers0 == null) {
                // The response side uses NullSerialiser, matching the Void response type.
                serialisers0 = Pair.of(
                    serialisers.getInstance(TopicRemovalStateChangeEventSerialiser.class),
                    serialisers.getInstance(NullSerialiser.class));
            }

            return serialisers0;
        }

        @Override
        public Pair<Serialiser<TopicRemovalStateChangeEvent>, Serialiser<Void>> serialisersFor(
                SerialisationContext serialisers,
                ClientType type,
                int protocol) {

            // JAVA only, from protocol 17, as for the other topic removal services 154 and 155.
            if (protocol >= 17 && type == ClientType.JAVA) {
                return serialisers0(serialisers);
            }
            return null;
        }
    }

    /**
     * Service id 154.
     */
    private static final class ServiceDefinition154
    extends ServiceDefinitionImpl<TopicRemovalStateRequest,TopicRemovalStateResponse> {

        ServiceDefinition154() {
            super(154, "QUERY_TOPIC_REMOVAL_STATE", null);
        }

        private volatile Pair<Serialiser<TopicRemovalStateRequest>, Serialiser<TopicRemovalStateResponse>> serialisers0;

        private Pair<Serialiser<TopicRemovalStateRequest>, Serialiser<TopicRemovalStateResponse>> serialisers0(
                SerialisationContext serialisers) {

            if (serialisers0 == null) {
                serialisers0 = Pair.of(
                    serialisers.getInstance(TopicRemovalStateRequestSerialiser.class),
                    serialisers.getInstance(TopicRemovalStateResponseSerialiser.class));
            }

            return serialisers0;
        }

        @Override
        public Pair<Serialiser<TopicRemovalStateRequest>, Serialiser<TopicRemovalStateResponse>> serialisersFor(
                SerialisationContext serialisers,
                ClientType type,
                int protocol) {

            if (protocol >= 17 && type == ClientType.JAVA) {
                return serialisers0(serialisers);
            }
            return null;
        }
    }

    /**
     * Service id 155.
     */
    private static final class ServiceDefinition155
    extends ServiceDefinitionImpl<TopicRemovalClusterStateRequest,TopicRemovalStateResponse> {

        ServiceDefinition155() {
            super(155, "QUERY_CLUSTER_TOPIC_REMOVAL_STATE", null);
        }

        private volatile Pair<Serialiser<TopicRemovalClusterStateRequest>, Serialiser<TopicRemovalStateResponse>> serialisers0;

        private Pair<Serialiser<TopicRemovalClusterStateRequest>, Serialiser<TopicRemovalStateResponse>> serialisers0(
                SerialisationContext serialisers) {

            if (serialisers0 == null) {
                serialisers0 = Pair.of(
                    serialisers.getInstance(TopicRemovalClusterStateRequestSerialiser.class),
                    serialisers.getInstance(TopicRemovalStateResponseSerialiser.class));
            }

            return serialisers0;
        }

        @Override
        public Pair<Serialiser<TopicRemovalClusterStateRequest>, Serialiser<TopicRemovalStateResponse>> serialisersFor(
                SerialisationContext serialisers,
                ClientType type,
                int protocol) {

            if (protocol >= 17 && type == ClientType.JAVA) {
                return serialisers0(serialisers);
            }
            return null;
        }
    }

    /**
     * Service id 156.
     */
    private static final class ServiceDefinition156
    extends ServiceDefinitionImpl<PeerMessagingSendRequest,MessagingResponse> {

        ServiceDefinition156() {
            super(156, "PEER_MESSAGING_SEND", null);
        }

        private volatile Pair<Serialiser<PeerMessagingSendRequest>, Serialiser<MessagingResponse>> serialisers0;

        private Pair<Serialiser<PeerMessagingSendRequest>, Serialiser<MessagingResponse>> serialisers0(
                SerialisationContext serialisers) {

            if (serialisers0 == null) {
                serialisers0 = Pair.of(
                    serialisers.getInstance(PeerMessagingSendRequestSerialiser.class),
                    serialisers.getInstance(MessagingResponseSerialiser.class));
            }

            return serialisers0;
        }

        @Override
        public Pair<Serialiser<PeerMessagingSendRequest>, Serialiser<MessagingResponse>> serialisersFor(
                SerialisationContext serialisers,
                ClientType type,
                int protocol) {

            // This needs protocol 18, one above the topic removal services, so protocol 17 Java
            // clients get null.
            if (protocol >= 18 && type == ClientType.JAVA) {
                return serialisers0(serialisers);
            }
            return null;
        }
    }

    /**
     * Service id 157.
     */
    private static final class ServiceDefinition157
    extends ServiceDefinitionImpl<RemoteServerDefinition,CreateRemoteServerResult> {

        ServiceDefinition157() {
            super(157, "CREATE_REMOTE_SERVER", null);
        }

        private volatile Pair<Serialiser<RemoteServerDefinition>, Serialiser<CreateRemoteServerResult>> serialisers0;

        private Pair<Serialiser<RemoteServerDefinition>, Serialiser<CreateRemoteServerResult>> serialisers0(
                SerialisationContext serialisers) {

            if (serialisers0 == null) {
                // Request and response serialisers are looked up separately, so each must be known
                // to the context before the first call succeeds.
                serialisers0 = Pair.of(
                    serialisers.getInstance(RemoteServerDefinitionSerialiser.class),
                    serialisers.getInstance(CreateRemoteServerResultSerialiser.class));
            }

            return serialisers0;
        }

        @Override
        public Pair<Serialiser<RemoteServerDefinition>, Serialiser<CreateRemoteServerResult>> serialisersFor(
                SerialisationContext serialisers,
                ClientType type,
                int protocol) {

            // The gate is protocol 18 or later and any type but PYTHON. A null type passes this
            // test.
            if (protocol >= 18 && type != ClientType.PYTHON) {
                return serialisers0(serialisers);
            }
            return null;
        }
    }

    /**
     * Service id 158.
     */
    private static final class ServiceDefinition158
    extends ServiceDefinitionImpl<String,Void> {

        ServiceDefinition158() {
            super(158, "REMOVE_REMOTE_SERVER", null);
        }

        private volatile Pair<Serialiser<String>, Serialiser<Void>> serialisers0;

        private Pair<Serialiser<String>, Serialiser<Void>> serialisers0(
                SerialisationContext serialisers) {

            if (serialisers0 == null) {
                // The request is a plain String read with StringSerialiser. The response is Void,
                // handled by NullSerialiser.
                serialisers0 = Pair.of(
                    serialisers.getInstance(StringSerialiser.class),
                    serialisers.getInstance(NullSerialiser.class));
            }

            return serialisers0;
        }

        @Override
        public Pair<Serialiser<String>, Serialiser<Void>> serialisersFor(
                SerialisationContext serialisers,
                ClientType type,
                int protocol) {

            if (protocol >= 18 && type != ClientType.PYTHON) {
                return serialisers0(serialisers);
            }
            return null;
        }
    }

    /**
     * Service id 159.
     */
    private static final class ServiceDefinition159
    extends ServiceDefinitionImpl<IBytes,ReplaceLicenceResponse> {

        ServiceDefinition159() {
            super(159, "REPLACE_LICENCE", null);
        }

        private volatile Pair<Serialiser<IBytes>, Serialiser<ReplaceLicenceResponse>> serialisers0;

        private Pair<Serialiser<IBytes>, Serialiser<ReplaceLicenceResponse>> serialisers0(
                SerialisationContext serialisers) {

            if (serialisers0 == null) {
                serialisers0 = Pair.of(
                    serialisers.getInstance(IBytesSerialiser.class),
                    serialisers.getInstance(ReplaceLicenceResponseSerialiser.class));
            }

            return serialisers0;
        }

        @Override
        public Pair<Serialiser<IBytes>, Serialiser<ReplaceLicenceResponse>> serialisersFor(
                SerialisationContext serialisers,
                ClientType type,
                int protocol) {

            // Protocol is tested before the switch, so below 18 this returns null even when the
            // type is null.
            if (protocol >= 18) {
                // Switching on a null enum throws NullPointerException in Java. From protocol 18 a
                // null type therefore ends here with that exception rather than a null return,
                // unlike the == and != tests in the other definitions.
                switch (type) {
                // Only JAVA and JAVASCRIPT_BROWSER get serialisers. For example, protocol 18 with
                // JAVASCRIPT_BROWSER returns the pair, and protocol 18 with PYTHON falls to
                // default and returns null.
                case JAVA:
                case JAVASCRIPT_BROWSER:
                    return serialisers0(serialisers);
                // This is a break, not a return, so every other type reaches the shared null
                // return below.
                default:
                    break;
                }
            }
            return null;
        }
    }

    /**
     * Service id 160.
     */
    private static final class ServiceDefinition160
    extends ServiceDefinitionImpl<MessagingClientFilterSendRequest,Integer> {

        ServiceDefinition160() {
            super(160, "PEER_MESSAGING_SEND_FILTER", null);
        }

        private volatile Pair<Serialiser<MessagingClientFilterSendRequest>, Serialiser<Integer>> serialisers0;

        private Pair<Serialiser<MessagingClientFilterSendRequest>, Serialiser<Integer>> serialisers0(
                SerialisationContext serialisers) {

            if (serialisers0 == null) {
                serialisers0 = Pair.of(
                    serialisers.getInstance(MessagingClientFilterSendRequestSerialiser.class),
                    serialisers.getInstance(IntegerSerialiser.class));
            }

            return serialisers0;
        }

        @Override
        public Pair<Serialiser<MessagingClientFilterSendRequest>, Serialiser<Integer>> serialisersFor(
                SerialisationContext serialisers,
                ClientType type,
                int protocol) {

            // JAVA only, from protocol 18.
            if (protocol >= 18 && type == ClientType.JAVA) {
                return serialisers0(serialisers);
            }
            return null;
        }
    }

    /**
     * Service id 161.
     */
    private static final class ServiceDefinition161
    extends ServiceDefinitionImpl<MessagingClientSendRequest,MessagingResponse> {

        ServiceDefinition161() {
            super(161, "PEER_MESSAGING_SEND_CLIENT", null);
        }

        private volatile Pair<Serialiser<MessagingClientSendRequest>, Serialiser<MessagingResponse>> serialisers0;

        private Pair<Serialiser<MessagingClientSendRequest>, Serialiser<MessagingResponse>> serialisers0(
                SerialisationContext serialisers) {

            if (serialisers0 == null) {
                serialisers0 = Pair.of(
                    serialisers.getInstance(MessagingClientSendRequestSerialiser.class),
                    serialisers.getInstance(MessagingResponseSerialiser.class));
            }

            return serialisers0;
        }

        @Override
        public Pair<Serialiser<MessagingClientSendRequest>, Serialiser<MessagingResponse>> serialisersFor(
                SerialisationContext serialisers,
                ClientType type,
                int protocol) {

            // JAVA only, from protocol 18. The response shares MessagingResponseSerialiser with
            // service 156.
            if (protocol >= 18 && type == ClientType.JAVA) {
                return serialisers0(serialisers);
            }
            return null;
        }
    }

    /**
     * Service id 162.
     */
    private static final class ServiceDefinition162
    extends ServiceDefinitionImpl<String,CountOrParserErrors> {

        ServiceDefinition162() {
            super(162, "CLOSE_CLIENT_FILTER", null);
        }

        private volatile Pair<Serialiser<String>, Serialiser<CountOrParserErrors>> serialisers0;

        private Pair<Serialiser<String>, Serialiser<CountOrParserErrors>> serialisers0(
                SerialisationContext serialisers) {

            if (serialisers0 == null) {
                serialisers0 = Pair.of(
                    serialisers.getInstance(StringSerialiser.class),
                    serialisers.getInstance(CountOrParserErrorsSerialiser.class));
            }

            return serialisers0;
        }

        @Override
        public Pair<Serialiser<String>, Serialiser<CountOrParserErrors>> serialisersFor(
                SerialisationContext serialisers,
                ClientType type,
                int protocol) {

            // The gate is protocol 18 or later and any type but PYTHON. The request is a String
            // read by StringSerialiser, and the response reuses CountOrParserErrorsSerialiser as
            // service 163 does.
            if (protocol >= 18 && type != ClientType.PYTHON) {
                return serialisers0(serialisers);
            }
            return null;
        }
    }

    /**
     * Service id 163.
     */
    private static final class ServiceDefinition163
    extends ServiceDefinitionImpl<SetClientQueueConflationFilterRequest,CountOrParserErrors> {

        ServiceDefinition163() {
            super(163, "SET_CLIENT_CONFLATION_FILTER", null);
        }

        private volatile Pair<Serialiser<SetClientQueueConflationFilterRequest>, Serialiser<CountOrParserErrors>> serialisers0;

        private Pair<Serialiser<SetClientQueueConflationFilterRequest>, Serialiser<CountOrParserErrors>> serialisers0(
                SerialisationContext serialisers) {

            if (serialisers0 == null) {
                serialisers0 = Pair.of(
                    serialisers.getInstance(SetClientQueueConflationFilterRequestSerialiser.class),
                    serialisers.getInstance(CountOrParserErrorsSerialiser.class));
            }

            return serialisers0;
        }

        @Override
        public Pair<Serialiser<SetClientQueueConflationFilterRequest>, Serialiser<CountOrParserErrors>> serialisersFor(
                SerialisationContext serialisers,
                ClientType type,
                int protocol) {

            // Same gate as service 162: protocol 18 or later and any type but PYTHON, so a null
            // type also passes.
            if (protocol >= 18 && type != ClientType.PYTHON) {
                return serialisers0(serialisers);
            }
            return null;
        }
    }

    /**
     * Service id 164.
     */
    private static final class ServiceDefinition164
    extends ServiceDefinitionImpl<Void,ListRemoteServersResult> {

        private volatile Pair<Serialiser<Void>, Serialiser<ListRemoteServersResult>> serialisers0;
    }

}
