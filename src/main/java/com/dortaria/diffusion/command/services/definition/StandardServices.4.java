package com.dortaria.diffusion.command.services.definition;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.command.commands.SetTopicDetailsLevelRequest;
import com.dortaria.diffusion.command.commands.SetTopicDetailsLevelRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrorsSerialiser2;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesRequest;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesResult;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesResultSerialiser;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientForwardSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientForwardSendRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientSendRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.MessagingResponse;
import com.dortaria.diffusion.command.commands.control.client.MessagingResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.client.NullIntegerSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SessionFilterAndTopicSelector;
import com.dortaria.diffusion.command.commands.control.client.SessionFilterAndTopicSelectorSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesListenerRegistrationRequest;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesListenerRegistrationRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.RemoveTopicsRequest;
import com.dortaria.diffusion.command.commands.control.topics.RemoveTopicsRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.TopicNotificationSelection;
import com.dortaria.diffusion.command.commands.control.topics.TopicNotificationSelectionSerialiser;
import com.dortaria.diffusion.command.commands.routing.ForwardedCommandRequest;
import com.dortaria.diffusion.command.commands.send.MessagingSendRequest;
import com.dortaria.diffusion.command.commands.send.MessagingSendRequestSerialiser;
import com.dortaria.diffusion.command.services.ServiceDefinitionRegistry;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.common.IntegerSerialiser;
import com.dortaria.diffusion.io.serialisation.common.NullSerialiser;
import com.dortaria.diffusion.timeseries.query.RangeQueryRequest;
import com.dortaria.diffusion.timeseries.query.RangeQueryRequestSerialiser;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;
import com.dortaria.diffusion.timeseries.query.RangeQueryResultSerialiser;
import com.dortaria.diffusion.utils.tuple.Pair;

/**
 * Standard service definitions.
 */
public final class StandardServices implements ServiceDefinitionRegistry {
    /* Service definitions */


    /**
     * Filter unsubscribe.
     */
    private static final class ServiceDefinition66 extends ServiceDefinitionImpl<SessionFilterAndTopicSelector, CountOrParserErrors> {

        /**
         * Filled lazily by serialisers0 and then shared by every caller. Volatile, so a thread
         * that reads a non-null reference also sees the pair fully built.
         */
        private volatile Pair<Serialiser<SessionFilterAndTopicSelector>, Serialiser<CountOrParserErrors>> serialisers0;

        /**
         * Constructs the filter unsubscribe definition.
         */
        ServiceDefinition66() {
            super(66, "FILTER_UNSUBSCRIBE", null);
        }

        /**
         * Reads the volatile field once into a local so the null check and the return use the same
         * reference. Two threads racing here may each build a pair, and the later write wins;
         * every caller still gets a complete pair. The cached pair comes from the context passed
         * on the first call that fills it, and later calls reuse that pair whatever context they
         * pass.
         */
        private Pair<Serialiser<SessionFilterAndTopicSelector>, Serialiser<CountOrParserErrors>> serialisers0(SerialisationContext serialisationContext) {
            Pair<Serialiser<SessionFilterAndTopicSelector>, Serialiser<CountOrParserErrors>> result = serialisers0;
            if (result == null) {
                // The explicit type arguments fix the pair's element types to the declared
                // Serialiser types, rather than leaving the compiler to infer them from the
                // getInstance results.
                result = Pair.<Serialiser<SessionFilterAndTopicSelector>, Serialiser<CountOrParserErrors>>of(
                    serialisationContext.getInstance(SessionFilterAndTopicSelectorSerialiser.class),
                    serialisationContext.getInstance(CountOrParserErrorsSerialiser2.class)
                );
                serialisers0 = result;
            }
            return result;
        }

        @Override
        public Pair<Serialiser<SessionFilterAndTopicSelector>, Serialiser<CountOrParserErrors>> serialisersFor(SerialisationContext serialisationContext, ClientType clientType, int protocolVersion) {
            // Python gets no serialisers at any protocol version; every other client type gets
            // them from version 4. A null return means there are no serialisers for this client
            // type and version.
            if (protocolVersion >= 4 && clientType != ClientType.PYTHON) {
                return serialisers0(serialisationContext);
            } else {
                return null;
            }
        }
    }


    /**
     * Session properties lookup.
     */
    private static final class ServiceDefinition67 extends ServiceDefinitionImpl<GetSessionPropertiesRequest, GetSessionPropertiesResult> {

        private volatile Pair<Serialiser<GetSessionPropertiesRequest>, Serialiser<GetSessionPropertiesResult>> serialisers0;

        /**
         * Constructs the session property lookup definition.
         */
        ServiceDefinition67() {
            super(67, "GET_SESSION_PROPERTIES", null);
        }

        private Pair<Serialiser<GetSessionPropertiesRequest>, Serialiser<GetSessionPropertiesResult>> serialisers0(SerialisationContext serialisationContext) {
            Pair<Serialiser<GetSessionPropertiesRequest>, Serialiser<GetSessionPropertiesResult>> result= serialisers0;
            if (result == null) {
                result = Pair.of(
                    serialisationContext.getInstance(GetSessionPropertiesRequestSerialiser.class),
                    serialisationContext.getInstance(GetSessionPropertiesResultSerialiser.class)
                );
                serialisers0 = result;
            }
            return result;
        }

        @Override
        public Pair<Serialiser<GetSessionPropertiesRequest>, Serialiser<GetSessionPropertiesResult>> serialisersFor(SerialisationContext serialisationContext, ClientType clientType, int protocolVersion) {
            // This IOS check must come before the version 4 switch, because that switch returns
            // null for IOS. If the order were swapped, IOS would get null even at version 18 and
            // above. The result: IOS gets serialisers from 18; DOTNET, JAVA, JAVASCRIPT_BROWSER
            // and C from 4; Python never.
            if (protocolVersion >= 18 && clientType == ClientType.IOS) {
                return serialisers0(serialisationContext);
            } else if (protocolVersion >= 4) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case JAVASCRIPT_BROWSER:
                case C:
                    return serialisers0(serialisationContext);
                case IOS:
                case PYTHON:
                // Any client type not listed, including one later added to ClientType, lands here
                // and gets null.
                default:
                    return null;
                }
            } else {
                return null;
            }
        }
    }


    /**
     * Topic details level service definition.
     */
    private static final class ServiceDefinition68 extends ServiceDefinitionImpl<SetTopicDetailsLevelRequest, Void> {

        private volatile Pair<Serialiser<SetTopicDetailsLevelRequest>, Serialiser<Void>> serialisers0;

        /**
         * Constructs the topic details level service definition.
         */
        ServiceDefinition68() {
            super(68, "SET_TOPIC_DETAILS_LEVEL", null);
        }

        /**
         * The result type is Void, so the result side of the pair is NullSerialiser.
         */
        private Pair<Serialiser<SetTopicDetailsLevelRequest>, Serialiser<Void>> serialisers0(SerialisationContext serialisationContext) {
            Pair<Serialiser<SetTopicDetailsLevelRequest>, Serialiser<Void>> result = serialisers0;
            if (result == null) {

                result = Pair.<Serialiser<SetTopicDetailsLevelRequest>, Serialiser<Void>>of(
                    serialisationContext.getInstance(SetTopicDetailsLevelRequestSerialiser.class),
                    serialisationContext.getInstance(NullSerialiser.class)
                );
                serialisers0 = result;
            }
            return result;
        }

        @Override
        public Pair<Serialiser<SetTopicDetailsLevelRequest>, Serialiser<Void>> serialisersFor(SerialisationContext serialisationContext, ClientType clientType, int protocolVersion) {
            // Only DOTNET, JAVA and C get serialisers. JAVASCRIPT_BROWSER, IOS and Python get null
            // at every protocol version.
            if (protocolVersion >= 4) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case C:
                    return serialisers0(serialisationContext);
                case JAVASCRIPT_BROWSER:
                case IOS:
                case PYTHON:
                default:
                    return null;
                }
            } else  {
                return null;
            }
        }
    }


    /**
     * Session properties listener registration service definition.
     */
    private static final class ServiceDefinition69 extends ServiceDefinitionImpl<SessionPropertiesListenerRegistrationRequest, Void> {

        private volatile Pair<Serialiser<SessionPropertiesListenerRegistrationRequest>, Serialiser<Void>> serialisers0;

        /**
         * Constructs the session properties listener registration service definition.
         */
        ServiceDefinition69() {
            // The only definition here that passes a non-null third argument to
            // ServiceDefinitionImpl.
            super(69, "SESSION_PROPERTIES_REGISTRATION", "6.3");
        }

        private Pair<Serialiser<SessionPropertiesListenerRegistrationRequest>, Serialiser<Void>> serialisers0(SerialisationContext serialisationContext) {
            Pair<Serialiser<SessionPropertiesListenerRegistrationRequest>, Serialiser<Void>> result = serialisers0;
            if (result == null) {
                result = Pair.<Serialiser<SessionPropertiesListenerRegistrationRequest>, Serialiser<Void>>of(
                    serialisationContext.getInstance(SessionPropertiesListenerRegistrationRequestSerialiser.class),
                    serialisationContext.getInstance(NullSerialiser.class)
                );
                serialisers0 = result;
            }
            return result;
        }

        @Override
        public Pair<Serialiser<SessionPropertiesListenerRegistrationRequest>, Serialiser<Void>> serialisersFor(SerialisationContext serialisationContext, ClientType clientType, int protocolVersion) {
            // Unlike definition 81, this never gives IOS serialisers, whatever the protocol
            // version.
            if (protocolVersion >= 4) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case JAVASCRIPT_BROWSER:
                case C:
                    return serialisers0(serialisationContext);
                case IOS:
                case PYTHON:
                default:
                    return null;
                }
            } else {
                return null;
            }
        }

    }


    /**
     * Session properties listener registration service definition, second version.
     */
    private static final class ServiceDefinition81 extends ServiceDefinitionImpl<SessionPropertiesListenerRegistrationRequest, Void> {

        private volatile Pair<Serialiser<SessionPropertiesListenerRegistrationRequest>, Serialiser<Void>> serialisers0;

        /**
         * Constructs the session properties listener registration service definition.
         */
        ServiceDefinition81() {
            // Same request and result types as definition 69, under a separate id and name. The
            // two differ only in how serialisersFor treats IOS.
            super(81, "SESSION_PROPERTIES_REGISTRATION_2", null);
        }

        private Pair<Serialiser<SessionPropertiesListenerRegistrationRequest>, Serialiser<Void>> serialisers0(SerialisationContext serialisationContext) {
            Pair<Serialiser<SessionPropertiesListenerRegistrationRequest>, Serialiser<Void>> result= serialisers0;
            if (result == null) {
                result = Pair.<Serialiser<SessionPropertiesListenerRegistrationRequest>, Serialiser<Void>>of(
                    serialisationContext.getInstance(SessionPropertiesListenerRegistrationRequestSerialiser.class),
                    serialisationContext.getInstance(NullSerialiser.class)
                );
                serialisers0 = result;
            }
            return result;
        }

        @Override
        public Pair<Serialiser<SessionPropertiesListenerRegistrationRequest>, Serialiser<Void>> serialisersFor(SerialisationContext serialisationContext, ClientType clientType, int protocolVersion) {
            // The same ordering rule as definition 67 applies. IOS must be checked before the
            // switch, which returns null for IOS.
            if (protocolVersion >= 18 && clientType == ClientType.IOS) {
                return serialisers0(serialisationContext);
            } else if (protocolVersion >= 4) {
                switch (clientType) {
                case DOTNET:
                case JAVA:
                case JAVASCRIPT_BROWSER:
                case C:
                    return serialisers0(serialisationContext);
                case IOS:
                case PYTHON:
                default:
                    return null;
                }
            } else {
                return null;
            }
        }

    }


    /**
     * Topic removal service definition.
     */
    private static final class ServiceDefinition83 extends ServiceDefinitionImpl<RemoveTopicsRequest, Integer> {

        /**
         * The two variants are cached in separate fields, so choosing one never replaces the
         * other. Both use the same request serialiser and differ only in the result serialiser.
         */
        private volatile Pair<Serialiser<RemoveTopicsRequest>, Serialiser<Integer>> serialisers0;
        private volatile Pair<Serialiser<RemoveTopicsRequest>, Serialiser<Integer>> serialisers1;

        /**
         * Constructs the topic removal service definition.
         */
        ServiceDefinition83() {
            super(83, "TOPIC_REMOVAL", null);
        }

        /** Serialisers with a plain integer result. */
        private Pair<Serialiser<RemoveTopicsRequest>, Serialiser<Integer>> serialisers0(SerialisationContext serialisationContext) {
            Pair<Serialiser<RemoveTopicsRequest>, Serialiser<Integer>> result = serialisers0;
            if (result == null) {
                result = Pair.of(
                    serialisationContext.getInstance(RemoveTopicsRequestSerialiser.class),
                    serialisationContext.getInstance(IntegerSerialiser.class)
                );
                serialisers0 = result;
            }
            return result;
        }

        /** Serialisers with a null integer result. */
        private Pair<Serialiser<RemoveTopicsRequest>, Serialiser<Integer>> serialisers1(SerialisationContext serialisationContext) {
            Pair<Serialiser<RemoveTopicsRequest>, Serialiser<Integer>> result = serialisers1;
            if (result == null) {
                result = Pair.of(
                    serialisationContext.getInstance(RemoveTopicsRequestSerialiser.class),
                    serialisationContext.getInstance(NullIntegerSerialiser.class)
                );
                serialisers1 = result;
            }
            return result;
        }

        @Override
        public Pair<Serialiser<RemoveTopicsRequest>, Serialiser<Integer>> serialisersFor(SerialisationContext serialisationContext, ClientType clientType, int protocolVersion) {
            // The cases with no return (JAVA, PYTHON and default) fall out of the switch rather
            // than returning null. So JAVA and PYTHON at 21 and above go on to the version 20
            // check below. A return or null added there would cut them off from serialisers0.
            if (protocolVersion >= 21) {
                switch (clientType) {
                case IOS:
                case DOTNET:
                case JAVASCRIPT_BROWSER:
                case C:
                    return serialisers0(serialisationContext);
                case JAVA:
                case PYTHON:
                default:
                }
            }
            // Also reached by JAVA and PYTHON at 21 and above. Example: JAVA at version 21 passes
            // the first switch and gets serialisers0 here. IOS at version 20 passes this switch
            // unmatched and goes on to the version 4 check.
            if (protocolVersion >= 20) {
                switch (clientType) {
                case JAVA:
                case PYTHON:
                    return serialisers0(serialisationContext);
                case IOS:
                case DOTNET:
                case JAVASCRIPT_BROWSER:
                case C:
                default:
                }
            }
            // Only reached by clients that neither switch above matched. For non-Python clients
            // this gives the null-integer variant. Examples: C at 20 gets serialisers1, while C at
            // 21 gets serialisers0. JAVA at 19 gets serialisers1, while JAVA at 20 gets
            // serialisers0. PYTHON at 20 gets serialisers0 above, but PYTHON at 19 gets null,
            // since Python never gets serialisers1.
            if (protocolVersion >= 4 && clientType != ClientType.PYTHON) {
                return serialisers1(serialisationContext);
            } else {
                return null;
            }
        }

    }


    /**
     * Range query service definition.
     */
    private static final class ServiceDefinition84 extends ServiceDefinitionImpl<RangeQueryRequest, RangeQueryResult> {

        private volatile Pair<Serialiser<RangeQueryRequest>, Serialiser<RangeQueryResult>> serialisers0;

        /**
         * Constructs the range query service definition.
         */
        ServiceDefinition84() {
            super(84, "RANGE_QUERY", null);
        }

        private Pair<Serialiser<RangeQueryRequest>, Serialiser<RangeQueryResult>> serialisers0(SerialisationContext serialisationContext) {
            Pair<Serialiser<RangeQueryRequest>, Serialiser<RangeQueryResult>> result = serialisers0;
            if (result == null) {
                result = Pair.of(
                    serialisationContext.getInstance(RangeQueryRequestSerialiser.class),
                    serialisationContext.getInstance(RangeQueryResultSerialiser.class)
                );
                serialisers0 = result;
            }
            return result;
        }

        @Override
        public Pair<Serialiser<RangeQueryRequest>, Serialiser<RangeQueryResult>> serialisersFor(SerialisationContext serialisationContext, ClientType clientType, int protocolVersion) {
            // Needs protocol version 12 or later; Python never gets serialisers.
            if (protocolVersion >= 12 && clientType != ClientType.PYTHON) {
                return serialisers0(serialisationContext);
            } else {
                return null;
            }
        }
    }


    /**
     * Messaging send service definition.
     */
    private static final class ServiceDefinition85 extends ServiceDefinitionImpl<MessagingSendRequest, MessagingResponse> {

        private volatile Pair<Serialiser<MessagingSendRequest>, Serialiser<MessagingResponse>> serialisers0;

        /**
         * Constructs a messaging send service definition
         */
        ServiceDefinition85() {
            super(85, "MESSAGING_SEND", null);
        }

        private Pair<Serialiser<MessagingSendRequest>, Serialiser<MessagingResponse>> serialisers0(SerialisationContext serialisationContext) {
            Pair<Serialiser<MessagingSendRequest>, Serialiser<MessagingResponse>> result = serialisers0;
            if (result == null) {
                result = Pair.of(serialisationContext.getInstance(MessagingSendRequestSerialiser.class),
                        serialisationContext.getInstance(MessagingResponseSerialiser.class));
                serialisers0 = result;
            }
            return result;
        }

        @Override
        public Pair<Serialiser<MessagingSendRequest>, Serialiser<MessagingResponse>> serialisersFor(SerialisationContext serialisationContext, ClientType clientType, int protocolVersion) {
            // Python gets serialisers from version 19, every other client type from 12. The second
            // branch excludes Python, so Python at 12 to 18 falls through to null instead of
            // matching the lower threshold. Both branches return the same cached pair.
            if (protocolVersion >= 19 && clientType == ClientType.PYTHON) {
                return serialisers0(serialisationContext);
            } else if (protocolVersion >= 12 && clientType != ClientType.PYTHON) {
                return serialisers0(serialisationContext);
            } else {
                return null;
            }
        }
    }


    /**
     * Messaging receiver server registration service definition.
     */
    private static final class ServiceDefinition86 extends ServiceDefinitionImpl<MessagingClientSendRequest, MessagingResponse> {

        private volatile Pair<Serialiser<MessagingClientSendRequest>, Serialiser<MessagingResponse>> serialisers0;

        /**
         * Constructs a messaging receiver server service definition
         */
        ServiceDefinition86() {
            super(86, "MESSAGING_RECEIVER_SERVER", null);
        }

        private Pair<Serialiser<MessagingClientSendRequest>, Serialiser<MessagingResponse>> serialisers0(SerialisationContext serialisationContext) {
            Pair<Serialiser<MessagingClientSendRequest>, Serialiser<MessagingResponse>> result = serialisers0;
            if (result == null) {
                result = Pair.of(serialisationContext.getInstance(MessagingClientSendRequestSerialiser.class),
                        serialisationContext.getInstance(MessagingResponseSerialiser.class));
                serialisers0 = result;
            }
            return result;
        }

        @Override
        public Pair<Serialiser<MessagingClientSendRequest>, Serialiser<MessagingResponse>> serialisersFor(SerialisationContext serialisationContext, ClientType clientType, int protocolVersion) {
            // The same thresholds as definition 85: Python from 19, others from 12. Python at 12
            // to 18 gets null.
            if (protocolVersion >= 19 && clientType == ClientType.PYTHON) {
                return serialisers0(serialisationContext);
            } else if (protocolVersion >= 12 && clientType != ClientType.PYTHON) {
                return serialisers0(serialisationContext);
            } else {
                return null;
            }
        }
    }


    /**
     * Messaging receiver client registration service definition.
     */
    private static final class ServiceDefinition88 extends ServiceDefinitionImpl<MessagingClientForwardSendRequest, MessagingResponse> {

        private volatile Pair<Serialiser<MessagingClientForwardSendRequest>, Serialiser<MessagingResponse>> serialisers0;

        /**
         * Constructs a messaging receiver client service definition
         */
        ServiceDefinition88() {
            super(88, "MESSAGING_RECEIVER_CLIENT", null);
        }

        private Pair<Serialiser<MessagingClientForwardSendRequest>, Serialiser<MessagingResponse>> serialisers0(SerialisationContext serialisationContext) {
            Pair<Serialiser<MessagingClientForwardSendRequest>, Serialiser<MessagingResponse>> result = serialisers0;
            if (result == null) {
                result = Pair.of(serialisationContext.getInstance(MessagingClientForwardSendRequestSerialiser.class),
                        serialisationContext.getInstance(MessagingResponseSerialiser.class));
                serialisers0 = result;
            }
            return result;
        }

        @Override
        public Pair<Serialiser<MessagingClientForwardSendRequest>, Serialiser<MessagingResponse>> serialisersFor(SerialisationContext serialisationContext, ClientType clientType, int protocolVersion) {
            // The same thresholds as definitions 85 and 86: Python from 19, others from 12. Python
            // at 12 to 18 gets null.
            if (protocolVersion >= 19 && clientType == ClientType.PYTHON) {
                return serialisers0(serialisationContext);
            } else if (protocolVersion >= 12 && clientType != ClientType.PYTHON) {
                return serialisers0(serialisationContext);
            } else {
                return null;
            }
        }
    }


    /**
     * Topic notification deregistration service definition.
     */
    private static final class ServiceDefinition91 extends ServiceDefinitionImpl<ConversationId, Void> {

        private volatile Pair<Serialiser<ConversationId>, Serialiser<Void>> serialisers0;

        /**
         * Constructs a topic notification deregistration service definition.
         */
        ServiceDefinition91() {
            super(91, "TOPIC_NOTIFICATION_DEREGISTRATION", null);
        }

        private Pair<Serialiser<ConversationId>, Serialiser<Void>> serialisers0(SerialisationContext serialisationContext) {
            Pair<Serialiser<ConversationId>, Serialiser<Void>> result = serialisers0;
            if (result == null) {
                result = Pair.of(serialisationContext.getInstance(ConversationIdSerialiser.class),
                        serialisationContext.getInstance(NullSerialiser.class)
                        );
                serialisers0 = result;
            }
            return result;
        }

        @Override
        public Pair<Serialiser<ConversationId>, Serialiser<Void>> serialisersFor(SerialisationContext serialisationContext, ClientType clientType, int protocolVersion) {
            // Protocol version 12 or later, for any client type except Python. Python gets null at
            // every version.
            if (protocolVersion >= 12 && clientType != ClientType.PYTHON) {
                return serialisers0(serialisationContext);
            } else {
                return null;
            }
        }
    }


    /**
     * Topic notification selection service definition.
     */
    private static final class ServiceDefinition94 extends ServiceDefinitionImpl<TopicNotificationSelection, Void> {

        private volatile Pair<Serialiser<TopicNotificationSelection>, Serialiser<Void>> serialisers0;

        /**
         * Constructs a topic notification selection definition.
         */
        ServiceDefinition94() {
            super(94, "TOPIC_NOTIFICATION_SELECTION", null);
        }

        private Pair<Serialiser<TopicNotificationSelection>, Serialiser<Void>> serialisers0(SerialisationContext serialisationContext) {
            Pair<Serialiser<TopicNotificationSelection>, Serialiser<Void>> result = serialisers0;
            if (result == null) {
                result = Pair.of(serialisationContext.getInstance(TopicNotificationSelectionSerialiser.class),
                        serialisationContext.getInstance(NullSerialiser.class)
                        );
                serialisers0 = result;
            }
            return result;
        }

        @Override
        public Pair<Serialiser<TopicNotificationSelection>, Serialiser<Void>> serialisersFor(SerialisationContext serialisationContext, ClientType clientType, int protocolVersion) {
            // Protocol version 12 or later, for any client type except Python. Definition 95 uses
            // the same request and result types with the same rule.
            if (protocolVersion >= 12 && clientType != ClientType.PYTHON) {
                return serialisers0(serialisationContext);
            } else {
                return null;
            }
        }
    }


    /**
     * Topic notification deselection service definition.
     */
    private static final class ServiceDefinition95 extends ServiceDefinitionImpl<TopicNotificationSelection, Void> {

        private volatile Pair<Serialiser<TopicNotificationSelection>, Serialiser<Void>> serialisers0;

        /**
         * Constructs a topic notification deselection service definition.
         */
        ServiceDefinition95() {
            super(95, "TOPIC_NOTIFICATION_DESELECTION", null);
        }

        private Pair<Serialiser<TopicNotificationSelection>, Serialiser<Void>> serialisers0(SerialisationContext serialisationContext) {
            Pair<Serialiser<TopicNotificationSelection>, Serialiser<Void>> result = serialisers0;
            if (result == null) {
                result = Pair.of(serialisationContext.getInstance(TopicNotificationSelectionSerialiser.class),
                        serialisationContext.getInstance(NullSerialiser.class)
                        );
                serialisers0 = result;
            }
            return result;
        }

        @Override
        public Pair<Serialiser<TopicNotificationSelection>, Serialiser<Void>> serialisersFor(SerialisationContext serialisationContext, ClientType clientType, int protocolVersion) {
            // The same rule and serialiser types as definition 94: version 12 or later, Python
            // never.
            if (protocolVersion >= 12 && clientType != ClientType.PYTHON) {
                return serialisers0(serialisationContext);
            } else {
                return null;
            }
        }
    }


    /**
     * Service for forwarding commands.
     */
    private static final class ServiceDefinition96 extends ServiceDefinitionImpl<ForwardedCommandRequest, IBytes> {

        private volatile Pair<Serialiser<ForwardedCommandRequest>, Serialiser<IBytes>> serialisers0;

        /**
         * Constructs the service for forwarding commands.
         */
        ServiceDefinition96() {
            // Declares no serialisersFor of its own, so the behaviour inherited from
            // ServiceDefinitionImpl applies to this definition.
            super(96, "FORWARDING_COMMAND_SERVICE", null);
        }
    }
}
