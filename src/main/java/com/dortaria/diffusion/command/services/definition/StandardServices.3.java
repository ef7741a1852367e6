package com.dortaria.diffusion.command.services.definition;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.client.features.control.clients.SecurityControl;
import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrorsSerialiser2;
import com.dortaria.diffusion.command.commands.control.client.SecurityCommandScript;
import com.dortaria.diffusion.command.commands.control.client.SecurityCommandScriptSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SessionFilterAndTopicSelector;
import com.dortaria.diffusion.command.commands.control.client.SessionFilterAndTopicSelectorSerialiser;
import com.dortaria.diffusion.command.commands.ping.PingRequest;
import com.dortaria.diffusion.command.commands.ping.PingRequestSerialiser;
import com.dortaria.diffusion.command.commands.ping.PingResponse;
import com.dortaria.diffusion.command.commands.ping.PingResponseSerialiser;
import com.dortaria.diffusion.command.services.ServiceDefinitionRegistry;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationParametersSerialiser;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationRequest;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationRequestSerialiser;
import com.dortaria.diffusion.control.registration.TopicWillParameters;
import com.dortaria.diffusion.control.registration.TopicWillParametersSerialiser;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.common.NullSerialiser;
import com.dortaria.diffusion.security.common.Protocol14SecurityConfigurationSerialiser;
import com.dortaria.diffusion.security.common.Protocol16SecurityConfigurationSerialiser;
import com.dortaria.diffusion.security.common.Protocol17SecurityConfigurationSerialiser;
import com.dortaria.diffusion.security.common.Protocol17SystemAuthenticationConfigurationSerialiser;
import com.dortaria.diffusion.security.common.Protocol18SecurityConfigurationSerialiser;
import com.dortaria.diffusion.security.common.Protocol18SystemAuthenticationConfigurationSerialiser;
import com.dortaria.diffusion.security.common.Protocol4SystemAuthenticationConfigurationSerialiser;
import com.dortaria.diffusion.security.common.Protocol9SecurityConfigurationSerialiser;
import com.dortaria.diffusion.types.ErrorReportList;
import com.dortaria.diffusion.types.ErrorReportListSerialiser;
import com.dortaria.diffusion.utils.tuple.Pair;

/**
 * Registry of the standard service definitions. Each nested class ties a numeric id and a name to
 * the request and response serialisers for a given client type and protocol version, or to null
 * where that pair is not served.
 */
public final class StandardServices implements ServiceDefinitionRegistry {

    /**
     * The request is TopicWillParameters and the response is Void, so the response side uses
     * NullSerialiser.
     */
    private static final class ServiceDefinition54 extends
        ServiceDefinitionImpl<TopicWillParameters,
            Void> {
    
        // Cached pair of client serialisers for this service
        private volatile Pair<Serialiser<TopicWillParameters>, Serialiser<Void>> cachedSerialisers;
    
        /**
         * Builds the request/response serialiser pair on first use and reuses it after that. Every
         * other cachedSerialisers method in this file follows the same pattern and the same rules.
         */
        private Pair<Serialiser<TopicWillParameters>, Serialiser<Void>> cachedSerialisers(
            SerialisationContext context) {
            // Reads the volatile field only once, so the null check and the return act on the same
            // reference. A second read could see a different pair written by another thread in
            // between.
            Pair<Serialiser<TopicWillParameters>, Serialiser<Void>> localCache = cachedSerialisers;
            if(localCache != null) {
                return localCache;
            }
            // Two threads can both miss the cache and each build a pair. The last write wins and
            // each caller keeps the pair it built, so getInstance may run more than once for the
            // same serialiser class.
            localCache = Pair.<Serialiser<TopicWillParameters>, Serialiser<Void>>of(   context.getInstance(TopicWillParametersSerialiser.class), context.getInstance(NullSerialiser.class));
            // Writing through the volatile field lets other threads see the fully built Pair. The
            // cache never looks at later context arguments: whichever context fills it first
            // supplies the serialisers for every later call on this definition.
            cachedSerialisers = localCache;
            return localCache;
        }
    
        /**
         * Every client type except PYTHON gets the pair from version 4 upward. PYTHON and versions
         * below 4 get null.
         */
        @Override
        public Pair<Serialiser<TopicWillParameters>, Serialiser<Void>> serialisersFor(SerialisationContext context, ClientType type, int version) {
            // Evolution step(s)
            if (version >= 4 && type != ClientType.PYTHON) {
                return cachedSerialisers(context);
            }
            return null;
        }
    }

    /**
     * The same serialiser pair serves every version and client type that passes the gate in
     * serialisersFor.
     */
    private static final class ServiceDefinition55 extends
        ServiceDefinitionImpl<PingRequest,
            PingResponse> {
    
        // Cached pair of client serialisers for this service
        private volatile Pair<Serialiser<PingRequest>, Serialiser<PingResponse>> cachedSerialisers;
    
        private Pair<Serialiser<PingRequest>, Serialiser<PingResponse>> cachedSerialisers(
            SerialisationContext context) {
            Pair<Serialiser<PingRequest>, Serialiser<PingResponse>> localCache = cachedSerialisers;
            if(localCache != null) {
                return localCache;
            }
            localCache = Pair.<Serialiser<PingRequest>, Serialiser<PingResponse>>of(   context.getInstance(PingRequestSerialiser.class), context.getInstance(PingResponseSerialiser.class));
            cachedSerialisers = localCache;
            return localCache;
        }
    
        /**
         * Constructor initialises the id and name.
         */
        ServiceDefinition55() {
            super(55, "SYSTEM_PING",  null );
        }
    
        /**
         * The two conditions are disjoint on PYTHON. PYTHON clients need version 19 or above, and
         * every other type needs version 4 or above. Anything else, such as PYTHON at 18 or JAVA
         * at 3, returns null.
         */
        @Override
        public Pair<Serialiser<PingRequest>, Serialiser<PingResponse>> serialisersFor(SerialisationContext context, ClientType type, int version) {
            // Terminal step(s)
            if (version >= 19 && type == ClientType.PYTHON) {
                return cachedSerialisers(context);
            }
            if (version >= 4 && type != ClientType.PYTHON) {
                return cachedSerialisers(context);
            }
            return null;
        }
    }

    /**
     * Uses the same request and response types and the same serialiser classes as
     * ServiceDefinition55. Only the id and the name differ.
     */
    private static final class ServiceDefinition56 extends
        ServiceDefinitionImpl<PingRequest,
            PingResponse> {
    
        // Cached pair of client serialisers for this service
        private volatile Pair<Serialiser<PingRequest>, Serialiser<PingResponse>> cachedSerialisers;
    
        private Pair<Serialiser<PingRequest>, Serialiser<PingResponse>> cachedSerialisers(
            SerialisationContext context) {
            Pair<Serialiser<PingRequest>, Serialiser<PingResponse>> localCache = cachedSerialisers;
            if(localCache != null) {
                return localCache;
            }
            localCache = Pair.<Serialiser<PingRequest>, Serialiser<PingResponse>>of(   context.getInstance(PingRequestSerialiser.class), context.getInstance(PingResponseSerialiser.class));
            cachedSerialisers = localCache;
            return localCache;
        }
    
        /**
         * Constructor initialises the id and name.
         */
        ServiceDefinition56() {
            super(56, "USER_PING",  null );
        }
    
        /**
         * Same version and client rule as ServiceDefinition55: PYTHON from 19, all other types
         * from 4.
         */
        @Override
        public Pair<Serialiser<PingRequest>, Serialiser<PingResponse>> serialisersFor(SerialisationContext context, ClientType type, int version) {
            // Terminal step(s)
            if (version >= 19 && type == ClientType.PYTHON) {
                return cachedSerialisers(context);
            }
            if (version >= 4 && type != ClientType.PYTHON) {
                return cachedSerialisers(context);
            }
            return null;
        }
    }

    /**
     * Three separately cached pairs, one for each system authentication configuration format. The
     * request side always uses NullSerialiser because the request type is Void.
     */
    private static final class ServiceDefinition57 extends
        ServiceDefinitionImpl<Void,
            SystemAuthenticationControl.SystemAuthenticationConfiguration> {
    
        // Cached pair of client serialisers for this service
        private volatile Pair<Serialiser<Void>, Serialiser<SystemAuthenticationControl.SystemAuthenticationConfiguration>> cachedSerialisers17;
        /**
         * The numeric suffix is the protocol version whose configuration serialiser the pair
         * holds. The fields are filled independently of one another.
         */
        private volatile Pair<Serialiser<Void>, Serialiser<SystemAuthenticationControl.SystemAuthenticationConfiguration>> cachedSerialisers18;
        private volatile Pair<Serialiser<Void>, Serialiser<SystemAuthenticationControl.SystemAuthenticationConfiguration>> cachedSerialisers4;
    
        private Pair<Serialiser<Void>, Serialiser<SystemAuthenticationControl.SystemAuthenticationConfiguration>> cachedSerialisers17(
            SerialisationContext context) {
            Pair<Serialiser<Void>, Serialiser<SystemAuthenticationControl.SystemAuthenticationConfiguration>> localCache = cachedSerialisers17;
            if(localCache != null) {
                return localCache;
            }
            localCache = Pair.<Serialiser<Void>, Serialiser<SystemAuthenticationControl.SystemAuthenticationConfiguration>>of(   context.getInstance(NullSerialiser.class), context.getInstance(Protocol17SystemAuthenticationConfigurationSerialiser.class));
            cachedSerialisers17 = localCache;
            return localCache;
        }
    
        private Pair<Serialiser<Void>, Serialiser<SystemAuthenticationControl.SystemAuthenticationConfiguration>> cachedSerialisers18(
            SerialisationContext context) {
            Pair<Serialiser<Void>, Serialiser<SystemAuthenticationControl.SystemAuthenticationConfiguration>> localCache = cachedSerialisers18;
            if(localCache != null) {
                return localCache;
            }
            localCache = Pair.<Serialiser<Void>, Serialiser<SystemAuthenticationControl.SystemAuthenticationConfiguration>>of(   context.getInstance(NullSerialiser.class), context.getInstance(Protocol18SystemAuthenticationConfigurationSerialiser.class));
            cachedSerialisers18 = localCache;
            return localCache;
        }
    
        private Pair<Serialiser<Void>, Serialiser<SystemAuthenticationControl.SystemAuthenticationConfiguration>> cachedSerialisers4(
            SerialisationContext context) {
            Pair<Serialiser<Void>, Serialiser<SystemAuthenticationControl.SystemAuthenticationConfiguration>> localCache = cachedSerialisers4;
            if(localCache != null) {
                return localCache;
            }
            localCache = Pair.<Serialiser<Void>, Serialiser<SystemAuthenticationControl.SystemAuthenticationConfiguration>>of(   context.getInstance(NullSerialiser.class), context.getInstance(Protocol4SystemAuthenticationConfigurationSerialiser.class));
            cachedSerialisers4 = localCache;
            return localCache;
        }
    
        /**
         * Constructor initialises the id and name.
         */
        ServiceDefinition57() {
            super(57, "GET_SYSTEM_AUTHENTICATION",  null );
        }
    
        @Override
        public Pair<Serialiser<Void>, Serialiser<SystemAuthenticationControl.SystemAuthenticationConfiguration>> serialisersFor(SerialisationContext context, ClientType type, int version) {
            // Evolution step(s)
            if (version >= 18) {
                // C is not listed at version 18, so a C client at 18 or above stays on the
                // Protocol17 format. JAVA, DOTNET and JAVASCRIPT_BROWSER move to Protocol18 from
                // version 18.
                switch (type) {
                    case JAVASCRIPT_BROWSER:
                    case JAVA:
                    case DOTNET:
                        return cachedSerialisers18(context);
                    default:
                        break;
                }
            }
    
            // Evolution step(s)
            if (version >= 17) {
                // Version 17 is the first step that includes C. A C client at 17 gets the same
                // pair as the other three types.
                switch (type) {
                    case JAVASCRIPT_BROWSER:
                    case JAVA:
                    case DOTNET:
                    case C:
                        return cachedSerialisers17(context);
                    default:
                        break;
                }
            }
    
            // Terminal step(s)
            if (version >= 4) {
                // Below version 17, the four listed types share the Protocol4 format. For example,
                // JAVA at 16 or C at 5 gets this pair.
                switch (type) {
                    case JAVASCRIPT_BROWSER:
                    case JAVA:
                    case DOTNET:
                    case C:
                        return cachedSerialisers4(context);
                    default:
                        break;
                }
            }
    
            // Reached for PYTHON or any other unlisted type at any version, and for every type
            // below version 4.
            return null;
        }
    }

    /**
     * The request and response types and serialiser classes are the same as in
     * ServiceDefinition60; only the id and the name differ.
     */
    private static final class ServiceDefinition58 extends
        ServiceDefinitionImpl<SecurityCommandScript,
            ErrorReportList> {
    
        // Cached pair of client serialisers for this service
        private volatile Pair<Serialiser<SecurityCommandScript>, Serialiser<ErrorReportList>> cachedSerialisers;
    
        private Pair<Serialiser<SecurityCommandScript>, Serialiser<ErrorReportList>> cachedSerialisers(
            SerialisationContext context) {
            Pair<Serialiser<SecurityCommandScript>, Serialiser<ErrorReportList>> localCache = cachedSerialisers;
            if(localCache != null) {
                return localCache;
            }
            localCache = Pair.<Serialiser<SecurityCommandScript>, Serialiser<ErrorReportList>>of(   context.getInstance(SecurityCommandScriptSerialiser.class), context.getInstance(ErrorReportListSerialiser.class));
            cachedSerialisers = localCache;
            return localCache;
        }
    
        /**
         * Constructor initialises the id and name.
         */
        ServiceDefinition58() {
            super(58, "UPDATE_SYSTEM_AUTHENTICATION",  null );
        }
    
        @Override
        public Pair<Serialiser<SecurityCommandScript>, Serialiser<ErrorReportList>> serialisersFor(SerialisationContext context, ClientType type, int version) {
            // Terminal step(s)
            if (version >= 4) {
                // Only the four listed client types are served, from version 4. There is one
                // format for all versions, so newer clients get the same pair as version 4
                // clients.
                switch (type) {
                    case JAVASCRIPT_BROWSER:
                    case JAVA:
                    case DOTNET:
                    case C:
                        return cachedSerialisers(context);
                    default:
                        break;
                }
            }
    
            return null;
        }
    }

    /**
     * The request carries no value, so every pair here uses NullSerialiser for the request. Only
     * the security configuration serialiser changes with the version.
     */
    private static final class ServiceDefinition59 extends
        ServiceDefinitionImpl<Void,
            SecurityControl.SecurityConfiguration> {
    
        // Cached pair of client serialisers for this service
        private volatile Pair<Serialiser<Void>, Serialiser<SecurityControl.SecurityConfiguration>> cachedSerialisers9;
        /**
         * Each configuration format has its own lazily filled pair, so a client on one version
         * never causes another version's serialiser to be built.
         */
        private volatile Pair<Serialiser<Void>, Serialiser<SecurityControl.SecurityConfiguration>> cachedSerialisers14;
        private volatile Pair<Serialiser<Void>, Serialiser<SecurityControl.SecurityConfiguration>> cachedSerialisers16;
        private volatile Pair<Serialiser<Void>, Serialiser<SecurityControl.SecurityConfiguration>> cachedSerialisers17;
        private volatile Pair<Serialiser<Void>, Serialiser<SecurityControl.SecurityConfiguration>> cachedSerialisers18;
    
        private Pair<Serialiser<Void>, Serialiser<SecurityControl.SecurityConfiguration>> cachedSerialisers9(
            SerialisationContext context) {
            Pair<Serialiser<Void>, Serialiser<SecurityControl.SecurityConfiguration>> localCache = cachedSerialisers9;
            if(localCache != null) {
                return localCache;
            }
            localCache = Pair.<Serialiser<Void>, Serialiser<SecurityControl.SecurityConfiguration>>of(   context.getInstance(NullSerialiser.class), context.getInstance(Protocol9SecurityConfigurationSerialiser.class));
            cachedSerialisers9 = localCache;
            return localCache;
        }
    
        private Pair<Serialiser<Void>, Serialiser<SecurityControl.SecurityConfiguration>> cachedSerialisers14(
            SerialisationContext context) {
            Pair<Serialiser<Void>, Serialiser<SecurityControl.SecurityConfiguration>> localCache = cachedSerialisers14;
            if(localCache != null) {
                return localCache;
            }
            localCache = Pair.<Serialiser<Void>, Serialiser<SecurityControl.SecurityConfiguration>>of(   context.getInstance(NullSerialiser.class), context.getInstance(Protocol14SecurityConfigurationSerialiser.class));
            cachedSerialisers14 = localCache;
            return localCache;
        }
    
        private Pair<Serialiser<Void>, Serialiser<SecurityControl.SecurityConfiguration>> cachedSerialisers16(
            SerialisationContext context) {
            Pair<Serialiser<Void>, Serialiser<SecurityControl.SecurityConfiguration>> localCache = cachedSerialisers16;
            if(localCache != null) {
                return localCache;
            }
            localCache = Pair.<Serialiser<Void>, Serialiser<SecurityControl.SecurityConfiguration>>of(   context.getInstance(NullSerialiser.class), context.getInstance(Protocol16SecurityConfigurationSerialiser.class));
            cachedSerialisers16 = localCache;
            return localCache;
        }
    
        private Pair<Serialiser<Void>, Serialiser<SecurityControl.SecurityConfiguration>> cachedSerialisers17(
            SerialisationContext context) {
            Pair<Serialiser<Void>, Serialiser<SecurityControl.SecurityConfiguration>> localCache = cachedSerialisers17;
            if(localCache != null) {
                return localCache;
            }
            localCache = Pair.<Serialiser<Void>, Serialiser<SecurityControl.SecurityConfiguration>>of(   context.getInstance(NullSerialiser.class), context.getInstance(Protocol17SecurityConfigurationSerialiser.class));
            cachedSerialisers17 = localCache;
            return localCache;
        }
    
        private Pair<Serialiser<Void>, Serialiser<SecurityControl.SecurityConfiguration>> cachedSerialisers18(
            SerialisationContext context) {
            Pair<Serialiser<Void>, Serialiser<SecurityControl.SecurityConfiguration>> localCache = cachedSerialisers18;
            if(localCache != null) {
                return localCache;
            }
            localCache = Pair.<Serialiser<Void>, Serialiser<SecurityControl.SecurityConfiguration>>of(   context.getInstance(NullSerialiser.class), context.getInstance(Protocol18SecurityConfigurationSerialiser.class));
            cachedSerialisers18 = localCache;
            return localCache;
        }
    
        /**
         * Constructor initialises the id and name.
         */
        ServiceDefinition59() {
            super(59, "GET_SECURITY",  null );
        }
    
        @Override
        public Pair<Serialiser<Void>, Serialiser<SecurityControl.SecurityConfiguration>> serialisersFor(SerialisationContext context, ClientType type, int version) {
            // Evolution step(s)
            if (version >= 18) {
                // Steps are tested from the newest protocol version down, and the first match
                // wins. A new format must go above the older steps, or those steps would catch its
                // clients first. JAVASCRIPT_BROWSER is missing from the version 14 step, so a
                // browser client at version 14 or 15 falls through to the version 12 step and gets
                // the Protocol9 format.
                switch (type) {
                    case JAVASCRIPT_BROWSER:
                    case JAVA:
                    case DOTNET:
                    case C:
                        return cachedSerialisers18(context);
                    default:
                        break;
                }
            }
    
            // Evolution step(s)
            if (version >= 17) {
                switch (type) {
                    case JAVASCRIPT_BROWSER:
                    case JAVA:
                    case DOTNET:
                    case C:
                        return cachedSerialisers17(context);
                    default:
                        break;
                }
            }
    
            // Evolution step(s)
            if (version >= 16) {
                switch (type) {
                    case JAVASCRIPT_BROWSER:
                    case JAVA:
                    case DOTNET:
                    case C:
                        return cachedSerialisers16(context);
                    default:
                        break;
                }
            }
    
            // Evolution step(s)
            if (version >= 14) {
                // For example, JAVA at 15 gets the Protocol14 pair and JAVA at 13 gets the
                // Protocol9 pair. JAVA at 12 matches no step, because the 12, 11 and 9 steps each
                // admit only JAVASCRIPT_BROWSER, DOTNET or C.
                switch (type) {
                    case JAVA:
                    case DOTNET:
                    case C:
                        return cachedSerialisers14(context);
                    default:
                        break;
                }
            }
    
            // Evolution step(s)
            if (version >= 13) {
                // Each of the lower steps admits a single client type, so the oldest version with
                // any format differs by client: JAVA 13, JAVASCRIPT_BROWSER 12, DOTNET 11, C 9.
                // All of them get the Protocol9 format.
                if (type == ClientType.JAVA) {
                    return cachedSerialisers9(context);
                }
            }
    
            // Evolution step(s)
            if (version >= 12) {
                if (type == ClientType.JAVASCRIPT_BROWSER) {
                    return cachedSerialisers9(context);
                }
            }
    
            // Evolution step(s)
            if (version >= 11) {
                if (type == ClientType.DOTNET) {
                    return cachedSerialisers9(context);
                }
            }
    
            // Terminal step(s)
            if (version >= 9) {
                if (type == ClientType.C) {
                    return cachedSerialisers9(context);
                }
            }
    
            // Null means the service has no serialisers for this client type and version. Examples
            // are PYTHON at any version, DOTNET below 11, or C below 9.
            return null;
        }
    }

    /**
     * Takes a SecurityCommandScript and answers with an ErrorReportList. Its serialiser pair
     * matches ServiceDefinition58.
     */
    private static final class ServiceDefinition60 extends
        ServiceDefinitionImpl<SecurityCommandScript,
            ErrorReportList> {
    
        // Cached pair of client serialisers for this service
        private volatile Pair<Serialiser<SecurityCommandScript>, Serialiser<ErrorReportList>> cachedSerialisers;
    
        private Pair<Serialiser<SecurityCommandScript>, Serialiser<ErrorReportList>> cachedSerialisers(
            SerialisationContext context) {
            Pair<Serialiser<SecurityCommandScript>, Serialiser<ErrorReportList>> localCache = cachedSerialisers;
            if(localCache != null) {
                return localCache;
            }
            localCache = Pair.<Serialiser<SecurityCommandScript>, Serialiser<ErrorReportList>>of(   context.getInstance(SecurityCommandScriptSerialiser.class), context.getInstance(ErrorReportListSerialiser.class));
            cachedSerialisers = localCache;
            return localCache;
        }
    
        /**
         * Constructor initialises the id and name.
         */
        ServiceDefinition60() {
            super(60, "UPDATE_SECURITY",  null );
        }
    
        @Override
        public Pair<Serialiser<SecurityCommandScript>, Serialiser<ErrorReportList>> serialisersFor(SerialisationContext context, ClientType type, int version) {
            // Terminal step(s)
            if (version >= 4) {
                // Same gate as ServiceDefinition58. PYTHON and any other unlisted type fall
                // through to null.
                switch (type) {
                    case JAVASCRIPT_BROWSER:
                    case JAVA:
                    case DOTNET:
                    case C:
                        return cachedSerialisers(context);
                    default:
                        break;
                }
            }
    
            return null;
        }
    }

    /**
     * The request is MessageReceiverControlRegistrationRequest and the response is Void,
     * serialised through NullSerialiser.
     */
    private static final class ServiceDefinition63 extends
        ServiceDefinitionImpl<MessageReceiverControlRegistrationRequest,
            Void> {
    
        // Cached pair of client serialisers for this service
        private volatile Pair<Serialiser<MessageReceiverControlRegistrationRequest>, Serialiser<Void>> cachedSerialisers;
    
        private Pair<Serialiser<MessageReceiverControlRegistrationRequest>, Serialiser<Void>> cachedSerialisers(
            SerialisationContext context) {
            Pair<Serialiser<MessageReceiverControlRegistrationRequest>, Serialiser<Void>> localCache = cachedSerialisers;
            if(localCache != null) {
                return localCache;
            }
            localCache = Pair.<Serialiser<MessageReceiverControlRegistrationRequest>, Serialiser<Void>>of(   context.getInstance(MessageReceiverControlRegistrationRequestSerialiser.class), context.getInstance(NullSerialiser.class));
            cachedSerialisers = localCache;
            return localCache;
        }
    
        /**
         * Constructor initialises the id and name.
         */
        ServiceDefinition63() {
            super(63, "MESSAGE_RECEIVER_CONTROL_REGISTRATION",  "6.2" );
        }
    
        /**
         * Every client type except PYTHON from version 4. Void responses use NullSerialiser.
         */
        @Override
        public Pair<Serialiser<MessageReceiverControlRegistrationRequest>, Serialiser<Void>> serialisersFor(SerialisationContext context, ClientType type, int version) {
            // Terminal step(s)
            if (version >= 4 && type != ClientType.PYTHON) {
                return cachedSerialisers(context);
            }
            return null;
        }
    }

    /**
     * Takes MessageReceiverControlRegistrationParameters and returns Void. It follows the same
     * caching and version rules as ServiceDefinition63.
     */
    private static final class ServiceDefinition64 extends
        ServiceDefinitionImpl<MessageReceiverControlRegistrationParameters,
            Void> {
    
        // Cached pair of client serialisers for this service
        private volatile Pair<Serialiser<MessageReceiverControlRegistrationParameters>, Serialiser<Void>> cachedSerialisers;
    
        private Pair<Serialiser<MessageReceiverControlRegistrationParameters>, Serialiser<Void>> cachedSerialisers(
            SerialisationContext context) {
            Pair<Serialiser<MessageReceiverControlRegistrationParameters>, Serialiser<Void>> localCache = cachedSerialisers;
            if(localCache != null) {
                return localCache;
            }
            localCache = Pair.<Serialiser<MessageReceiverControlRegistrationParameters>, Serialiser<Void>>of(   context.getInstance(MessageReceiverControlRegistrationParametersSerialiser.class), context.getInstance(NullSerialiser.class));
            cachedSerialisers = localCache;
            return localCache;
        }
    
        /**
         * Constructor initialises the id and name.
         */
        ServiceDefinition64() {
            super(64, "MESSAGE_RECEIVER_CONTROL_DEREGISTRATION",  "6.2" );
        }
    
        /**
         * Same gate as ServiceDefinition63, with MessageReceiverControlRegistrationParameters as
         * the request type.
         */
        @Override
        public Pair<Serialiser<MessageReceiverControlRegistrationParameters>, Serialiser<Void>> serialisersFor(SerialisationContext context, ClientType type, int version) {
            // Terminal step(s)
            if (version >= 4 && type != ClientType.PYTHON) {
                return cachedSerialisers(context);
            }
            return null;
        }
    }

    /**
     * The request pairs a session filter with a topic selector, and the response is a
     * CountOrParserErrors. One cached pair serves all clients.
     */
    private static final class ServiceDefinition65 extends
        ServiceDefinitionImpl<SessionFilterAndTopicSelector,
            CountOrParserErrors> {
    
        // Cached pair of client serialisers for this service
        private volatile Pair<Serialiser<SessionFilterAndTopicSelector>, Serialiser<CountOrParserErrors>> cachedSerialisers;
    
        private Pair<Serialiser<SessionFilterAndTopicSelector>, Serialiser<CountOrParserErrors>> cachedSerialisers(
            SerialisationContext context) {
            Pair<Serialiser<SessionFilterAndTopicSelector>, Serialiser<CountOrParserErrors>> localCache = cachedSerialisers;
            if(localCache != null) {
                return localCache;
            }
            localCache = Pair.<Serialiser<SessionFilterAndTopicSelector>, Serialiser<CountOrParserErrors>>of(   context.getInstance(SessionFilterAndTopicSelectorSerialiser.class), context.getInstance(CountOrParserErrorsSerialiser2.class));
            cachedSerialisers = localCache;
            return localCache;
        }
    
        /**
         * Constructor initialises the id and name.
         */
        ServiceDefinition65() {
            super(65, "FILTER_SUBSCRIBE",  null );
        }
    
        /**
         * Every client type except PYTHON from version 4. The response uses
         * CountOrParserErrorsSerialiser2 at every version that is served.
         */
        @Override
        public Pair<Serialiser<SessionFilterAndTopicSelector>, Serialiser<CountOrParserErrors>> serialisersFor(SerialisationContext context, ClientType type, int version) {
            // Terminal step(s)
            if (version >= 4 && type != ClientType.PYTHON) {
                return cachedSerialisers(context);
            }
            return null;
        }
    }
}
