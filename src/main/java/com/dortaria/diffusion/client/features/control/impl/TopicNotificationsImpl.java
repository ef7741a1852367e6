/*
 * Registers topic notification listeners by handing each listener to a shared
 * TopicNotificationListenerRegistration and returning its future as a NotificationRegistration.
 */
package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.features.control.topics.TopicNotifications;
import com.dortaria.diffusion.client.features.impl.AbstractFeature;
import com.dortaria.diffusion.client.internal.services.TopicNotificationListenerRegistration;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.java7.Functions;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

/**
 * Implementation of {@link TopicNotifications}
 */
public class TopicNotificationsImpl extends AbstractFeature implements TopicNotifications {
	/**
	 * All listener registration is delegated to this object.
	 */
	private final TopicNotificationListenerRegistration registration;

	/**
	 * Constructor.
	 *
	 * @param session  the session
	 * @param internal the internal session
	 * @param registration the {@link TopicNotificationListenerRegistration} to use
	 */
	public TopicNotificationsImpl(Session session, InternalSession internal, TopicNotificationListenerRegistration registration) {
		super(session, internal);
		this.registration = registration;
	}

	@Override
	public CompletableFuture<NotificationRegistration> addListener(TopicNotificationListener listener) {
		// A null listener throws before delegating. The identity mapping returns a future of the
		// same registration value.
		return registration
			.registerListener(Objects.requireNonNull(listener, "listener is null"))
			.thenApply(Functions.<NotificationRegistration>identity());
	}
}
