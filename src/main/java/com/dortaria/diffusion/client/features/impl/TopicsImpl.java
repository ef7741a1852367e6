/*
 * Implements the client topics feature as a thin layer over remote command services and local
 * topic routing. The constructor obtains one service reference per command from the session's
 * service locator, and the methods build a request, send it and adapt the returned future or
 * callback. Stream registration and value caching go to the shared TopicRouting instead of the
 * server. Update streams and fetch requests go to a factory and a fetch context built once in the
 * constructor. Some calls branch on the connection's protocol version, either sending a command or
 * completing at once.
 */
package com.dortaria.diffusion.client.features.impl;

import static com.dortaria.diffusion.java7.Functions.identity;
import static java.util.Objects.requireNonNull;
import static java.util.concurrent.CompletableFuture.completedFuture;

import com.dortaria.diffusion.client.callbacks.Stream;
import com.dortaria.diffusion.client.features.ScriptException;
import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.features.TopicCreationResult;
import com.dortaria.diffusion.client.features.TopicUpdate;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.features.UpdateStream;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.features.control.topics.views.TopicView;
import com.dortaria.diffusion.client.features.impl.update.stream.UpdateStreamFactory;
import com.dortaria.diffusion.client.internal.routing.RemoteServerTopicRouting;
import com.dortaria.diffusion.client.internal.routing.TopicRouting;
import com.dortaria.diffusion.client.internal.services.TopicRemovalStateQueryHandler;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.client.topics.impl.FetchContext;
import com.dortaria.diffusion.client.topics.impl.FetchRequestImpl;
import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.command.commands.SetTopicDetailsLevelRequest;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicPropagationRequest;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateChangeEvent;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.constraints.Unconstrained;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.impl.TopicTypeToDataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.sessiontrees.ExternalBranchMappingTable;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParser;
import com.dortaria.diffusion.topics.update.conditional.AddAndSetTopicRequest;
import com.dortaria.diffusion.topics.update.conditional.ApplyJSONPatchRequest;
import com.dortaria.diffusion.topics.update.conditional.SetTopicRequest;
import com.dortaria.diffusion.topics.views.CreateTopicViewResult;
import com.dortaria.diffusion.topics.views.ListTopicViewsResult;
import com.dortaria.diffusion.topics.views.NamedTopicViewSpecification;
import com.dortaria.diffusion.types.ErrorReportList;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * The implementation of the {@link Topics} feature.
 */
@Immutable
public final class TopicsImpl extends AbstractFeature
    implements InternalTopics {

    /**
     * Stateless, so one static instance is shared by every session; it lets the single-callback
     * subscribe and unsubscribe overloads reuse the context-callback path by passing the
     * CompletionCallback itself as the context.
     */
    private static final CompletionContextCallback<CompletionCallback> COMPLETION_CONTEXT_CALLBACK_ADAPTER =
        new CompletionContextCallbackAdapter();
    /**
     * Each service reference below is obtained once in the constructor and reused for every call,
     * so the methods never look up these services again.
     */
    private final ServiceReference<String, Void> unsubscribeService;
    private final ServiceReference<String, Void> subscribeService;
    private final ServiceReference<MissingTopicPropagationRequest, Boolean> missingTopicPropagationService;
    private final ServiceReference<SetTopicRequest, Void> setTopicService;
    private final ServiceReference<AddAndSetTopicRequest, TopicControl.AddTopicResult> addAndSetTopicService;
    private final ServiceReference<NamedTopicViewSpecification, CreateTopicViewResult> createTopicViewService;
    private final ServiceReference<String, Void> removeTopicViewService;
    private final ServiceReference<Void, ListTopicViewsResult> listTopicViewsService;
    private final ServiceReference<ApplyJSONPatchRequest, Integer> applyJsonPatchService;
    private final ServiceReference<TopicRemovalStateChangeEvent, Void> notifyTopicRemovalStateService;
    /**
     * Shared by all stream registration methods; the removal-state methods require it to be a
     * RemoteServerTopicRouting and cast it.
     */
    private final TopicRouting topicRouting;
    private final TopicSelectorParser topicSelectorParser;
    /**
     * Holds the fetch query service, parser, type mapping, data types and size limit so that every
     * fetch request built by fetchRequest shares them.
     */
    private final FetchContext fetchContext;
    private final DataTypes dataTypes;

    private final TopicTypeToDataType topicTypeToDataType;
    /**
     * Owns the seven update-stream service references, so update streams never use the single-shot
     * set services of this class.
     */
    private final UpdateStreamFactory updateStreamFactory;

    /**
     * Constructor.
     *
     * @param session the session
     * @param internalSession the internal session
     * @param dataTypes the data types
     * @param topicTypeToDataType the mapping from topic type to data type
     * @param topicSelectorParser the topic selector parser
     * @param topicRouting the topic routing
     */
    public TopicsImpl(
         Session session,
         InternalSession internalSession,
         DataTypes dataTypes,
         TopicTypeToDataType topicTypeToDataType,
         TopicSelectorParser topicSelectorParser,
         TopicRouting topicRouting) {
        // The superclass keeps the session and internal session; getProtocolVersion and
        // internalSession used below come from it.
        super(session, internalSession);
        this.dataTypes = dataTypes;
        this.topicSelectorParser = topicSelectorParser;
        this.topicTypeToDataType = topicTypeToDataType;
        // All service references come from this locator; obtaining them here means each one is
        // looked up once per feature instance.
        final ServiceLocator services = internalSession.getServiceLocator();
        subscribeService =
            services.obtainService(StandardServices.SUBSCRIBE);
        unsubscribeService =
            services.obtainService(StandardServices.UNSUBSCRIBE);
        missingTopicPropagationService =
            services.obtainService(StandardServices.MISSING_TOPIC_PROPAGATION);
        setTopicService =
            services.obtainService(StandardServices.SET_TOPIC);
        addAndSetTopicService =
            services.obtainService(StandardServices.ADD_AND_SET_TOPIC);
        createTopicViewService = services.obtainService(StandardServices.CREATE_TOPIC_VIEW);
        removeTopicViewService = services.obtainService(StandardServices.REMOVE_TOPIC_VIEW);
        listTopicViewsService = services.obtainService(StandardServices.LIST_TOPIC_VIEWS);
        applyJsonPatchService = services.obtainService(StandardServices.APPLY_JSON_PATCH);
        notifyTopicRemovalStateService =
            services.obtainService(StandardServices.NOTIFY_TOPIC_REMOVAL_STATE_CHANGE);
        // The factory gets the type mapping and data types as well as the services so it can
        // serialise values and check topic types itself.
        updateStreamFactory =
            new UpdateStreamFactory(
                services.obtainService(StandardServices.CREATE_UPDATE_STREAM),
                services.obtainService(StandardServices.CREATE_UPDATE_STREAM_AND_SET),
                services.obtainService(StandardServices.STREAM_ADD_TOPIC),
                services.obtainService(StandardServices.STREAM_ADD_AND_SET_TOPIC),
                services.obtainService(StandardServices.CHECK_UPDATE_STREAM),
                services.obtainService(StandardServices.STREAM_SET_TOPIC),
                services.obtainService(StandardServices.STREAM_APPLY_DELTA),
                topicTypeToDataType,
                dataTypes
        );


        // The maximum message size is read from the session attributes once, at construction, and
        // stays fixed for the fetch context's life.
        this.fetchContext =
            new FetchContext(
                services.obtainService(StandardServices.FETCH_QUERY),
                topicSelectorParser,
                topicTypeToDataType,
                session.getAttributes().getMaximumMessageSize(),
                dataTypes);
        this.topicRouting = topicRouting;
    }

    /**
     * Registration is local only: the selector and stream go to the routing, which sends no
     * subscribe command, so a stream sees values only for topics the session subscribes to
     * separately.
     */
    @Override
    public void addTopicStream(TopicSelector selector, TopicStream stream) throws SessionClosedException {
        topicRouting.addStream(
            requireNonNull(selector, "topics is null"),
            requireNonNull(stream, "stream is null"));
    }

    @Override
    public <V> void addStream(
        TopicSelector selector,
        Class<? extends V> valueClass,
        ValueStream<V> stream) throws SessionClosedException {

        // Null checks run in argument order, so a null selector is reported before a null value
        // class or stream.
        topicRouting.addStream(
            requireNonNull(selector, "topics is null"),
            requireNonNull(valueClass, "valueClass is null"),
            requireNonNull(stream, "stream is null"));
    }

    @Override
    public <V> void addStream(
        String selector,
        Class<? extends V> valueClass,
        ValueStream<V> stream) throws IllegalArgumentException, SessionClosedException {

        // The String form only checks and parses the selector; the value class and stream are
        // null-checked by the TopicSelector overload it delegates to.
        addStream(
            topicSelectorParser.parse(requireNonNull(selector, "topics is null")),
            valueClass,
            stream);
    }

    @Override
    public <V> void addTimeSeriesStream(
        TopicSelector selector,
        Class<? extends V> eventValueClass,
        ValueStream<TimeSeries.Event<V>> stream) throws IllegalArgumentException, SessionClosedException {

        // Same as addStream, but the routing delivers time series events whose values are of
        // eventValueClass.
        topicRouting.addTimeSeriesStream(
            requireNonNull(selector, "topics is null"),
            requireNonNull(eventValueClass, "eventValueClass is null"),
            requireNonNull(stream, "stream is null"));
    }

    @Override
    public <V> void addTimeSeriesStream(
        String selector,
        Class<? extends V> valueClass,
        ValueStream<TimeSeries.Event<V>> stream) throws IllegalArgumentException, SessionClosedException {

        // Parses the selector then defers to the TopicSelector overload, which checks the
        // remaining arguments.
        addTimeSeriesStream(
            topicSelectorParser.parse(requireNonNull(selector, "topics is null")),
            valueClass,
            stream);
    }

    @Override
    public void removeStream(Stream stream) throws SessionClosedException {
        // Removes the stream from the routing whatever selector or fallback role it was added
        // with.
        topicRouting.removeStream(requireNonNull(stream, "stream is null"));
    }

    @Override
    public <V> void addFallbackStream(
        Class<? extends V> valueClass,
        ValueStream<V> stream) throws SessionClosedException {

        // A fallback stream is registered without a selector and is handled by the routing.
        topicRouting.addFallbackStream(
            requireNonNull(valueClass, "valueClass is null"),
            requireNonNull(stream, "stream is null"));
    }

    @Override
    public CompletableFuture<?> subscribe(TopicSelector selector) {
        // Only the selector's expression string is sent; mapping through identity() gives a
        // dependent future with the same result, typed for the wildcard return.
        return subscribeService.sendCommand(
            requireNonNull(selector, "topics is null").getExpression())
            .thenApply(identity());
    }

    @Override
    public CompletableFuture<?> subscribe(String selector) {
        // Parses the selector and delegates, so the command sent is the parsed selector's
        // expression.
        return subscribe(topicSelectorParser.parse(selector));
    }

    @Override
    public CompletableFuture<?> unsubscribe(TopicSelector selector) {
        // Mirrors subscribe with the unsubscribe service; the returned future completes when the
        // server responds.
        return unsubscribeService.sendCommand(
            requireNonNull(selector, "topics is null").getExpression())
            .thenApply(identity());
    }

    @Override
    public CompletableFuture<?> unsubscribe(String selector) {
        return unsubscribe(topicSelectorParser.parse(selector));
    }

    @Override
    public void subscribe(
        String selector,
        CompletionCallback callback) throws IllegalArgumentException {

        // Parses then delegates; the callback is null-checked in the TopicSelector overload.
        subscribe(
            topicSelectorParser.parse(requireNonNull(selector, "topics is null")),
            callback);
    }

    @Override
    public void subscribe(
        TopicSelector selector,
        CompletionCallback callback) {

        // Wraps the plain callback as the context of the shared adapter, so the server response
        // reaches onComplete or onDiscard of this callback.
        subscribe(
            selector,
            requireNonNull(callback, "callback is null"),
            COMPLETION_CONTEXT_CALLBACK_ADAPTER);
    }

    @Override
    public <C> void subscribe(
        String selector,
        C context,
        CompletionContextCallback<C> callback) throws IllegalArgumentException {

        subscribe(
            topicSelectorParser.parse(requireNonNull(selector, "topics is null")),
            context,
            callback);
    }

    @Override
    public <C> void subscribe(
        TopicSelector selector,
        C context,
        CompletionContextCallback<C> callback) {

        // Callback style: no future is returned; the handler turns the response into
        // onComplete(context) and any failure into onDiscard(context).
        subscribeService.sendCommand(
            requireNonNull(selector, "topics is null").getExpression(),
            new CallbackResponseHandler<>(
                context,
                requireNonNull(callback, "callback is null")));
    }

    @Override
    public void unsubscribe(
        String selector,
        CompletionCallback callback) throws IllegalArgumentException {

        unsubscribe(
            topicSelectorParser.parse(requireNonNull(selector, "topics is null")),
            callback);
    }

    @Override
    public void unsubscribe(
        TopicSelector selector,
        CompletionCallback callback) {

        unsubscribe(
            selector,
            requireNonNull(callback, "callback is null"),
            COMPLETION_CONTEXT_CALLBACK_ADAPTER);
    }

    @Override
    public <C> void unsubscribe(
        String selector,
        C context,
        CompletionContextCallback<C> callback) throws IllegalArgumentException {

        unsubscribe(
            topicSelectorParser.parse(requireNonNull(selector, "topics is null")),
            context,
            callback);
    }

    @Override
    public <C> void unsubscribe(
        TopicSelector selector,
        C context,
        CompletionContextCallback<C> callback) {

        // Same handling as the callback subscribe above, sent to the unsubscribe service.
        unsubscribeService.sendCommand(
            requireNonNull(selector, "topics is null").getExpression(),
            new CallbackResponseHandler<>(
                context,
                requireNonNull(callback, "callback is null")));
    }

    /**
     * Sets the detail level for topic events to be received by the remote endpoint to FULL.
     * @return state of request
     */
    @Override
    public CompletableFuture<Object> setTopicDetailsLevel() {
        // Servers before protocol 19 need an explicit request for full topic details; the service
        // is looked up on each call because it is not among the references held by the
        // constructor.
        if (getProtocolVersion().isEarlierThan(ProtocolVersion.PROTOCOL_19_VERSION)) {
            return internalSession()
                .getServiceLocator()
                .obtainService(StandardServices.SET_TOPIC_DETAILS_LEVEL)
                .sendCommand(SetTopicDetailsLevelRequest.FULL)
                .thenApply(identity());
        }
        else {
            // From protocol 19 no command is sent and the future is already complete with null.
            return completedFuture(null);
        }
    }

    @Override
    public void disableValueCaching() {
        // Delegated to the routing, the holder of any per-topic value cache.
        topicRouting.disableValueCaching();
    }

    @Override
    public boolean supportsMissingTopicNotifications() {
        // True only when the connection's protocol is version 11 or later.
        return getProtocolVersion().isAtLeast(ProtocolVersion.PROTOCOL_11_VERSION);
    }

    @Override
    public CompletableFuture<Boolean> notifyMissingTopic(
        InternalSessionId origin,
        TopicSelector selector) {
        // Sends without checking the protocol version; the reply Boolean is passed through,
        // retyped by identity().
        return missingTopicPropagationService
            .sendCommand(new MissingTopicPropagationRequest(
                origin,
                selector.getExpression()))
            .thenApply(identity());
    }

    @Override
    public CompletableFuture<Void> notifyTopicRemovalState(
        String topicName,
        boolean removing) {
        // Removal-state events are sent only from protocol 17; older protocols get an
        // already-completed future and nothing is sent.
        if (getProtocolVersion().isAtLeast(ProtocolVersion.PROTOCOL_17_VERSION)) {
            // Requires the routing given to the constructor to be a RemoteServerTopicRouting; any
            // other routing makes this cast throw ClassCastException.
            final RemoteServerTopicRouting routing = (RemoteServerTopicRouting) topicRouting;
            final int topicId = routing.getTopicId(topicName);
            // The event carries the topic's numeric id, not its name, so a negative id from the
            // routing ends the call with a completed future and no command.
            if (topicId < 0) {
                return completedFuture(null);
            }

            final TopicRemovalStateChangeEvent event =
                new TopicRemovalStateChangeEvent(topicId, removing);
            return notifyTopicRemovalStateService.sendCommand(event);
        }
        else {
            return completedFuture(null);
        }
    }

    @Override
    public <T> CompletableFuture<?> set(
        String topicName,
        Class<T> valueClass,
        T value) {
        // No constraint means Unconstrained, so the value is set whatever the topic's current
        // state.
        return set(topicName, valueClass, value, Unconstrained.get());
    }

    @Override
    public <T> CompletableFuture<?> set(
        String topicName,
        Class<T> valueClass,
        T value,
        UpdateConstraint constraint) {

        // The data type is chosen by the value class and decides both serialisation and the topic
        // type in the request.
        DataType<T> dataType = dataTypes.getByClass(valueClass);
        // Null is accepted only when the class is Long, Double or String or a subtype of one; for
        // example valueClass JSON with a null value throws here before any command is sent.
        if (value == null
            && !Long.class.isAssignableFrom(valueClass)
            && !Double.class.isAssignableFrom(valueClass)
            && !String.class.isAssignableFrom(valueClass)) {
            throw new NullPointerException("null can only be passed for int64, double or string topics");
        }
        // The cast to IBytes assumes the data type's byte form implements it.
        IBytes serialisedValue = (IBytes) dataType.toBytes(value);
        // The topic type comes from the data type's name in upper case, so a type named "string"
        // becomes TopicType.STRING; a name with no matching constant makes valueOf throw
        // IllegalArgumentException.
        final SetTopicRequest setTopicRequest = new SetTopicRequest(
            topicName,
            TopicType.valueOf(dataType.getTypeName().toUpperCase()),
            serialisedValue,
            constraint);
        return setTopicService
            .sendCommand(setTopicRequest)
            .thenApply(identity());
    }

    @Override
    public <T> CompletableFuture<TopicCreationResult> addAndSet(
        String topicName,
        TopicSpecification specification,
        Class<T> valueClass,
        T value) {

        return addAndSet(topicName, specification, valueClass, value, Unconstrained.get());
    }

    @Override
    public <T> CompletableFuture<TopicCreationResult> addAndSet(
        String topicName,
        TopicSpecification specification,
        Class<T> valueClass,
        T value,
        UpdateConstraint constraint) {
        // Data types are compared by reference, so the mapping and the lookup must return the same
        // instance for a match.
        DataType<?> specDataType = topicTypeToDataType.get(specification.getType());
        DataType<T> valueDataType = dataTypes.getByClass(valueClass);
        // Time series specifications skip the check because their events use a value type that
        // differs from the topic's own mapped type; for example a STRING specification with
        // Long.class fails here.
        if (specDataType != valueDataType && specification.getType() != TopicType.TIME_SERIES) {
            throw new IllegalArgumentException("The specification and value have different data types");
        }
        // Same null rule as set: a null value passes only for Long, Double or String classes.
        if (value == null
            && !Long.class.isAssignableFrom(valueClass)
            && !Double.class.isAssignableFrom(valueClass)
            && !String.class.isAssignableFrom(valueClass)) {
            throw new NullPointerException("null can only be passed for int64, double or string topics");
        }
        IBytes serialisedValue = (IBytes) valueDataType.toBytes(value);
        final AddAndSetTopicRequest addAndSetTopicRequest = new AddAndSetTopicRequest(
            topicName,
            specification,
            serialisedValue,
            constraint);
        // The server's AddTopicResult is narrowed to two outcomes: CREATED stays CREATED and every
        // other result becomes EXISTS.
        return addAndSetTopicService
            .sendCommand(addAndSetTopicRequest)
            .thenApply(addResult ->
                addResult == TopicControl.AddTopicResult.CREATED ?
                    TopicCreationResult.CREATED : TopicCreationResult.EXISTS);
    }

    @Override
    public <T> UpdateStream<T> createUpdateStream(String path, Class<T> valueClass) {
        // Adds the Unconstrained default; the stream sends nothing until it is used.
        return createUpdateStream(path, valueClass, Unconstrained.get());
    }

    @Override
    public <T> UpdateStream<T> createUpdateStream(String path, Class<T> valueClass, UpdateConstraint constraint) {
        // Creation is local and synchronous; all server traffic for the stream goes through the
        // factory's services.
        return updateStreamFactory.createUpdateStream(path, valueClass, constraint);
    }

    @Override
    public <T> UpdateStream<T> createUpdateStream(String path, TopicSpecification specification, Class<T> valueClass) {
        // Same default as above, for a stream that can also create the topic from the
        // specification.
        return createUpdateStream(path, specification, valueClass, Unconstrained.get());
    }

    @Override
    public <T> UpdateStream<T> createUpdateStream(
        String path,
        TopicSpecification specification,
        Class<T> valueClass,
        UpdateConstraint constraint) {
        // The specification lets the factory's add-topic services create the topic if it does not
        // exist.
        return updateStreamFactory.createUpdateStream(path, specification, valueClass, constraint);
    }

    @Override
    public CompletableFuture<TopicUpdate.JsonPatchResult> applyJsonPatch(
        String path,
        String patch) {
        // Applies the patch with no constraint.
        return applyJsonPatch(path, patch, Unconstrained.get());
    }

    @Override
    public CompletableFuture<TopicUpdate.JsonPatchResult> applyJsonPatch(
        String path,
        String patch,
        UpdateConstraint constraint) {
        // The server replies with an integer index; JsonPatchResultImpl reads a negative index as
        // success.
        return applyJsonPatchService
            .sendCommand(new ApplyJSONPatchRequest(
                    requireNonNull(path, "path is null"),
                    requireNonNull(patch, "patch is null"),
                    requireNonNull(constraint, "constraint is null")))
            .thenApply(JsonPatchResultImpl::new);
    }

    @Override
    public CompletableFuture<TopicView> createTopicView(
        String name,
        String specification) throws IllegalArgumentException {
        // A null name throws NullPointerException and an empty name throws
        // IllegalArgumentException, both synchronously, before any command is sent.
        if (requireNonNull(name, "Name cannot be null.").isEmpty()) {
            throw new IllegalArgumentException("Name cannot be an empty string.");
        }
        // thenCompose lets an unsuccessful result become a failed future instead of a successful
        // one holding an error.
        return createTopicViewService
            .sendCommand(new NamedTopicViewSpecification(
                name,
                requireNonNull(specification, "Specification cannot be null.")))
            .thenCompose(result -> {
                if (result.isSuccess()) {
                    return completedFuture(result.getView());
                }

                // The server's error reports go into the ScriptException, so the caller sees why
                // the specification was rejected.
                final List<ErrorReport> errors = result.getErrors();
                final CompletableFuture<TopicView> future = new CompletableFuture<>();
                future.completeExceptionally(
                    new ScriptException("Failed to create topic view '" + name + "'", errors));
                return future;
            });
    }

    @Override
    public CompletableFuture<List<TopicView>> listTopicViews() {
        // The request type is Void, so null is the only value to send.
        return listTopicViewsService
            .sendCommand(null)
            .thenApply(ListTopicViewsResult::getViews);
    }

    @Override
    public CompletableFuture<?> removeTopicView(String path) {
        // The string is sent as the view to remove; the identity mapping only retypes the future.
        return removeTopicViewService.sendCommand(path).thenApply(identity());
    }

    /**
     * Adapts a command response to a context callback: success calls onComplete and failure calls
     * onDiscard, and the failure reason is not passed on.
     */
    private static final class CallbackResponseHandler<C> implements ReferenceCallback<Void> {
        /**
         * The context to return to the callback
         */
        private final C theContext;
        /**
         * The callback interface
         */
        private final CompletionContextCallback<C> theCallback;

        /**
         * Constructor.
         *
         * @param context the context provided by the caller
         * @param callback the callback provided by the caller
         */
        /* package */ CallbackResponseHandler(
            C context,
            CompletionContextCallback<C> callback) {

            // The context may be null; only the callback was null-checked by the caller.
            theCallback = callback;
            theContext = context;
        }

        @Override
        public void onResponse(Void response) {
            // The Void response carries nothing, so only the stored context is handed back.
            theCallback.onComplete(theContext);
        }

        @Override
        public void onFailure(Throwable reason) {
            // The callback interface has no error argument, so the reason ends here.
            theCallback.onDiscard(theContext);
        }
    }

    /**
     * Used with a CompletionCallback as the context: each event is forwarded to the matching
     * no-argument method of that context.
     */
    @Immutable
    private static class CompletionContextCallbackAdapter implements CompletionContextCallback<CompletionCallback> {
        @Override
        public void onDiscard(CompletionCallback context) {
            context.onDiscard();
        }

        @Override
        public void onComplete(CompletionCallback context) {
            context.onComplete();
        }
    }

    /**
     * Each call gives a new request built on the one shared fetch context.
     */
    @Override
    public FetchRequest<Void> fetchRequest() {
        return new FetchRequestImpl<>(fetchContext);
    }

    /**
     * Requires the routing to be a RemoteServerTopicRouting; the handler is stored on the routing,
     * not on this feature.
     */
    @Override
    public void setTopicRemovalStateQueryHandler(
            TopicRemovalStateQueryHandler queryHandler) {
        ((RemoteServerTopicRouting)topicRouting).setTopicRemovalStateQueryHandler(queryHandler);
    }

    /**
     * Obtains the service on each call and returns the server's ErrorReportList unchanged.
     */
    @Override
    public CompletableFuture<ErrorReportList> putBranchMappingTable(ExternalBranchMappingTable branchMappingTable) {
        return internalSession()
                .getServiceLocator()
                .obtainService(StandardServices.PUT_BRANCH_MAPPING_TABLE)
                .sendCommand(branchMappingTable);
    }

    /**
     * Wraps the server's patch reply: a negative value means every operation applied, otherwise it
     * is the index of the first failed operation.
     */
    private static final class JsonPatchResultImpl implements TopicUpdate.JsonPatchResult {
        private final int failedOperation;

        private JsonPatchResultImpl(int failedOperation) {
            this.failedOperation = failedOperation;
        }

        @Override
        public Optional<Integer> failedOperation() {
            // For example 2 gives Optional.of(2) and -1 gives an empty Optional.
            return failedOperation < 0 ? Optional.empty() : Optional.of(failedOperation);
        }

        @Override
        public String toString() {
            // For example a reply of 3 gives "Patch failed on operation <3>."
            return failedOperation < 0
                ? "Patch applied succesfully."
                : "Patch failed on operation <" + failedOperation + ">.";
        }
    }
}
