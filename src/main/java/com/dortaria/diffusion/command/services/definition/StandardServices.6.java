package com.dortaria.diffusion.command.services.definition;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.session.impl.SessionLockAcquisition;
import com.dortaria.diffusion.client.session.impl.SessionLockAcquisitionSerialiser;
import com.dortaria.diffusion.client.session.impl.SessionLockRequest;
import com.dortaria.diffusion.client.session.impl.SessionLockRequestCancellation;
import com.dortaria.diffusion.client.session.impl.SessionLockRequestCancellationSerialiser;
import com.dortaria.diffusion.client.session.impl.SessionLockRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticatorRequest;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticatorRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticatorResponse;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticatorResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.client.ChangeAuthorisationRolesFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.ChangeAuthorisationRolesFilterRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.ChangeAuthorisationRolesRequest;
import com.dortaria.diffusion.command.commands.control.client.ChangeAuthorisationRolesRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrorsSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.AddTopicResultSerialiser;
import com.dortaria.diffusion.command.commands.fetch.FetchQuery;
import com.dortaria.diffusion.command.commands.fetch.FetchQueryResult;
import com.dortaria.diffusion.command.commands.fetch.FetchQueryResultSerialiser;
import com.dortaria.diffusion.command.commands.fetch.Protocol15FetchQuerySerialiser;
import com.dortaria.diffusion.command.commands.fetch.Protocol16FetchQuerySerialiser;
import com.dortaria.diffusion.command.commands.fetch.Protocol17FetchQuerySerialiser;
import com.dortaria.diffusion.command.commands.fetch.Protocol18FetchQuerySerialiser;
import com.dortaria.diffusion.command.services.ServiceDefinitionRegistry;
import com.dortaria.diffusion.control.registration.AuthenticatorRegistrationParameters;
import com.dortaria.diffusion.control.registration.AuthenticatorRegistrationParametersSerialiser;
import com.dortaria.diffusion.control.registration.AuthenticatorRegistrationRequest;
import com.dortaria.diffusion.control.registration.AuthenticatorRegistrationRequestSerialiser;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.common.BooleanSerialiser;
import com.dortaria.diffusion.io.serialisation.common.NullSerialiser;
import com.dortaria.diffusion.topics.update.conditional.AddAndSetTopicRequest;
import com.dortaria.diffusion.topics.update.conditional.AddAndSetTopicRequestSerialiser;
import com.dortaria.diffusion.topics.update.conditional.SetTopicRequest;
import com.dortaria.diffusion.topics.update.conditional.SetTopicRequestSerialiser;
import com.dortaria.diffusion.utils.tuple.Pair;

/**
 * The standard service definitions
 */
public final class StandardServices implements ServiceDefinitionRegistry {

    // Session lock

    /**
     * Acquire a session lock
     */
    private static final class ServiceDefinition114
        extends ServiceDefinitionImpl<SessionLockRequest, SessionLockAcquisition> {
        /**
         * Filled on first use by serialisers0() and null until then. It is volatile so that a pair
         * written by one thread is seen whole by other threads.
         */
        private volatile Pair<Serialiser<SessionLockRequest>, Serialiser<SessionLockAcquisition>>
            serialisers0;

        private Pair<Serialiser<SessionLockRequest>, Serialiser<SessionLockAcquisition>> serialisers0(SerialisationContext context) {
            // The field is read once into a local so that the null check and the return see the
            // same value.
            Pair<Serialiser<SessionLockRequest>, Serialiser<SessionLockAcquisition>> result = serialisers0;
            if (result != null) {
                return result;
            }
            // There is no lock. Threads that arrive together before the cache is set may each
            // build a pair, and the last write stays. Each caller still gets a complete pair.
            return serialisers0 =
                Pair.of(
                    context.getInstance(SessionLockRequestSerialiser.class),
                    context.getInstance(SessionLockAcquisitionSerialiser.class));
        }

        /**
         * Returns null when this client type at this protocol does not support the service. The
         * minimum protocol depends on the type: IOS needs 16, DOTNET, JAVASCRIPT_BROWSER and C
         * need 15, and JAVA needs 14. For example, JAVA at 15 skips the first two branches and is
         * served by the protocol-14 branch, while IOS at 15 gets null.
         */
        @Override
        public Pair<Serialiser<SessionLockRequest>, Serialiser<SessionLockAcquisition>> serialisersFor(SerialisationContext context,
            ClientType type, int protocol) {
            if (protocol >= 16 && type == ClientType.IOS) {
                return serialisers0(context);
            }
            if (protocol >= 15) {
                switch (type) {
                    case DOTNET:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers0(context);
                    // The empty default lets unlisted types fall through to the next, lower
                    // protocol check.
                    default:
                }
            }
            if (protocol >= 14) {
                switch (type) {
                    case JAVA:
                        return serialisers0(context);
                    default:
                }
            }
            // Reached by PYTHON and any other unlisted type at every protocol, and by every type
            // below protocol 14.
            return null;
        }
    }

    /**
     * Lock request cancellation
     */
    private static final class ServiceDefinition115
        extends ServiceDefinitionImpl<SessionLockRequestCancellation, Void> {
        private volatile Pair<Serialiser<SessionLockRequestCancellation>, Serialiser<Void>>
            serialisers0;

        ServiceDefinition115() {
            super(115, "CANCEL_ACQUIRE_SESSION_LOCK", null);
        }

        private Pair<Serialiser<SessionLockRequestCancellation>, Serialiser<Void>> serialisers0(SerialisationContext context) {
            Pair<Serialiser<SessionLockRequestCancellation>, Serialiser<Void>> result = serialisers0;
            if (result != null) {
                return result;
            }
            return serialisers0 =
                Pair.of(
                    context.getInstance(SessionLockRequestCancellationSerialiser.class),
                    context.getInstance(NullSerialiser.class));
        }

        /**
         * Unlike acquiring and releasing a lock, JAVASCRIPT_BROWSER and C are not listed here, so
         * they get null at every protocol. IOS needs 16, DOTNET needs 15 and JAVA needs 14.
         */
        @Override
        public Pair<Serialiser<SessionLockRequestCancellation>, Serialiser<Void>> serialisersFor(SerialisationContext context,
            ClientType type, int protocol) {
            if (protocol >= 16 && type == ClientType.IOS) {
                return serialisers0(context);
            }
            if (protocol >= 15) {
                switch (type) {
                    case DOTNET:
                        return serialisers0(context);
                    default:
                }
            }
            if (protocol >= 14) {
                switch (type) {
                    case JAVA:
                        return serialisers0(context);
                    default:
                }
            }
            // Reached by JAVASCRIPT_BROWSER, C and PYTHON at every protocol, and by every type
            // below 14.
            return null;
        }
    }

    /**
     * Release lock
     */
    private static final class ServiceDefinition116
        extends ServiceDefinitionImpl<SessionLockAcquisition, Boolean> {
        private volatile Pair<Serialiser<SessionLockAcquisition>, Serialiser<Boolean>>
            serialisers0;

        ServiceDefinition116() {
            super(116, "RELEASE_SESSION_LOCK", null);
        }

        private Pair<Serialiser<SessionLockAcquisition>, Serialiser<Boolean>> serialisers0(SerialisationContext context) {
            Pair<Serialiser<SessionLockAcquisition>, Serialiser<Boolean>> result = serialisers0;
            if (result != null) {
                return result;
            }
            return serialisers0 =
                Pair.of(
                    context.getInstance(SessionLockAcquisitionSerialiser.class),
                    context.getInstance(BooleanSerialiser.class));
        }

        /**
         * Uses the same type and protocol rules as acquiring a session lock
         * (ServiceDefinition114).
         */
        @Override
        public Pair<Serialiser<SessionLockAcquisition>, Serialiser<Boolean>> serialisersFor(SerialisationContext context,
            ClientType type, int protocol) {
            if (protocol >= 16 && type == ClientType.IOS) {
                return serialisers0(context);
            }
            if (protocol >= 15) {
                switch (type) {
                    case DOTNET:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers0(context);
                    default:
                }
            }
            if (protocol >= 14) {
                switch (type) {
                    case JAVA:
                        return serialisers0(context);
                    default:
                }
            }
            return null;
        }
    }

    // Fetch queries

    /**
     * Fetch query
     */
    private static final class ServiceDefinition117
        extends ServiceDefinitionImpl<FetchQuery, FetchQueryResult> {
        // Protocol 16 serialisers
        private volatile Pair<Serialiser<FetchQuery>, Serialiser<FetchQueryResult>>
            serialisers0;
        // Protocol 17 serialisers
        private volatile Pair<Serialiser<FetchQuery>, Serialiser<FetchQueryResult>>
            serialisers1;
        // Protocol 18 serialisers
        private volatile Pair<Serialiser<FetchQuery>, Serialiser<FetchQueryResult>>
            serialisers2;
        // Protocol 15 serialisers
        private volatile Pair<Serialiser<FetchQuery>, Serialiser<FetchQueryResult>>
            serialisers3;

        ServiceDefinition117() {
            super(117, "FETCH_QUERY", null);
        }

        /**
         * All four pairs share FetchQueryResultSerialiser. Only the query serialiser differs by
         * protocol.
         */
        private Pair<Serialiser<FetchQuery>, Serialiser<FetchQueryResult>> serialisers0(SerialisationContext context) {
            Pair<Serialiser<FetchQuery>, Serialiser<FetchQueryResult>> result = serialisers0;
            if (result != null) {
                return result;
            }
            return serialisers0 =
                Pair.of(
                    context.getInstance(Protocol16FetchQuerySerialiser.class),
                    context.getInstance(FetchQueryResultSerialiser.class));
        }

        private Pair<Serialiser<FetchQuery>, Serialiser<FetchQueryResult>> serialisers1(SerialisationContext context) {
            Pair<Serialiser<FetchQuery>, Serialiser<FetchQueryResult>> result = serialisers1;
            if (result != null) {
                return result;
            }
            return serialisers1 =
                Pair.of(
                    context.getInstance(Protocol17FetchQuerySerialiser.class),
                    context.getInstance(FetchQueryResultSerialiser.class));
        }

        private Pair<Serialiser<FetchQuery>, Serialiser<FetchQueryResult>> serialisers2(SerialisationContext context) {
            Pair<Serialiser<FetchQuery>, Serialiser<FetchQueryResult>> result = serialisers2;
            if (result != null) {
                return result;
            }
            return serialisers2 =
                Pair.of(
                    context.getInstance(Protocol18FetchQuerySerialiser.class),
                    context.getInstance(FetchQueryResultSerialiser.class));
        }

        private Pair<Serialiser<FetchQuery>, Serialiser<FetchQueryResult>> serialisers3(SerialisationContext context) {
            Pair<Serialiser<FetchQuery>, Serialiser<FetchQueryResult>> result = serialisers3;
            if (result != null) {
                return result;
            }
            return serialisers3 =
                Pair.of(
                    context.getInstance(Protocol15FetchQuerySerialiser.class),
                    context.getInstance(FetchQueryResultSerialiser.class));
        }

        /**
         * The checks run from the newest protocol down, so the first matching branch picks the
         * newest query serialiser the client can take. Reordering them would hand a newer client
         * an older query format. PYTHON fails every check and gets null at any protocol.
         */
        @Override
        public Pair<Serialiser<FetchQuery>, Serialiser<FetchQueryResult>> serialisersFor(SerialisationContext context,
            ClientType type, int protocol) {
            // For example, JAVA at protocol 18 gets serialisers2 (Protocol18FetchQuerySerialiser),
            // and at 17 it gets serialisers1 (Protocol17FetchQuerySerialiser).
            if (protocol >= 18 && type != ClientType.PYTHON) {
                return serialisers2(context);
            }
            if (protocol >= 17 && type != ClientType.PYTHON) {
                return serialisers1(context);
            }
            // Only these four types get the protocol-16 query serialiser. Any other type except
            // PYTHON at protocol 16, such as IOS, falls through to the protocol-15 serialiser
            // below.
            if (protocol >= 16) {
                switch (type) {
                    case DOTNET:
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers0(context);
                    default:
                }
            }
            // Reached at protocol 15 by every type except PYTHON, and at protocol 16 by types not
            // listed above.
            if (protocol >= 15 && type != ClientType.PYTHON) {
                return serialisers3(context);
            }
            // Reached by PYTHON at every protocol and by every type below 15.
            return null;
        }
    }

    // Conditional topic updates

    /**
     * Set topic
     */
    private static final class ServiceDefinition118
        extends ServiceDefinitionImpl<SetTopicRequest, Void> {
        private volatile Pair<Serialiser<SetTopicRequest>, Serialiser<Void>>
            serialisers0;

        ServiceDefinition118() {
            super(118, "SET_TOPIC", null);
        }

        private Pair<Serialiser<SetTopicRequest>, Serialiser<Void>> serialisers0(SerialisationContext context) {
            Pair<Serialiser<SetTopicRequest>, Serialiser<Void>> result = serialisers0;
            if (result != null) {
                return result;
            }
            return serialisers0 =
                Pair.of(
                    context.getInstance(SetTopicRequestSerialiser.class),
                    context.getInstance(NullSerialiser.class));
        }

        /**
         * Here JAVA needs protocol 15, not 14 as for session locks, so protocol 14 returns null
         * for every type. IOS needs 16, and PYTHON is never served.
         */
        @Override
        public Pair<Serialiser<SetTopicRequest>, Serialiser<Void>> serialisersFor(SerialisationContext context,
            ClientType type, int protocol) {
            if (protocol >= 16 && type == ClientType.IOS) {
                return serialisers0(context);
            }
            if (protocol >= 15) {
                switch (type) {
                    case DOTNET:
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers0(context);
                    default:
                }
            }
            // Reached by PYTHON at every protocol, by IOS below 16 and by every type below 15.
            return null;
        }
    }

    // Authenticators

    /**
     * Register an authenticator
     */
    private static final class ServiceDefinition119
        extends ServiceDefinitionImpl<AuthenticatorRegistrationRequest, Void> {
        private volatile Pair<Serialiser<AuthenticatorRegistrationRequest>, Serialiser<Void>>
            serialisers0;

        ServiceDefinition119() {
            super(119, "AUTHENTICATOR_REGISTRATION", null);
        }

        private Pair<Serialiser<AuthenticatorRegistrationRequest>, Serialiser<Void>> serialisers0(SerialisationContext context) {
            Pair<Serialiser<AuthenticatorRegistrationRequest>, Serialiser<Void>> result = serialisers0;
            if (result != null) {
                return result;
            }
            return serialisers0 =
                Pair.of(
                    context.getInstance(AuthenticatorRegistrationRequestSerialiser.class),
                    context.getInstance(NullSerialiser.class));
        }

        /**
         * JAVASCRIPT_BROWSER needs protocol 16, while DOTNET, JAVA and C need 15. IOS and PYTHON
         * are not listed and always get null.
         */
        @Override
        public Pair<Serialiser<AuthenticatorRegistrationRequest>, Serialiser<Void>> serialisersFor(SerialisationContext context,
            ClientType type, int protocol) {
            if (protocol >= 16 && type == ClientType.JAVASCRIPT_BROWSER) {
                return serialisers0(context);
            }
            if (protocol >= 15) {
                switch (type) {
                    case DOTNET:
                    case JAVA:
                    case C:
                        return serialisers0(context);
                    default:
                }
            }
            // Reached by IOS and PYTHON at every protocol, by JAVASCRIPT_BROWSER at 15, and by
            // every type below 15.
            return null;
        }
    }

    /**
     * Call an authenticator
     */
    private static final class ServiceDefinition120
        extends ServiceDefinitionImpl<AuthenticatorRequest, AuthenticatorResponse> {
        private volatile Pair<Serialiser<AuthenticatorRequest>, Serialiser<AuthenticatorResponse>>
            serialisers0;

        ServiceDefinition120() {
            super(120, "AUTHENTICATOR", null);
        }

        private Pair<Serialiser<AuthenticatorRequest>, Serialiser<AuthenticatorResponse>> serialisers0(SerialisationContext context) {
            Pair<Serialiser<AuthenticatorRequest>, Serialiser<AuthenticatorResponse>> result = serialisers0;
            if (result != null) {
                return result;
            }
            return serialisers0 =
                Pair.of(
                    context.getInstance(AuthenticatorRequestSerialiser.class),
                    context.getInstance(AuthenticatorResponseSerialiser.class));
        }

        /**
         * Uses the same type and protocol rules as authenticator registration
         * (ServiceDefinition119): JAVASCRIPT_BROWSER from 16, and DOTNET, JAVA and C from 15.
         */
        @Override
        public Pair<Serialiser<AuthenticatorRequest>, Serialiser<AuthenticatorResponse>> serialisersFor(SerialisationContext context,
            ClientType type, int protocol) {
            if (protocol >= 16 && type == ClientType.JAVASCRIPT_BROWSER) {
                return serialisers0(context);
            }
            if (protocol >= 15) {
                switch (type) {
                    case DOTNET:
                    case JAVA:
                    case C:
                        return serialisers0(context);
                    default:
                }
            }
            return null;
        }
    }

    /**
     * Deregister an authenticator
     */
    private static final class ServiceDefinition121
        extends ServiceDefinitionImpl<AuthenticatorRegistrationParameters, Void> {
        private volatile Pair<Serialiser<AuthenticatorRegistrationParameters>, Serialiser<Void>>
            serialisers0;

        ServiceDefinition121() {
            super(121, "AUTHENTICATOR_DEREGISTRATION", null);
        }

        private Pair<Serialiser<AuthenticatorRegistrationParameters>, Serialiser<Void>> serialisers0(SerialisationContext context) {
            Pair<Serialiser<AuthenticatorRegistrationParameters>, Serialiser<Void>> result = serialisers0;
            if (result != null) {
                return result;
            }
            return serialisers0 =
                Pair.of(
                    context.getInstance(AuthenticatorRegistrationParametersSerialiser.class),
                    context.getInstance(NullSerialiser.class));
        }

        /**
         * Uses the same type and protocol rules as authenticator registration: JAVASCRIPT_BROWSER
         * from 16, DOTNET, JAVA and C from 15, and never IOS or PYTHON.
         */
        @Override
        public Pair<Serialiser<AuthenticatorRegistrationParameters>, Serialiser<Void>> serialisersFor(SerialisationContext context,
            ClientType type, int protocol) {
            if (protocol >= 16 && type == ClientType.JAVASCRIPT_BROWSER) {
                return serialisers0(context);
            }
            if (protocol >= 15) {
                switch (type) {
                    case DOTNET:
                    case JAVA:
                    case C:
                        return serialisers0(context);
                    default:
                }
            }
            return null;
        }
    }

    // More conditional topic updates

    /**
     * Add and set topic
     */
    private static final class ServiceDefinition122
        extends ServiceDefinitionImpl<AddAndSetTopicRequest, TopicControl.AddTopicResult> {
        private volatile Pair<Serialiser<AddAndSetTopicRequest>, Serialiser<TopicControl.AddTopicResult>>
            serialisers0;

        ServiceDefinition122() {
            super(122, "ADD_AND_SET_TOPIC", null);
        }

        private Pair<Serialiser<AddAndSetTopicRequest>, Serialiser<TopicControl.AddTopicResult>> serialisers0(SerialisationContext context) {
            Pair<Serialiser<AddAndSetTopicRequest>, Serialiser<TopicControl.AddTopicResult>> result = serialisers0;
            if (result != null) {
                return result;
            }
            return serialisers0 =
                Pair.of(
                    context.getInstance(AddAndSetTopicRequestSerialiser.class),
                    context.getInstance(AddTopicResultSerialiser.class));
        }

        /**
         * This is the only service in this class open to PYTHON, and only from protocol 20. PYTHON
         * below 20 fails every check and gets null. The other types follow the set-topic rules
         * (ServiceDefinition118).
         */
        @Override
        public Pair<Serialiser<AddAndSetTopicRequest>, Serialiser<TopicControl.AddTopicResult>> serialisersFor(SerialisationContext context,
            ClientType type, int protocol) {
            // The PYTHON check comes first but is independent of the others, since every later
            // branch excludes PYTHON by type.
            if (protocol >= 20 && type == ClientType.PYTHON) {
                return serialisers0(context);
            }
            if (protocol >= 16 && type == ClientType.IOS) {
                return serialisers0(context);
            }
            if (protocol >= 15) {
                switch (type) {
                    case DOTNET:
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialisers0(context);
                    default:
                }
            }
            // Reached by PYTHON below 20, by IOS below 16, and by every other type below 15.
            return null;
        }
    }

    // Authorisation roles

    /**
     * Change authorisation roles
     */
    private static final class ServiceDefinition123
        extends ServiceDefinitionImpl<ChangeAuthorisationRolesRequest, Void> {
        private volatile Pair<Serialiser<ChangeAuthorisationRolesRequest>, Serialiser<Void>>
            serialisers0;

        ServiceDefinition123() {
            super(123, "CHANGE_AUTHORISATION_ROLES", null);
        }

        private Pair<Serialiser<ChangeAuthorisationRolesRequest>, Serialiser<Void>> serialisers0(SerialisationContext context) {
            Pair<Serialiser<ChangeAuthorisationRolesRequest>, Serialiser<Void>> result = serialisers0;
            if (result != null) {
                return result;
            }
            return serialisers0 =
                Pair.of(
                    context.getInstance(ChangeAuthorisationRolesRequestSerialiser.class),
                    context.getInstance(NullSerialiser.class));
        }

        /**
         * JAVASCRIPT_BROWSER needs protocol 16, while DOTNET, JAVA and C need 15. IOS and PYTHON
         * are not listed and always get null.
         */
        @Override
        public Pair<Serialiser<ChangeAuthorisationRolesRequest>, Serialiser<Void>> serialisersFor(SerialisationContext context,
            ClientType type, int protocol) {
            if (protocol >= 16 && type == ClientType.JAVASCRIPT_BROWSER) {
                return serialisers0(context);
            }
            if (protocol >= 15) {
                switch (type) {
                    case DOTNET:
                    case JAVA:
                    case C:
                        return serialisers0(context);
                    default:
                }
            }
            return null;
        }
    }

    /**
     * Change authorisation roles filter
     */
    private static final class ServiceDefinition124
        extends ServiceDefinitionImpl<ChangeAuthorisationRolesFilterRequest, CountOrParserErrors> {
        private volatile Pair<Serialiser<ChangeAuthorisationRolesFilterRequest>, Serialiser<CountOrParserErrors>>
            serialisers0;

        ServiceDefinition124() {
            super(124, "CHANGE_AUTHORISATION_ROLES_FILTER", null);
        }

        private Pair<Serialiser<ChangeAuthorisationRolesFilterRequest>, Serialiser<CountOrParserErrors>> serialisers0(SerialisationContext context) {
            Pair<Serialiser<ChangeAuthorisationRolesFilterRequest>, Serialiser<CountOrParserErrors>> result = serialisers0;
            if (result != null) {
                return result;
            }
            return serialisers0 =
                Pair.of(
                    context.getInstance(ChangeAuthorisationRolesFilterRequestSerialiser.class),
                    context.getInstance(CountOrParserErrorsSerialiser.class));
        }

        /**
         * Uses the same type and protocol rules as changing authorisation roles
         * (ServiceDefinition123).
         */
        @Override
        public Pair<Serialiser<ChangeAuthorisationRolesFilterRequest>, Serialiser<CountOrParserErrors>> serialisersFor(SerialisationContext context,
            ClientType type, int protocol) {
            if (protocol >= 16 && type == ClientType.JAVASCRIPT_BROWSER) {
                return serialisers0(context);
            }
            if (protocol >= 15) {
                switch (type) {
                    case DOTNET:
                    case JAVA:
                    case C:
                        return serialisers0(context);
                    default:
                }
            }
            return null;
        }
    }

}
