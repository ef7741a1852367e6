package com.dortaria.diffusion.command.services.definition;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.command.commands.UnsubscriptionNotification;
import com.dortaria.diffusion.command.commands.control.client.FilterResponse;
import com.dortaria.diffusion.command.commands.control.client.FilterResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.client.Protocol15SessionPropertiesEventBatchSerialiser;
import com.dortaria.diffusion.command.commands.control.client.Protocol16SessionPropertiesEventBatchSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEvent;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEventBatch;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEventSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.Protocol12TopicNotificationEventSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.Protocol14TopicNotificationEventSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.TopicDescendantEvent;
import com.dortaria.diffusion.command.commands.control.topics.TopicDescendantEventSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.TopicNotificationEvent;
import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.commands.routing.SerialisedKeySerialiser;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.command.commands.routing.SerialisedObjectSerialiser;
import com.dortaria.diffusion.command.services.OneWayServiceDefinition;
import com.dortaria.diffusion.command.services.ServiceDefinitionRegistry;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.replication.topic.partitions.PartitionEvent;
import com.dortaria.diffusion.replication.topic.partitions.PartitionEventSerialiser;
import com.dortaria.diffusion.replication.topic.streams.TopicRemoved;
import com.dortaria.diffusion.replication.topic.streams.TopicRemovedSerialiser;
import com.dortaria.diffusion.topics.info.Protocol12TopicSpecificationInfoSerialiser;
import com.dortaria.diffusion.topics.info.Protocol14TopicSpecificationInfoSerialiser;
import com.dortaria.diffusion.topics.info.TopicSpecificationInfo;
import com.dortaria.diffusion.utils.tuple.Pair;

/**
 * Holds the one-way service definitions. Each nested definition picks the serialiser for its
 * request body from the client type and protocol number. A null result means that client, at that
 * protocol, has no serialiser for the service.
 */
public final class StandardServices implements ServiceDefinitionRegistry {

    private static final class ServiceDefinition42 extends ServiceDefinitionImpl<UnsubscriptionNotification, Void>
        implements OneWayServiceDefinition<UnsubscriptionNotification> {

        private volatile Serialiser<UnsubscriptionNotification> serialiser0;
        private volatile Serialiser<UnsubscriptionNotification> serialiser1;
        private volatile Serialiser<UnsubscriptionNotification> serialiser2;

        @Override
        public Serialiser<UnsubscriptionNotification> serialiserFor(
                final SerialisationContext serialisers,
                final ClientType type,
                final int protocol) {
            // Branches are tried top to bottom and the first match wins, so higher thresholds must
            // stay above lower ones. For example, a DOTNET client at protocol 13 misses the 14
            // block and takes serialiser2, but at 14 it takes serialiser0. A PYTHON client below
            // 19 fails every branch, including the last one, and gets null.
            if (protocol >= 19 && type == ClientType.PYTHON) {
                return serialiser0(serialisers);
            }
            if (protocol >= 16 && type == ClientType.JAVASCRIPT_BROWSER) {
                return serialiser0(serialisers);
            }
            if (protocol >= 14) {
                // A switch on a null type throws NullPointerException, whereas the == tests above
                // simply fail. So a null type at protocol 9 or more fails here or in the switch
                // below, not by returning null.
                switch (type) {
                    case IOS:
                    case DOTNET:
                    case JAVA:
                    case C:
                        return serialiser0(serialisers);
                    default:
                        break;
                }
            }
            if (protocol >= 13 && type == ClientType.DOTNET) {
                return serialiser2(serialisers);
            }
            if (protocol >= 9) {
                switch (type) {
                    case IOS:
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialiser2(serialisers);
                    default:
                        break;
                }
            }
            // This is the fallback for every type except PYTHON. It catches protocols 4 to 8 for
            // all of those types, and DOTNET at 9 to 12, which the 13 test and the 9 switch both
            // skip. Below protocol 4, every type gets null.
            if (protocol >= 4 && type != ClientType.PYTHON) {
                return serialiser1(serialisers);
            }
            return null;
        }

        @Override
        public Pair<Serialiser<UnsubscriptionNotification>, Serialiser<Void>> serialisersFor(
                final SerialisationContext serialisers,
                final ClientType type,
                final int protocol) {
            final Serialiser<UnsubscriptionNotification> s =
                serialiserFor(serialisers, type, protocol);
            // The response type is Void, so the second element of the pair is always null. A null
            // pair is returned exactly when serialiserFor finds nothing, so callers can tell an
            // unsupported client from a supported one.
            return s == null ? null : Pair.of(s, null);
        }
    }

    private static final class ServiceDefinition70 extends ServiceDefinitionImpl<SessionPropertiesEvent, Void>
        implements OneWayServiceDefinition<SessionPropertiesEvent> {

        private volatile Serialiser<SessionPropertiesEvent> serialiser0;

        ServiceDefinition70() {
            super(70, "SESSION_PROPERTIES_EVENT", "6.3");
        }

        /**
         * This lazy lookup caches the serialiser in a volatile field without a lock. Two threads
         * making the first call together may each call getInstance, and the later write stays in
         * the field. Each thread still returns the instance it looked up. If getInstance returns
         * null, nothing useful is cached and the next call looks up again.
         */
        private Serialiser<SessionPropertiesEvent> serialiser0(final SerialisationContext serialisers) {
            if (serialiser0 != null) {
                return serialiser0;
            }
            final Serialiser<SessionPropertiesEvent> s =
                serialisers.getInstance(SessionPropertiesEventSerialiser.class);
            serialiser0 = s;
            return s;
        }

        @Override
        public Serialiser<SessionPropertiesEvent> serialiserFor(
                final SerialisationContext serialisers,
                final ClientType type,
                final int protocol) {
            // PYTHON and IOS never get this service. The four listed types get it from protocol 4
            // upward, with no higher threshold.
            if (protocol >= 4) {
                switch (type) {
                    case DOTNET:
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialiser0(serialisers);
                    default:
                        break;
                }
            }
            return null;
        }

        @Override
        public Pair<Serialiser<SessionPropertiesEvent>, Serialiser<Void>> serialisersFor(
                final SerialisationContext serialisers,
                final ClientType type,
                final int protocol) {
            final Serialiser<SessionPropertiesEvent> s =
                serialiserFor(serialisers, type, protocol);
            return s == null ? null : Pair.of(s, null);
        }
    }

    private static final class ServiceDefinition82 extends ServiceDefinitionImpl<SessionPropertiesEventBatch, Void>
        implements OneWayServiceDefinition<SessionPropertiesEventBatch> {

        private volatile Serialiser<SessionPropertiesEventBatch> serialiser0;
        private volatile Serialiser<SessionPropertiesEventBatch> serialiser1;

        /**
         * The third constructor argument is null here, while ServiceDefinition70 passes a value.
         * The routing below does not read it.
         */
        ServiceDefinition82() {
            super(82, "SESSION_PROPERTIES_EVENT_2", null);
        }

        private Serialiser<SessionPropertiesEventBatch> serialiser0(final SerialisationContext serialisers) {
            if (serialiser0 != null) {
                return serialiser0;
            }
            final Serialiser<SessionPropertiesEventBatch> s =
                serialisers.getInstance(Protocol16SessionPropertiesEventBatchSerialiser.class);
            serialiser0 = s;
            return s;
        }

        private Serialiser<SessionPropertiesEventBatch> serialiser1(final SerialisationContext serialisers) {
            if (serialiser1 != null) {
                return serialiser1;
            }
            final Serialiser<SessionPropertiesEventBatch> s =
                serialisers.getInstance(Protocol15SessionPropertiesEventBatchSerialiser.class);
            serialiser1 = s;
            return s;
        }

        @Override
        public Serialiser<SessionPropertiesEventBatch> serialiserFor(
                final SerialisationContext serialisers,
                final ClientType type,
                final int protocol) {
            // IOS appears only in this branch. So an IOS client below 18 gets null instead of the
            // Protocol15 serialiser. The four types in the switches change from Protocol15 to
            // Protocol16 at protocol 16. For example, JAVA at 15 gets serialiser1 and at 16 gets
            // serialiser0. PYTHON never matches any branch.
            if (protocol >= 18 && type == ClientType.IOS) {
                return serialiser0(serialisers);
            }
            if (protocol >= 16) {
                switch (type) {
                    case DOTNET:
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialiser0(serialisers);
                    default:
                        break;
                }
            }
            if (protocol >= 4) {
                switch (type) {
                    case DOTNET:
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return serialiser1(serialisers);
                    default:
                        break;
                }
            }
            return null;
        }

        @Override
        public Pair<Serialiser<SessionPropertiesEventBatch>, Serialiser<Void>> serialisersFor(
                final SerialisationContext serialisers,
                final ClientType type,
                final int protocol) {
            final Serialiser<SessionPropertiesEventBatch> s =
                serialiserFor(serialisers, type, protocol);
            return s == null ? null : Pair.of(s, null);
        }
    }

    private static final class ServiceDefinition87 extends ServiceDefinitionImpl<TopicSpecificationInfo, Void>
        implements OneWayServiceDefinition<TopicSpecificationInfo> {

        private volatile Serialiser<TopicSpecificationInfo> serialiser0;
        private volatile Serialiser<TopicSpecificationInfo> serialiser1;

        ServiceDefinition87() {
            super(87, "NOTIFY_SUBSCRIPTION", null);
        }

        private Serialiser<TopicSpecificationInfo> serialiser0(final SerialisationContext serialisers) {
            if (serialiser0 != null) {
                return serialiser0;
            }
            final Serialiser<TopicSpecificationInfo> s =
                serialisers.getInstance(Protocol14TopicSpecificationInfoSerialiser.class);
            serialiser0 = s;
            return s;
        }

        private Serialiser<TopicSpecificationInfo> serialiser1(final SerialisationContext serialisers) {
            if (serialiser1 != null) {
                return serialiser1;
            }
            final Serialiser<TopicSpecificationInfo> s =
                serialisers.getInstance(Protocol12TopicSpecificationInfoSerialiser.class);
            serialiser1 = s;
            return s;
        }

        @Override
        public Serialiser<TopicSpecificationInfo> serialiserFor(
                final SerialisationContext serialisers,
                final ClientType type,
                final int protocol) {
            // Each type has its own threshold for the Protocol14 serialiser: PYTHON 19,
            // JAVASCRIPT_BROWSER 16, and the four types in the switch 14. For example, a
            // JAVASCRIPT_BROWSER client at 15 misses the first three tests and falls through to
            // the Protocol12 serialiser at line 272. PYTHON below 19 gets null, because line 272
            // excludes it.
            if (protocol >= 19 && type == ClientType.PYTHON) {
                return serialiser0(serialisers);
            }
            if (protocol >= 16 && type == ClientType.JAVASCRIPT_BROWSER) {
                return serialiser0(serialisers);
            }
            if (protocol >= 14) {
                switch (type) {
                    case IOS:
                    case DOTNET:
                    case JAVA:
                    case C:
                        return serialiser0(serialisers);
                    default:
                        break;
                }
            }
            // Any non-PYTHON type reaches this branch at protocols 12 and 13. Below 12, every type
            // gets null.
            if (protocol >= 12 && type != ClientType.PYTHON) {
                return serialiser1(serialisers);
            }
            return null;
        }

        @Override
        public Pair<Serialiser<TopicSpecificationInfo>, Serialiser<Void>> serialisersFor(
                final SerialisationContext serialisers,
                final ClientType type,
                final int protocol) {
            final Serialiser<TopicSpecificationInfo> s =
                serialiserFor(serialisers, type, protocol);
            return s == null ? null : Pair.of(s, null);
        }
    }


    private static final class ServiceDefinition92 extends ServiceDefinitionImpl<TopicNotificationEvent, Void>
        implements OneWayServiceDefinition<TopicNotificationEvent> {

        private volatile Serialiser<TopicNotificationEvent> serialiser0;
        private volatile Serialiser<TopicNotificationEvent> serialiser1;

        ServiceDefinition92() {
            super(92, "TOPIC_NOTIFICATION_EVENTS", null);
        }

        /**
         * The field numbering here is the reverse of ServiceDefinition87. In this class,
         * serialiser0 holds the Protocol12 serialiser and serialiser1 holds the Protocol14 one.
         */
        private Serialiser<TopicNotificationEvent> serialiser0(final SerialisationContext serialisers) {
            if (serialiser0 != null) {
                return serialiser0;
            }
            final Serialiser<TopicNotificationEvent> s =
                serialisers.getInstance(Protocol12TopicNotificationEventSerialiser.class);
            serialiser0 = s;
            return s;
        }

        private Serialiser<TopicNotificationEvent> serialiser1(final SerialisationContext serialisers) {
            if (serialiser1 != null) {
                return serialiser1;
            }
            final Serialiser<TopicNotificationEvent> s =
                serialisers.getInstance(Protocol14TopicNotificationEventSerialiser.class);
            serialiser1 = s;
            return s;
        }

        @Override
        public Serialiser<TopicNotificationEvent> serialiserFor(
                final SerialisationContext serialisers,
                final ClientType type,
                final int protocol) {
            // The 14 test must stay ahead of the 12 test. Otherwise every client at 12 or above
            // would get the Protocol12 serialiser. There is no switch here, so a null type passes
            // the != PYTHON tests and is served like any other non-PYTHON type.
            if (protocol >= 14 &&
                type != ClientType.PYTHON) {
                return serialiser1(serialisers);
            } else if (protocol >= 12 &&
                type != ClientType.PYTHON) {
                return serialiser0(serialisers);
            } else {
                return null;
            }
        }

        @Override
        public Pair<Serialiser<TopicNotificationEvent>, Serialiser<Void>> serialisersFor(
            final SerialisationContext serialisers,
            final ClientType type,
            final int protocol) {
            final Serialiser<TopicNotificationEvent> s =
                serialiserFor(serialisers, type, protocol);
            return s == null ? null : Pair.of(s, null);
        }
    }

    private static final class ServiceDefinition93 extends ServiceDefinitionImpl<TopicDescendantEvent, Void>
        implements OneWayServiceDefinition<TopicDescendantEvent> {

        private volatile Serialiser<TopicDescendantEvent> serialiser0;

        ServiceDefinition93() {
            super(93, "TOPIC_DESCENDANT_EVENTS", null);
        }

        private Serialiser<TopicDescendantEvent> serialiser0(final SerialisationContext serialisers) {
            if (serialiser0 != null) {
                return serialiser0;
            }
            final Serialiser<TopicDescendantEvent> s =
                serialisers.getInstance(TopicDescendantEventSerialiser.class);
            serialiser0 = s;
            return s;
        }

        @Override
        public Serialiser<TopicDescendantEvent> serialiserFor(
            final SerialisationContext serialisers,
            final ClientType type,
            final int protocol) {
            // Every type except PYTHON is served from protocol 12. That includes a null type,
            // since only != is tested.
            if (protocol >= 12 &&
                type != ClientType.PYTHON) {
                return serialiser0(serialisers);
            } else {
                return null;
            }
        }

        @Override
        public Pair<Serialiser<TopicDescendantEvent>, Serialiser<Void>> serialisersFor(
            final SerialisationContext serialisers,
            final ClientType type,
            final int protocol) {
            final Serialiser<TopicDescendantEvent> s =
                serialiserFor(serialisers, type, protocol);
            return s == null ? null : Pair.of(s, null);
        }
    }

    private static final class ServiceDefinition103 extends ServiceDefinitionImpl<FilterResponse, Void>
        implements OneWayServiceDefinition<FilterResponse> {

        private volatile Serialiser<FilterResponse> serialiser0;

        ServiceDefinition103() {
            super(103, "FILTER_RESPONSE", null);
        }

        private Serialiser<FilterResponse> serialiser0(final SerialisationContext serialisers) {
            if (serialiser0 != null) {
                return serialiser0;
            }
            final Serialiser<FilterResponse> s =
                serialisers.getInstance(FilterResponseSerialiser.class);
            serialiser0 = s;
            return s;
        }

        @Override
        public Serialiser<FilterResponse> serialiserFor(
            final SerialisationContext serialisers,
            final ClientType type,
            final int protocol) {
            // All branches return the same serialiser and differ only in the protocol each type
            // needs: JAVA and JAVASCRIPT_BROWSER 12, IOS and DOTNET 13, C 15, PYTHON 19. For
            // example, C at protocol 14 reaches both switches, is listed in neither, and gets
            // null.
            if (protocol >= 19 &&
                type == ClientType.PYTHON) {
                return serialiser0(serialisers);
            }
            if (protocol >= 15 &&
                type == ClientType.C) {
                return serialiser0(serialisers);
            }
            // At protocol 13 or more, a null type makes this switch throw NullPointerException.
            if (protocol >= 13) {
                switch (type) {
                    case IOS:
                    case DOTNET:
                        return serialiser0(serialisers);
                    default:
                        break;
                }
            }
            if (protocol >= 12) {
                switch (type) {
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialiser0(serialisers);
                    default:
                        break;
                }
            }
            return null;
        }

        @Override
        public Pair<Serialiser<FilterResponse>, Serialiser<Void>> serialisersFor(
            final SerialisationContext serialisers,
            final ClientType type,
            final int protocol) {
            final Serialiser<FilterResponse> s =
                serialiserFor(serialisers, type, protocol);
            return s == null ? null : Pair.of(s, null);
        }
    }

    private static final class ServiceDefinition104 extends ServiceDefinitionImpl<PartitionEvent, Void>
        implements OneWayServiceDefinition<PartitionEvent> {

        private volatile Serialiser<PartitionEvent> serialiser0;

        ServiceDefinition104() {
            super(104, "PARTITION_EVENT", null);
        }

        private Serialiser<PartitionEvent> serialiser0(final SerialisationContext serialisers) {
            if (serialiser0 != null) {
                return serialiser0;
            }
            final Serialiser<PartitionEvent> s =
                serialisers.getInstance(PartitionEventSerialiser.class);
            serialiser0 = s;
            return s;
        }

        @Override
        public Serialiser<PartitionEvent> serialiserFor(
            final SerialisationContext serialisers,
            final ClientType type,
            final int protocol) {
            // Only JAVA clients at protocol 12 or more get this service. The test uses ==, so a
            // null type gets null rather than an exception.
            if (protocol >= 12 &&
                type == ClientType.JAVA) {
                return serialiser0(serialisers);
            } else {
                return null;
            }
        }

        @Override
        public Pair<Serialiser<PartitionEvent>, Serialiser<Void>> serialisersFor(
            final SerialisationContext serialisers,
            final ClientType type,
            final int protocol) {
            final Serialiser<PartitionEvent> s =
                serialiserFor(serialisers, type, protocol);
            return s == null ? null : Pair.of(s, null);
        }
    }

    private static final class ServiceDefinition107 extends ServiceDefinitionImpl<TopicSpecificationInfo, Void>
        implements OneWayServiceDefinition<TopicSpecificationInfo> {

        private volatile Serialiser<TopicSpecificationInfo> serialiser0;

        ServiceDefinition107() {
            super(107, "REPLICATION_STREAM_TOPIC_ADDED", null);
        }

        private Serialiser<TopicSpecificationInfo> serialiser0(final SerialisationContext serialisers) {
            if (serialiser0 != null) {
                return serialiser0;
            }
            final Serialiser<TopicSpecificationInfo> s =
                serialisers.getInstance(Protocol14TopicSpecificationInfoSerialiser.class);
            serialiser0 = s;
            return s;
        }

        @Override
        public Serialiser<TopicSpecificationInfo> serialiserFor(
            final SerialisationContext serialisers,
            final ClientType type,
            final int protocol) {
            // Only JAVA clients at protocol 14 or more get this service. It uses the same
            // Protocol14 serialiser class as ServiceDefinition87 but caches the instance in its
            // own field.
            if (protocol >= 14 &&
                type == ClientType.JAVA) {
                return serialiser0(serialisers);
            } else {
                return null;
            }
        }

        @Override
        public Pair<Serialiser<TopicSpecificationInfo>, Serialiser<Void>> serialisersFor(
            final SerialisationContext serialisers,
            final ClientType type,
            final int protocol) {
            final Serialiser<TopicSpecificationInfo> s =
                serialiserFor(serialisers, type, protocol);
            return s == null ? null : Pair.of(s, null);
        }
    }

    private static final class ServiceDefinition108 extends ServiceDefinitionImpl<TopicRemoved, Void>
        implements OneWayServiceDefinition<TopicRemoved> {

        private volatile Serialiser<TopicRemoved> serialiser0;

        ServiceDefinition108() {
            super(108, "REPLICATION_STREAM_TOPIC_REMOVED", null);
        }

        private Serialiser<TopicRemoved> serialiser0(final SerialisationContext serialisers) {
            if (serialiser0 != null) {
                return serialiser0;
            }
            // Same lazy caching as the other definitions. The lookup happens on first use, not
            // when the definition is built.
            final Serialiser<TopicRemoved> s =
                serialisers.getInstance(TopicRemovedSerialiser.class);
            serialiser0 = s;
            return s;
        }

        @Override
        public Serialiser<TopicRemoved> serialiserFor(
            final SerialisationContext serialisers,
            final ClientType type,
            final int protocol) {
            // Only JAVA clients at protocol 12 or more get this service. Every other type, and a
            // null type, gets null.
            if (protocol >= 12 &&
                type == ClientType.JAVA) {
                return serialiser0(serialisers);
            } else {
                return null;
            }
        }

        @Override
        public Pair<Serialiser<TopicRemoved>, Serialiser<Void>> serialisersFor(
            final SerialisationContext serialisers,
            final ClientType type,
            final int protocol) {
            final Serialiser<TopicRemoved> s =
                serialiserFor(serialisers, type, protocol);
            return s == null ? null : Pair.of(s, null);
        }
    }

    private static final class ServiceDefinition134 extends ServiceDefinitionImpl<SerialisedObject, Void>
        implements OneWayServiceDefinition<SerialisedObject> {

        private volatile Serialiser<SerialisedObject> serialiser0;

        ServiceDefinition134() {
            super(134, "SEND_SERIALISED_OBJECT", null);
        }

        private Serialiser<SerialisedObject> serialiser0(final SerialisationContext serialisers) {
            if (serialiser0 != null) {
                return serialiser0;
            }
            final Serialiser<SerialisedObject> s =
                serialisers.getInstance(SerialisedObjectSerialiser.class);
            serialiser0 = s;
            return s;
        }

        @Override
        public Serialiser<SerialisedObject> serialiserFor(
            final SerialisationContext serialisers,
            final ClientType type,
            final int protocol) {
            // Only JAVA clients at protocol 16 or more get this service. A JAVA client at 15 gets
            // null.
            if (protocol >= 16 &&
                type == ClientType.JAVA) {
                return serialiser0(serialisers);
            } else {
                return null;
            }
        }

        @Override
        public Pair<Serialiser<SerialisedObject>, Serialiser<Void>> serialisersFor(
            final SerialisationContext serialisers,
            final ClientType type,
            final int protocol) {
            final Serialiser<SerialisedObject> s =
                serialiserFor(serialisers, type, protocol);
            return s == null ? null : Pair.of(s, null);
        }
    }

    private static final class ServiceDefinition140 extends ServiceDefinitionImpl<SerialisedKey, Void>
        implements OneWayServiceDefinition<SerialisedKey> {

        private volatile Serialiser<SerialisedKey> serialiser0;

        ServiceDefinition140() {
            super(140, "REMOVE_SERIALISED_OBJECT", null);
        }

        private Serialiser<SerialisedKey> serialiser0(final SerialisationContext serialisers) {
            if (serialiser0 != null) {
                return serialiser0;
            }
            final Serialiser<SerialisedKey> s =
                serialisers.getInstance(SerialisedKeySerialiser.class);
            serialiser0 = s;
            return s;
        }

        @Override
        public Serialiser<SerialisedKey> serialiserFor(
            final SerialisationContext serialisers,
            final ClientType type,
            final int protocol) {
            // Same gate as ServiceDefinition134: JAVA only, from protocol 16. Any other type or
            // protocol gets null.
            if (protocol >= 16 &&
                type == ClientType.JAVA) {
                return serialiser0(serialisers);
            } else {
                return null;
            }
        }

        @Override
        public Pair<Serialiser<SerialisedKey>, Serialiser<Void>> serialisersFor(
            final SerialisationContext serialisers,
            final ClientType type,
            final int protocol) {
            final Serialiser<SerialisedKey> s =
                serialiserFor(serialisers, type, protocol);
            return s == null ? null : Pair.of(s, null);
        }
    }
}
