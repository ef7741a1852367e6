package com.dortaria.diffusion.command.services.definition;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.session.impl.SessionLockAcquisition;
import com.dortaria.diffusion.client.session.impl.SessionLockRequest;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrorsSerialiser;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrorsSerialiser2;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientFilterSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientFilterSendRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.NullCountOrParserSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesFilterRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesRequest;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesResult;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesResultSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.AddTopicResultSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.Protocol12TopicAddRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.Protocol14TopicAddRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.TopicAddRequest;
import com.dortaria.diffusion.command.commands.routing.ForwardedCommandRequest;
import com.dortaria.diffusion.command.commands.routing.ForwardedCommandRequestSerialiser;
import com.dortaria.diffusion.command.commands.routing.IBytesSerialiser;
import com.dortaria.diffusion.command.commands.routing.OwnedTopicRemovalServiceResult;
import com.dortaria.diffusion.command.commands.routing.OwnedTopicRemovalServiceResultSerialiser;
import com.dortaria.diffusion.command.commands.routing.RemoveOwnedTopicsRequest;
import com.dortaria.diffusion.command.commands.routing.RemoveOwnedTopicsRequestSerialiser;
import com.dortaria.diffusion.command.services.ServiceDefinitionRegistry;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationParametersSerialiser;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationRequest;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationRequestSerialiser;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.common.NullSerialiser;
import com.dortaria.diffusion.timeseries.update.TimeSeriesAppendRequest;
import com.dortaria.diffusion.timeseries.update.TimeSeriesAppendRequestSerialiser;
import com.dortaria.diffusion.timeseries.update.TimeSeriesEditRequest;
import com.dortaria.diffusion.timeseries.update.TimeSeriesEditRequestSerialiser;
import com.dortaria.diffusion.timeseries.update.TimeSeriesUpdateResponseSerialiser;
import com.dortaria.diffusion.utils.tuple.Pair;

/**
 * Registry of service definitions. Each nested class picks the request and response serialisers a
 * client may use for one service, based on client type and protocol version, and returns null when
 * that client is not offered the service.
 */
public final class StandardServices implements ServiceDefinitionRegistry {

    /**
     * Offered to every client type except Python, from protocol 12.
     */
    private static final class ServiceDefinition96 extends
            ServiceDefinitionImpl<ForwardedCommandRequest, IBytes> {

        /**
         * {@inheritDoc}
         */
        @Override
        public Pair<Serialiser<ForwardedCommandRequest>, Serialiser<IBytes>> serialisersFor(final SerialisationContext serialisers,
                final ClientType type, final int protocol) {
            // Python is excluded at every protocol version, so a Python client always gets null
            // here.
            if (protocol >= 12 && type != ClientType.PYTHON) {
                return serialisers0(serialisers);
            } else {
                // Null means this client type and protocol version are not offered the service.
                return null;
            }
        }

        /**
         * Cached pair, built on first use. The field is volatile so a thread that reads a non-null
         * value sees a fully built Pair.
         */
        private volatile Pair<Serialiser<ForwardedCommandRequest>, Serialiser<IBytes>> serialisers0;

        /**
         * Builds the pair lazily without a lock. Two threads may both find the field null, build a
         * pair each, and the last write wins. Each caller still returns a complete Pair it built
         * or read.
         */
        private Pair<Serialiser<ForwardedCommandRequest>, Serialiser<IBytes>> serialisers0(final SerialisationContext serialisers) {
            // Reads the volatile field once into a local and returns the local, so the field is
            // not read a second time.
            Pair<Serialiser<ForwardedCommandRequest>, Serialiser<IBytes>> returnValue = serialisers0;

            if (returnValue == null) {
                serialisers0 = returnValue = Pair.of(
                        serialisers.getInstance(ForwardedCommandRequestSerialiser.class),
                        serialisers.getInstance(IBytesSerialiser.class)
                );
            }

            return returnValue;
        }
    }

    private static final class ServiceDefinition97 extends
            ServiceDefinitionImpl<MessageReceiverControlRegistrationRequest, Void> {

        ServiceDefinition97() {
            super(97, "MESSAGING_RECEIVER_CONTROL_REGISTRATION", null);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Pair<Serialiser<MessageReceiverControlRegistrationRequest>, Serialiser<Void>> serialisersFor(final SerialisationContext serialisers,
                final ClientType type, final int protocol) {
            // Each client type has its own minimum protocol: Python 19, C 15, .NET 13, and iOS,
            // Java and the browser 12. Any other combination falls through to null. For example, a
            // C client on protocol 14 passes the protocol 12 check, hits the default case and gets
            // null.
            if (protocol >= 19 && type == ClientType.PYTHON) {
                return serialisers0(serialisers);
            }
            if (protocol >= 15 && type == ClientType.C) {
                return serialisers0(serialisers);
            }
            if (protocol >= 13 && type == ClientType.DOTNET) {
                return serialisers0(serialisers);
            }
            // Only the three listed types qualify at 12. Types with a higher threshold above reach
            // this point only when below that threshold, and then fall to the default.
            if (protocol >= 12) {
                switch (type) {
                    case IOS:
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers0(serialisers);
                    default:
                        break;
                }
            }
            // Null here covers Python below 19, C below 15, .NET below 12 or 13 as set above, iOS,
            // Java and the browser below 12, and any client type not named in a branch.
            return null;
        }

        private volatile Pair<Serialiser<MessageReceiverControlRegistrationRequest>, Serialiser<Void>> serialisers0;

        private Pair<Serialiser<MessageReceiverControlRegistrationRequest>, Serialiser<Void>> serialisers0(final SerialisationContext serialisers) {
            Pair<Serialiser<MessageReceiverControlRegistrationRequest>, Serialiser<Void>> returnValue = serialisers0;

            if (returnValue == null) {
                serialisers0 = returnValue = Pair.of(
                        serialisers.getInstance(MessageReceiverControlRegistrationRequestSerialiser.class),
                        serialisers.getInstance(NullSerialiser.class)
                );
            }

            return returnValue;
        }
    }

    private static final class ServiceDefinition98 extends
            ServiceDefinitionImpl<MessageReceiverControlRegistrationParameters, Void> {

        ServiceDefinition98() {
            super(98, "MESSAGING_RECEIVER_CONTROL_DEREGISTRATION", null);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Pair<Serialiser<MessageReceiverControlRegistrationParameters>, Serialiser<Void>> serialisersFor(final SerialisationContext serialisers,
                final ClientType type, final int protocol) {
            // The minimums here are C 14, .NET 13, and iOS, Java and the browser 12. No Python
            // branch exists, so Python always gets null.
            if (protocol >= 14 && type == ClientType.C) {
                return serialisers0(serialisers);
            }
            if (protocol >= 13 && type == ClientType.DOTNET) {
                return serialisers0(serialisers);
            }
            if (protocol >= 12) {
                switch (type) {
                    case IOS:
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers0(serialisers);
                    default:
                        break;
                }
            }
            return null;
        }

        private volatile Pair<Serialiser<MessageReceiverControlRegistrationParameters>, Serialiser<Void>> serialisers0;

        private Pair<Serialiser<MessageReceiverControlRegistrationParameters>, Serialiser<Void>> serialisers0(final SerialisationContext serialisers) {
            Pair<Serialiser<MessageReceiverControlRegistrationParameters>, Serialiser<Void>> returnValue = serialisers0;

            if (returnValue == null) {
                serialisers0 = returnValue = Pair.of(
                        serialisers.getInstance(MessageReceiverControlRegistrationParametersSerialiser.class),
                        serialisers.getInstance(NullSerialiser.class)
                );
            }

            return returnValue;
        }
    }

    private static final class ServiceDefinition99 extends
            ServiceDefinitionImpl<TimeSeriesAppendRequest, TimeSeries.EventMetadata> {

        ServiceDefinition99() {
            super(99, "TIME_SERIES_APPEND", null);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Pair<Serialiser<TimeSeriesAppendRequest>, Serialiser<TimeSeries.EventMetadata>> serialisersFor(final SerialisationContext serialisers,
                final ClientType type, final int protocol) {
            // Same gating as the other time series service: any client type except Python, from
            // protocol 12.
            if (protocol >= 12 && type != ClientType.PYTHON) {
                return serialisers0(serialisers);
            } else {
                return null;
            }
        }

        private volatile Pair<Serialiser<TimeSeriesAppendRequest>, Serialiser<TimeSeries.EventMetadata>> serialisers0;

        private Pair<Serialiser<TimeSeriesAppendRequest>, Serialiser<TimeSeries.EventMetadata>> serialisers0(final SerialisationContext serialisers) {
            Pair<Serialiser<TimeSeriesAppendRequest>, Serialiser<TimeSeries.EventMetadata>> returnValue = serialisers0;

            if (returnValue == null) {
                serialisers0 = returnValue = Pair.of(
                        serialisers.getInstance(TimeSeriesAppendRequestSerialiser.class),
                        serialisers.getInstance(TimeSeriesUpdateResponseSerialiser.class)
                );
            }

            return returnValue;
        }
    }

    private static final class ServiceDefinition100 extends
            ServiceDefinitionImpl<TimeSeriesEditRequest, TimeSeries.EventMetadata> {

        ServiceDefinition100() {
            super(100, "TIME_SERIES_EDIT", null);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Pair<Serialiser<TimeSeriesEditRequest>, Serialiser<TimeSeries.EventMetadata>> serialisersFor(final SerialisationContext serialisers,
                final ClientType type, final int protocol) {
            if (protocol >= 12 && type != ClientType.PYTHON) {
                return serialisers0(serialisers);
            } else {
                return null;
            }
        }

        private volatile Pair<Serialiser<TimeSeriesEditRequest>, Serialiser<TimeSeries.EventMetadata>> serialisers0;

        private Pair<Serialiser<TimeSeriesEditRequest>, Serialiser<TimeSeries.EventMetadata>> serialisers0(final SerialisationContext serialisers) {
            Pair<Serialiser<TimeSeriesEditRequest>, Serialiser<TimeSeries.EventMetadata>> returnValue = serialisers0;

            if (returnValue == null) {
                serialisers0 = returnValue = Pair.of(
                        serialisers.getInstance(TimeSeriesEditRequestSerialiser.class),
                        serialisers.getInstance(TimeSeriesUpdateResponseSerialiser.class)
                );
            }

            return returnValue;
        }
    }

    private static final class ServiceDefinition102 extends
            ServiceDefinitionImpl<MessagingClientFilterSendRequest, CountOrParserErrors> {

        ServiceDefinition102() {
            super(102, "MESSAGING_FILTER_SENDER", null);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Pair<Serialiser<MessagingClientFilterSendRequest>, Serialiser<CountOrParserErrors>> serialisersFor(final SerialisationContext serialisers,
                final ClientType type, final int protocol) {
            // The minimums are Python 19, C 15, iOS and .NET 13, and Java and the browser 12. An
            // iOS client on 12 gets null because iOS is only listed in the protocol 13 switch.
            if (protocol >= 19 && type == ClientType.PYTHON) {
                return serialisers0(serialisers);
            }
            if (protocol >= 15 && type == ClientType.C) {
                return serialisers0(serialisers);
            }
            if (protocol >= 13) {
                switch (type) {
                    case IOS:
                    case DOTNET:
                        return serialisers0(serialisers);
                    default:
                        break;
                }
            }
            if (protocol >= 12) {
                switch (type) {
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers0(serialisers);
                    default:
                        break;
                }
            }
            // Null covers Python below 19, C below 15, iOS and .NET below 13, Java and the browser
            // below 12, and any client type not named in a branch.
            return null;
        }

        private volatile Pair<Serialiser<MessagingClientFilterSendRequest>, Serialiser<CountOrParserErrors>> serialisers0;

        private Pair<Serialiser<MessagingClientFilterSendRequest>, Serialiser<CountOrParserErrors>> serialisers0(final SerialisationContext serialisers) {
            Pair<Serialiser<MessagingClientFilterSendRequest>, Serialiser<CountOrParserErrors>> returnValue = serialisers0;

            if (returnValue == null) {
                serialisers0 = returnValue = Pair.of(
                        serialisers.getInstance(MessagingClientFilterSendRequestSerialiser.class),
                        serialisers.getInstance(CountOrParserErrorsSerialiser2.class)
                );
            }

            return returnValue;
        }
    }

    private static final class ServiceDefinition105 extends
            ServiceDefinitionImpl<SetSessionPropertiesRequest, SetSessionPropertiesResult> {

        ServiceDefinition105() {
            super(105, "SET_SESSION_PROPERTIES", null);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Pair<Serialiser<SetSessionPropertiesRequest>, Serialiser<SetSessionPropertiesResult>> serialisersFor(final SerialisationContext serialisers,
                final ClientType type, final int protocol) {
            // The minimums are iOS 18, C 16, .NET and the browser 13, and Java 12. No Python
            // branch exists, so Python always gets null.
            if (protocol >= 18 && type == ClientType.IOS) {
                return serialisers0(serialisers);
            }
            if (protocol >= 16 && type == ClientType.C) {
                return serialisers0(serialisers);
            }
            if (protocol >= 13) {
                switch (type) {
                    case DOTNET:
                    case JAVASCRIPT_BROWSER:
                        return serialisers0(serialisers);
                    default:
                        break;
                }
            }
            if (protocol >= 12 && type == ClientType.JAVA) {
                return serialisers0(serialisers);
            }
            // Null covers every Python client, iOS below 18, C below 16, .NET and the browser
            // below 13, Java below 12, and any client type not named in a branch.
            return null;
        }

        private volatile Pair<Serialiser<SetSessionPropertiesRequest>, Serialiser<SetSessionPropertiesResult>> serialisers0;

        private Pair<Serialiser<SetSessionPropertiesRequest>, Serialiser<SetSessionPropertiesResult>> serialisers0(final SerialisationContext serialisers) {
            Pair<Serialiser<SetSessionPropertiesRequest>, Serialiser<SetSessionPropertiesResult>> returnValue = serialisers0;

            if (returnValue == null) {
                serialisers0 = returnValue = Pair.of(
                        serialisers.getInstance(SetSessionPropertiesRequestSerialiser.class),
                        serialisers.getInstance(SetSessionPropertiesResultSerialiser.class)
                );
            }

            return returnValue;
        }
    }

    private static final class ServiceDefinition106 extends
            ServiceDefinitionImpl<SetSessionPropertiesFilterRequest, CountOrParserErrors> {

        ServiceDefinition106() {
            super(106, "SET_SESSION_PROPERTIES_FILTER", null);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Pair<Serialiser<SetSessionPropertiesFilterRequest>, Serialiser<CountOrParserErrors>> serialisersFor(final SerialisationContext serialisers,
                final ClientType type, final int protocol) {
            // This check must stay ahead of the older branches. From 18, every non-Python client
            // gets the pair with CountOrParserErrorsSerialiser. Below 18, .NET and browser clients
            // from 13 and Java from 12 get the pair with NullCountOrParserSerialiser. If this
            // check moved below the protocol 13 switch, a .NET client on 18 would get the older
            // pair.
            if (protocol >= 18 && type != ClientType.PYTHON) {
                return serialisers0(serialisers);
            }
            // Below 18, C and iOS clients are not listed in either branch and get null.
            if (protocol >= 13) {
                switch (type) {
                    case DOTNET:
                    case JAVASCRIPT_BROWSER:
                        return serialisers1(serialisers);
                    default:
                        break;
                }
            }
            if (protocol >= 12 && type == ClientType.JAVA) {
                return serialisers1(serialisers);
            }
            // Null covers every Python client, C and iOS below 18, .NET and the browser below 13,
            // Java below 12, and any client type not named in a branch.
            return null;
        }

        /**
         * Pair for protocol 18 and above.
         */
        private volatile Pair<Serialiser<SetSessionPropertiesFilterRequest>, Serialiser<CountOrParserErrors>> serialisers0;

        /**
         * Pair for the older protocols, using NullCountOrParserSerialiser as the response
         * serialiser. It is cached separately so both pairs can be in use at once for clients on
         * different versions.
         */
        private volatile Pair<Serialiser<SetSessionPropertiesFilterRequest>, Serialiser<CountOrParserErrors>> serialisers1;

        private Pair<Serialiser<SetSessionPropertiesFilterRequest>, Serialiser<CountOrParserErrors>> serialisers0(final SerialisationContext serialisers) {
            Pair<Serialiser<SetSessionPropertiesFilterRequest>, Serialiser<CountOrParserErrors>> returnValue = serialisers0;

            if (returnValue == null) {
                serialisers0 = returnValue = Pair.of(
                        serialisers.getInstance(SetSessionPropertiesFilterRequestSerialiser.class),
                        serialisers.getInstance(CountOrParserErrorsSerialiser.class)
                );
            }

            return returnValue;
        }

        private Pair<Serialiser<SetSessionPropertiesFilterRequest>, Serialiser<CountOrParserErrors>> serialisers1(final SerialisationContext serialisers) {
            Pair<Serialiser<SetSessionPropertiesFilterRequest>, Serialiser<CountOrParserErrors>> returnValue = serialisers1;

            if (returnValue == null) {
                serialisers1 = returnValue = Pair.of(
                        serialisers.getInstance(SetSessionPropertiesFilterRequestSerialiser.class),
                        serialisers.getInstance(NullCountOrParserSerialiser.class)
                );
            }

            return returnValue;
        }
    }

    private static final class ServiceDefinition110 extends
            ServiceDefinitionImpl<RemoveOwnedTopicsRequest, OwnedTopicRemovalServiceResult> {

        ServiceDefinition110() {
            super(110, "OWNED_TOPIC_REMOVAL", null);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Pair<Serialiser<RemoveOwnedTopicsRequest>, Serialiser<OwnedTopicRemovalServiceResult>> serialisersFor(final SerialisationContext serialisers,
                final ClientType type, final int protocol) {
            // Offered to Java clients only, from protocol 12. Every other type gets null.
            if (protocol >= 12 && type == ClientType.JAVA) {
                return serialisers0(serialisers);
            } else {
                return null;
            }
        }

        private volatile Pair<Serialiser<RemoveOwnedTopicsRequest>, Serialiser<OwnedTopicRemovalServiceResult>> serialisers0;

        private Pair<Serialiser<RemoveOwnedTopicsRequest>, Serialiser<OwnedTopicRemovalServiceResult>> serialisers0(final SerialisationContext serialisers) {
            Pair<Serialiser<RemoveOwnedTopicsRequest>, Serialiser<OwnedTopicRemovalServiceResult>> returnValue = serialisers0;

            if (returnValue == null) {
                serialisers0 = returnValue = Pair.of(
                        serialisers.getInstance(RemoveOwnedTopicsRequestSerialiser.class),
                        serialisers.getInstance(OwnedTopicRemovalServiceResultSerialiser.class)
                );
            }

            return returnValue;
        }
    }

    private static final class ServiceDefinition112 extends
            ServiceDefinitionImpl<TopicAddRequest, TopicControl.AddTopicResult> {

        ServiceDefinition112() {
            super(112, "TOPIC_ADD", null);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Pair<Serialiser<TopicAddRequest>, Serialiser<TopicControl.AddTopicResult>> serialisersFor(final SerialisationContext serialisers,
                final ClientType type, final int protocol) {
            // Checks run from the highest threshold down, and the first match wins. The Protocol14
            // request serialiser needs Python 20, browser 16, or iOS, .NET, Java or C 14. For
            // example, a browser client on 15 misses the first three branches and gets the
            // Protocol12 pair below, while on 16 it gets the Protocol14 pair.
            if (protocol >= 20 && type == ClientType.PYTHON) {
                return serialisers0(serialisers);
            }
            if (protocol >= 16 && type == ClientType.JAVASCRIPT_BROWSER) {
                return serialisers0(serialisers);
            }
            // For the four listed types, any version from 14 takes the Protocol14 pair.
            if (protocol >= 14) {
                switch (type) {
                    case IOS:
                    case DOTNET:
                    case JAVA:
                    case C:
                        return serialisers0(serialisers);
                    default:
                        break;
                }
            }
            // This is the fallback for any non-Python client on 13 or above that missed the
            // branches above, so it gets the Protocol12 request serialiser. Python below 20 is
            // excluded here, so a Python client on 19 gets null rather than the older pair.
            if (protocol >= 13 && type != ClientType.PYTHON) {
                return serialisers1(serialisers);
            }
            // Null covers Python below 20, any client below 13, and any client type not named in a
            // branch.
            return null;
        }

        /**
         * Pair using the Protocol14 request serialiser.
         */
        private volatile Pair<Serialiser<TopicAddRequest>, Serialiser<TopicControl.AddTopicResult>> serialisers0;

        /**
         * Pair using the Protocol12 request serialiser. The response serialiser is the same as in
         * the Protocol14 pair; only the request side differs.
         */
        private volatile Pair<Serialiser<TopicAddRequest>, Serialiser<TopicControl.AddTopicResult>> serialisers1;

        private Pair<Serialiser<TopicAddRequest>, Serialiser<TopicControl.AddTopicResult>> serialisers0(final SerialisationContext serialisers) {
            Pair<Serialiser<TopicAddRequest>, Serialiser<TopicControl.AddTopicResult>> returnValue = serialisers0;

            if (returnValue == null) {
                serialisers0 = returnValue = Pair.of(
                        serialisers.getInstance(Protocol14TopicAddRequestSerialiser.class),
                        serialisers.getInstance(AddTopicResultSerialiser.class)
                );
            }

            return returnValue;
        }

        private Pair<Serialiser<TopicAddRequest>, Serialiser<TopicControl.AddTopicResult>> serialisers1(final SerialisationContext serialisers) {
            Pair<Serialiser<TopicAddRequest>, Serialiser<TopicControl.AddTopicResult>> returnValue = serialisers1;

            if (returnValue == null) {
                serialisers1 = returnValue = Pair.of(
                        serialisers.getInstance(Protocol12TopicAddRequestSerialiser.class),
                        serialisers.getInstance(AddTopicResultSerialiser.class)
                );
            }

            return returnValue;
        }
    }

    private static final class ServiceDefinition114 extends
            ServiceDefinitionImpl<SessionLockRequest, SessionLockAcquisition> {

        ServiceDefinition114() {
            super(114, "ACQUIRE_SESSION_LOCK", null);
        }

        private volatile Pair<Serialiser<SessionLockRequest>, Serialiser<SessionLockAcquisition>> serialisers0;
    }

}
