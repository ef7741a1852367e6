/*
 * Maps numeric service ids to ServiceDefinition objects, each of which picks request and response
 * serialisers for a client type and protocol number. Each service is a private nested class, built
 * once into a public static field. The static block then stores every field in BY_SERVICE_ID at
 * the id its class passes to the superclass, and getService reads that array with a range check.
 * serialisersFor tests protocol thresholds from highest to lowest and returns the first matching
 * pair, or null when the client is not served. Pairs are built from the SerialisationContext on
 * first use and kept in volatile fields of the shared instance.
 */
package com.dortaria.diffusion.command.services.definition;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.features.control.clients.SecurityControl;
import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.session.impl.SessionLockAcquisition;
import com.dortaria.diffusion.client.session.impl.SessionLockAcquisitionSerialiser;
import com.dortaria.diffusion.client.session.impl.SessionLockRequest;
import com.dortaria.diffusion.client.session.impl.SessionLockRequestCancellation;
import com.dortaria.diffusion.client.session.impl.SessionLockRequestCancellationSerialiser;
import com.dortaria.diffusion.client.session.impl.SessionLockRequestSerialiser;
import com.dortaria.diffusion.command.commands.Protocol14UnsubscriptionNotificationSerialiser;
import com.dortaria.diffusion.command.commands.Protocol5UnsubscriptionNotificationSerialiser;
import com.dortaria.diffusion.command.commands.Protocol9UnsubscriptionNotificationSerialiser;
import com.dortaria.diffusion.command.commands.SetTopicDetailsLevelRequest;
import com.dortaria.diffusion.command.commands.SetTopicDetailsLevelRequestSerialiser;
import com.dortaria.diffusion.command.commands.UnsubscriptionNotification;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticatorRequest;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticatorRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticatorResponse;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticatorResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.authentication.PeerAuthenticatorRequest;
import com.dortaria.diffusion.command.commands.control.authentication.PeerAuthenticatorRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.authentication.PeerAuthenticatorResponse;
import com.dortaria.diffusion.command.commands.control.authentication.PeerAuthenticatorResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.client.ChangeAuthorisationRolesFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.ChangeAuthorisationRolesFilterRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.ChangeAuthorisationRolesRequest;
import com.dortaria.diffusion.command.commands.control.client.ChangeAuthorisationRolesRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.CloseClientRequest;
import com.dortaria.diffusion.command.commands.control.client.CloseClientRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrorsSerialiser2;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrorsSerialiser;
import com.dortaria.diffusion.command.commands.control.client.FilterResponse;
import com.dortaria.diffusion.command.commands.control.client.FilterResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesRequest;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesResult;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesResultSerialiser;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientFilterSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientFilterSendRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientForwardSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientForwardSendRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientSendRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.MessagingResponse;
import com.dortaria.diffusion.command.commands.control.client.MessagingResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.client.NullCountOrParserSerialiser;
import com.dortaria.diffusion.command.commands.control.client.NullIntegerSerialiser;
import com.dortaria.diffusion.command.commands.control.client.Protocol15SessionPropertiesEventBatchSerialiser;
import com.dortaria.diffusion.command.commands.control.client.Protocol16SessionPropertiesEventBatchSerialiser;
import com.dortaria.diffusion.command.commands.control.client.Protocol5CloseClientRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.QueueEventRequest;
import com.dortaria.diffusion.command.commands.control.client.QueueEventRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.ReplaceLicenceResponse;
import com.dortaria.diffusion.command.commands.control.client.ReplaceLicenceResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SecurityCommandScript;
import com.dortaria.diffusion.command.commands.control.client.SecurityCommandScriptSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SessionFilterAndTopicSelector;
import com.dortaria.diffusion.command.commands.control.client.SessionFilterAndTopicSelectorSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEvent;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEventBatch;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEventSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesListenerRegistrationRequest;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesListenerRegistrationRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SetClientQueueConflationFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.SetClientQueueConflationFilterRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SetClientQueueConflationRequest;
import com.dortaria.diffusion.command.commands.control.client.SetClientQueueConflationRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesFilterRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesRequest;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesResult;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesResultSerialiser;
import com.dortaria.diffusion.command.commands.control.subscription.RoutingSubscriptionControlRequest;
import com.dortaria.diffusion.command.commands.control.subscription.RoutingSubscriptionControlRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.subscription.RoutingSubscriptionResponse;
import com.dortaria.diffusion.command.commands.control.subscription.RoutingSubscriptionResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.subscription.SubscriptionRequest;
import com.dortaria.diffusion.command.commands.control.subscription.SubscriptionRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.AddTopicResultSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicPropagationRequest;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicPropagationRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicRequest;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.Protocol12TopicAddRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.Protocol12TopicNotificationEventSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.Protocol14TopicAddRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.Protocol14TopicNotificationEventSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.RemoveTopicsRequest;
import com.dortaria.diffusion.command.commands.control.topics.RemoveTopicsRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.TopicAddRequest;
import com.dortaria.diffusion.command.commands.control.topics.TopicDescendantEvent;
import com.dortaria.diffusion.command.commands.control.topics.TopicDescendantEventSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.TopicNotificationEvent;
import com.dortaria.diffusion.command.commands.control.topics.TopicNotificationSelection;
import com.dortaria.diffusion.command.commands.control.topics.TopicNotificationSelectionSerialiser;
import com.dortaria.diffusion.command.commands.fetch.FetchQuery;
import com.dortaria.diffusion.command.commands.fetch.FetchQueryResult;
import com.dortaria.diffusion.command.commands.fetch.FetchQueryResultSerialiser;
import com.dortaria.diffusion.command.commands.fetch.Protocol15FetchQuerySerialiser;
import com.dortaria.diffusion.command.commands.fetch.Protocol16FetchQuerySerialiser;
import com.dortaria.diffusion.command.commands.fetch.Protocol17FetchQuerySerialiser;
import com.dortaria.diffusion.command.commands.fetch.Protocol18FetchQuerySerialiser;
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
import com.dortaria.diffusion.command.commands.log.LogEntriesRequest;
import com.dortaria.diffusion.command.commands.log.LogEntriesRequestSerialiser;
import com.dortaria.diffusion.command.commands.log.LogEntriesResponse;
import com.dortaria.diffusion.command.commands.log.Protocol15LogEntriesResponseSerialiser;
import com.dortaria.diffusion.command.commands.log.Protocol18LogEntriesResponseSerialiser;
import com.dortaria.diffusion.command.commands.management.JmxFetchRequest;
import com.dortaria.diffusion.command.commands.management.JmxFetchResponse;
import com.dortaria.diffusion.command.commands.management.Protocol17JmxFetchRequestSerialiser;
import com.dortaria.diffusion.command.commands.management.Protocol17JmxFetchResponseSerialiser;
import com.dortaria.diffusion.command.commands.management.Protocol20JmxFetchRequestSerialiser;
import com.dortaria.diffusion.command.commands.management.Protocol20JmxFetchResponseSerialiser;
import com.dortaria.diffusion.command.commands.ping.PingRequest;
import com.dortaria.diffusion.command.commands.ping.PingRequestSerialiser;
import com.dortaria.diffusion.command.commands.ping.PingResponse;
import com.dortaria.diffusion.command.commands.ping.PingResponseSerialiser;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateChangeEvent;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateChangeEventSerialiser;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateRequest;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateRequestSerialiser;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateResponse;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateResponseSerialiser;
import com.dortaria.diffusion.command.commands.routing.ForwardedCommandRequest;
import com.dortaria.diffusion.command.commands.routing.ForwardedCommandRequestSerialiser;
import com.dortaria.diffusion.command.commands.routing.IBytesSerialiser;
import com.dortaria.diffusion.command.commands.routing.OwnedTopicRemovalServiceResult;
import com.dortaria.diffusion.command.commands.routing.OwnedTopicRemovalServiceResultSerialiser;
import com.dortaria.diffusion.command.commands.routing.RemoveOwnedTopicsRequest;
import com.dortaria.diffusion.command.commands.routing.RemoveOwnedTopicsRequestSerialiser;
import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.commands.routing.SerialisedKeySerialiser;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.command.commands.routing.SerialisedObjectSerialiser;
import com.dortaria.diffusion.command.commands.routing.TopicRemovalClusterStateRequest;
import com.dortaria.diffusion.command.commands.routing.TopicRemovalClusterStateRequestSerialiser;
import com.dortaria.diffusion.command.commands.security.ChangePrincipalRequest;
import com.dortaria.diffusion.command.commands.security.ChangePrincipalRequestSerialiser;
import com.dortaria.diffusion.command.commands.security.ListGlobalPermissionsResult;
import com.dortaria.diffusion.command.commands.security.ListGlobalPermissionsResultSerialiser;
import com.dortaria.diffusion.command.commands.security.ListPathPermissionsResult;
import com.dortaria.diffusion.command.commands.security.ListPathPermissionsResultSerialiser;
import com.dortaria.diffusion.command.commands.send.MessagingSendRequest;
import com.dortaria.diffusion.command.commands.send.MessagingSendRequestSerialiser;
import com.dortaria.diffusion.command.commands.send.PeerMessagingSendRequest;
import com.dortaria.diffusion.command.commands.send.PeerMessagingSendRequestSerialiser;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQuery;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQueryResult;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQueryResultSerialiser;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQuerySerialiser;
import com.dortaria.diffusion.command.services.OneWayServiceDefinition;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.command.services.ServiceDefinitionRegistry;
import com.dortaria.diffusion.control.registration.AuthenticatorRegistrationParameters;
import com.dortaria.diffusion.control.registration.AuthenticatorRegistrationParametersSerialiser;
import com.dortaria.diffusion.control.registration.AuthenticatorRegistrationRequest;
import com.dortaria.diffusion.control.registration.AuthenticatorRegistrationRequestSerialiser;
import com.dortaria.diffusion.control.registration.ControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.ControlRegistrationParametersSerialiser;
import com.dortaria.diffusion.control.registration.ControlRegistrationRequestImpl;
import com.dortaria.diffusion.control.registration.ControlRegistrationRequestImplSerialiser;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationParametersSerialiser;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationRequest;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationRequestSerialiser;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationParametersSerialiser;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationRequest;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationRequestSerialiser;
import com.dortaria.diffusion.control.registration.TopicWillParameters;
import com.dortaria.diffusion.control.registration.TopicWillParametersSerialiser;
import com.dortaria.diffusion.control.registration.WillRegistrationResult;
import com.dortaria.diffusion.control.registration.WillRegistrationResultSerialiser;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.common.BooleanSerialiser;
import com.dortaria.diffusion.io.serialisation.common.IntegerSerialiser;
import com.dortaria.diffusion.io.serialisation.common.NullSerialiser;
import com.dortaria.diffusion.io.serialisation.common.StringSerialiser;
import com.dortaria.diffusion.replication.topic.partitions.PartitionEvent;
import com.dortaria.diffusion.replication.topic.partitions.PartitionEventSerialiser;
import com.dortaria.diffusion.replication.topic.streams.TopicRemoved;
import com.dortaria.diffusion.replication.topic.streams.TopicRemovedSerialiser;
import com.dortaria.diffusion.security.common.Protocol14SecurityConfigurationSerialiser;
import com.dortaria.diffusion.security.common.Protocol16SecurityConfigurationSerialiser;
import com.dortaria.diffusion.security.common.Protocol17SecurityConfigurationSerialiser;
import com.dortaria.diffusion.security.common.Protocol17SystemAuthenticationConfigurationSerialiser;
import com.dortaria.diffusion.security.common.Protocol18SecurityConfigurationSerialiser;
import com.dortaria.diffusion.security.common.Protocol18SystemAuthenticationConfigurationSerialiser;
import com.dortaria.diffusion.security.common.Protocol4SystemAuthenticationConfigurationSerialiser;
import com.dortaria.diffusion.security.common.Protocol9SecurityConfigurationSerialiser;
import com.dortaria.diffusion.servers.CheckRemoteServerResultSerialiser;
import com.dortaria.diffusion.servers.CreateRemoteServerResult;
import com.dortaria.diffusion.servers.CreateRemoteServerResultSerialiser;
import com.dortaria.diffusion.servers.ListRemoteServersResult;
import com.dortaria.diffusion.servers.ListRemoteServersResultSerialiser;
import com.dortaria.diffusion.servers.RemoteServerDefinition;
import com.dortaria.diffusion.servers.RemoteServerDefinitionSerialiser;
import com.dortaria.diffusion.session.mqtt.MQTTSessionNotification;
import com.dortaria.diffusion.session.mqtt.MQTTSessionNotificationSerialiser;
import com.dortaria.diffusion.session.mqtt.MQTTSessionTakeOverResult;
import com.dortaria.diffusion.session.mqtt.MQTTSessionTakeOverResultSerialiser;
import com.dortaria.diffusion.sessiontrees.ExternalBranchMappingTable;
import com.dortaria.diffusion.sessiontrees.ExternalBranchMappingTableSerialiser;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetrics;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetricsRequest;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetricsSerialiser;
import com.dortaria.diffusion.statistics.Protocol16MeasuredEntityClassMetricsRequestSerialiser;
import com.dortaria.diffusion.statistics.Protocol21MeasuredEntityClassMetricsRequestSerialiser;
import com.dortaria.diffusion.statistics.ServerMetrics;
import com.dortaria.diffusion.statistics.ServerMetricsSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetricCollector;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetricCollectorSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricCollector;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricCollectorSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.service.SessionMetricCollectorList;
import com.dortaria.diffusion.statistics.metriccollectors.service.SessionMetricCollectorListSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.service.TopicMetricCollectorList;
import com.dortaria.diffusion.statistics.metriccollectors.service.TopicMetricCollectorListSerialiser;
import com.dortaria.diffusion.timeseries.query.RangeQueryRequest;
import com.dortaria.diffusion.timeseries.query.RangeQueryRequestSerialiser;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;
import com.dortaria.diffusion.timeseries.query.RangeQueryResultSerialiser;
import com.dortaria.diffusion.timeseries.update.TimeSeriesAppendRequest;
import com.dortaria.diffusion.timeseries.update.TimeSeriesAppendRequestSerialiser;
import com.dortaria.diffusion.timeseries.update.TimeSeriesEditRequest;
import com.dortaria.diffusion.timeseries.update.TimeSeriesEditRequestSerialiser;
import com.dortaria.diffusion.timeseries.update.TimeSeriesTimestampAppendRequest;
import com.dortaria.diffusion.timeseries.update.TimeSeriesTimestampAppendRequestSerialiser;
import com.dortaria.diffusion.timeseries.update.TimeSeriesUpdateResponseSerialiser;
import com.dortaria.diffusion.topic.mqtt.MQTTPublishRequest;
import com.dortaria.diffusion.topic.mqtt.MQTTPublishRequestSerialiser;
import com.dortaria.diffusion.topics.info.Protocol12TopicSpecificationInfoSerialiser;
import com.dortaria.diffusion.topics.info.Protocol14TopicSpecificationInfoSerialiser;
import com.dortaria.diffusion.topics.info.TopicSpecificationInfo;
import com.dortaria.diffusion.topics.update.conditional.AddAndSetTopicRequest;
import com.dortaria.diffusion.topics.update.conditional.AddAndSetTopicRequestSerialiser;
import com.dortaria.diffusion.topics.update.conditional.ApplyJSONPatchRequest;
import com.dortaria.diffusion.topics.update.conditional.ApplyJSONPatchRequestSerialiser;
import com.dortaria.diffusion.topics.update.conditional.SetTopicRequest;
import com.dortaria.diffusion.topics.update.conditional.SetTopicRequestSerialiser;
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
import com.dortaria.diffusion.topics.views.CreateTopicViewResult;
import com.dortaria.diffusion.topics.views.CreateTopicViewResultSerialiser;
import com.dortaria.diffusion.topics.views.ListTopicViewsResult;
import com.dortaria.diffusion.topics.views.ListTopicViewsResultSerialiser;
import com.dortaria.diffusion.topics.views.NamedTopicViewSpecification;
import com.dortaria.diffusion.topics.views.NamedTopicViewSpecificationSerialiser;
import com.dortaria.diffusion.types.ErrorReportList;
import com.dortaria.diffusion.types.ErrorReportListSerialiser;
import com.dortaria.diffusion.utils.tuple.Pair;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import javax.annotation.Nonnull;

/**
 * Registry of the standard service definitions, indexed by service id.
 */
public final class StandardServices implements ServiceDefinitionRegistry {

  /**
   * Sized 177 so that the highest id stored below, 176, is a valid index. A definition with id 177
   * or more would make its static-block assignment throw ArrayIndexOutOfBoundsException while the
   * class initialises, unless the array grows first. Slots never assigned stay null, for example
   * 0, 1, 2, 89 and 113. The annotation silences the FindBugs MS_PKGPROTECT report on this public
   * static array, whose elements any caller can overwrite.
   */
  @SuppressFBWarnings("MS_PKGPROTECT")
  public static final ServiceDefinition<?, ?>[]
        BY_SERVICE_ID = new ServiceDefinition<?, ?>[177];
  /**
   * Static fields initialise in textual order: BY_SERVICE_ID first, then these definitions, then
   * the static block. Every field is therefore non-null when the block copies it into the array.
   * Each field's type arguments must match the request and response types of the class it creates;
   * here a String request and a Void response.
   */
  public static final ServiceDefinition<String, Void> SUBSCRIBE = new ServiceDefinition3();
  public static final ServiceDefinition<String, Void> UNSUBSCRIBE = new ServiceDefinition4();
  /**
   * The two-way services that answer with a Boolean are CHANGE_PRINCIPAL,
   * MISSING_TOPIC_PROPAGATION, MISSING_TOPIC, ROUTING_SUBSCRIBE_CALLBACK and RELEASE_SESSION_LOCK.
   * Each pairs its request serialiser with BooleanSerialiser.
   */
  public static final ServiceDefinition<ChangePrincipalRequest, Boolean> CHANGE_PRINCIPAL = new ServiceDefinition5();
  public static final ServiceDefinition<SubscriptionRequest, Void> SUBSCRIBE_CONTROL = new ServiceDefinition10();
  public static final ServiceDefinition<SubscriptionRequest, Void> UNSUBSCRIBE_CONTROL = new ServiceDefinition11();
  public static final ServiceDefinition<QueueEventRequest, Void> QUEUE_EVENT_HANDLER = new ServiceDefinition13();
  public static final ServiceDefinition<CloseClientRequest, Void> CLOSE_CLIENT = new ServiceDefinition14();
  public static final ServiceDefinition<SetClientQueueConflationRequest, Void> SET_CLIENT_CONFLATION =
      new ServiceDefinition15();
  public static final ServiceDefinition<ControlRegistrationRequestImpl, Void> SERVER_CONTROL_REGISTRATION =
      new ServiceDefinition18();
  public static final ServiceDefinition<ControlRegistrationParameters, Void> SERVER_CONTROL_DEREGISTRATION =
      new ServiceDefinition19();
  public static final ServiceDefinition<TopicControlRegistrationRequest, Void> TOPIC_CONTROL_REGISTRATION =
      new ServiceDefinition20();
  public static final ServiceDefinition<TopicControlRegistrationParameters, Void> TOPIC_CONTROL_DEREGISTRATION =
      new ServiceDefinition21();
  public static final ServiceDefinition<MissingTopicPropagationRequest, Boolean> MISSING_TOPIC_PROPAGATION =
      new ServiceDefinition49();
  public static final ServiceDefinition<MissingTopicRequest, Boolean> MISSING_TOPIC = new ServiceDefinition50();
  public static final ServiceDefinition<RoutingSubscriptionControlRequest, Void> ROUTING_SUBSCRIBE_CONTROL =
      new ServiceDefinition51();
  public static final ServiceDefinition<RoutingSubscriptionResponse, Boolean> ROUTING_SUBSCRIBE_CALLBACK =
      new ServiceDefinition52();
  /**
   * Still stored at slot 53 by the static block despite the annotation. Its class passes a
   * non-null third argument to the superclass, as the classes for ids 54, 63, 64, 69 and 70 do;
   * every other definition passes null there.
   */
  @Deprecated
  public static final ServiceDefinition<TopicWillParameters, WillRegistrationResult> TOPIC_SCOPED_WILL_REGISTRATION =
      new ServiceDefinition53();
  @Deprecated
  public static final ServiceDefinition<TopicWillParameters, Void> TOPIC_SCOPED_WILL_DEREGISTRATION =
      new ServiceDefinition54();
  public static final ServiceDefinition<PingRequest, PingResponse> SYSTEM_PING = new ServiceDefinition55();
  public static final ServiceDefinition<PingRequest, PingResponse> USER_PING = new ServiceDefinition56();
  public static final ServiceDefinition<Void, SystemAuthenticationControl.SystemAuthenticationConfiguration>
      GET_SYSTEM_AUTHENTICATION = new ServiceDefinition57();
  public static final ServiceDefinition<SecurityCommandScript, ErrorReportList> UPDATE_SYSTEM_AUTHENTICATION =
      new ServiceDefinition58();
  public static final ServiceDefinition<Void, SecurityControl.SecurityConfiguration> GET_SECURITY =
      new ServiceDefinition59();
  public static final ServiceDefinition<SecurityCommandScript, ErrorReportList> UPDATE_SECURITY =
      new ServiceDefinition60();
  /**
   * Ids 63 and 97 take the same request type and the same request serialiser class, but they admit
   * clients differently. Id 63 serves any type except PYTHON from protocol 4. Id 97 starts at 12
   * or later depending on the type, and serves PYTHON from 19.
   */
  @Deprecated
  public static final ServiceDefinition<MessageReceiverControlRegistrationRequest, Void>
      MESSAGE_RECEIVER_CONTROL_REGISTRATION = new ServiceDefinition63();
  /**
   * Ids 64 and 98 share a request type and serialiser class. Id 64 serves any type except PYTHON
   * from protocol 4. Id 98 starts at 12, 13 or 14 depending on the type and never serves PYTHON.
   */
  @Deprecated
  public static final ServiceDefinition<MessageReceiverControlRegistrationParameters, Void>
      MESSAGE_RECEIVER_CONTROL_DEREGISTRATION = new ServiceDefinition64();
  public static final ServiceDefinition<SessionFilterAndTopicSelector, CountOrParserErrors> FILTER_SUBSCRIBE =
      new ServiceDefinition65();
  public static final ServiceDefinition<SessionFilterAndTopicSelector, CountOrParserErrors> FILTER_UNSUBSCRIBE =
      new ServiceDefinition66();
  public static final ServiceDefinition<GetSessionPropertiesRequest, GetSessionPropertiesResult>
      GET_SESSION_PROPERTIES = new ServiceDefinition67();
  public static final ServiceDefinition<SetTopicDetailsLevelRequest, Void> SET_TOPIC_DETAILS_LEVEL =
      new ServiceDefinition68();
  /**
   * Ids 69 and 81 build identical serialiser pairs. Id 81 also serves IOS from protocol 18, while
   * id 69 returns null for IOS and PYTHON at every protocol.
   */
  @Deprecated
  public static final ServiceDefinition<SessionPropertiesListenerRegistrationRequest, Void>
      SESSION_PROPERTIES_REGISTRATION = new ServiceDefinition69();
  public static final ServiceDefinition<SessionPropertiesListenerRegistrationRequest, Void>
      SESSION_PROPERTIES_REGISTRATION_2 = new ServiceDefinition81();
  /**
   * The Integer response has two wire forms. Newer clients are given IntegerSerialiser and older
   * ones NullIntegerSerialiser, as chosen by ServiceDefinition83.
   */
  public static final ServiceDefinition<RemoveTopicsRequest, Integer> TOPIC_REMOVAL = new ServiceDefinition83();
  public static final ServiceDefinition<RangeQueryRequest, RangeQueryResult> RANGE_QUERY = new ServiceDefinition84();
  public static final ServiceDefinition<MessagingSendRequest, MessagingResponse> MESSAGING_SEND =
      new ServiceDefinition85();
  public static final ServiceDefinition<MessagingClientSendRequest, MessagingResponse> MESSAGING_RECEIVER_SERVER =
      new ServiceDefinition86();
  public static final ServiceDefinition<MessagingClientForwardSendRequest, MessagingResponse>
      MESSAGING_RECEIVER_CLIENT = new ServiceDefinition88();
  public static final ServiceDefinition<ConversationId, Void> TOPIC_NOTIFICATION_DEREGISTRATION =
      new ServiceDefinition91();
  public static final ServiceDefinition<TopicNotificationSelection, Void> TOPIC_NOTIFICATION_SELECTION =
      new ServiceDefinition94();
  public static final ServiceDefinition<TopicNotificationSelection, Void> TOPIC_NOTIFICATION_DESELECTION =
      new ServiceDefinition95();
  /**
   * The response is kept as raw IBytes and written with IBytesSerialiser, so this definition does
   * not decode the forwarded command's answer.
   */
  public static final ServiceDefinition<ForwardedCommandRequest, IBytes> FORWARDING_COMMAND_SERVICE =
      new ServiceDefinition96();
  public static final ServiceDefinition<MessageReceiverControlRegistrationRequest, Void>
      MESSAGING_RECEIVER_CONTROL_REGISTRATION = new ServiceDefinition97();
  public static final ServiceDefinition<MessageReceiverControlRegistrationParameters, Void>
      MESSAGING_RECEIVER_CONTROL_DEREGISTRATION = new ServiceDefinition98();
  /**
   * TIME_SERIES_APPEND, TIME_SERIES_EDIT and TIME_SERIES_TIMESTAMP_APPEND all answer with
   * TimeSeries.EventMetadata, written by TimeSeriesUpdateResponseSerialiser.
   */
  public static final ServiceDefinition<TimeSeriesAppendRequest, TimeSeries.EventMetadata> TIME_SERIES_APPEND =
      new ServiceDefinition99();
  public static final ServiceDefinition<TimeSeriesEditRequest, TimeSeries.EventMetadata> TIME_SERIES_EDIT =
      new ServiceDefinition100();
  public static final ServiceDefinition<MessagingClientFilterSendRequest, CountOrParserErrors> MESSAGING_FILTER_SENDER =
      new ServiceDefinition102();
  public static final ServiceDefinition<SetSessionPropertiesRequest, SetSessionPropertiesResult>
      SET_SESSION_PROPERTIES = new ServiceDefinition105();
  public static final ServiceDefinition<SetSessionPropertiesFilterRequest, CountOrParserErrors>
      SET_SESSION_PROPERTIES_FILTER = new ServiceDefinition106();
  public static final ServiceDefinition<RemoveOwnedTopicsRequest, OwnedTopicRemovalServiceResult> OWNED_TOPIC_REMOVAL =
      new ServiceDefinition110();
  /**
   * TOPIC_ADD and ADD_AND_SET_TOPIC return the same AddTopicResult type through
   * AddTopicResultSerialiser, but they use different request serialisers.
   */
  public static final ServiceDefinition<TopicAddRequest, TopicControl.AddTopicResult> TOPIC_ADD =
      new ServiceDefinition112();
  public static final ServiceDefinition<SessionLockRequest, SessionLockAcquisition> ACQUIRE_SESSION_LOCK =
      new ServiceDefinition114();
  public static final ServiceDefinition<SessionLockRequestCancellation, Void> CANCEL_ACQUIRE_SESSION_LOCK =
      new ServiceDefinition115();
  public static final ServiceDefinition<SessionLockAcquisition, Boolean> RELEASE_SESSION_LOCK =
      new ServiceDefinition116();
  public static final ServiceDefinition<FetchQuery, FetchQueryResult> FETCH_QUERY = new ServiceDefinition117();
  public static final ServiceDefinition<SetTopicRequest, Void> SET_TOPIC = new ServiceDefinition118();
  public static final ServiceDefinition<AuthenticatorRegistrationRequest, Void> AUTHENTICATOR_REGISTRATION =
      new ServiceDefinition119();
  public static final ServiceDefinition<AuthenticatorRequest, AuthenticatorResponse> AUTHENTICATOR =
      new ServiceDefinition120();
  public static final ServiceDefinition<AuthenticatorRegistrationParameters, Void> AUTHENTICATOR_DEREGISTRATION =
      new ServiceDefinition121();
  public static final ServiceDefinition<AddAndSetTopicRequest, TopicControl.AddTopicResult> ADD_AND_SET_TOPIC =
      new ServiceDefinition122();
  public static final ServiceDefinition<ChangeAuthorisationRolesRequest, Void> CHANGE_AUTHORISATION_ROLES =
      new ServiceDefinition123();
  public static final ServiceDefinition<ChangeAuthorisationRolesFilterRequest, CountOrParserErrors>
      CHANGE_AUTHORISATION_ROLES_FILTER = new ServiceDefinition124();
  public static final ServiceDefinition<CreateUpdateStreamRequest, CreateUpdateStreamResponse> CREATE_UPDATE_STREAM =
      new ServiceDefinition125();
  public static final ServiceDefinition<CreateUpdateStreamAndSetRequest, CreateUpdateStreamResponse>
      CREATE_UPDATE_STREAM_AND_SET = new ServiceDefinition126();
  public static final ServiceDefinition<UpdateStreamId, Void> CHECK_UPDATE_STREAM = new ServiceDefinition127();
  public static final ServiceDefinition<UpdateStreamRequest, Void> STREAM_SET_TOPIC = new ServiceDefinition128();
  public static final ServiceDefinition<UpdateStreamRequest, Void> STREAM_APPLY_DELTA = new ServiceDefinition129();
  public static final ServiceDefinition<UpdateStreamAddTopicRequest, UpdateStreamAddTopicResponse> STREAM_ADD_TOPIC =
      new ServiceDefinition130();
  public static final ServiceDefinition<AddAndSetTopicRequest, UpdateStreamAddTopicResponse> STREAM_ADD_AND_SET_TOPIC =
      new ServiceDefinition131();
  public static final ServiceDefinition<LogEntriesRequest, LogEntriesResponse> FETCH_LOG_ENTRIES =
      new ServiceDefinition132();
  /**
   * The request is a bare Integer written by IntegerSerialiser. Only JAVA clients at protocol 15
   * or later are served.
   */
  public static final ServiceDefinition<Integer, Void> ENSURE_PARTITION_REPLICATED = new ServiceDefinition133();
  public static final ServiceDefinition<SessionMetricCollector, ErrorReportList> PUT_SESSION_METRIC_COLLECTOR =
      new ServiceDefinition135();
  public static final ServiceDefinition<String, Void> REMOVE_SESSION_METRIC_COLLECTOR = new ServiceDefinition136();
  public static final ServiceDefinition<Void, SessionMetricCollectorList> FETCH_SESSION_METRIC_COLLECTORS =
      new ServiceDefinition137();
  public static final ServiceDefinition<NamedTopicViewSpecification, CreateTopicViewResult> CREATE_TOPIC_VIEW =
      new ServiceDefinition138();
  public static final ServiceDefinition<String, Void> REMOVE_TOPIC_VIEW = new ServiceDefinition139();
  public static final ServiceDefinition<Void, ListTopicViewsResult> LIST_TOPIC_VIEWS = new ServiceDefinition141();
  public static final ServiceDefinition<Void, ServerMetrics> GET_SERVER_METRICS = new ServiceDefinition142();
  public static final ServiceDefinition<Void, ListGlobalPermissionsResult> LIST_GLOBAL_PERMISSIONS =
      new ServiceDefinition143();
  public static final ServiceDefinition<String, ListPathPermissionsResult> LIST_PATH_PERMISSIONS =
      new ServiceDefinition144();
  public static final ServiceDefinition<MeasuredEntityClassMetricsRequest, MeasuredEntityClassMetrics>
      GET_MEASURED_ENTITY_CLASS_METRICS = new ServiceDefinition145();
  public static final ServiceDefinition<TopicMetricCollector, Void> PUT_TOPIC_METRIC_COLLECTOR =
      new ServiceDefinition146();
  public static final ServiceDefinition<String, Void> REMOVE_TOPIC_METRIC_COLLECTOR = new ServiceDefinition147();
  public static final ServiceDefinition<Void, TopicMetricCollectorList> FETCH_TOPIC_METRIC_COLLECTORS =
      new ServiceDefinition148();
  public static final ServiceDefinition<JmxFetchRequest, JmxFetchResponse> FETCH_JMX_VALUES =
      new ServiceDefinition149();
  public static final ServiceDefinition<PeerAuthenticatorRequest, PeerAuthenticatorResponse> PEER_AUTHENTICATOR =
      new ServiceDefinition150();
  public static final ServiceDefinition<ApplyJSONPatchRequest, Integer> APPLY_JSON_PATCH = new ServiceDefinition151();
  public static final ServiceDefinition<MissingTopicPropagationRequest, Integer> PEER_HANDLE_MISSING_TOPIC =
      new ServiceDefinition152();
  public static final ServiceDefinition<TopicRemovalStateChangeEvent, Void> NOTIFY_TOPIC_REMOVAL_STATE_CHANGE =
      new ServiceDefinition153();
  public static final ServiceDefinition<TopicRemovalStateRequest, TopicRemovalStateResponse> QUERY_TOPIC_REMOVAL_STATE =
      new ServiceDefinition154();
  public static final ServiceDefinition<TopicRemovalClusterStateRequest, TopicRemovalStateResponse>
      QUERY_CLUSTER_TOPIC_REMOVAL_STATE = new ServiceDefinition155();
  public static final ServiceDefinition<PeerMessagingSendRequest, MessagingResponse> PEER_MESSAGING_SEND =
      new ServiceDefinition156();
  public static final ServiceDefinition<RemoteServerDefinition, CreateRemoteServerResult> CREATE_REMOTE_SERVER =
      new ServiceDefinition157();
  public static final ServiceDefinition<String, Void> REMOVE_REMOTE_SERVER = new ServiceDefinition158();
  /**
   * The request is raw bytes written by IBytesSerialiser. Only JAVA and JAVASCRIPT_BROWSER clients
   * at protocol 18 or later are served.
   */
  public static final ServiceDefinition<IBytes, ReplaceLicenceResponse> REPLACE_LICENCE = new ServiceDefinition159();
  public static final ServiceDefinition<MessagingClientFilterSendRequest, Integer> PEER_MESSAGING_SEND_FILTER =
      new ServiceDefinition160();
  public static final ServiceDefinition<MessagingClientSendRequest, MessagingResponse> PEER_MESSAGING_SEND_CLIENT =
      new ServiceDefinition161();
  public static final ServiceDefinition<String, CountOrParserErrors> CLOSE_CLIENT_FILTER = new ServiceDefinition162();
  public static final ServiceDefinition<SetClientQueueConflationFilterRequest, CountOrParserErrors>
      SET_CLIENT_CONFLATION_FILTER = new ServiceDefinition163();
  public static final ServiceDefinition<Void, ListRemoteServersResult> LIST_REMOTE_SERVERS = new ServiceDefinition164();
  public static final ServiceDefinition<String, RemoteServers.CheckRemoteServerResult> CHECK_REMOTE_SERVER =
      new ServiceDefinition165();
  public static final ServiceDefinition<TimeSeriesTimestampAppendRequest, TimeSeries.EventMetadata>
      TIME_SERIES_TIMESTAMP_APPEND = new ServiceDefinition166();
  public static final ServiceDefinition<MQTTPublishRequest, Void> FORWARD_MQTT_PUBLISH = new ServiceDefinition167();
  public static final ServiceDefinition<SessionFetchQuery, SessionFetchQueryResult> SESSION_FETCH =
      new ServiceDefinition168();
  public static final ServiceDefinition<MQTTSessionNotification, MQTTSessionTakeOverResult> MQTT_SESSION_TAKE_OVER =
      new ServiceDefinition169();
  public static final ServiceDefinition<GatewayClientRequest, GatewayResponse> GATEWAY_CLIENT_REQUEST =
      new ServiceDefinition170();
  public static final ServiceDefinition<GatewayRequest, GatewayResponse> GATEWAY_REQUEST = new ServiceDefinition171();
  public static final ServiceDefinition<GatewayClientRequest, GatewayResponse> PEER_GATEWAY_CLIENT_REQUEST =
      new ServiceDefinition172();
  public static final ServiceDefinition<GatewayClientKey, Void> REGISTER_GATEWAY_CLIENT = new ServiceDefinition173();
  public static final ServiceDefinition<GatewayClientKey, Void> REMOVE_GATEWAY_CLIENT = new ServiceDefinition174();
  public static final ServiceDefinition<Void, GatewayClientList> GET_GATEWAY_CLIENTS = new ServiceDefinition175();
  public static final ServiceDefinition<ExternalBranchMappingTable, ErrorReportList> PUT_BRANCH_MAPPING_TABLE =
      new ServiceDefinition176();
  /**
   * The remaining fields are one-way. Their classes also implement OneWayServiceDefinition and
   * yield a pair whose response slot is null. They are declared after id 176 but fill lower slots,
   * so slot order does not follow declaration order.
   */
  public static final ServiceDefinition<UnsubscriptionNotification, Void> NOTIFY_UNSUBSCRIPTION =
      new ServiceDefinition42();
  /**
   * Ids 70 and 82 are separate ids for the single SessionPropertiesEvent and for the
   * SessionPropertiesEventBatch respectively. Both stay registered.
   */
  @Deprecated
  public static final ServiceDefinition<SessionPropertiesEvent, Void> SESSION_PROPERTIES_EVENT =
      new ServiceDefinition70();
  public static final ServiceDefinition<SessionPropertiesEventBatch, Void> SESSION_PROPERTIES_EVENT_2 =
      new ServiceDefinition82();
  /**
   * NOTIFY_SUBSCRIPTION (87) and REPLICATION_STREAM_TOPIC_ADDED (107) carry the same
   * TopicSpecificationInfo type. Id 107 serves only JAVA, from protocol 14, and always uses the
   * Protocol14 serialiser.
   */
  public static final ServiceDefinition<TopicSpecificationInfo, Void> NOTIFY_SUBSCRIPTION = new ServiceDefinition87();
  public static final ServiceDefinition<TopicNotificationEvent, Void> TOPIC_NOTIFICATION_EVENTS =
      new ServiceDefinition92();
  public static final ServiceDefinition<TopicDescendantEvent, Void> TOPIC_DESCENDANT_EVENTS = new ServiceDefinition93();
  public static final ServiceDefinition<FilterResponse, Void> FILTER_RESPONSE = new ServiceDefinition103();
  public static final ServiceDefinition<PartitionEvent, Void> PARTITION_EVENT = new ServiceDefinition104();
  public static final ServiceDefinition<TopicSpecificationInfo, Void> REPLICATION_STREAM_TOPIC_ADDED =
      new ServiceDefinition107();
  public static final ServiceDefinition<TopicRemoved, Void> REPLICATION_STREAM_TOPIC_REMOVED =
      new ServiceDefinition108();
  public static final ServiceDefinition<SerialisedObject, Void> SEND_SERIALISED_OBJECT = new ServiceDefinition134();
  public static final ServiceDefinition<SerialisedKey, Void> REMOVE_SERIALISED_OBJECT = new ServiceDefinition140();

  static {
    // Each index must equal the id that the matching class passes to its superclass, because
    // getService looks definitions up by that number. A wrong index would hand back a definition
    // whose own id differs from the one requested. Writing the same index twice would keep only
    // the later definition.
    BY_SERVICE_ID[3] = SUBSCRIBE;
    BY_SERVICE_ID[4] = UNSUBSCRIBE;
    BY_SERVICE_ID[5] = CHANGE_PRINCIPAL;
    BY_SERVICE_ID[10] = SUBSCRIBE_CONTROL;
    BY_SERVICE_ID[11] = UNSUBSCRIBE_CONTROL;
    BY_SERVICE_ID[13] = QUEUE_EVENT_HANDLER;
    BY_SERVICE_ID[14] = CLOSE_CLIENT;
    BY_SERVICE_ID[15] = SET_CLIENT_CONFLATION;
    BY_SERVICE_ID[18] = SERVER_CONTROL_REGISTRATION;
    BY_SERVICE_ID[19] = SERVER_CONTROL_DEREGISTRATION;
    BY_SERVICE_ID[20] = TOPIC_CONTROL_REGISTRATION;
    BY_SERVICE_ID[21] = TOPIC_CONTROL_DEREGISTRATION;
    BY_SERVICE_ID[49] = MISSING_TOPIC_PROPAGATION;
    BY_SERVICE_ID[50] = MISSING_TOPIC;
    BY_SERVICE_ID[51] = ROUTING_SUBSCRIBE_CONTROL;
    BY_SERVICE_ID[52] = ROUTING_SUBSCRIBE_CALLBACK;
    BY_SERVICE_ID[53] = TOPIC_SCOPED_WILL_REGISTRATION;
    BY_SERVICE_ID[54] = TOPIC_SCOPED_WILL_DEREGISTRATION;
    BY_SERVICE_ID[55] = SYSTEM_PING;
    BY_SERVICE_ID[56] = USER_PING;
    BY_SERVICE_ID[57] = GET_SYSTEM_AUTHENTICATION;
    BY_SERVICE_ID[58] = UPDATE_SYSTEM_AUTHENTICATION;
    BY_SERVICE_ID[59] = GET_SECURITY;
    BY_SERVICE_ID[60] = UPDATE_SECURITY;
    BY_SERVICE_ID[63] = MESSAGE_RECEIVER_CONTROL_REGISTRATION;
    BY_SERVICE_ID[64] = MESSAGE_RECEIVER_CONTROL_DEREGISTRATION;
    BY_SERVICE_ID[65] = FILTER_SUBSCRIBE;
    BY_SERVICE_ID[66] = FILTER_UNSUBSCRIBE;
    BY_SERVICE_ID[67] = GET_SESSION_PROPERTIES;
    BY_SERVICE_ID[68] = SET_TOPIC_DETAILS_LEVEL;
    BY_SERVICE_ID[69] = SESSION_PROPERTIES_REGISTRATION;
    BY_SERVICE_ID[81] = SESSION_PROPERTIES_REGISTRATION_2;
    BY_SERVICE_ID[83] = TOPIC_REMOVAL;
    BY_SERVICE_ID[84] = RANGE_QUERY;
    BY_SERVICE_ID[85] = MESSAGING_SEND;
    BY_SERVICE_ID[86] = MESSAGING_RECEIVER_SERVER;
    BY_SERVICE_ID[88] = MESSAGING_RECEIVER_CLIENT;
    BY_SERVICE_ID[91] = TOPIC_NOTIFICATION_DEREGISTRATION;
    BY_SERVICE_ID[94] = TOPIC_NOTIFICATION_SELECTION;
    BY_SERVICE_ID[95] = TOPIC_NOTIFICATION_DESELECTION;
    BY_SERVICE_ID[96] = FORWARDING_COMMAND_SERVICE;
    BY_SERVICE_ID[97] = MESSAGING_RECEIVER_CONTROL_REGISTRATION;
    BY_SERVICE_ID[98] = MESSAGING_RECEIVER_CONTROL_DEREGISTRATION;
    BY_SERVICE_ID[99] = TIME_SERIES_APPEND;
    BY_SERVICE_ID[100] = TIME_SERIES_EDIT;
    BY_SERVICE_ID[102] = MESSAGING_FILTER_SENDER;
    BY_SERVICE_ID[105] = SET_SESSION_PROPERTIES;
    BY_SERVICE_ID[106] = SET_SESSION_PROPERTIES_FILTER;
    BY_SERVICE_ID[110] = OWNED_TOPIC_REMOVAL;
    BY_SERVICE_ID[112] = TOPIC_ADD;
    BY_SERVICE_ID[114] = ACQUIRE_SESSION_LOCK;
    BY_SERVICE_ID[115] = CANCEL_ACQUIRE_SESSION_LOCK;
    BY_SERVICE_ID[116] = RELEASE_SESSION_LOCK;
    BY_SERVICE_ID[117] = FETCH_QUERY;
    BY_SERVICE_ID[118] = SET_TOPIC;
    BY_SERVICE_ID[119] = AUTHENTICATOR_REGISTRATION;
    BY_SERVICE_ID[120] = AUTHENTICATOR;
    BY_SERVICE_ID[121] = AUTHENTICATOR_DEREGISTRATION;
    BY_SERVICE_ID[122] = ADD_AND_SET_TOPIC;
    BY_SERVICE_ID[123] = CHANGE_AUTHORISATION_ROLES;
    BY_SERVICE_ID[124] = CHANGE_AUTHORISATION_ROLES_FILTER;
    BY_SERVICE_ID[125] = CREATE_UPDATE_STREAM;
    BY_SERVICE_ID[126] = CREATE_UPDATE_STREAM_AND_SET;
    BY_SERVICE_ID[127] = CHECK_UPDATE_STREAM;
    BY_SERVICE_ID[128] = STREAM_SET_TOPIC;
    BY_SERVICE_ID[129] = STREAM_APPLY_DELTA;
    BY_SERVICE_ID[130] = STREAM_ADD_TOPIC;
    BY_SERVICE_ID[131] = STREAM_ADD_AND_SET_TOPIC;
    BY_SERVICE_ID[132] = FETCH_LOG_ENTRIES;
    BY_SERVICE_ID[133] = ENSURE_PARTITION_REPLICATED;
    BY_SERVICE_ID[135] = PUT_SESSION_METRIC_COLLECTOR;
    BY_SERVICE_ID[136] = REMOVE_SESSION_METRIC_COLLECTOR;
    BY_SERVICE_ID[137] = FETCH_SESSION_METRIC_COLLECTORS;
    BY_SERVICE_ID[138] = CREATE_TOPIC_VIEW;
    BY_SERVICE_ID[139] = REMOVE_TOPIC_VIEW;
    BY_SERVICE_ID[141] = LIST_TOPIC_VIEWS;
    BY_SERVICE_ID[142] = GET_SERVER_METRICS;
    BY_SERVICE_ID[143] = LIST_GLOBAL_PERMISSIONS;
    BY_SERVICE_ID[144] = LIST_PATH_PERMISSIONS;
    BY_SERVICE_ID[145] = GET_MEASURED_ENTITY_CLASS_METRICS;
    BY_SERVICE_ID[146] = PUT_TOPIC_METRIC_COLLECTOR;
    BY_SERVICE_ID[147] = REMOVE_TOPIC_METRIC_COLLECTOR;
    BY_SERVICE_ID[148] = FETCH_TOPIC_METRIC_COLLECTORS;
    BY_SERVICE_ID[149] = FETCH_JMX_VALUES;
    BY_SERVICE_ID[150] = PEER_AUTHENTICATOR;
    BY_SERVICE_ID[151] = APPLY_JSON_PATCH;
    BY_SERVICE_ID[152] = PEER_HANDLE_MISSING_TOPIC;
    BY_SERVICE_ID[153] = NOTIFY_TOPIC_REMOVAL_STATE_CHANGE;
    BY_SERVICE_ID[154] = QUERY_TOPIC_REMOVAL_STATE;
    BY_SERVICE_ID[155] = QUERY_CLUSTER_TOPIC_REMOVAL_STATE;
    BY_SERVICE_ID[156] = PEER_MESSAGING_SEND;
    BY_SERVICE_ID[157] = CREATE_REMOTE_SERVER;
    BY_SERVICE_ID[158] = REMOVE_REMOTE_SERVER;
    BY_SERVICE_ID[159] = REPLACE_LICENCE;
    BY_SERVICE_ID[160] = PEER_MESSAGING_SEND_FILTER;
    BY_SERVICE_ID[161] = PEER_MESSAGING_SEND_CLIENT;
    BY_SERVICE_ID[162] = CLOSE_CLIENT_FILTER;
    BY_SERVICE_ID[163] = SET_CLIENT_CONFLATION_FILTER;
    BY_SERVICE_ID[164] = LIST_REMOTE_SERVERS;
    BY_SERVICE_ID[165] = CHECK_REMOTE_SERVER;
    BY_SERVICE_ID[166] = TIME_SERIES_TIMESTAMP_APPEND;
    BY_SERVICE_ID[167] = FORWARD_MQTT_PUBLISH;
    BY_SERVICE_ID[168] = SESSION_FETCH;
    BY_SERVICE_ID[169] = MQTT_SESSION_TAKE_OVER;
    BY_SERVICE_ID[170] = GATEWAY_CLIENT_REQUEST;
    BY_SERVICE_ID[171] = GATEWAY_REQUEST;
    BY_SERVICE_ID[172] = PEER_GATEWAY_CLIENT_REQUEST;
    BY_SERVICE_ID[173] = REGISTER_GATEWAY_CLIENT;
    BY_SERVICE_ID[174] = REMOVE_GATEWAY_CLIENT;
    BY_SERVICE_ID[175] = GET_GATEWAY_CLIENTS;
    BY_SERVICE_ID[176] = PUT_BRANCH_MAPPING_TABLE;
    // The one-way definitions are stored after the two-way ones. Order within this block has no
    // effect because every slot is written exactly once.
    BY_SERVICE_ID[42] = NOTIFY_UNSUBSCRIPTION;
    BY_SERVICE_ID[70] = SESSION_PROPERTIES_EVENT;
    BY_SERVICE_ID[82] = SESSION_PROPERTIES_EVENT_2;
    BY_SERVICE_ID[87] = NOTIFY_SUBSCRIPTION;
    BY_SERVICE_ID[92] = TOPIC_NOTIFICATION_EVENTS;
    BY_SERVICE_ID[93] = TOPIC_DESCENDANT_EVENTS;
    BY_SERVICE_ID[103] = FILTER_RESPONSE;
    BY_SERVICE_ID[104] = PARTITION_EVENT;
    BY_SERVICE_ID[107] = REPLICATION_STREAM_TOPIC_ADDED;
    BY_SERVICE_ID[108] = REPLICATION_STREAM_TOPIC_REMOVED;
    BY_SERVICE_ID[134] = SEND_SERIALISED_OBJECT;
    BY_SERVICE_ID[140] = REMOVE_SERIALISED_OBJECT;
  }

  /**
   * Returns null both for ids outside 0 to 176 and for unassigned slots inside that range. For
   * example getService(200) and getService(6) both yield null, while getService(176) yields
   * PUT_BRANCH_MAPPING_TABLE. Without the range test, a negative or too-large id would throw
   * ArrayIndexOutOfBoundsException instead of returning null.
   */
  @Override
  public ServiceDefinition<?, ?> getService(int serviceId) {
    if (serviceId < 0 || serviceId >= BY_SERVICE_ID.length) {
      return null;
    }
    return BY_SERVICE_ID[serviceId];
  }

  /**
   * Id 3 takes a String request and a Void response. It serves PYTHON from protocol 19 and every
   * other client type from protocol 4, always with the same String-and-null pair.
   */
  private static final class ServiceDefinition3 extends ServiceDefinitionImpl<String, Void> {

    ServiceDefinition3() {
      super(3, "SUBSCRIBE", null);
    }

    /**
     * Holds the only pair this definition returns; it is null until the first call that passes a
     * gate. Being volatile, a pair stored by one thread is visible to other threads without a
     * lock.
     */
    private volatile Pair<Serialiser<String>, Serialiser<Void>> serialisers0;

    // Lazily creates and caches the serialiser pair.
    private Pair<Serialiser<String>, Serialiser<Void>> serialisers0(SerialisationContext serialisers) {
      // Reads the volatile field once into a local, so the null test and the return see the same
      // value. No lock is taken: two first callers can each build and store a pair, and each
      // returns the one it built.
      Pair<Serialiser<String>, Serialiser<Void>> existing = serialisers0;
      if (existing != null) {
        return existing;
      }
      // Once stored, this pair is returned on every later call whatever context is passed. The
      // serialisers therefore come from whichever SerialisationContext made the first accepted
      // call.
      Pair<Serialiser<String>, Serialiser<Void>> created =
        Pair.of(serialisers.getInstance(StringSerialiser.class), serialisers.getInstance(NullSerialiser.class));
      serialisers0 = created;
      return created;
    }

    /**
     * Worked cases: PYTHON at 19 passes the first test and gets the pair. PYTHON at 18 fails the
     * first test and is excluded by the second, so it gets null. JAVA at 4 gets the pair, and any
     * type at 3 gets null.
     */
    @Override
    public Pair<Serialiser<String>, Serialiser<Void>> serialisersFor(SerialisationContext serialisers,
                                                                     ClientType type, int protocol) {
      if (protocol >= 19 && type == ClientType.PYTHON) {
        return serialisers0(serialisers);
      } else if (protocol >= 4 && type != ClientType.PYTHON) {
        return serialisers0(serialisers);
      }
      return null;
    }

  }

  /**
   * Id 4 mirrors id 3: same String request, null response, serialiser classes and thresholds
   * (PYTHON from 19, other types from 4). It keeps its own cache, so the two services build their
   * pairs independently.
   */
  private static final class ServiceDefinition4 extends ServiceDefinitionImpl<String, Void> {

    ServiceDefinition4() {
      super(4, "UNSUBSCRIBE", null);
    }

    private volatile Pair<Serialiser<String>, Serialiser<Void>> serialisers0;

    /**
     * Same read-once, build-on-miss pattern as id 3. The stored pair lasts as long as this static
     * definition.
     */
    private Pair<Serialiser<String>, Serialiser<Void>> serialisers0(SerialisationContext serialisers) {
      Pair<Serialiser<String>, Serialiser<Void>> existing = serialisers0;
      if (existing != null) {
        return existing;
      }
      Pair<Serialiser<String>, Serialiser<Void>> created =
        Pair.of(serialisers.getInstance(StringSerialiser.class), serialisers.getInstance(NullSerialiser.class));
      serialisers0 = created;
      return created;
    }

    /**
     * IOS at 4 takes the second branch and is served; PYTHON at 20 takes the first. A null result
     * means this service has no serialisers for that client and protocol.
     */
    @Override
    public Pair<Serialiser<String>, Serialiser<Void>> serialisersFor(SerialisationContext serialisers,
                                                                     ClientType type, int protocol) {
      if (protocol >= 19 && type == ClientType.PYTHON) {
        return serialisers0(serialisers);
      } else if (protocol >= 4 && type != ClientType.PYTHON) {
        return serialisers0(serialisers);
      }
      return null;
    }

  }

  /**
   * Id 5 takes a ChangePrincipalRequest and answers with a Boolean. Unlike ids 3 and 4 it has no
   * PYTHON branch, so PYTHON clients get null at every protocol.
   */
  private static final class ServiceDefinition5
      extends ServiceDefinitionImpl<ChangePrincipalRequest, Boolean> {
    ServiceDefinition5() {
      super(5, "CHANGE_PRINCIPAL", null);
    }

    private volatile Pair<Serialiser<ChangePrincipalRequest>, Serialiser<Boolean>> serialisers0;

    /**
     * Builds the request serialiser and BooleanSerialiser pair on the first accepted call. Later
     * calls return the stored pair without consulting the context.
     */
    private Pair<Serialiser<ChangePrincipalRequest>, Serialiser<Boolean>> serialisers0(
          SerialisationContext serialisers) {
      Pair<Serialiser<ChangePrincipalRequest>, Serialiser<Boolean>> existing = serialisers0;
      if (existing != null) {
        return existing;
      }
      Pair<Serialiser<ChangePrincipalRequest>, Serialiser<Boolean>> created =
          Pair.of(serialisers.getInstance(ChangePrincipalRequestSerialiser.class),
              serialisers.getInstance(BooleanSerialiser.class));
      serialisers0 = created;
      return created;
    }

    /**
     * A single gate: protocol 4 or later and any type except PYTHON. For example DOTNET at 4 gets
     * the pair, while DOTNET at 3 and PYTHON at 25 get null.
     */
    @Override
    public Pair<Serialiser<ChangePrincipalRequest>, Serialiser<Boolean>> serialisersFor(
          SerialisationContext serialisers, ClientType type, int protocol) {
      if (protocol >= 4 && type != ClientType.PYTHON) {
        return serialisers0(serialisers);
      }
      return null;
    }

  }

    /**
     * Id 10 pairs SubscriptionRequestSerialiser with NullSerialiser. Its cache method tests and
     * returns the field itself instead of a local copy.
     */
    private static final class ServiceDefinition10 extends ServiceDefinitionImpl<SubscriptionRequest, Void> {
        private volatile Pair<Serialiser<SubscriptionRequest>, Serialiser<Void>> cachedSerialisers;
        ServiceDefinition10() {
            super(10, "SUBSCRIBE_CONTROL", null);
        }
        /**
         * Reads the field twice on the cached path. Once assigned, the field is never set back to
         * null, so the second read still finds a pair. Concurrent first callers may each assign a
         * pair, and a caller may return the pair another thread stored.
         */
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
            // Early returns replace the combined test used by id 3. A protocol below 4 is rejected
            // before the type is examined, then PYTHON is rejected. JAVA at 4 reaches
            // getSerialisers; PYTHON at 30 does not.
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
     * Id 11 shares id 10's request type, serialiser classes and gates (protocol 4, no PYTHON) but
     * keeps a separate cache.
     */
    private static final class ServiceDefinition11 extends ServiceDefinitionImpl<SubscriptionRequest, Void> {
        private volatile Pair<Serialiser<SubscriptionRequest>, Serialiser<Void>> cachedSerialisers;
        ServiceDefinition11() {
            super(11, "UNSUBSCRIBE_CONTROL", null);
        }
        /**
         * Caches SubscriptionRequestSerialiser with NullSerialiser for this id alone, independent
         * of id 10's field.
         */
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
            // PYTHON is never served here, even at high protocol numbers, because no branch gives
            // it a higher threshold.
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
     * Id 13 is limited to the three types in its switch. JAVASCRIPT_BROWSER, C, PYTHON and any
     * unlisted type reach default and get null.
     */
    private static final class ServiceDefinition13 extends ServiceDefinitionImpl<QueueEventRequest, Void> {
        private volatile Pair<Serialiser<QueueEventRequest>, Serialiser<Void>> cachedSerialisers;
        ServiceDefinition13() {
            super(13, "QUEUE_EVENT_HANDLER", null);
        }
        /**
         * Caches QueueEventRequestSerialiser with NullSerialiser on the first served call.
         */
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
            // IOS and DOTNET have no statements and fall through to JAVA's return, so all three
            // share the pair. For example IOS at 4 is served, while C at 25 is not.
            switch (type) {
                case IOS:
                case DOTNET:
                case JAVA: return getSerialisers(context);
                default: return null;
            }
        }
    }

    /**
     * Id 14 has two request serialisers: CloseClientRequestSerialiser for newer clients and
     * Protocol5CloseClientRequestSerialiser for older ones. Each has its own cache field, so both
     * can be live at once for different clients.
     */
    private static final class ServiceDefinition14 extends ServiceDefinitionImpl<CloseClientRequest, Void> {
        private volatile Pair<Serialiser<CloseClientRequest>, Serialiser<Void>> protocol5Serialisers;
        private volatile Pair<Serialiser<CloseClientRequest>, Serialiser<Void>> defaultSerialisers;
        ServiceDefinition14() {
            super(14, "CLOSE_CLIENT", null);
        }
        /**
         * Built only when an older client or a C client is served. It stays null if every caller
         * qualifies for the default pair.
         */
        private Pair<Serialiser<CloseClientRequest>, Serialiser<Void>> getProtocol5Serialisers(SerialisationContext context) {
            if (null == protocol5Serialisers) {
                protocol5Serialisers = Pair.of(
                    context.getInstance(Protocol5CloseClientRequestSerialiser.class),
                    context.getInstance(NullSerialiser.class)
                );
            }
            return protocol5Serialisers;
        }
        /**
         * The pair served at protocol 12 or later to IOS, DOTNET, JAVA and JAVASCRIPT_BROWSER.
         */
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
            // Default breaks out of the switch instead of returning, so an unlisted type at 12 or
            // more drops into the protocol-4 block. For example C at 14 misses the first switch
            // and gets the Protocol5 pair, JAVA at 11 also gets the Protocol5 pair, and JAVA at 12
            // gets the default pair.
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
            // IOS is absent from this switch, so IOS below 12 gets null although IOS at 12 or more
            // is served. PYTHON is never served.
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
     * Id 15 returns one pair to every served client, but from different start points: IOS and
     * JAVASCRIPT_BROWSER from protocol 18, DOTNET and JAVA from 4.
     */
    private static final class ServiceDefinition15 extends ServiceDefinitionImpl<SetClientQueueConflationRequest, Void> {
        private volatile Pair<Serialiser<SetClientQueueConflationRequest>, Serialiser<Void>> cachedSerialisers;
        ServiceDefinition15() {
            super(15, "SET_CLIENT_CONFLATION", null);
        }
        /**
         * Caches SetClientQueueConflationRequestSerialiser with NullSerialiser; both blocks in
         * serialisersFor return this same pair.
         */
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
            // Both blocks return the same pair, so only the thresholds differ. DOTNET at 20 misses
            // the first switch and is caught by the second. IOS at 17 misses both and gets null,
            // as does C at any protocol.
            if (protocol >= 18) {
                switch (type) {
                    case IOS:
                    case JAVASCRIPT_BROWSER: return getSerialisers(context);
                    default:
                        break;
                }
            }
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
     * Id 18 serves IOS, DOTNET, JAVA and JAVASCRIPT_BROWSER from protocol 4, with
     * ControlRegistrationRequestImplSerialiser and a null response. C and PYTHON get null.
     */
    private static final class ServiceDefinition18 extends ServiceDefinitionImpl<ControlRegistrationRequestImpl, Void> {
        private volatile Pair<Serialiser<ControlRegistrationRequestImpl>, Serialiser<Void>> cachedSerialisers;
        ServiceDefinition18() {
            super(18, "SERVER_CONTROL_REGISTRATION", null);
        }
        /**
         * Builds the pair on the first served call; later calls return it unchanged, whatever
         * context they pass.
         */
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
            // The four cases share one return by falling through. For example JAVASCRIPT_BROWSER
            // at 4 gets the pair, while C at 21 gets null.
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

    /**
     * Id 19 has the same client gates as id 18 but takes ControlRegistrationParameters, so its
     * cached pair holds a different request serialiser.
     */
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
            // Same four types as id 18 from protocol 4. C, PYTHON and anything unlisted break out
            // of the switch and reach the final null.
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

    /**
     * Id 20 serves any type except PYTHON from protocol 4. C is served here, although ids 18 and
     * 19 leave it out of their switches.
     */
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
            // A protocol below 4 returns null before the type test. For example C at 4 reaches
            // getSerialisers, while PYTHON at 4 does not.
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
     * Id 21 has id 20's gates and takes TopicControlRegistrationParameters, cached in its own
     * field.
     */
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
            // Protocol below 4, then PYTHON, are rejected in that order; all other types at 4 or
            // more share the one cached pair.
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
     * Offered to JAVA clients only. The response is a Boolean rather than Void.
     */
    private static final class ServiceDefinition49 extends ServiceDefinitionImpl<MissingTopicPropagationRequest, Boolean> {
        private volatile Pair<Serialiser<MissingTopicPropagationRequest>, Serialiser<Boolean>> cachedSerialisers;
        ServiceDefinition49() {
            super(49, "MISSING_TOPIC_PROPAGATION", null);
        }
        /**
         * Pairs MissingTopicPropagationRequestSerialiser with BooleanSerialiser on the first
         * served call. Id 152 uses the same request serialiser with an Integer response.
         */
        private Pair<Serialiser<MissingTopicPropagationRequest>, Serialiser<Boolean>> getSerialisers(SerialisationContext context) {
            if (null == cachedSerialisers) {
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
            // JAVA at 4 or later gets the pair. IOS, C and every other type skip the JAVA test and
            // reach the final null, even at high protocol numbers.
            if (protocol < 4) {
                return null;
            }
            if (type == ClientType.JAVA) {
                return getSerialisers(context);
            }
            return null;
        }
    }

    /**
     * Id 50 has a Boolean response like id 49 but admits more clients: every type except PYTHON
     * from protocol 4, instead of JAVA alone.
     */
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
            // Protocol below 4 is rejected first, then PYTHON. For example DOTNET at 4 is served.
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
     * Id 51 serves IOS, DOTNET, JAVA and C from protocol 4. JAVASCRIPT_BROWSER is not listed, so
     * browser clients get null, whereas in ids 18 and 19 C is the type left out.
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
            // The four listed types fall through to one return. An unlisted type breaks out of the
            // switch and reaches the final null.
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
     * Id 52 uses id 51's four-type gate, with RoutingSubscriptionResponse as the request and a
     * Boolean response.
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
            // IOS at 4 gets the pair; JAVASCRIPT_BROWSER at any protocol gets null because it is
            // absent from the switch.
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
     * Id 53 answers with a WillRegistrationResult instead of Void, written by
     * WillRegistrationResultSerialiser. It also passes a non-null third argument to the
     * superclass.
     */
    private static final class ServiceDefinition53 extends ServiceDefinitionImpl<TopicWillParameters, WillRegistrationResult> {
        private volatile Pair<Serialiser<TopicWillParameters>, Serialiser<WillRegistrationResult>> cachedSerialisers;
        ServiceDefinition53() {
            super(53, "TOPIC_SCOPED_WILL_REGISTRATION", "6.1");
        }
        private Pair<Serialiser<TopicWillParameters>, Serialiser<WillRegistrationResult>> getSerialisers(SerialisationContext context) {
            if (null == cachedSerialisers) {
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
            // Protocol below 4 returns null first, then PYTHON; every other type at 4 or more gets
            // the pair.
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
     * Id 54 is the Void-response counterpart of id 53. Its gate is one combined test instead of
     * two early returns, but it admits the same clients.
     */
    private static final class ServiceDefinition54 extends
        ServiceDefinitionImpl<TopicWillParameters,
            Void> {
    
        // Cached pair of client serialisers for this service
        private volatile Pair<Serialiser<TopicWillParameters>, Serialiser<Void>> cachedSerialisers;
    
        ServiceDefinition54() {
            super(54, "TOPIC_SCOPED_WILL_DEREGISTRATION", "6.1");
        }
    
        /**
         * This method has the same name as the field. Java keeps fields and methods in separate
         * namespaces, so calls with parentheses reach the method and bare uses reach the field.
         */
        private Pair<Serialiser<TopicWillParameters>, Serialiser<Void>> cachedSerialisers(
            SerialisationContext context) {
            Pair<Serialiser<TopicWillParameters>, Serialiser<Void>> localCache = cachedSerialisers;
            if(localCache != null) {
                return localCache;
            }
            // The explicit type arguments on Pair.of make the result match the field's declared
            // pair type exactly.
            localCache = Pair.<Serialiser<TopicWillParameters>, Serialiser<Void>>of(   context.getInstance(TopicWillParametersSerialiser.class), context.getInstance(NullSerialiser.class));
            cachedSerialisers = localCache;
            return localCache;
        }
    
        /**
         * version is the protocol number under another parameter name. JAVA at 4 is served; PYTHON
         * is refused at every version.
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
     * Ids 55 and 56 use identical ping serialisers and thresholds, but they are separate instances
     * with separate caches.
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
            // Pairs PingRequestSerialiser with PingResponseSerialiser; the same classes are
            // requested again, independently, by id 56.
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
         * Both tests return the same pair: PYTHON needs version 19, every other type needs 4. For
         * example PYTHON at 18 fails the first test and, being PYTHON, also fails the second, so
         * it gets null.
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
     * Same request, response and serialiser classes as id 55, under its own id and name.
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
         * Same thresholds as id 55: PYTHON from 19, other types from 4. For example IOS at 4 is
         * served.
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

    private static final class ServiceDefinition57 extends
        ServiceDefinitionImpl<Void,
            SystemAuthenticationControl.SystemAuthenticationConfiguration> {
    
        // Cached pair of client serialisers for this service
        private volatile Pair<Serialiser<Void>, Serialiser<SystemAuthenticationControl.SystemAuthenticationConfiguration>> cachedSerialisers17;
        /**
         * Holds the pair with Protocol18SystemAuthenticationConfigurationSerialiser, filled only
         * when a version 18 or later client of the three listed types asks.
         */
        private volatile Pair<Serialiser<Void>, Serialiser<SystemAuthenticationControl.SystemAuthenticationConfiguration>> cachedSerialisers18;
        /**
         * Holds the pair with Protocol4SystemAuthenticationConfigurationSerialiser, used for the
         * four listed types between versions 4 and 16.
         */
        private volatile Pair<Serialiser<Void>, Serialiser<SystemAuthenticationControl.SystemAuthenticationConfiguration>> cachedSerialisers4;
    
        private Pair<Serialiser<Void>, Serialiser<SystemAuthenticationControl.SystemAuthenticationConfiguration>> cachedSerialisers17(
            SerialisationContext context) {
            // Each of the three cache methods fills only its own field, so a server facing mixed
            // client versions can end up holding all three pairs.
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
    
        /**
         * Blocks run newest first. JAVA at 18 gets the Protocol18 pair, JAVA at 17 the Protocol17
         * pair and JAVA at 16 the Protocol4 pair. C is absent from the 18 switch, so C at 18 or
         * later stays on the Protocol17 pair. IOS and PYTHON appear in no switch and always get
         * null.
         */
        @Override
        public Pair<Serialiser<Void>, Serialiser<SystemAuthenticationControl.SystemAuthenticationConfiguration>> serialisersFor(SerialisationContext context, ClientType type, int version) {
            // Evolution step(s)
            if (version >= 18) {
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
    
            return null;
        }
    }

    /**
     * Id 58 takes a SecurityCommandScript and returns an ErrorReportList. It serves
     * JAVASCRIPT_BROWSER, JAVA, DOTNET and C from protocol 4, so IOS and PYTHON get null.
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
            // Pairs SecurityCommandScriptSerialiser with ErrorReportListSerialiser; id 60 builds
            // the same combination in its own field.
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
    
        /**
         * A single protocol-4 block. The four listed types fall through to one return; others
         * break out and reach the final null.
         */
        @Override
        public Pair<Serialiser<SecurityCommandScript>, Serialiser<ErrorReportList>> serialisersFor(SerialisationContext context, ClientType type, int version) {
            // Terminal step(s)
            if (version >= 4) {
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
     * Id 59 has five response serialisers, Protocol9, 14, 16, 17 and 18, each in its own cached
     * pair. The request side is always NullSerialiser.
     */
    private static final class ServiceDefinition59 extends
        ServiceDefinitionImpl<Void,
            SecurityControl.SecurityConfiguration> {
    
        // Cached pair of client serialisers for this service
        private volatile Pair<Serialiser<Void>, Serialiser<SecurityControl.SecurityConfiguration>> cachedSerialisers9;
        /**
         * Protocol14 pair, served to JAVA, DOTNET and C at versions 14 and 15.
         */
        private volatile Pair<Serialiser<Void>, Serialiser<SecurityControl.SecurityConfiguration>> cachedSerialisers14;
        /**
         * Protocol16 pair, served to JAVASCRIPT_BROWSER, JAVA, DOTNET and C at version 16.
         */
        private volatile Pair<Serialiser<Void>, Serialiser<SecurityControl.SecurityConfiguration>> cachedSerialisers16;
        /**
         * Protocol17 pair, served to the same four types at version 17.
         */
        private volatile Pair<Serialiser<Void>, Serialiser<SecurityControl.SecurityConfiguration>> cachedSerialisers17;
        /**
         * Protocol18 pair, served to the same four types at version 18 or later.
         */
        private volatile Pair<Serialiser<Void>, Serialiser<SecurityControl.SecurityConfiguration>> cachedSerialisers18;
    
        private Pair<Serialiser<Void>, Serialiser<SecurityControl.SecurityConfiguration>> cachedSerialisers9(
            SerialisationContext context) {
            // Like the other four cache methods, fills only its own field; the Protocol9 pair is
            // shared by four different type-specific thresholds below.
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
    
        /**
         * The Protocol9 pair has a different start per type: JAVA 13, JAVASCRIPT_BROWSER 12,
         * DOTNET 11, C 9. For example JAVASCRIPT_BROWSER at 15 misses 18, 17 and 16, is absent
         * from the 14 switch, is not JAVA, and takes Protocol9 at the 12 check. DOTNET at 10 fails
         * everything and gets null. IOS and PYTHON never match.
         */
        @Override
        public Pair<Serialiser<Void>, Serialiser<SecurityControl.SecurityConfiguration>> serialisersFor(SerialisationContext context, ClientType type, int version) {
            // Evolution step(s)
            if (version >= 18) {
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
                // Each remaining block names one other type, so JAVA below 13 gets nothing
                // further. JAVA at 12 therefore returns null.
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
                // C is the last type admitted, from version 9. C at 8 and every type below 9 reach
                // the final null.
                if (type == ClientType.C) {
                    return cachedSerialisers9(context);
                }
            }
    
            return null;
        }
    }

    /**
     * Id 60 shares id 58's script and error-report serialisers and its four-type gate from
     * protocol 4.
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
            // Built once per definition. Id 58 holds an equivalent pair in its own field.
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
    
        /**
         * IOS and PYTHON are not in the switch and get null at every version; the other four types
         * are served from 4.
         */
        @Override
        public Pair<Serialiser<SecurityCommandScript>, Serialiser<ErrorReportList>> serialisersFor(SerialisationContext context, ClientType type, int version) {
            // Terminal step(s)
            if (version >= 4) {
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
     * Id 63 takes a MessageReceiverControlRegistrationRequest with a Void response. It passes a
     * non-null third argument to the superclass and serves every type except PYTHON from protocol
     * 4.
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
            // Same request serialiser class as id 97, but cached here separately.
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
         * One combined test. For example C at 4 is served here, while id 97 serves C only from 15.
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
     * Id 64 takes MessageReceiverControlRegistrationParameters with a Void response. It admits the
     * same clients as id 63.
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
            // Same request serialiser class as id 98, but cached here separately.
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
         * Any type except PYTHON at version 4 or later. For example DOTNET at 4 is served, whereas
         * id 98 starts DOTNET at 13.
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
     * Id 65 writes its count-or-errors response with CountOrParserErrorsSerialiser2, as ids 66 and
     * 102 do. Ids 106, 124, 162 and 163 use CountOrParserErrorsSerialiser instead.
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
            // Pairs SessionFilterAndTopicSelectorSerialiser with CountOrParserErrorsSerialiser2 on
            // the first served call.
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
         * Every type except PYTHON from version 4; id 66 uses the same gate.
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

    /**
     * Filter unsubscribe.
     */
    private static final class ServiceDefinition66 extends ServiceDefinitionImpl<SessionFilterAndTopicSelector, CountOrParserErrors> {

        /**
         * Cached pair for id 66; null until the first served call.
         */
        private volatile Pair<Serialiser<SessionFilterAndTopicSelector>, Serialiser<CountOrParserErrors>> serialisers0;

        /**
         * Constructs the filter unsubscribe definition.
         */
        ServiceDefinition66() {
            super(66, "FILTER_UNSUBSCRIBE", null);
        }

        /**
         * The field is written only on the build path; the cached path returns the local read. For
         * a given definition the result is the same either way.
         */
        private Pair<Serialiser<SessionFilterAndTopicSelector>, Serialiser<CountOrParserErrors>> serialisers0(SerialisationContext serialisationContext) {
            Pair<Serialiser<SessionFilterAndTopicSelector>, Serialiser<CountOrParserErrors>> result = serialisers0;
            if (result == null) {
                result = Pair.<Serialiser<SessionFilterAndTopicSelector>, Serialiser<CountOrParserErrors>>of(
                    serialisationContext.getInstance(SessionFilterAndTopicSelectorSerialiser.class),
                    serialisationContext.getInstance(CountOrParserErrorsSerialiser2.class)
                );
                serialisers0 = result;
            }
            return result;
        }

        /**
         * Same gate as id 65. For example JAVA at 4 is served, while PYTHON and any type below 4
         * get null.
         */
        @Override
        public Pair<Serialiser<SessionFilterAndTopicSelector>, Serialiser<CountOrParserErrors>> serialisersFor(SerialisationContext serialisationContext, ClientType clientType, int protocolVersion) {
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

        /**
         * Cached pair for id 67, shared by the IOS branch and the protocol-4 switch.
         */
        private volatile Pair<Serialiser<GetSessionPropertiesRequest>, Serialiser<GetSessionPropertiesResult>> serialisers0;

        /**
         * Constructs the session property lookup definition.
         */
        ServiceDefinition67() {
            super(67, "GET_SESSION_PROPERTIES", null);
        }

        /**
         * Pairs GetSessionPropertiesRequestSerialiser with GetSessionPropertiesResultSerialiser on
         * the first served call.
         */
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

        /**
         * IOS is served only through the first test, at 18 or later. In the protocol-4 switch it
         * is listed with PYTHON and returns null. So IOS at 17 gets null, IOS at 18 gets the pair,
         * and DOTNET at 4 gets it through the switch.
         */
        @Override
        public Pair<Serialiser<GetSessionPropertiesRequest>, Serialiser<GetSessionPropertiesResult>> serialisersFor(SerialisationContext serialisationContext, ClientType clientType, int protocolVersion) {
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
     * Topic details level service definition.
     */
    private static final class ServiceDefinition68 extends ServiceDefinitionImpl<SetTopicDetailsLevelRequest, Void> {

        /**
         * Cached pair for id 68; null until DOTNET, JAVA or C asks at protocol 4 or later.
         */
        private volatile Pair<Serialiser<SetTopicDetailsLevelRequest>, Serialiser<Void>> serialisers0;

        /**
         * Constructs the topic details level service definition.
         */
        ServiceDefinition68() {
            super(68, "SET_TOPIC_DETAILS_LEVEL", null);
        }

        /**
         * Pairs SetTopicDetailsLevelRequestSerialiser with NullSerialiser; the field is written
         * only when the local read found null.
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
            // Only DOTNET, JAVA and C are served. JAVASCRIPT_BROWSER, IOS and PYTHON are named
            // explicitly in the null case, and default covers any other type.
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

        /**
         * Cached pair for id 69; id 81 keeps an equivalent pair in its own field.
         */
        private volatile Pair<Serialiser<SessionPropertiesListenerRegistrationRequest>, Serialiser<Void>> serialisers0;

        /**
         * Constructs the session properties listener registration service definition.
         */
        ServiceDefinition69() {
            super(69, "SESSION_PROPERTIES_REGISTRATION", "6.3");
        }

        /**
         * Builds SessionPropertiesListenerRegistrationRequestSerialiser with NullSerialiser on the
         * first served call.
         */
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

        /**
         * DOTNET, JAVA, JAVASCRIPT_BROWSER and C from version 4. IOS and PYTHON are returned null
         * explicitly, with no later branch for them.
         */
        @Override
        public Pair<Serialiser<SessionPropertiesListenerRegistrationRequest>, Serialiser<Void>> serialisersFor(SerialisationContext serialisationContext, ClientType clientType, int protocolVersion) {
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

        /**
         * Cached pair for id 81, built from the same classes as id 69's.
         */
        private volatile Pair<Serialiser<SessionPropertiesListenerRegistrationRequest>, Serialiser<Void>> serialisers0;

        /**
         * Constructs the session properties listener registration service definition.
         */
        ServiceDefinition81() {
            super(81, "SESSION_PROPERTIES_REGISTRATION_2", null);
        }

        /**
         * Returns the stored pair when present; otherwise builds and stores it, and returns the
         * local so the field is not read again.
         */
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

        /**
         * Adds IOS from 18 on top of id 69's four types. For example IOS at 18 takes the first
         * branch, and IOS at 10 reaches the switch and gets null.
         */
        @Override
        public Pair<Serialiser<SessionPropertiesListenerRegistrationRequest>, Serialiser<Void>> serialisersFor(SerialisationContext serialisationContext, ClientType clientType, int protocolVersion) {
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
         * Cached pair with IntegerSerialiser, given to newer clients.
         */
        private volatile Pair<Serialiser<RemoveTopicsRequest>, Serialiser<Integer>> serialisers0;
        /**
         * Cached pair with NullIntegerSerialiser, given to non-PYTHON clients that do not reach
         * the newer thresholds.
         */
        private volatile Pair<Serialiser<RemoveTopicsRequest>, Serialiser<Integer>> serialisers1;

        /**
         * Constructs the topic removal service definition.
         */
        ServiceDefinition83() {
            super(83, "TOPIC_REMOVAL", null);
        }

        /** Serialisers with a plain integer result. */
        private Pair<Serialiser<RemoveTopicsRequest>, Serialiser<Integer>> serialisers0(SerialisationContext serialisationContext) {
            // Built on first use and kept for every later call, whatever context is passed.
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
            // Uses the same request serialiser as serialisers0, so only the response encoding
            // differs between the two pairs.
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

        /**
         * The empty default labels end each switch without returning, so unmatched types continue
         * to the next threshold. DOTNET at 21 gets the integer pair. JAVA at 21 misses the first
         * switch, hits the 20 switch and also gets it. DOTNET at 20 and JAVA at 19 get the
         * null-integer pair. PYTHON at 20 gets the integer pair, but PYTHON at 19 gets null.
         */
        @Override
        public Pair<Serialiser<RemoveTopicsRequest>, Serialiser<Integer>> serialisersFor(SerialisationContext serialisationContext, ClientType clientType, int protocolVersion) {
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

        /**
         * Cached pair for id 84, which starts at protocol 12 rather than 4 and never serves
         * PYTHON.
         */
        private volatile Pair<Serialiser<RangeQueryRequest>, Serialiser<RangeQueryResult>> serialisers0;

        /**
         * Constructs the range query service definition.
         */
        ServiceDefinition84() {
            super(84, "RANGE_QUERY", null);
        }

        /**
         * Pairs RangeQueryRequestSerialiser with RangeQueryResultSerialiser on the first served
         * call.
         */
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

        /**
         * For example C at 12 is served, while C at 11 and PYTHON at any version get null.
         */
        @Override
        public Pair<Serialiser<RangeQueryRequest>, Serialiser<RangeQueryResult>> serialisersFor(SerialisationContext serialisationContext, ClientType clientType, int protocolVersion) {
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

        /**
         * Cached pair for id 85; messaging serves PYTHON from 19 and every other type from 12,
         * with this one pair.
         */
        private volatile Pair<Serialiser<MessagingSendRequest>, Serialiser<MessagingResponse>> serialisers0;

        /**
         * Constructs a messaging send service definition
         */
        ServiceDefinition85() {
            super(85, "MESSAGING_SEND", null);
        }

        /**
         * Built once from MessagingSendRequestSerialiser and MessagingResponseSerialiser; the
         * response class is shared with ids 86, 88, 156 and 161.
         */
        private Pair<Serialiser<MessagingSendRequest>, Serialiser<MessagingResponse>> serialisers0(SerialisationContext serialisationContext) {
            Pair<Serialiser<MessagingSendRequest>, Serialiser<MessagingResponse>> result = serialisers0;
            if (result == null) {
                result = Pair.of(serialisationContext.getInstance(MessagingSendRequestSerialiser.class),
                        serialisationContext.getInstance(MessagingResponseSerialiser.class));
                serialisers0 = result;
            }
            return result;
        }

        /**
         * PYTHON at 19 takes the first branch. The second branch excludes PYTHON, so PYTHON at 15
         * gets null while JAVA at 15 is served.
         */
        @Override
        public Pair<Serialiser<MessagingSendRequest>, Serialiser<MessagingResponse>> serialisersFor(SerialisationContext serialisationContext, ClientType clientType, int protocolVersion) {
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

        /**
         * Cached pair for id 86; same thresholds as id 85, with MessagingClientSendRequest as the
         * request.
         */
        private volatile Pair<Serialiser<MessagingClientSendRequest>, Serialiser<MessagingResponse>> serialisers0;

        /**
         * Constructs a messaging receiver server service definition
         */
        ServiceDefinition86() {
            super(86, "MESSAGING_RECEIVER_SERVER", null);
        }

        /**
         * Same request serialiser class as id 161, which serves only JAVA from 18.
         */
        private Pair<Serialiser<MessagingClientSendRequest>, Serialiser<MessagingResponse>> serialisers0(SerialisationContext serialisationContext) {
            Pair<Serialiser<MessagingClientSendRequest>, Serialiser<MessagingResponse>> result = serialisers0;
            if (result == null) {
                result = Pair.of(serialisationContext.getInstance(MessagingClientSendRequestSerialiser.class),
                        serialisationContext.getInstance(MessagingResponseSerialiser.class));
                serialisers0 = result;
            }
            return result;
        }

        /**
         * Example: IOS at 12 is served, IOS at 11 is not, PYTHON needs 19.
         */
        @Override
        public Pair<Serialiser<MessagingClientSendRequest>, Serialiser<MessagingResponse>> serialisersFor(SerialisationContext serialisationContext, ClientType clientType, int protocolVersion) {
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

        /**
         * Cached pair for id 88, with MessagingClientForwardSendRequest as the request.
         */
        private volatile Pair<Serialiser<MessagingClientForwardSendRequest>, Serialiser<MessagingResponse>> serialisers0;

        /**
         * Constructs a messaging receiver client service definition
         */
        ServiceDefinition88() {
            super(88, "MESSAGING_RECEIVER_CLIENT", null);
        }

        /**
         * Builds the forward-send request serialiser with MessagingResponseSerialiser on the first
         * served call.
         */
        private Pair<Serialiser<MessagingClientForwardSendRequest>, Serialiser<MessagingResponse>> serialisers0(SerialisationContext serialisationContext) {
            Pair<Serialiser<MessagingClientForwardSendRequest>, Serialiser<MessagingResponse>> result = serialisers0;
            if (result == null) {
                result = Pair.of(serialisationContext.getInstance(MessagingClientForwardSendRequestSerialiser.class),
                        serialisationContext.getInstance(MessagingResponseSerialiser.class));
                serialisers0 = result;
            }
            return result;
        }

        /**
         * Same two thresholds as ids 85 and 86: PYTHON from 19, all others from 12.
         */
        @Override
        public Pair<Serialiser<MessagingClientForwardSendRequest>, Serialiser<MessagingResponse>> serialisersFor(SerialisationContext serialisationContext, ClientType clientType, int protocolVersion) {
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

        /**
         * Cached pair for id 91, whose request is a ConversationId and whose response is Void.
         */
        private volatile Pair<Serialiser<ConversationId>, Serialiser<Void>> serialisers0;

        /**
         * Constructs a topic notification deregistration service definition.
         */
        ServiceDefinition91() {
            super(91, "TOPIC_NOTIFICATION_DEREGISTRATION", null);
        }

        /**
         * Pairs ConversationIdSerialiser with NullSerialiser; stored only on the first served
         * call.
         */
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

        /**
         * Any type except PYTHON from protocol 12. For example JAVA at 11 gets null.
         */
        @Override
        public Pair<Serialiser<ConversationId>, Serialiser<Void>> serialisersFor(SerialisationContext serialisationContext, ClientType clientType, int protocolVersion) {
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

        /**
         * Cached pair for id 94; id 95 builds the same classes in its own field.
         */
        private volatile Pair<Serialiser<TopicNotificationSelection>, Serialiser<Void>> serialisers0;

        /**
         * Constructs a topic notification selection definition.
         */
        ServiceDefinition94() {
            super(94, "TOPIC_NOTIFICATION_SELECTION", null);
        }

        /**
         * Pairs TopicNotificationSelectionSerialiser with NullSerialiser on the first served call.
         */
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
            // Same gate as id 95: protocol 12 and not PYTHON.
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

        /**
         * Cached pair for id 95, with the same request type as id 94.
         */
        private volatile Pair<Serialiser<TopicNotificationSelection>, Serialiser<Void>> serialisers0;

        /**
         * Constructs a topic notification deselection service definition.
         */
        ServiceDefinition95() {
            super(95, "TOPIC_NOTIFICATION_DESELECTION", null);
        }

        /**
         * Builds the selection serialiser and NullSerialiser on the first served call.
         */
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
            // For example DOTNET at 12 is served, and PYTHON at any version is not.
            if (protocolVersion >= 12 && clientType != ClientType.PYTHON) {
                return serialisers0(serialisationContext);
            } else {
                return null;
            }
        }
    }

    /**
     * Service for forwarding commands.
     * Offered to every client type except Python, from protocol 12.
     */
    private static final class ServiceDefinition96 extends
            ServiceDefinitionImpl<ForwardedCommandRequest, IBytes> {

        /**
         * Constructs the service for forwarding commands.
         */
        ServiceDefinition96() {
            super(96, "FORWARDING_COMMAND_SERVICE", null);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Pair<Serialiser<ForwardedCommandRequest>, Serialiser<IBytes>> serialisersFor(final SerialisationContext serialisers,
                final ClientType type, final int protocol) {
            // The caching method sits below this method; instance member order has no effect on
            // when the cache is filled.
            if (protocol >= 12 && type != ClientType.PYTHON) {
                return serialisers0(serialisers);
            } else {
                return null;
            }
        }

        private volatile Pair<Serialiser<ForwardedCommandRequest>, Serialiser<IBytes>> serialisers0;

        /**
         * The chained assignment stores the new pair in the field and the local in one expression,
         * then returns the local, so the field is read only once per call.
         */
        private Pair<Serialiser<ForwardedCommandRequest>, Serialiser<IBytes>> serialisers0(final SerialisationContext serialisers) {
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

    /**
     * Id 97 reaches each type at its own threshold: PYTHON 19, C 15, DOTNET 13, and IOS, JAVA and
     * JAVASCRIPT_BROWSER 12, all with one pair.
     */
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
            // C at 14 fails the C test, is not DOTNET, and is absent from the 12 switch, so it
            // gets null; C at 15 is served. Likewise DOTNET at 12 gets null and DOTNET at 13 is
            // served.
            if (protocol >= 19 && type == ClientType.PYTHON) {
                return serialisers0(serialisers);
            }
            if (protocol >= 15 && type == ClientType.C) {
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

        private volatile Pair<Serialiser<MessageReceiverControlRegistrationRequest>, Serialiser<Void>> serialisers0;

        /**
         * Builds MessageReceiverControlRegistrationRequestSerialiser with NullSerialiser, storing
         * field and local together.
         */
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

    /**
     * Id 98 serves C from 14, DOTNET from 13, and IOS, JAVA and JAVASCRIPT_BROWSER from 12. PYTHON
     * has no branch and is never served.
     */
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
            // C at 13 fails the C test and is absent from the 12 switch, so it gets null. DOTNET
            // at 12 likewise gets null.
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

        /**
         * Pairs the parameters serialiser with NullSerialiser on the first served call and returns
         * the pair just stored.
         */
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

    /**
     * Id 99 answers with event metadata written by TimeSeriesUpdateResponseSerialiser, the same
     * class ids 100 and 166 use.
     */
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
            // Any type except PYTHON from 12. For example IOS at 12 is served.
            if (protocol >= 12 && type != ClientType.PYTHON) {
                return serialisers0(serialisers);
            } else {
                return null;
            }
        }

        private volatile Pair<Serialiser<TimeSeriesAppendRequest>, Serialiser<TimeSeries.EventMetadata>> serialisers0;

        /**
         * Builds TimeSeriesAppendRequestSerialiser with the update response serialiser on the
         * first served call.
         */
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

    /**
     * Id 100 has id 99's gate and response serialiser, with TimeSeriesEditRequest as the request.
     */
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
            // Served when protocol is 12 or more and the type is not PYTHON; all other cases get
            // null.
            if (protocol >= 12 && type != ClientType.PYTHON) {
                return serialisers0(serialisers);
            } else {
                return null;
            }
        }

        private volatile Pair<Serialiser<TimeSeriesEditRequest>, Serialiser<TimeSeries.EventMetadata>> serialisers0;

        /**
         * Pairs TimeSeriesEditRequestSerialiser with TimeSeriesUpdateResponseSerialiser once per
         * definition.
         */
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

    /**
     * Id 102 serves PYTHON from 19, C from 15, IOS and DOTNET from 13, and JAVA and
     * JAVASCRIPT_BROWSER from 12, all with one pair.
     */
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
            // IOS at 12 misses the 13 switch and is absent from the 12 switch, so it gets null. C
            // at 14 gets null the same way, and JAVA at 12 is served.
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
            return null;
        }

        private volatile Pair<Serialiser<MessagingClientFilterSendRequest>, Serialiser<CountOrParserErrors>> serialisers0;

        /**
         * Builds the filter-send request serialiser with CountOrParserErrorsSerialiser2 on the
         * first served call.
         */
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

    /**
     * Id 105 serves IOS from 18, C from 16, DOTNET and JAVASCRIPT_BROWSER from 13, and JAVA from
     * 12. PYTHON has no branch.
     */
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
            // For example IOS at 17 fails its own test and appears in no later check, so it gets
            // null. C at 15 gets null, and JAVA at 12 is served.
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
            return null;
        }

        private volatile Pair<Serialiser<SetSessionPropertiesRequest>, Serialiser<SetSessionPropertiesResult>> serialisers0;

        /**
         * Pairs SetSessionPropertiesRequestSerialiser with SetSessionPropertiesResultSerialiser
         * once per definition.
         */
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

    /**
     * Id 106 switches response serialiser at protocol 18. From 18 every non-PYTHON type gets
     * serialisers0 with CountOrParserErrorsSerialiser. Older DOTNET and JAVASCRIPT_BROWSER (13 to
     * 17) and JAVA (12 to 17) get serialisers1 with NullCountOrParserSerialiser.
     */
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
            // IOS and C below 18 match no later check and get null. JAVA at 17 gets serialisers1,
            // JAVA at 18 gets serialisers0, and DOTNET at 12 gets null.
            if (protocol >= 18 && type != ClientType.PYTHON) {
                return serialisers0(serialisers);
            }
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
            return null;
        }

        /**
         * Pair for protocol 18 and later.
         */
        private volatile Pair<Serialiser<SetSessionPropertiesFilterRequest>, Serialiser<CountOrParserErrors>> serialisers0;

        /**
         * Pair for older clients; uses the same request serialiser as serialisers0.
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

        /**
         * Differs from serialisers0 only in the response serialiser, NullCountOrParserSerialiser.
         */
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

    /**
     * Id 110 serves only JAVA, from protocol 12.
     */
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
            // Every type other than JAVA, and JAVA below 12, gets null.
            if (protocol >= 12 && type == ClientType.JAVA) {
                return serialisers0(serialisers);
            } else {
                return null;
            }
        }

        private volatile Pair<Serialiser<RemoveOwnedTopicsRequest>, Serialiser<OwnedTopicRemovalServiceResult>> serialisers0;

        /**
         * Pairs RemoveOwnedTopicsRequestSerialiser with OwnedTopicRemovalServiceResultSerialiser
         * on the first served call.
         */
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

    /**
     * Id 112 has two request serialisers, Protocol14TopicAddRequestSerialiser and
     * Protocol12TopicAddRequestSerialiser, both paired with AddTopicResultSerialiser.
     */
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
            // JAVASCRIPT_BROWSER at 14 or 15 is absent from the 14 switch and takes the Protocol12
            // pair through the last test; at 16 it moves to Protocol14. PYTHON at 20 gets
            // Protocol14, but PYTHON below 20 gets null. Nothing is served below 13.
            if (protocol >= 20 && type == ClientType.PYTHON) {
                return serialisers0(serialisers);
            }
            if (protocol >= 16 && type == ClientType.JAVASCRIPT_BROWSER) {
                return serialisers0(serialisers);
            }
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
            if (protocol >= 13 && type != ClientType.PYTHON) {
                return serialisers1(serialisers);
            }
            return null;
        }

        private volatile Pair<Serialiser<TopicAddRequest>, Serialiser<TopicControl.AddTopicResult>> serialisers0;

        private volatile Pair<Serialiser<TopicAddRequest>, Serialiser<TopicControl.AddTopicResult>> serialisers1;

        /**
         * Protocol14 request pair, served to the newer thresholds.
         */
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

        /**
         * Protocol12 request pair, served to any non-PYTHON client at 13 that misses the newer
         * checks.
         */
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

    // Session lock

    /**
     * Acquire a session lock
     */
    private static final class ServiceDefinition114
        extends ServiceDefinitionImpl<SessionLockRequest, SessionLockAcquisition> {
        ServiceDefinition114() {
            super(114, "ACQUIRE_SESSION_LOCK", null);
        }

        /**
         * Cached pair for id 114; null until the first served call.
         */
        private volatile Pair<Serialiser<SessionLockRequest>, Serialiser<SessionLockAcquisition>>
            serialisers0;

        /**
         * Returns the assignment expression, which stores the new pair and yields it in one step.
         */
        private Pair<Serialiser<SessionLockRequest>, Serialiser<SessionLockAcquisition>> serialisers0(SerialisationContext context) {
            Pair<Serialiser<SessionLockRequest>, Serialiser<SessionLockAcquisition>> result = serialisers0;
            if (result != null) {
                return result;
            }
            return serialisers0 =
                Pair.of(
                    context.getInstance(SessionLockRequestSerialiser.class),
                    context.getInstance(SessionLockAcquisitionSerialiser.class));
        }

        /**
         * IOS starts at 16, DOTNET, JAVASCRIPT_BROWSER and C at 15, and JAVA at 14. Empty default
         * labels let unmatched types fall to the next block, so JAVA at 15 misses the 15 switch
         * and is caught at 14. PYTHON is never served.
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

    /**
     * Lock request cancellation
     */
    private static final class ServiceDefinition115
        extends ServiceDefinitionImpl<SessionLockRequestCancellation, Void> {
        /**
         * Cached pair for id 115; the response side is NullSerialiser.
         */
        private volatile Pair<Serialiser<SessionLockRequestCancellation>, Serialiser<Void>>
            serialisers0;

        ServiceDefinition115() {
            super(115, "CANCEL_ACQUIRE_SESSION_LOCK", null);
        }

        /**
         * Builds SessionLockRequestCancellationSerialiser with NullSerialiser on the first served
         * call.
         */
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
         * Admits fewer clients than id 114: JAVASCRIPT_BROWSER and C are not listed, so they get
         * null here even where id 114 serves them. IOS is served from 16, DOTNET from 15 and JAVA
         * from 14.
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
            return null;
        }
    }

    /**
     * Release lock
     */
    private static final class ServiceDefinition116
        extends ServiceDefinitionImpl<SessionLockAcquisition, Boolean> {
        /**
         * Cached pair for id 116, which reuses SessionLockAcquisitionSerialiser, id 114's response
         * serialiser, for its request.
         */
        private volatile Pair<Serialiser<SessionLockAcquisition>, Serialiser<Boolean>>
            serialisers0;

        ServiceDefinition116() {
            super(116, "RELEASE_SESSION_LOCK", null);
        }

        /**
         * Builds the acquisition serialiser with BooleanSerialiser on the first served call.
         */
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
         * Same thresholds as id 114. For example C at 15 is served, and C at 14 is not.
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

        /**
         * Id 117 has four request serialisers, one per protocol step from 15 to 18, all paired
         * with FetchQueryResultSerialiser.
         */
        ServiceDefinition117() {
            super(117, "FETCH_QUERY", null);
        }

        /**
         * Protocol16 pair; only DOTNET, JAVA, JAVASCRIPT_BROWSER and C at exactly 16 receive it.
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

        /**
         * Protocol15 pair, also used by IOS at 16 because IOS is missing from the 16 switch.
         */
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
         * PYTHON never matches. JAVA at 18 gets Protocol18, at 17 Protocol17, at 16 Protocol16 and
         * at 15 Protocol15. IOS at 16 is not in the 16 switch, so it falls to the last test and
         * gets the Protocol15 pair; IOS at 17 gets Protocol17.
         */
        @Override
        public Pair<Serialiser<FetchQuery>, Serialiser<FetchQueryResult>> serialisersFor(SerialisationContext context,
            ClientType type, int protocol) {
            if (protocol >= 18 && type != ClientType.PYTHON) {
                return serialisers2(context);
            }
            if (protocol >= 17 && type != ClientType.PYTHON) {
                return serialisers1(context);
            }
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
            if (protocol >= 15 && type != ClientType.PYTHON) {
                return serialisers3(context);
            }
            return null;
        }
    }

    // Conditional topic updates

    /**
     * Set topic
     */
    private static final class ServiceDefinition118
        extends ServiceDefinitionImpl<SetTopicRequest, Void> {
        /**
         * Cached pair for id 118, with SetTopicRequestSerialiser and a null response.
         */
        private volatile Pair<Serialiser<SetTopicRequest>, Serialiser<Void>>
            serialisers0;

        ServiceDefinition118() {
            super(118, "SET_TOPIC", null);
        }

        /**
         * Built on the first served call and returned as the value of the assignment.
         */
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
         * IOS needs 16, while DOTNET, JAVA, JAVASCRIPT_BROWSER and C need 15. For example IOS at
         * 15 gets null. PYTHON is never served.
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
            return null;
        }
    }

    // Authenticators

    /**
     * Register an authenticator
     */
    private static final class ServiceDefinition119
        extends ServiceDefinitionImpl<AuthenticatorRegistrationRequest, Void> {
        /**
         * Cached pair for id 119; null until a served client asks.
         */
        private volatile Pair<Serialiser<AuthenticatorRegistrationRequest>, Serialiser<Void>>
            serialisers0;

        ServiceDefinition119() {
            super(119, "AUTHENTICATOR_REGISTRATION", null);
        }

        /**
         * Pairs AuthenticatorRegistrationRequestSerialiser with NullSerialiser once per
         * definition.
         */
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
         * JAVASCRIPT_BROWSER needs 16, while DOTNET, JAVA and C need 15. IOS and PYTHON appear
         * nowhere and get null; JAVASCRIPT_BROWSER at 15 also gets null.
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
            return null;
        }
    }

    /**
     * Call an authenticator
     */
    private static final class ServiceDefinition120
        extends ServiceDefinitionImpl<AuthenticatorRequest, AuthenticatorResponse> {
        /**
         * Cached pair for id 120; request and response both have dedicated authenticator
         * serialisers.
         */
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
         * Same thresholds as id 119: JAVASCRIPT_BROWSER from 16; DOTNET, JAVA and C from 15.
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
        /**
         * Cached pair for id 121, the deregistration counterpart of id 119.
         */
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
         * Same gate as ids 119 and 120. For example C at 15 is served and IOS is never served.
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
        /**
         * Cached pair for id 122; all four served branches return it.
         */
        private volatile Pair<Serialiser<AddAndSetTopicRequest>, Serialiser<TopicControl.AddTopicResult>>
            serialisers0;

        ServiceDefinition122() {
            super(122, "ADD_AND_SET_TOPIC", null);
        }

        /**
         * Pairs AddAndSetTopicRequestSerialiser with AddTopicResultSerialiser; id 131 uses the
         * same request serialiser with a different response.
         */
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
         * PYTHON is served only from protocol 20; below 20 it fails every check and gets null. The other types follow the set-topic rules
         * (ServiceDefinition118).
         */
        @Override
        public Pair<Serialiser<AddAndSetTopicRequest>, Serialiser<TopicControl.AddTopicResult>> serialisersFor(SerialisationContext context,
            ClientType type, int protocol) {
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
            return null;
        }
    }

    // Authorisation roles

    /**
     * Change authorisation roles
     */
    private static final class ServiceDefinition123
        extends ServiceDefinitionImpl<ChangeAuthorisationRolesRequest, Void> {
        /**
         * Cached pair for id 123, with a Void response written by NullSerialiser.
         */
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
         * JAVASCRIPT_BROWSER from 16; DOTNET, JAVA and C from 15. IOS and PYTHON get null at every
         * version.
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
        /**
         * Cached pair for id 124, using CountOrParserErrorsSerialiser for the response.
         */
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
         * Same gate as id 123. For example JAVA at 14 gets null and JAVA at 15 is served.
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

    /**
     * Service definition for {@code CREATE_UPDATE_STREAM}.
     * <p>
     * <b>Request</b>    {@link CreateUpdateStreamRequest}
     * <p>
     * <b>Response</b>    {@link CreateUpdateStreamResponse}
     */
    private static final class ServiceDefinition125
            extends ServiceDefinitionImpl<CreateUpdateStreamRequest, CreateUpdateStreamResponse> {

        /**
         * Id 125 chooses its response serialiser by protocol:
         * Protocol19CreateUpdateStreamResponseSerialiser from 19 for any non-PYTHON type,
         * otherwise the Protocol15 one.
         */
        ServiceDefinition125() {
            super(125, "CREATE_UPDATE_STREAM", null);
        }

        private volatile Pair<Serialiser<CreateUpdateStreamRequest>, Serialiser<CreateUpdateStreamResponse>> serialisers0;

        /**
         * Protocol15 response pair, used below 19.
         */
        private Pair<Serialiser<CreateUpdateStreamRequest>, Serialiser<CreateUpdateStreamResponse>> serialisers0(
                SerialisationContext context) {
            Pair<Serialiser<CreateUpdateStreamRequest>, Serialiser<CreateUpdateStreamResponse>> serialisers = serialisers0;
            if (serialisers != null) {
                return serialisers;
            }
            serialisers =
                    Pair.of(
                            context.getInstance(CreateUpdateStreamRequestSerialiser.class),
                            context.getInstance(Protocol15CreateUpdateStreamResponseSerialiser.class));
            this.serialisers0 = serialisers;
            return serialisers;
        }

        private volatile Pair<Serialiser<CreateUpdateStreamRequest>, Serialiser<CreateUpdateStreamResponse>> serialisers1;

        /**
         * Protocol19 response pair; it has the same request serialiser as serialisers0.
         */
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

        @Override
        public Pair<Serialiser<CreateUpdateStreamRequest>, Serialiser<CreateUpdateStreamResponse>> serialisersFor(
                SerialisationContext context,
                ClientType type,
                int protocolVersion) {

            // At 19 every non-PYTHON type moves to the Protocol19 pair. IOS at 17 passes the
            // second test and gets the Protocol15 pair. IOS at 15 is not in the switch, whose
            // default returns null directly instead of falling further.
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
     * Service definition for {@code CREATE_UPDATE_STREAM_AND_SET}.
     * <p>
     * <b>Request</b>    {@link CreateUpdateStreamAndSetRequest}
     * <p>
     * <b>Response</b>    {@link CreateUpdateStreamResponse}
     */
    private static final class ServiceDefinition126
            extends ServiceDefinitionImpl<CreateUpdateStreamAndSetRequest, CreateUpdateStreamResponse> {

        /**
         * Id 126 follows id 125's rules with CreateUpdateStreamAndSetRequest as the request; the
         * responses use the same two serialiser classes.
         */
        ServiceDefinition126() {
            super(126, "CREATE_UPDATE_STREAM_AND_SET", null);
        }

        private volatile Pair<Serialiser<CreateUpdateStreamAndSetRequest>, Serialiser<CreateUpdateStreamResponse>> serialisers0;

        /**
         * Protocol15 response pair for clients below 19.
         */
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

        /**
         * Protocol19 response pair for non-PYTHON clients at 19 or later.
         */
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

        @Override
        public Pair<Serialiser<CreateUpdateStreamAndSetRequest>, Serialiser<CreateUpdateStreamResponse>> serialisersFor(
                SerialisationContext context,
                ClientType type,
                int protocolVersion) {

            // Same three steps as id 125. For example DOTNET at 18 gets the Protocol15 pair and
            // DOTNET at 19 gets the Protocol19 pair.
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
         * Id 127 takes an UpdateStreamId and returns nothing. It has a single pair and no
         * protocol-19 step.
         */
        ServiceDefinition127() {
            super(127, "CHECK_UPDATE_STREAM", null);
        }

        private volatile Pair<Serialiser<UpdateStreamId>, Serialiser<Void>> serialisers0;

        private Pair<Serialiser<UpdateStreamId>, Serialiser<Void>> serialisers0(
                SerialisationContext context) {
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

        @Override
        public Pair<Serialiser<UpdateStreamId>, Serialiser<Void>> serialisersFor(
                SerialisationContext context,
                ClientType type,
                int protocolVersion) {

            // IOS needs 16; C, DOTNET, JAVA and JAVASCRIPT_BROWSER need 15. The switch default
            // returns null at once, so PYTHON and IOS at 15 get null.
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

        /**
         * Id 128 uses UpdateStreamRequestSerialiser with a null response; id 129 builds the same
         * pair in its own field.
         */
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

        @Override
        public Pair<Serialiser<UpdateStreamRequest>, Serialiser<Void>> serialisersFor(
                SerialisationContext context,
                ClientType type,
                int protocolVersion) {

            // Same gate as id 127: IOS from 16, the four listed types from 15.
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

        /**
         * Id 129 has id 128's request type, serialisers and gates under its own id.
         */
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

        @Override
        public Pair<Serialiser<UpdateStreamRequest>, Serialiser<Void>> serialisersFor(
                SerialisationContext context,
                ClientType type,
                int protocolVersion) {

            // IOS at 16 takes the first test, and JAVA at 15 takes the switch. Every other case
            // gets null.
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

        /**
         * Id 130 uses one request serialiser and two response serialisers:
         * Protocol15UpdateStreamAddTopicResponseSerialiser below 19 and the Protocol19 one from
         * 19.
         */
        ServiceDefinition130() {
            super(130, "STREAM_ADD_TOPIC", null);
        }

        private volatile Pair<Serialiser<UpdateStreamAddTopicRequest>, Serialiser<UpdateStreamAddTopicResponse>> serialisers0;

        /**
         * Protocol15 response pair.
         */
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

        /**
         * Protocol19 response pair.
         */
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

        @Override
        public  Pair<Serialiser<UpdateStreamAddTopicRequest>, Serialiser<UpdateStreamAddTopicResponse>> serialisersFor(
                SerialisationContext context,
                ClientType type,
                int protocolVersion) {

            // Same three steps as id 125. For example C at 19 gets the Protocol19 pair, C at 15
            // gets the Protocol15 pair, and PYTHON always gets null.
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

        /**
         * Id 131 pairs AddAndSetTopicRequestSerialiser with the same two response serialisers as
         * id 130.
         */
        ServiceDefinition131() {
            super(131, "STREAM_ADD_AND_SET_TOPIC", null);
        }

        private volatile Pair<Serialiser<AddAndSetTopicRequest>, Serialiser<UpdateStreamAddTopicResponse>> serialisers0;

        /**
         * Protocol15 response pair.
         */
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

        /**
         * Protocol19 response pair.
         */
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

        @Override
        public Pair<Serialiser<AddAndSetTopicRequest>, Serialiser<UpdateStreamAddTopicResponse>> serialisersFor(
                SerialisationContext context,
                ClientType type,
                int protocolVersion) {

            // IOS at 19 takes the first test, IOS at 16 to 18 the second, and IOS at 15 reaches
            // the switch and gets null.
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

        /**
         * Id 132 changes its response serialiser at protocol 18. serialisers0 holds the Protocol18
         * one and serialisers1 the Protocol15 one, the reverse of the numbering in ids 125 and
         * 130.
         */
        ServiceDefinition132() {
            super(132, "FETCH_LOG_ENTRIES", null);
        }

        private volatile Pair<Serialiser<LogEntriesRequest>, Serialiser<LogEntriesResponse>> serialisers0;

        /**
         * Protocol18 response pair.
         */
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

        /**
         * Protocol15 response pair.
         */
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

        @Override
        public Pair<Serialiser<LogEntriesRequest>, Serialiser<LogEntriesResponse>> serialisersFor(
                SerialisationContext context,
                ClientType type,
                int protocolVersion) {

            // Only JAVA and JAVASCRIPT_BROWSER are served. For example JAVA at 18 gets the
            // Protocol18 pair, JAVA at 15 the Protocol15 pair, and any type at 14 gets null.
            if (protocolVersion >= 18) {
                switch (type) {
                case JAVA:
                case JAVASCRIPT_BROWSER:
                    return serialisers0(context);
                default:
                    break;
                }
            }

            if (protocolVersion >= 15) {
                switch (type) {
                case JAVA:
                case JAVASCRIPT_BROWSER:
                    return serialisers1(context);
                default:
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

        /**
         * Id 133 takes a bare Integer written by IntegerSerialiser and returns nothing.
         */
        ServiceDefinition133() {
            super(133, "ENSURE_PARTITION_REPLICATED", null);
        }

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

            // JAVA at 15 or later; every other combination gets null.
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
     * <p>
     * Served to JAVA and JAVASCRIPT_BROWSER clients only.
     */
    private static final class ServiceDefinition135
            extends ServiceDefinitionImpl<SessionMetricCollector, ErrorReportList> {

        ServiceDefinition135() {
            super(135, "PUT_SESSION_METRIC_COLLECTOR", null);
        }

        /**
         * Cached pair for id 135; null until a served client asks.
         */
        private volatile Pair<Serialiser<SessionMetricCollector>, Serialiser<ErrorReportList>> serialisers0;

        /**
         * Pairs SessionMetricCollectorSerialiser with ErrorReportListSerialiser once per
         * definition.
         */
        private Pair<Serialiser<SessionMetricCollector>, Serialiser<ErrorReportList>> serialisers0(
                SerialisationContext context) {
            Pair<Serialiser<SessionMetricCollector>, Serialiser<ErrorReportList>> serialisers = serialisers0;
            if (serialisers != null) {
                return serialisers;
            }
            serialisers =
                    Pair.of(
                            context.getInstance(SessionMetricCollectorSerialiser.class),
                            context.getInstance(ErrorReportListSerialiser.class));
            this.serialisers0 = serialisers;
            return serialisers;
        }

        @SuppressWarnings("LawOfDemeter")
        @Override
        public Pair<Serialiser<SessionMetricCollector>, Serialiser<ErrorReportList>> serialisersFor(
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

    private static final class ServiceDefinition136
        extends ServiceDefinitionImpl<String, Void> {

        /**
         * Cached pair for id 136, whose request is a String naming what to remove.
         */
        private volatile Pair<Serialiser<String>, Serialiser<Void>> serialisers0;

        ServiceDefinition136() {
            super(136, "REMOVE_SESSION_METRIC_COLLECTOR", null);
        }

        /**
         * The conditional expression both assigns the field and yields the new pair when the local
         * was null; otherwise it yields the local.
         */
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

        /**
         * JAVA and JAVASCRIPT_BROWSER from protocol 16. Other types break out of the switch and
         * reach the final null.
         */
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

    private static final class ServiceDefinition137
        extends ServiceDefinitionImpl<Void, SessionMetricCollectorList> {

        /**
         * Cached pair for id 137; the request side is NullSerialiser because the request type is
         * Void.
         */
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

        /**
         * Same gate as ids 135 and 136: JAVA or JAVASCRIPT_BROWSER at 16 or later.
         */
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

    private static final class ServiceDefinition138
        extends ServiceDefinitionImpl<NamedTopicViewSpecification, CreateTopicViewResult> {

        /**
         * Cached pair for id 138, pairing the named view specification with the create result.
         */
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
            // Any type except PYTHON from protocol 16. For example C at 16 is served.
            if (protocolVersion >= 16 && clientType != ClientType.PYTHON) {
                return serialisers0(serialisers);
            }
            return null;
        }
    }

    private static final class ServiceDefinition139
        extends ServiceDefinitionImpl<String, Void> {

        /**
         * Cached pair for id 139, a String request with no response.
         */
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
            // Same gate as id 138.
            if (protocolVersion >= 16 && clientType != ClientType.PYTHON) {
                return serialisers0(serialisers);
            }
            return null;
        }
    }

    private static final class ServiceDefinition141
        extends ServiceDefinitionImpl<Void, ListTopicViewsResult> {

        /**
         * Cached pair for id 141; the request side is NullSerialiser.
         */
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
            // Any type except PYTHON from protocol 16.
            if (protocolVersion >= 16 && clientType != ClientType.PYTHON) {
                return serialisers0(serialisers);
            }
            return null;
        }
    }

    private static final class ServiceDefinition142
        extends ServiceDefinitionImpl<Void, ServerMetrics> {

        /**
         * Cached pair for id 142, with ServerMetricsSerialiser for the response.
         */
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
            // Only JAVA and JAVASCRIPT_BROWSER from protocol 16, unlike the PYTHON-excluding gate
            // of ids 138 to 144.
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

    private static final class ServiceDefinition143
        extends ServiceDefinitionImpl<Void, ListGlobalPermissionsResult> {

        /**
         * Cached pair for id 143; the request side is NullSerialiser.
         */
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
            // Any type except PYTHON from 16.
            if (protocolVersion >= 16 && clientType != ClientType.PYTHON) {
                return serialisers0(serialisers);
            }
            return null;
        }
    }

    private static final class ServiceDefinition144
        extends ServiceDefinitionImpl<String, ListPathPermissionsResult> {

        /**
         * Cached pair for id 144, a String request with a path permissions result.
         */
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
            // Any type except PYTHON from 16. For example IOS at 16 is served and IOS at 15 is
            // not.
            if (protocolVersion >= 16 && clientType != ClientType.PYTHON) {
                return serialisers0(serialisers);
            }
            return null;
        }
    }

    private static final class ServiceDefinition145
        extends ServiceDefinitionImpl<MeasuredEntityClassMetricsRequest, MeasuredEntityClassMetrics> {

        /**
         * Pair with Protocol16MeasuredEntityClassMetricsRequestSerialiser, used from 16 to 20.
         */
        private volatile Pair<Serialiser<MeasuredEntityClassMetricsRequest>, Serialiser<MeasuredEntityClassMetrics>> serialisers0;

        /**
         * Pair with Protocol21MeasuredEntityClassMetricsRequestSerialiser, used from 21. Only the
         * request side differs from serialisers0.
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
            // JAVA at 21 gets serialisers1, JAVA at 20 gets serialisers0, and other types fall out
            // of both switches to null.
            if (protocolVersion >= 21) {
                switch (clientType) {
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers1(serialisers);
                    default:
                        break;
                }
            }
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

    private static final class ServiceDefinition146
        extends ServiceDefinitionImpl<TopicMetricCollector, Void> {

        /**
         * Cached pair for id 146, with a null response.
         */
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
            // JAVA and JAVASCRIPT_BROWSER from 16; every other type gets null.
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

    private static final class ServiceDefinition147
        extends ServiceDefinitionImpl<String, Void> {

        /**
         * Cached pair for id 147, a String request with no response.
         */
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
            // Same gate as id 146.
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

    private static final class ServiceDefinition148
        extends ServiceDefinitionImpl<Void, TopicMetricCollectorList> {

        /**
         * Cached pair for id 148; the request side is NullSerialiser.
         */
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
            // JAVA and JAVASCRIPT_BROWSER from 16.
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

    private static final class ServiceDefinition149
        extends ServiceDefinitionImpl<JmxFetchRequest, JmxFetchResponse> {

        /**
         * Pair of Protocol17 request and response serialisers, used from 17 to 19.
         */
        private volatile Pair<Serialiser<JmxFetchRequest>, Serialiser<JmxFetchResponse>> serialisers0;

        /**
         * Pair of Protocol20 request and response serialisers, used from 20. Both sides change,
         * unlike id 145 where only the request does.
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
            // JAVA at 20 gets serialisers1, JAVA at 19 gets serialisers0, and JAVA at 16 gets
            // null.
            if (protocolVersion >= 20) {
                switch (clientType) {
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                        return serialisers1(serialisers);
                    default:
                        break;
                }
            }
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

    /**
     * Service id 150.
     */
    private static final class ServiceDefinition150
            extends ServiceDefinitionImpl<PeerAuthenticatorRequest,PeerAuthenticatorResponse> {

        ServiceDefinition150() {
            super(150, "PEER_AUTHENTICATOR", null);
        }

        /**
         * Cached pair for id 150, filled on the first JAVA call at 17 or later.
         */
        private volatile Pair<Serialiser<PeerAuthenticatorRequest>, Serialiser<PeerAuthenticatorResponse>> serialisers0;

        private Pair<Serialiser<PeerAuthenticatorRequest>, Serialiser<PeerAuthenticatorResponse>> serialisers0(
                SerialisationContext serialisers) {

            // Tests and returns the field itself rather than a local copy. The field never returns
            // to null after being set, so the final read finds a pair.
            if (serialisers0 == null) {
                serialisers0 = Pair.of(
                    serialisers.getInstance(PeerAuthenticatorRequestSerialiser.class),
                    serialisers.getInstance(PeerAuthenticatorResponseSerialiser.class));
            }

            return serialisers0;
        }

        @Override
        public Pair<Serialiser<PeerAuthenticatorRequest>, Serialiser<PeerAuthenticatorResponse>> serialisersFor(
                SerialisationContext serialisers,
                ClientType type,
                int protocol) {

            // JAVA only, from 17; every other type gets null.
            if (protocol >= 17 && type == ClientType.JAVA) {
                return serialisers0(serialisers);
            }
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

        /**
         * Cached pair for id 151, with IntegerSerialiser for the response.
         */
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

            // Any type except PYTHON from 17.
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

        /**
         * Cached pair for id 152, reusing id 49's request serialiser class with an Integer
         * response.
         */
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

            // JAVA only, from 17.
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

        /**
         * Cached pair for id 153, with a null response.
         */
        private volatile Pair<Serialiser<TopicRemovalStateChangeEvent>, Serialiser<Void>> serialisers0;

        private Pair<Serialiser<TopicRemovalStateChangeEvent>, Serialiser<Void>> serialisers0(
                SerialisationContext serialisers) {

            if (serialisers0 == null) {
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

            // JAVA only, from 17.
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

        /**
         * Cached pair for id 154; id 155 uses the same response serialiser class.
         */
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

            // JAVA only, from 17.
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

        /**
         * Cached pair for id 155, whose cluster request differs from id 154's request.
         */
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

            // JAVA only, from 17.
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

        /**
         * Cached pair for id 156, with the shared MessagingResponseSerialiser.
         */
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

            // JAVA only, from 18.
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

        /**
         * Cached pair for id 157.
         */
        private volatile Pair<Serialiser<RemoteServerDefinition>, Serialiser<CreateRemoteServerResult>> serialisers0;

        private Pair<Serialiser<RemoteServerDefinition>, Serialiser<CreateRemoteServerResult>> serialisers0(
                SerialisationContext serialisers) {

            if (serialisers0 == null) {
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

            // Any type except PYTHON from 18.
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

        /**
         * Cached pair for id 158, a String request with no response.
         */
        private volatile Pair<Serialiser<String>, Serialiser<Void>> serialisers0;

        private Pair<Serialiser<String>, Serialiser<Void>> serialisers0(
                SerialisationContext serialisers) {

            if (serialisers0 == null) {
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

            // Any type except PYTHON from 18.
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

        /**
         * Cached pair for id 159, with IBytesSerialiser on the request side.
         */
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

            // JAVA and JAVASCRIPT_BROWSER from 18; the break sends other types to the final null.
            if (protocol >= 18) {
                switch (type) {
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
     * Service id 160.
     */
    private static final class ServiceDefinition160
    extends ServiceDefinitionImpl<MessagingClientFilterSendRequest,Integer> {

        ServiceDefinition160() {
            super(160, "PEER_MESSAGING_SEND_FILTER", null);
        }

        /**
         * Cached pair for id 160, which answers with an Integer where id 102 answers with
         * CountOrParserErrors.
         */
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

            // JAVA only, from 18.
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

        /**
         * Cached pair for id 161, built from the same classes as id 86's pair.
         */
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

            // JAVA only, from 18.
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

        /**
         * Cached pair for id 162, a String request answered with CountOrParserErrorsSerialiser.
         */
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

            // Any type except PYTHON from 18.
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

        /**
         * Cached pair for id 163.
         */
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

            // Any type except PYTHON from 18.
            if (protocol >= 18 && type != ClientType.PYTHON) {
                return serialisers0(serialisers);
            }
            return null;
        }
    }

    private static final class ServiceDefinition164 extends
            ServiceDefinitionImpl<Void, ListRemoteServersResult> {

        ServiceDefinition164() {
            super(164, "LIST_REMOTE_SERVERS", null);
        }

        /**
         * Cached pair for id 164; the request side is NullSerialiser.
         */
        private volatile
        Pair<Serialiser<Void>, Serialiser<ListRemoteServersResult>>
        cachedSerialisers;

        private
        Pair<Serialiser<Void>, Serialiser<ListRemoteServersResult>>
        getSerialisers(SerialisationContext context) {
            // Reads the field once so the null test and the return use the same value. The result
            // is stored before being returned.
            Pair<
                    Serialiser<Void>,
                    Serialiser<ListRemoteServersResult>> serialisers =
                            cachedSerialisers;

            if (serialisers != null) {
                return serialisers;
            }

            serialisers = Pair.of(
                    context.getInstance(NullSerialiser.class),
                    context.getInstance(ListRemoteServersResultSerialiser.class));

            cachedSerialisers = serialisers;

            return serialisers;
        }

        @Override
        public Pair<Serialiser<Void>, Serialiser<ListRemoteServersResult>> serialisersFor(
                SerialisationContext context, ClientType clientType,
                int protocolVersion) {
            // Any type except PYTHON from 18.
            if (protocolVersion >= 18 &&
                    clientType != ClientType.PYTHON) {
                return getSerialisers(context);
            }
            return null;
        }

    }

    private static final class ServiceDefinition165 extends
            ServiceDefinitionImpl<String, RemoteServers.CheckRemoteServerResult> {

        ServiceDefinition165() {
            super(165, "CHECK_REMOTE_SERVER", null);
        }

        /**
         * Cached pair for id 165, a String request answered with a check result.
         */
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
            // Any type except PYTHON from 18.
            if (protocolVersion >= 18 &&
                    clientType != ClientType.PYTHON) {
                return getSerialisers(context);
            }
            return null;
        }

    }


    private static final class ServiceDefinition166 extends
    ServiceDefinitionImpl<TimeSeriesTimestampAppendRequest, TimeSeries.EventMetadata> {

        ServiceDefinition166() {
            super(166, "TIME_SERIES_TIMESTAMP_APPEND", null);
        }

        /**
         * Cached pair for id 166; its response serialiser class is shared with ids 99 and 100.
         */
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
            // Any type except PYTHON from 19, a later start than ids 99 and 100.
            if (protocolVersion >= 19 &&
                    clientType != ClientType.PYTHON) {
                return getSerialisers(context);
            }
            return null;
        }

    }


    private static final class ServiceDefinition167 extends
    ServiceDefinitionImpl<MQTTPublishRequest, Void> {

        ServiceDefinition167() {
            super(167, "FORWARD_MQTT_PUBLISH", null);
        }

        /**
         * Cached pair for id 167, with a null response.
         */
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
            // JAVA only, from 20.
            if (protocolVersion >= 20 &&
                    clientType == ClientType.JAVA) {
                return getSerialisers(context);
            }
            return null;
        }

    }


    private static final class ServiceDefinition168 extends
    ServiceDefinitionImpl<SessionFetchQuery, SessionFetchQueryResult> {

        ServiceDefinition168() {
            super(168, "SESSION_FETCH", null);
        }

        /**
         * Cached pair for id 168; both branches return it.
         */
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
            // JAVASCRIPT_BROWSER needs 21 and JAVA needs 20. For example JAVASCRIPT_BROWSER at 20
            // gets null, and JAVA at 20 is served.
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


    private static final class ServiceDefinition169 extends
            ServiceDefinitionImpl<MQTTSessionNotification, MQTTSessionTakeOverResult> {

        ServiceDefinition169() {
            super(169, "MQTT_SESSION_TAKE_OVER", null);
        }

        /**
         * Cached pair for id 169.
         */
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
            // JAVA only, from 20.
            if (protocolVersion >= 20 &&
                    clientType == ClientType.JAVA) {
                return getSerialisers(context);
            }
            return null;
        }

    }


    private static final class ServiceDefinition170 extends
            ServiceDefinitionImpl<GatewayClientRequest, GatewayResponse> {

        ServiceDefinition170() {
            super(170, "GATEWAY_CLIENT_REQUEST", null);
        }

        /**
         * Cached pair for id 170; id 172 builds the same classes in its own field.
         */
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
            // The switch has no default label, so an unlisted type leaves it and reaches the final
            // null. JAVASCRIPT_BROWSER and JAVA are served from 21.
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

    private static final class ServiceDefinition171 extends
            ServiceDefinitionImpl<GatewayRequest, GatewayResponse> {

        ServiceDefinition171() {
            super(171, "GATEWAY_REQUEST", null);
        }

        /**
         * Cached pair for id 171, sharing GatewayResponseSerialiser with ids 170 and 172.
         */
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
            // JAVA only, from 21.
            if (protocolVersion >= 21 &&
                    clientType == ClientType.JAVA) {
                return getSerialisers(context);
            }
            return null;
        }

    }

    private static final class ServiceDefinition172 extends
            ServiceDefinitionImpl<GatewayClientRequest, GatewayResponse> {

        ServiceDefinition172() {
            super(172, "PEER_GATEWAY_CLIENT_REQUEST", null);
        }

        /**
         * Cached pair for id 172, with the same request and response types as id 170.
         */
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
            // JAVA only, from 21, while id 170 also serves JAVASCRIPT_BROWSER.
            if (protocolVersion >= 21 &&
                    clientType == ClientType.JAVA) {
                return getSerialisers(context);
            }
            return null;
        }

    }

    private static final class ServiceDefinition173 extends
            ServiceDefinitionImpl<GatewayClientKey, Void> {

        ServiceDefinition173() {
            super(173, "REGISTER_GATEWAY_CLIENT", null);
        }

        /**
         * Cached pair for id 173; id 174 builds the same classes separately.
         */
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
            // No default label: JAVASCRIPT_BROWSER and JAVA at 21 or later are served, and
            // everything else falls to null.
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

    private static final class ServiceDefinition174 extends
            ServiceDefinitionImpl<GatewayClientKey, Void> {

        ServiceDefinition174() {
            super(174, "REMOVE_GATEWAY_CLIENT", null);
        }

        /**
         * Cached pair for id 174.
         */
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
            // Same gate as id 173.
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

    private static final class ServiceDefinition175 extends
            ServiceDefinitionImpl<Void, GatewayClientList> {

        ServiceDefinition175() {
            super(175, "GET_GATEWAY_CLIENTS", null);
        }

        /**
         * Cached pair for id 175; the request side is NullSerialiser.
         */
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
            // JAVASCRIPT_BROWSER and JAVA from 21; the switch has no default.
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

    private static final class ServiceDefinition176 extends
            ServiceDefinitionImpl<ExternalBranchMappingTable, ErrorReportList> {

        ServiceDefinition176() {
            super(176, "PUT_BRANCH_MAPPING_TABLE", null);
        }

        /**
         * Cached pair for id 176, the highest id and so the last array slot.
         */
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
            // JAVA only, from 21.
            if (protocolVersion >= 21 &&
                    clientType == ClientType.JAVA) {
                return getSerialisers(context);
            }
            return null;
        }

    }

    /**
     * Id 42 is one-way and has three request serialisers keyed by protocol step: Protocol5,
     * Protocol9 and Protocol14. Each is cached alone, not in a pair.
     */
    private static final class ServiceDefinition42 extends
            ServiceDefinitionImpl<UnsubscriptionNotification, Void>
            implements
            OneWayServiceDefinition<UnsubscriptionNotification> {

        ServiceDefinition42() {
            super(42, "NOTIFY_UNSUBSCRIPTION", null);
        }

        /**
         * Each of these three fields is filled only when a client on that protocol step is served.
         */
        private volatile
        Serialiser<UnsubscriptionNotification> protocol14Serialiser;
        private volatile
        Serialiser<UnsubscriptionNotification> protocol5Serialiser;
        private volatile
        Serialiser<UnsubscriptionNotification> protocol9Serialiser;

        /**
         * Reads the field once, fetches the serialiser from the context on a miss, and stores it
         * before returning.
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

        @Override
        public Serialiser<UnsubscriptionNotification> serialiserFor(
                final SerialisationContext serialisers,
                final ClientType type,
                final int protocol) {
            // Branches are tried top to bottom and the first match wins, so higher thresholds must
            // stay above lower ones. For example, a DOTNET client at protocol 13 misses the 14
            // block and takes protocol9Serialiser, but at 14 it takes protocol14Serialiser. A
            // PYTHON client below 19 fails every branch, including the last one, and gets null.
            if (protocol >= 19 && type == ClientType.PYTHON) {
                return protocol14Serialiser(serialisers);
            }
            if (protocol >= 16 && type == ClientType.JAVASCRIPT_BROWSER) {
                return protocol14Serialiser(serialisers);
            }
            if (protocol >= 14) {
                switch (type) {
                    case IOS:
                    case DOTNET:
                    case JAVA:
                    case C:
                        return protocol14Serialiser(serialisers);
                    default:
                        break;
                }
            }
            if (protocol >= 13 && type == ClientType.DOTNET) {
                return protocol9Serialiser(serialisers);
            }
            if (protocol >= 9) {
                switch (type) {
                    case IOS:
                    case JAVA:
                    case JAVASCRIPT_BROWSER:
                    case C:
                        return protocol9Serialiser(serialisers);
                    default:
                        break;
                }
            }
            if (protocol >= 4 && type != ClientType.PYTHON) {
                return protocol5Serialiser(serialisers);
            }
            return null;
        }

        /**
         * Adapts the single serialiser to the two-slot form, with the response slot set to null. A
         * null serialiser gives a null result rather than a pair holding null.
         */
        @Override
        public Pair<Serialiser<UnsubscriptionNotification>, Serialiser<Void>> serialisersFor(
                final SerialisationContext serialisers,
                final ClientType type,
                final int protocol) {
            final Serialiser<UnsubscriptionNotification> s =
                serialiserFor(serialisers, type, protocol);
            return s == null ? null : Pair.of(s, null);
        }

    }

    /**
     * Id 70 is one-way with a single serialiser, served to DOTNET, JAVA, JAVASCRIPT_BROWSER and C
     * from protocol 4. It passes a non-null third argument to the superclass.
     */
    private static final class ServiceDefinition70 extends ServiceDefinitionImpl<SessionPropertiesEvent, Void>
        implements OneWayServiceDefinition<SessionPropertiesEvent> {

        private volatile Serialiser<SessionPropertiesEvent> serialiser0;

        ServiceDefinition70() {
            super(70, "SESSION_PROPERTIES_EVENT", "6.3");
        }

        /**
         * Tests and returns the field directly on the cached path. On a miss it stores the fetched
         * serialiser and returns the local.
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
            // IOS and PYTHON appear in no case and get null at every protocol.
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

        /**
         * Wraps serialiserFor's result with a null response slot, or returns null when
         * serialiserFor does.
         */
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

        /**
         * Protocol16 batch serialiser.
         */
        private volatile Serialiser<SessionPropertiesEventBatch> serialiser0;
        /**
         * Protocol15 batch serialiser, used by the four listed types from 4 to 15.
         */
        private volatile Serialiser<SessionPropertiesEventBatch> serialiser1;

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
            // IOS is served only from 18, with the Protocol16 serialiser. DOTNET at 16 gets
            // Protocol16, DOTNET at 15 gets Protocol15, and IOS at 17 gets null.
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

        /**
         * Returns null or a pair of the chosen serialiser and a null response.
         */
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

    /**
     * Id 87 is one-way with two serialisers: serialiser0 is the Protocol14 one and serialiser1 the
     * Protocol12 one.
     */
    private static final class ServiceDefinition87 extends ServiceDefinitionImpl<TopicSpecificationInfo, Void>
        implements OneWayServiceDefinition<TopicSpecificationInfo> {

        private volatile Serialiser<TopicSpecificationInfo> serialiser0;
        private volatile Serialiser<TopicSpecificationInfo> serialiser1;

        ServiceDefinition87() {
            super(87, "NOTIFY_SUBSCRIPTION", null);
        }

        /**
         * Fetches Protocol14TopicSpecificationInfoSerialiser on first use; id 107 caches the same
         * class in its own field.
         */
        private Serialiser<TopicSpecificationInfo> serialiser0(final SerialisationContext serialisers) {
            if (serialiser0 != null) {
                return serialiser0;
            }
            final Serialiser<TopicSpecificationInfo> s =
                serialisers.getInstance(Protocol14TopicSpecificationInfoSerialiser.class);
            serialiser0 = s;
            return s;
        }

        /**
         * Fetches Protocol12TopicSpecificationInfoSerialiser on first use; it is served to
         * non-PYTHON clients at 12 and 13, and to JAVASCRIPT_BROWSER up to 15.
         */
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
            // the Protocol12 serialiser in the last branch. PYTHON below 19 gets null, because that
            // branch excludes it.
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
            if (protocol >= 12 && type != ClientType.PYTHON) {
                return serialiser1(serialisers);
            }
            return null;
        }

        /**
         * Null from serialiserFor gives a null pair; otherwise the serialiser is paired with a
         * null response slot.
         */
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


    /**
     * Id 92 is one-way. serialiser0 is the Protocol12 serialiser and serialiser1 the Protocol14
     * one, the reverse of id 87's numbering.
     */
    private static final class ServiceDefinition92 extends ServiceDefinitionImpl<TopicNotificationEvent, Void>
        implements OneWayServiceDefinition<TopicNotificationEvent> {

        private volatile Serialiser<TopicNotificationEvent> serialiser0;
        private volatile Serialiser<TopicNotificationEvent> serialiser1;

        ServiceDefinition92() {
            super(92, "TOPIC_NOTIFICATION_EVENTS", null);
        }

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
            // JAVA at 14 gets Protocol14 and JAVA at 12 or 13 gets Protocol12. PYTHON and any type
            // below 12 get null.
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

        /**
         * Wraps the chosen serialiser with a null response slot.
         */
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

    /**
     * Id 93 is one-way with a single TopicDescendantEventSerialiser.
     */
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
            // Any type except PYTHON from 12.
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

    /**
     * Id 103 is one-way with a single FilterResponseSerialiser and thresholds set per type.
     */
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
            // PYTHON needs 19, C 15, IOS and DOTNET 13, and JAVA and JAVASCRIPT_BROWSER 12. For
            // example IOS at 12 misses the 13 switch, is absent from the 12 switch, and gets null.
            if (protocol >= 19 &&
                type == ClientType.PYTHON) {
                return serialiser0(serialisers);
            }
            if (protocol >= 15 &&
                type == ClientType.C) {
                return serialiser0(serialisers);
            }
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

    /**
     * Id 104 is one-way and served only to JAVA.
     */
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
            // JAVA from 12; all others get null.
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

    /**
     * Id 107 is one-way and uses only the Protocol14 topic specification serialiser.
     */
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
            // JAVA from 14. Unlike id 87, there is no Protocol12 fallback, so JAVA at 13 gets
            // null.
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

    /**
     * Id 108 is one-way with a single TopicRemovedSerialiser.
     */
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
            // JAVA from 12; all others get null.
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

    /**
     * Id 134 is one-way with a single SerialisedObjectSerialiser.
     */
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
            // JAVA from 16; all others get null.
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

    /**
     * Id 140 is one-way with a single SerialisedKeySerialiser.
     */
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
            // JAVA from 16; for example JAVA at 15 gets null.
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
