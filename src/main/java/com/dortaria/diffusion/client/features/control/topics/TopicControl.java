package com.dortaria.diffusion.client.features.control.topics;

import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.callbacks.Stream;
import com.dortaria.diffusion.client.features.Callback;
import com.dortaria.diffusion.client.features.ContextCallback;
import com.dortaria.diffusion.client.features.RegisteredHandler;
import com.dortaria.diffusion.client.session.Feature;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.session.SessionException;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;

import java.util.concurrent.CompletableFuture;

/**
 * Feature that allows a session to add and remove topics, and to handle
 * subscriptions to missing topics.
 */
public interface TopicControl extends Feature {

    /**
     * Create a topic specification.
     *
     * @param topicType the topic type
     * @return a specification of the given type, with no properties
     */
    TopicSpecification newSpecification(TopicType topicType);

    /**
     * Add a topic.
     *
     * @param topicPath the topic path
     * @param topicType the topic type
     * @return a future that completes with the result of the operation
     */
    CompletableFuture<AddTopicResult> addTopic(String topicPath, TopicType topicType);

    /**
     * Add a topic.
     *
     * @param topicPath the topic path
     * @param specification the topic specification
     * @return a future that completes with the result of the operation
     */
    CompletableFuture<AddTopicResult> addTopic(String topicPath, TopicSpecification specification);

    /**
     * Add a topic.
     *
     * @param topicPath the topic path
     * @param specification the topic specification
     * @param callback the callback to notify
     * @throws SessionClosedException if the session is closed
     */
    void addTopic(String topicPath, TopicSpecification specification, AddCallback callback)
        throws SessionClosedException;

    /**
     * Add a topic, with a context.
     *
     * @param topicPath the topic path
     * @param specification the topic specification
     * @param context the context passed to the callback
     * @param callback the callback to notify
     * @param <C> the context type
     * @throws SessionClosedException if the session is closed
     */
    <C> void addTopic(
        String topicPath,
        TopicSpecification specification,
        C context,
        AddContextCallback<C> callback) throws SessionClosedException;

    /**
     * Remove the topics selected by a topic selector.
     *
     * @param topicSelector the topic selector
     * @return a future that completes with the result of the operation
     */
    CompletableFuture<TopicRemovalResult> removeTopics(TopicSelector topicSelector);

    /**
     * Remove the topics selected by a topic selector expression.
     *
     * @param topicSelector the topic selector expression
     * @return a future that completes with the result of the operation
     * @throws IllegalArgumentException if the selector is invalid
     */
    CompletableFuture<TopicRemovalResult> removeTopics(String topicSelector) throws IllegalArgumentException;

    /**
     * Remove the topics selected by a topic selector expression.
     *
     * @param topicSelector the topic selector expression
     * @param callback the callback to notify
     * @throws IllegalArgumentException if the selector is invalid
     * @throws SessionClosedException if the session is closed
     */
    void remove(String topicSelector, RemovalCallback callback)
        throws IllegalArgumentException, SessionClosedException;

    /**
     * Remove the topics selected by a topic selector expression, with a
     * context.
     *
     * @param topicSelector the topic selector expression
     * @param context the context passed to the callback
     * @param callback the callback to notify
     * @param <C> the context type
     * @throws IllegalArgumentException if the selector is invalid
     * @throws SessionClosedException if the session is closed
     */
    <C> void remove(String topicSelector, C context, RemovalContextCallback<C> callback)
        throws IllegalArgumentException, SessionClosedException;

    /**
     * Register a stream of notifications of subscriptions to missing topics
     * in a branch of the topic tree.
     *
     * @param topicPath the path of the branch
     * @param handler the stream to register
     * @return a future that completes with the registration of the stream
     */
    CompletableFuture<Registration> addMissingTopicHandler(
        String topicPath,
        MissingTopicNotificationStream handler);

    /**
     * Register a handler of subscriptions to missing topics in a branch of
     * the topic tree.
     *
     * @param topicPath the path of the branch
     * @param handler the handler to register
     * @throws SessionClosedException if the session is closed
     */
    void addMissingTopicHandler(String topicPath, MissingTopicHandler handler) throws SessionClosedException;

    /**
     * The result of adding a topic.
     */
    enum AddTopicResult {
        /**
         * The topic was created.
         */
        CREATED,
        /**
         * A topic of the same specification already exists.
         */
        EXISTS
    }

    /**
     * The result of removing topics.
     */
    interface TopicRemovalResult {

        /**
         * @return the number of topics removed
         */
        int removedCount();
    }

    /**
     * Callback for adding a topic.
     */
    interface AddCallback extends Callback {

        /**
         * Called when the topic has been added.
         *
         * @param topicPath the topic path
         */
        void onTopicAdded(String topicPath);

        /**
         * Called when the topic could not be added.
         *
         * @param topicPath the topic path
         * @param reason the reason for the failure
         */
        void onTopicAddFailed(String topicPath, TopicAddFailReason reason);
    }

    /**
     * Callback for adding a topic, with a context.
     *
     * @param <C> the context type
     */
    interface AddContextCallback<C> extends ContextCallback<C> {

        /**
         * Called when the topic has been added.
         *
         * @param context the context
         * @param topicPath the topic path
         */
        void onTopicAdded(C context, String topicPath);

        /**
         * Called when the topic could not be added.
         *
         * @param context the context
         * @param topicPath the topic path
         * @param reason the reason for the failure
         */
        void onTopicAddFailed(C context, String topicPath, TopicAddFailReason reason);
    }

    /**
     * Callback for removing topics.
     */
    interface RemovalCallback extends com.dortaria.diffusion.client.callbacks.Callback {

        /**
         * Called when the topics have been removed.
         */
        void onTopicsRemoved();
    }

    /**
     * Callback for removing topics, with a context.
     *
     * @param <C> the context type
     */
    interface RemovalContextCallback<C> extends com.dortaria.diffusion.client.callbacks.ContextCallback<C> {

        /**
         * Called when the topics have been removed.
         *
         * @param context the context
         */
        void onTopicsRemoved(C context);
    }

    /**
     * Notification of a subscription to a missing topic.
     */
    interface MissingTopicNotification {

        /**
         * @return the session that subscribed
         */
        SessionId getSessionId();

        /**
         * @return the topic selector the session subscribed with
         */
        TopicSelector getTopicSelector();

        /**
         * @return the path of the missing topic
         */
        String getTopicPath();

        /**
         * Let the subscription proceed.
         *
         * @throws SessionClosedException if the session is closed
         */
        void proceed() throws SessionClosedException;

        /**
         * Cancel the subscription.
         *
         * @throws SessionClosedException if the session is closed
         */
        void cancel() throws SessionClosedException;
    }

    /**
     * Stream of notifications of subscriptions to missing topics.
     */
    interface MissingTopicNotificationStream extends Stream {

        /**
         * Called when a session subscribes to a missing topic.
         *
         * @param notification the notification
         */
        void onMissingTopic(MissingTopicNotification notification);
    }

    /**
     * Handler of subscriptions to missing topics.
     */
    interface MissingTopicHandler {

        /**
         * Called when the handler has been registered.
         *
         * @param topicPath the path of the branch
         * @param registeredHandler the registration, which can be closed
         */
        void onActive(String topicPath, RegisteredHandler registeredHandler);

        /**
         * Called when a session subscribes to a missing topic.
         *
         * @param notification the notification
         */
        void onMissingTopic(MissingTopicNotification notification);

        /**
         * Called when the handler has been closed.
         *
         * @param topicPath the path of the branch
         */
        void onClose(String topicPath);
    }

    /**
     * Exception thrown when a topic could not be added.
     */
    class AddTopicException extends SessionException {

        /**
         * Fixes the serialized identity of this exception. If the value changes, instances
         * serialized under the old value fail to deserialize with InvalidClassException. Each
         * subclass below declares its own, because Java checks the UID of every class in the
         * hierarchy separately.
         */
        private static final long serialVersionUID = 5120470387261138519L;

        /**
         * Constructor.
         *
         * @param message the exception message
         */
        public AddTopicException(String message) {
            // The message goes straight to SessionException. This constructor records no cause, so
            // a receiver gets only the text and the exception type.
            super(message);
        }
    }

    /**
     * Exception thrown when a topic of a different specification already exists.
     */
    final class ExistingTopicException extends AddTopicException {

        /**
         * A subclass does not inherit serialVersionUID. Without an explicit value, Java derives
         * one from the class shape, and that value shifts with unrelated edits such as adding a
         * method.
         */
        private static final long serialVersionUID = -6287219514307783316L;

        /**
         * Constructor.
         *
         * @param message the exception message
         */
        public ExistingTopicException(String message) {
            // Only the message is forwarded. What separates this failure from its siblings is the
            // class itself, not a code in the text, so handlers should branch on the type rather
            // than parse the message.
            super(message);
        }
    }

    /**
     * Exception thrown when an incompatible topic already exists.
     */
    final class IncompatibleExistingTopicException extends AddTopicException {

        /**
         * This must stay unchanged for as long as serialized instances of this class may still be
         * read back.
         */
        private static final long serialVersionUID = 2730558406371154390L;

        /**
         * Constructor.
         *
         * @param message the exception message
         */
        public IncompatibleExistingTopicException(String message) {
            // This class is final, so a catch clause for it matches exactly this failure. A catch
            // of AddTopicException or SessionException also receives it, so more specific catch
            // blocks must come first, or the compiler rejects them as unreachable.
            super(message);
        }
    }

    /**
     * Exception thrown when the parent of a new topic is incompatible.
     */
    final class IncompatibleParentTopicException extends AddTopicException {

        /**
         * This has its own UID, like its siblings. Do not copy a value from another class when
         * adding a new subclass, because the values are meant to be independent.
         */
        private static final long serialVersionUID = -1830270683429471035L;

        /**
         * Constructor.
         *
         * @param message the exception message
         */
        public IncompatibleParentTopicException(String message) {
            // The text is the only payload. Nothing in this class identifies the parent topic that
            // caused the failure unless the message names it.
            super(message);
        }
    }

    /**
     * Exception thrown when a topic path is invalid.
     */
    final class InvalidTopicPathException extends AddTopicException {

        /**
         * Renaming or moving this nested class changes its serialized class name, and old streams
         * then fail regardless of this value.
         */
        private static final long serialVersionUID = 7741865034910233610L;

        /**
         * Constructor.
         *
         * @param message the exception message
         */
        public InvalidTopicPathException(String message) {
            // This is thrown for a bad path, not a bad specification. Keep the two apart, since
            // each has its own subclass.
            super(message);
        }
    }

    /**
     * Exception thrown when a topic specification is invalid.
     */
    final class InvalidTopicSpecificationException extends AddTopicException {

        /**
         * Keep this stable, in line with the other exception UIDs in this interface.
         */
        private static final long serialVersionUID = -4573210689452270519L;

        /**
         * Constructor.
         *
         * @param message the exception message
         */
        public InvalidTopicSpecificationException(String message) {
            // Only the message is passed up. The specification that failed is not kept on the
            // exception.
            super(message);
        }
    }

    /**
     * Exception thrown when adding a topic would exceed the licensed number of topics.
     */
    final class TopicLicenseLimitException extends AddTopicException {

        /**
         * Changing this breaks reading back instances serialized before the change.
         */
        private static final long serialVersionUID = 3419867735281940297L;

        /**
         * Constructor.
         *
         * @param message the exception message
         */
        public TopicLicenseLimitException(String message) {
            // This is final like its siblings. Each concrete failure is a leaf under
            // AddTopicException, so code that catches the base type sees every one of them.
            super(message);
        }
    }
}
