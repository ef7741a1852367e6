/*
 * Adds and removes topics and registers missing-topic handlers, sending requests through services
 * obtained once from the session's service locator and keeping no mutable state. Adds either
 * return the server's AddTopicResult in a future or report to callbacks: CREATED counts as added,
 * any other result as an EXISTS failure, and an exception is mapped by exceptionToFailReason to a
 * reason or, if unmatched, to a discard. Removal sends a selector's expression string; string
 * selectors are parsed first, so a bad one throws to the caller. Plain callbacks reach the
 * context-callback methods through static adapters that carry the user's callback as the context.
 */
package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.features.ClusterRepartitionException;
import com.dortaria.diffusion.client.features.control.topics.TopicAddFailReason;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.features.impl.AbstractFeature;
import com.dortaria.diffusion.client.internal.services.MissingTopicHandlerRegistration;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.session.SessionSecurityException;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.control.topics.RemoveTopicsRequest;
import com.dortaria.diffusion.command.commands.control.topics.TopicAddRequest;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.java7.Functions;
import com.dortaria.diffusion.topics.details.TopicSpecificationImpl;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParser;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * Topic control implementation.
 */
@Immutable
public final class TopicControlImpl extends AbstractFeature implements TopicControl {

	/**
	 * The add service replies with an AddTopicResult; the removal service below replies with an
	 * Integer, which the future form of removeTopics wraps.
	 */
	private final ServiceReference<TopicAddRequest, AddTopicResult> topicAddService;
	private final ServiceReference<RemoveTopicsRequest, Integer> theTopicRemovalService;
	/**
	 * Used by the string forms of removeTopics and remove to parse the selector.
	 */
	private final TopicSelectorParser theTopicSelectorParser;
	/**
	 * Missing-topic handler registration is passed straight to this object.
	 */
	private final MissingTopicHandlerRegistration missingTopicHandlerRegistration;

	public TopicControlImpl(
		Session session,
		InternalSession internalSession,
		TopicSelectorParser topicSelectorParser,
		MissingTopicHandlerRegistration missingTopicHandlerRegistration) {
		super(session, internalSession);
		theTopicSelectorParser = topicSelectorParser;
		this.missingTopicHandlerRegistration = missingTopicHandlerRegistration;

		// Both services are obtained once here and reused by every call.
		ServiceLocator serviceLocator = internalSession.getServiceLocator();
		theTopicRemovalService =
			serviceLocator.obtainService(StandardServices.TOPIC_REMOVAL);
		topicAddService =
			serviceLocator.obtainService(StandardServices.TOPIC_ADD);
	}

	@Override
	public TopicSpecification newSpecification(TopicType topicType) {
		// The specification is built from the type alone; a null type throws before any object is
		// made.
		return new TopicSpecificationImpl(
			Objects.requireNonNull(topicType, "topicType is null"));
	}

	@Override
	public CompletableFuture<AddTopicResult> addTopic(String topicPath, TopicType topicType) {
		String path = Objects.requireNonNull(topicPath, "topicPath is null");
		TopicType type = Objects.requireNonNull(topicType, "topicType is null");

		// The type is wrapped in a new TopicSpecificationImpl, just as newSpecification would
		// build it.
		return topicAddService
			.sendCommand(new TopicAddRequest(path, new TopicSpecificationImpl(type)))
			.thenApply(Functions.<AddTopicResult>identity());
	}

	@Override
	public CompletableFuture<AddTopicResult> addTopic(String topicPath, TopicSpecification specification) {
		String path = Objects.requireNonNull(topicPath, "topicPath is null");

		return topicAddService
			.sendCommand(new TopicAddRequest(path, Objects.requireNonNull(specification, "specification is null")))
			.thenApply(Functions.<AddTopicResult>identity());
	}

	@Override
	public void addTopic(
		String topicPath,
		TopicSpecification specification,
		AddCallback callback) throws SessionClosedException {

		// The plain callback becomes the context, and the shared adapter unwraps it for each
		// outcome.
		addTopic(
			topicPath,
			specification,
			Objects.requireNonNull(callback, "callback is null"),
			ADD_TOPIC_CONTEXT_CALLBACK_ADAPTER);
	}

	@Override
	public <C> void addTopic(
		final String topicPath,
		TopicSpecification specification,
		final C context,
		final AddContextCallback<C> callback) throws SessionClosedException {
		Objects.requireNonNull(callback, "callback is null");

		// The request is built before sending, so a null path or specification throws on the
		// caller's thread and nothing is sent.
		final TopicAddRequest request = new TopicAddRequest(
			Objects.requireNonNull(topicPath, "topicPath is null"),
			Objects.requireNonNull(specification, "specification is null"));

		topicAddService.sendCommand(
			request,
			new ReferenceCallback<AddTopicResult>() {
				@Override
				public void onResponse(AddTopicResult response) {
					// Only CREATED is reported as added; every other AddTopicResult value reaches
					// the callback as an EXISTS failure.
					if (response == AddTopicResult.CREATED) {
						callback.onTopicAdded(context, topicPath);
					}
					else {
						callback.onTopicAddFailed(
							context,
							topicPath,
							TopicAddFailReason.EXISTS);
					}
				}

				@Override
				public void onFailure(Throwable ex) {
					// A null reason means the exception matched none of the known types, and the
					// add is then reported as discarded, not as failed.
					TopicAddFailReason reason = exceptionToFailReason(ex);

					if (reason != null) {
						callback.onTopicAddFailed(context, topicPath, reason);
					}
					else {
						callback.onDiscard(context);
					}
				}
			});
	}

	/**
	 * Determine the AddFailReason for the specified exception
	 *
	 * @param t an exception
	 * @return the corresponding failure reason, or null if there is no
	 * matching reason
	 */
	private static TopicAddFailReason exceptionToFailReason(Throwable t) {
		// The exception goes through toApiException before the instanceof checks, so the checks
		// test API exception types. The checks run top down and the first match wins, so a type
		// placed after a supertype it extends would never be reached.
		Throwable ex = ErrorReasonException.toApiException(t);

		if (ex instanceof ExistingTopicException) {
			return TopicAddFailReason.EXISTS_MISMATCH;
		}
		if (ex instanceof InvalidTopicPathException) {
			return TopicAddFailReason.INVALID_NAME;
		}
		else if (ex instanceof SessionSecurityException) {
			return TopicAddFailReason.PERMISSIONS_FAILURE;
		}
		else if (ex instanceof InvalidTopicSpecificationException) {
			return TopicAddFailReason.INVALID_DETAILS;
		}
		else if (ex instanceof ClusterRepartitionException) {
			return TopicAddFailReason.CLUSTER_REPARTITION;
		}
		else if (ex instanceof IncompatibleExistingTopicException) {
			return TopicAddFailReason.EXISTS_INCOMPATIBLE;
		}
		else if (ex instanceof IncompatibleParentTopicException) {
			return TopicAddFailReason.INCOMPATIBLE_PARENT;
		}
		else if (ex instanceof TopicLicenseLimitException) {
			return TopicAddFailReason.EXCEEDED_LICENSE_LIMIT;
		}
		else if (ex instanceof AddTopicException) {
			return TopicAddFailReason.UNEXPECTED_ERROR;
		}
		else {
			// Null here makes the add callback call onDiscard.
			return null;
		}
	}

	@Override
	public CompletableFuture<TopicRemovalResult> removeTopics(
			TopicSelector topicSelector) {
		// Only the selector's expression string is sent. The Integer reply becomes a
		// TopicRemovalResult through a lambda that returns it, so a reply of 3 gives a result
		// yielding 3.
		return theTopicRemovalService
				.sendCommand(
						new RemoveTopicsRequest(
								Objects.requireNonNull(
										topicSelector,
										"topicSelector is null")
										.getExpression()))
				.thenApply(r -> () -> r);
	}

	@Override
	public CompletableFuture<TopicRemovalResult> removeTopics(String topicSelector)
			throws IllegalArgumentException {
		// Parsing can throw IllegalArgumentException for a bad selector, which happens before any
		// request is sent.
		return removeTopics(theTopicSelectorParser
				.parse(Objects.requireNonNull(
						topicSelector,
						"topicSelector is null")));
	}

	@Override
	public void remove(
			String topicSelector,
			RemovalCallback callback)
			throws IllegalArgumentException, SessionClosedException {
		remove(
			topicSelector,
			Objects.requireNonNull(callback, "callback is null"),
			TOPIC_REMOVAL_CONTEXT_CALLBACK_ADAPTER);
	}

	@Override
	public <C> void remove(
		String topicSelector,
		final C context,
		final RemovalContextCallback<C> callback)
		throws IllegalArgumentException, SessionClosedException {
		Objects.requireNonNull(callback, "callback is null");
		// The selector is parsed while the request is built, so a parse error throws to the caller
		// instead of reaching the callback.
		theTopicRemovalService.sendCommand(
				new RemoveTopicsRequest(theTopicSelectorParser
						.parse(Objects.requireNonNull(topicSelector, "topicSelector is null"))
						.getExpression()),
				new ReferenceCallback<Integer>() {
					@Override
					public void onResponse(Integer response) {
						// The removal count in the reply is not passed on; the callback only
						// learns that the removal finished.
						callback.onTopicsRemoved(context);
					}

					@Override
					public void onFailure(Throwable reason) {
						// Failures become an ErrorReason before they reach the callback, with the
						// context passed back unchanged.
						callback.onError(context, ErrorReasonException.localExceptionToErrorReason(reason));
					}
				});
	}

	/**
	 * Drops the context argument and forwards each event to the plain AddCallback, which arrives
	 * as the context.
	 */
	private static class AddTopicContextCallbackAdapter
		implements AddContextCallback<AddCallback> {

		@Override
		public void onDiscard(AddCallback callback) {
			callback.onDiscard();
		}

		@Override
		public void onTopicAdded(AddCallback callback, String topicPath) {
			callback.onTopicAdded(topicPath);
		}

		@Override
		public void onTopicAddFailed(
			AddCallback callback,
			String topicPath,
			TopicAddFailReason reason) {
			callback.onTopicAddFailed(topicPath, reason);
		}
	}

	private static class TopicRemovalContextCallbackAdapter
			implements RemovalContextCallback<RemovalCallback> {
		@Override
		public void onError(RemovalCallback callback, ErrorReason errorReason) {
			callback.onError(errorReason);
		}

		@Override
		public void onTopicsRemoved(RemovalCallback callback) {
			callback.onTopicsRemoved();
		}
	}

	/**
	 * These adapters hold no state, so single static instances serve every TopicControlImpl.
	 */
	private static final AddContextCallback<AddCallback> ADD_TOPIC_CONTEXT_CALLBACK_ADAPTER =
		new AddTopicContextCallbackAdapter();
	private static final RemovalContextCallback<RemovalCallback>
		TOPIC_REMOVAL_CONTEXT_CALLBACK_ADAPTER =
		new TopicRemovalContextCallbackAdapter();

	@Override
	public CompletableFuture<Registration>
		addMissingTopicHandler(
			String topicPath,
			MissingTopicNotificationStream handler) {
		// Both arguments are checked before registering. The identity mapping gives back a future
		// of Registration holding the same value.
		return missingTopicHandlerRegistration
			.register(
				Objects.requireNonNull(topicPath, "topicPath is null"),
				Objects.requireNonNull(handler, "handler is null"))
			.thenApply(Functions.<Registration>identity());
	}

	@Override
	public void addMissingTopicHandler(
			String topicPath,
			final MissingTopicHandler handler) throws SessionClosedException {
		// Whatever register returns is not used here, so this form reports nothing back to the
		// caller.
		missingTopicHandlerRegistration
			.register(
				Objects.requireNonNull(topicPath, "topicPath is null"),
				Objects.requireNonNull(handler, "handler is null"));
	}

}
