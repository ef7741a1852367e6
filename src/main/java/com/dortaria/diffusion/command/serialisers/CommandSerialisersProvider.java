/*
 * Builds a single SerialisationContext from the DataTypes instance plus the fixed, static list of
 * serialiser classes. Because the class extends PicoSerialisationContextBuilder's container type
 * ProviderAdapter, PicoContainer calls provide and supplies its DataTypes argument from the
 * container. Each call registers the DataTypes first, then every listed class in list order, and
 * builds the context from that builder. To support a new serialiser, add its class to the list;
 * nothing else here needs to change.
 */
package com.dortaria.diffusion.command.serialisers;

import com.dortaria.diffusion.client.session.impl.SessionLockAcquisitionSerialiser;
import com.dortaria.diffusion.client.session.impl.SessionLockRequestCancellationSerialiser;
import com.dortaria.diffusion.client.session.impl.SessionLockRequestSerialiser;
import com.dortaria.diffusion.client.types.impl.CredentialsSerialiser;
import com.dortaria.diffusion.command.commands.Protocol14UnsubscriptionNotificationSerialiser;
import com.dortaria.diffusion.command.commands.Protocol5UnsubscriptionNotificationSerialiser;
import com.dortaria.diffusion.command.commands.Protocol9UnsubscriptionNotificationSerialiser;
import com.dortaria.diffusion.command.commands.SetTopicDetailsLevelRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticatorRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticatorResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.authentication.PeerAuthenticatorRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.authentication.PeerAuthenticatorResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.client.ChangeAuthorisationRolesFilterRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.ChangeAuthorisationRolesRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.CloseClientRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrorsSerialiser;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrorsSerialiser2;
import com.dortaria.diffusion.command.commands.control.client.FilterResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesResultSerialiser;
import com.dortaria.diffusion.command.commands.control.client.MessageQueuePolicySerialiser;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientFilterSendRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientForwardSendRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientSendRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.MessagingResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.client.NullCountOrParserSerialiser;
import com.dortaria.diffusion.command.commands.control.client.NullIntegerSerialiser;
import com.dortaria.diffusion.command.commands.control.client.Protocol15SessionPropertiesEventBatchSerialiser;
import com.dortaria.diffusion.command.commands.control.client.Protocol16SessionPropertiesEventBatchSerialiser;
import com.dortaria.diffusion.command.commands.control.client.Protocol5CloseClientRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.QueueEventRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.QueueEventSerialiser;
import com.dortaria.diffusion.command.commands.control.client.ReplaceLicenceResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SecurityCommandScriptSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SessionFilterAndTopicSelectorSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEventSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesListenerRegistrationRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SetClientQueueConflationFilterRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SetClientQueueConflationRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesFilterRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesResultSerialiser;
import com.dortaria.diffusion.command.commands.control.subscription.RoutingSubscriptionControlRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.subscription.RoutingSubscriptionResponseSerialiser;
import com.dortaria.diffusion.command.commands.control.subscription.SubscriptionRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.AddTopicResultSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicPropagationRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.Protocol12TopicAddRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.Protocol12TopicNotificationEventSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.Protocol14TopicAddRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.Protocol14TopicNotificationEventSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.RemoveTopicsRequestSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.TopicDescendantEventSerialiser;
import com.dortaria.diffusion.command.commands.control.topics.TopicNotificationSelectionSerialiser;
import com.dortaria.diffusion.command.commands.fetch.FetchQueryResultSerialiser;
import com.dortaria.diffusion.command.commands.fetch.Protocol15FetchQuerySerialiser;
import com.dortaria.diffusion.command.commands.fetch.Protocol16FetchQuerySerialiser;
import com.dortaria.diffusion.command.commands.fetch.Protocol17FetchQuerySerialiser;
import com.dortaria.diffusion.command.commands.fetch.Protocol18FetchQuerySerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientKeySerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientListSerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientRequestSerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayRequestSerialiser;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponseSerialiser;
import com.dortaria.diffusion.command.commands.log.LogEntriesRequestSerialiser;
import com.dortaria.diffusion.command.commands.log.Protocol15LogEntriesResponseSerialiser;
import com.dortaria.diffusion.command.commands.log.Protocol18LogEntriesResponseSerialiser;
import com.dortaria.diffusion.command.commands.management.Protocol17JmxFetchRequestSerialiser;
import com.dortaria.diffusion.command.commands.management.Protocol17JmxFetchResponseSerialiser;
import com.dortaria.diffusion.command.commands.management.Protocol20JmxFetchRequestSerialiser;
import com.dortaria.diffusion.command.commands.management.Protocol20JmxFetchResponseSerialiser;
import com.dortaria.diffusion.command.commands.ping.PingRequestSerialiser;
import com.dortaria.diffusion.command.commands.ping.PingResponseSerialiser;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateChangeEventSerialiser;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateRequestSerialiser;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateResponseSerialiser;
import com.dortaria.diffusion.command.commands.routing.ForwardedCommandRequestSerialiser;
import com.dortaria.diffusion.command.commands.routing.IBytesSerialiser;
import com.dortaria.diffusion.command.commands.routing.OwnedTopicRemovalServiceResultSerialiser;
import com.dortaria.diffusion.command.commands.routing.RemoveOwnedTopicsRequestSerialiser;
import com.dortaria.diffusion.command.commands.routing.SerialisedKeySerialiser;
import com.dortaria.diffusion.command.commands.routing.SerialisedObjectSerialiser;
import com.dortaria.diffusion.command.commands.routing.SessionDescriptionSerialiser;
import com.dortaria.diffusion.command.commands.routing.TopicRemovalClusterStateRequestSerialiser;
import com.dortaria.diffusion.command.commands.security.ChangePrincipalRequestSerialiser;
import com.dortaria.diffusion.command.commands.security.ListGlobalPermissionsResultSerialiser;
import com.dortaria.diffusion.command.commands.security.ListPathPermissionsResultSerialiser;
import com.dortaria.diffusion.command.commands.send.MessagingSendRequestSerialiser;
import com.dortaria.diffusion.command.commands.send.PeerMessagingSendRequestSerialiser;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQueryResultSerialiser;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQuerySerialiser;
import com.dortaria.diffusion.constraints.UpdateConstraintSerialiser;
import com.dortaria.diffusion.control.ControlGroupSerialiser;
import com.dortaria.diffusion.control.registration.AuthenticatorRegistrationParametersSerialiser;
import com.dortaria.diffusion.control.registration.AuthenticatorRegistrationRequestSerialiser;
import com.dortaria.diffusion.control.registration.ControlRegistrationParametersSerialiser;
import com.dortaria.diffusion.control.registration.ControlRegistrationRequestImplSerialiser;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationParametersSerialiser;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationRequestSerialiser;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationParametersSerialiser;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationRequestSerialiser;
import com.dortaria.diffusion.control.registration.TopicWillParametersSerialiser;
import com.dortaria.diffusion.control.registration.WillRegistrationResultSerialiser;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.common.BooleanSerialiser;
import com.dortaria.diffusion.io.serialisation.common.IntegerSerialiser;
import com.dortaria.diffusion.io.serialisation.common.NullSerialiser;
import com.dortaria.diffusion.io.serialisation.common.StringSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.PicoSerialisationContextBuilder;
import com.dortaria.diffusion.replication.topic.partitions.PartitionEventSerialiser;
import com.dortaria.diffusion.replication.topic.partitions.PartitionGenerationSerialiser;
import com.dortaria.diffusion.replication.topic.streams.TopicRemovedSerialiser;
import com.dortaria.diffusion.security.common.Protocol14SecurityConfigurationSerialiser;
import com.dortaria.diffusion.security.common.Protocol16SecurityConfigurationSerialiser;
import com.dortaria.diffusion.security.common.Protocol17SecurityConfigurationSerialiser;
import com.dortaria.diffusion.security.common.Protocol17SystemAuthenticationConfigurationSerialiser;
import com.dortaria.diffusion.security.common.Protocol17SystemPrincipalSerialiser;
import com.dortaria.diffusion.security.common.Protocol18SecurityConfigurationSerialiser;
import com.dortaria.diffusion.security.common.Protocol18SystemAuthenticationConfigurationSerialiser;
import com.dortaria.diffusion.security.common.Protocol4SystemAuthenticationConfigurationSerialiser;
import com.dortaria.diffusion.security.common.Protocol4SystemPrincipalSerialiser;
import com.dortaria.diffusion.security.common.Protocol9SecurityConfigurationSerialiser;
import com.dortaria.diffusion.security.common.SessionPropertyValidationSerialiser;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipalSerialiser;
import com.dortaria.diffusion.servers.CheckRemoteServerResultSerialiser;
import com.dortaria.diffusion.servers.CreateRemoteServerResultSerialiser;
import com.dortaria.diffusion.servers.ListRemoteServersResultSerialiser;
import com.dortaria.diffusion.servers.RemoteServerDefinitionSerialiser;
import com.dortaria.diffusion.servers.RemoteServerSerialiser;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;
import com.dortaria.diffusion.session.mqtt.MQTTSessionNotificationSerialiser;
import com.dortaria.diffusion.session.mqtt.MQTTSessionTakeOverResultSerialiser;
import com.dortaria.diffusion.sessiontrees.ExternalBranchMappingTableSerialiser;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetricsSerialiser;
import com.dortaria.diffusion.statistics.Protocol16MeasuredEntityClassMetricsRequestSerialiser;
import com.dortaria.diffusion.statistics.Protocol21MeasuredEntityClassMetricsRequestSerialiser;
import com.dortaria.diffusion.statistics.ServerMetricsSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetricCollectorSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricCollectorSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.service.SessionMetricCollectorListSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.service.TopicMetricCollectorListSerialiser;
import com.dortaria.diffusion.timeseries.query.RangeQueryParametersSerialiser;
import com.dortaria.diffusion.timeseries.query.RangeQueryRequestSerialiser;
import com.dortaria.diffusion.timeseries.query.RangeQueryResultSerialiser;
import com.dortaria.diffusion.timeseries.update.TimeSeriesAppendRequestSerialiser;
import com.dortaria.diffusion.timeseries.update.TimeSeriesEditRequestSerialiser;
import com.dortaria.diffusion.timeseries.update.TimeSeriesTimestampAppendRequestSerialiser;
import com.dortaria.diffusion.timeseries.update.TimeSeriesUpdateResponseSerialiser;
import com.dortaria.diffusion.topic.mqtt.MQTTPublishRequestSerialiser;
import com.dortaria.diffusion.topics.details.Protocol12TopicSpecificationSerialiser;
import com.dortaria.diffusion.topics.details.Protocol14TopicSpecificationSerialiser;
import com.dortaria.diffusion.topics.info.Protocol12TopicSpecificationInfoSerialiser;
import com.dortaria.diffusion.topics.info.Protocol14TopicSpecificationInfoSerialiser;
import com.dortaria.diffusion.topics.update.conditional.AddAndSetTopicRequestSerialiser;
import com.dortaria.diffusion.topics.update.conditional.ApplyJSONPatchRequestSerialiser;
import com.dortaria.diffusion.topics.update.conditional.SetTopicRequestSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamAndSetRequestSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamRequestSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.Protocol15CreateUpdateStreamResponseSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.Protocol15UpdateStreamAddTopicResponseSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.Protocol19CreateUpdateStreamResponseSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.Protocol19UpdateStreamAddTopicResponseSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamAddTopicRequestSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamIdSerialiser;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamRequestSerialiser;
import com.dortaria.diffusion.topics.views.CreateTopicViewResultSerialiser;
import com.dortaria.diffusion.topics.views.ListTopicViewsResultSerialiser;
import com.dortaria.diffusion.topics.views.NamedTopicViewSpecificationSerialiser;
import com.dortaria.diffusion.types.ErrorReasonSerialiser;
import com.dortaria.diffusion.types.ErrorReportListSerialiser;
import com.dortaria.diffusion.types.ErrorReportSerialiser;
import org.picocontainer.injectors.ProviderAdapter;

import java.util.Arrays;
import java.util.List;

/**
 * Supplies the {@link SerialisationContext} holding every serialiser that the service definitions
 * use, and every serialiser that those take in their constructors.
 */
public final class CommandSerialisersProvider extends ProviderAdapter {

    /**
     * The context keys serialisers by their exact class, so each class fetched from it must be
     * listed here, as must each serialiser that a listed one takes in its constructor.
     */
    private static final List<Class<?>> SERIALISERS = Arrays.asList(
        SessionLockAcquisitionSerialiser.class,
        SessionLockRequestCancellationSerialiser.class,
        SessionLockRequestSerialiser.class,
        CredentialsSerialiser.class,
        Protocol14UnsubscriptionNotificationSerialiser.class,
        Protocol5UnsubscriptionNotificationSerialiser.class,
        Protocol9UnsubscriptionNotificationSerialiser.class,
        SetTopicDetailsLevelRequestSerialiser.class,
        AuthenticatorRequestSerialiser.class,
        AuthenticatorResponseSerialiser.class,
        PeerAuthenticatorRequestSerialiser.class,
        PeerAuthenticatorResponseSerialiser.class,
        ChangeAuthorisationRolesFilterRequestSerialiser.class,
        ChangeAuthorisationRolesRequestSerialiser.class,
        CloseClientRequestSerialiser.class,
        CountOrParserErrorsSerialiser.class,
        CountOrParserErrorsSerialiser2.class,
        FilterResponseSerialiser.class,
        GetSessionPropertiesRequestSerialiser.class,
        GetSessionPropertiesResultSerialiser.class,
        MessageQueuePolicySerialiser.class,
        MessagingClientFilterSendRequestSerialiser.class,
        MessagingClientForwardSendRequestSerialiser.class,
        MessagingClientSendRequestSerialiser.class,
        MessagingResponseSerialiser.class,
        NullCountOrParserSerialiser.class,
        NullIntegerSerialiser.class,
        Protocol15SessionPropertiesEventBatchSerialiser.class,
        Protocol16SessionPropertiesEventBatchSerialiser.class,
        Protocol5CloseClientRequestSerialiser.class,
        QueueEventRequestSerialiser.class,
        QueueEventSerialiser.class,
        ReplaceLicenceResponseSerialiser.class,
        SecurityCommandScriptSerialiser.class,
        SessionFilterAndTopicSelectorSerialiser.class,
        SessionPropertiesEventSerialiser.class,
        SessionPropertiesListenerRegistrationRequestSerialiser.class,
        SetClientQueueConflationFilterRequestSerialiser.class,
        SetClientQueueConflationRequestSerialiser.class,
        SetSessionPropertiesFilterRequestSerialiser.class,
        SetSessionPropertiesRequestSerialiser.class,
        SetSessionPropertiesResultSerialiser.class,
        RoutingSubscriptionControlRequestSerialiser.class,
        RoutingSubscriptionResponseSerialiser.class,
        SubscriptionRequestSerialiser.class,
        AddTopicResultSerialiser.class,
        MissingTopicPropagationRequestSerialiser.class,
        MissingTopicRequestSerialiser.class,
        Protocol12TopicAddRequestSerialiser.class,
        Protocol12TopicNotificationEventSerialiser.class,
        Protocol14TopicAddRequestSerialiser.class,
        Protocol14TopicNotificationEventSerialiser.class,
        RemoveTopicsRequestSerialiser.class,
        TopicDescendantEventSerialiser.class,
        TopicNotificationSelectionSerialiser.class,
        FetchQueryResultSerialiser.class,
        Protocol15FetchQuerySerialiser.class,
        Protocol16FetchQuerySerialiser.class,
        Protocol17FetchQuerySerialiser.class,
        Protocol18FetchQuerySerialiser.class,
        GatewayClientKeySerialiser.class,
        GatewayClientListSerialiser.class,
        GatewayClientRequestSerialiser.class,
        GatewayRequestSerialiser.class,
        GatewayResponseSerialiser.class,
        LogEntriesRequestSerialiser.class,
        Protocol15LogEntriesResponseSerialiser.class,
        Protocol18LogEntriesResponseSerialiser.class,
        Protocol17JmxFetchRequestSerialiser.class,
        Protocol17JmxFetchResponseSerialiser.class,
        Protocol20JmxFetchRequestSerialiser.class,
        Protocol20JmxFetchResponseSerialiser.class,
        PingRequestSerialiser.class,
        PingResponseSerialiser.class,
        TopicRemovalStateChangeEventSerialiser.class,
        TopicRemovalStateRequestSerialiser.class,
        TopicRemovalStateResponseSerialiser.class,
        ForwardedCommandRequestSerialiser.class,
        IBytesSerialiser.class,
        OwnedTopicRemovalServiceResultSerialiser.class,
        RemoveOwnedTopicsRequestSerialiser.class,
        SerialisedKeySerialiser.class,
        SerialisedObjectSerialiser.class,
        SessionDescriptionSerialiser.class,
        TopicRemovalClusterStateRequestSerialiser.class,
        ChangePrincipalRequestSerialiser.class,
        ListGlobalPermissionsResultSerialiser.class,
        ListPathPermissionsResultSerialiser.class,
        MessagingSendRequestSerialiser.class,
        PeerMessagingSendRequestSerialiser.class,
        SessionFetchQueryResultSerialiser.class,
        SessionFetchQuerySerialiser.class,
        UpdateConstraintSerialiser.class,
        ControlGroupSerialiser.class,
        AuthenticatorRegistrationParametersSerialiser.class,
        AuthenticatorRegistrationRequestSerialiser.class,
        ControlRegistrationParametersSerialiser.class,
        ControlRegistrationRequestImplSerialiser.class,
        MessageReceiverControlRegistrationParametersSerialiser.class,
        MessageReceiverControlRegistrationRequestSerialiser.class,
        TopicControlRegistrationParametersSerialiser.class,
        TopicControlRegistrationRequestSerialiser.class,
        TopicWillParametersSerialiser.class,
        WillRegistrationResultSerialiser.class,
        ConversationIdSerialiser.class,
        BooleanSerialiser.class,
        IntegerSerialiser.class,
        NullSerialiser.class,
        StringSerialiser.class,
        PartitionEventSerialiser.class,
        PartitionGenerationSerialiser.class,
        TopicRemovedSerialiser.class,
        Protocol14SecurityConfigurationSerialiser.class,
        Protocol16SecurityConfigurationSerialiser.class,
        Protocol17SecurityConfigurationSerialiser.class,
        Protocol17SystemAuthenticationConfigurationSerialiser.class,
        Protocol17SystemPrincipalSerialiser.class,
        Protocol18SecurityConfigurationSerialiser.class,
        Protocol18SystemAuthenticationConfigurationSerialiser.class,
        Protocol4SystemAuthenticationConfigurationSerialiser.class,
        Protocol4SystemPrincipalSerialiser.class,
        Protocol9SecurityConfigurationSerialiser.class,
        SessionPropertyValidationSerialiser.class,
        AuthenticatedPrincipalSerialiser.class,
        CheckRemoteServerResultSerialiser.class,
        CreateRemoteServerResultSerialiser.class,
        ListRemoteServersResultSerialiser.class,
        RemoteServerDefinitionSerialiser.class,
        RemoteServerSerialiser.class,
        SessionIdSerialiser.class,
        MQTTSessionNotificationSerialiser.class,
        MQTTSessionTakeOverResultSerialiser.class,
        ExternalBranchMappingTableSerialiser.class,
        MeasuredEntityClassMetricsSerialiser.class,
        Protocol16MeasuredEntityClassMetricsRequestSerialiser.class,
        Protocol21MeasuredEntityClassMetricsRequestSerialiser.class,
        ServerMetricsSerialiser.class,
        SessionMetricCollectorSerialiser.class,
        TopicMetricCollectorSerialiser.class,
        SessionMetricCollectorListSerialiser.class,
        TopicMetricCollectorListSerialiser.class,
        RangeQueryParametersSerialiser.class,
        RangeQueryRequestSerialiser.class,
        RangeQueryResultSerialiser.class,
        TimeSeriesAppendRequestSerialiser.class,
        TimeSeriesEditRequestSerialiser.class,
        TimeSeriesTimestampAppendRequestSerialiser.class,
        TimeSeriesUpdateResponseSerialiser.class,
        MQTTPublishRequestSerialiser.class,
        Protocol12TopicSpecificationSerialiser.class,
        Protocol14TopicSpecificationSerialiser.class,
        Protocol12TopicSpecificationInfoSerialiser.class,
        Protocol14TopicSpecificationInfoSerialiser.class,
        AddAndSetTopicRequestSerialiser.class,
        ApplyJSONPatchRequestSerialiser.class,
        SetTopicRequestSerialiser.class,
        CreateUpdateStreamAndSetRequestSerialiser.class,
        CreateUpdateStreamRequestSerialiser.class,
        Protocol15CreateUpdateStreamResponseSerialiser.class,
        Protocol15UpdateStreamAddTopicResponseSerialiser.class,
        Protocol19CreateUpdateStreamResponseSerialiser.class,
        Protocol19UpdateStreamAddTopicResponseSerialiser.class,
        UpdateStreamAddTopicRequestSerialiser.class,
        UpdateStreamIdSerialiser.class,
        UpdateStreamRequestSerialiser.class,
        CreateTopicViewResultSerialiser.class,
        ListTopicViewsResultSerialiser.class,
        NamedTopicViewSpecificationSerialiser.class,
        ErrorReasonSerialiser.class,
        ErrorReportListSerialiser.class,
        ErrorReportSerialiser.class);

    /**
     * @param dataTypes the data types, which some serialisers take in their constructors
     * @return the serialisation context
     */
    public SerialisationContext provide(DataTypes dataTypes) {
        // The DataTypes instance goes in before any serialiser class, so any serialiser
        // constructor that asks for DataTypes can get it from the same builder.
        final PicoSerialisationContextBuilder builder = new PicoSerialisationContextBuilder().add(dataTypes);
        // The loop discards the return value of add, so each registration has to take effect on
        // this builder itself. Suppose a new serialiser takes StringSerialiser in its constructor:
        // StringSerialiser is already listed, so only the new class needs adding.
        for (Class<?> serialiser : SERIALISERS) {
            builder.add(serialiser);
        }
        // Every call to provide makes a new builder and a new context. Apart from the static class
        // list, nothing is kept or shared between calls in this class.
        return builder.build();
    }
}
