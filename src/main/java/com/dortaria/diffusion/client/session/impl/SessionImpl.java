/*
 * Presents a started session to clients. Identity, state, close and listener registration are
 * delegated to the internal session, while features, attributes and the lock service are resolved
 * from the session-scoped container. Each listener is wrapped in a SessionListenerAdapter whose
 * equality depends only on the wrapped listener, which lets removeListener match an earlier
 * addListener. Lock requests return a future whose cancellation is passed on to the underlying
 * request.
 */
package com.dortaria.diffusion.client.session.impl;

import com.dortaria.diffusion.client.internal.session.ClientSessionLocks;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Feature;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionAttributes;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.java7.Functions;
import org.picocontainer.PicoContainer;
import org.picocontainer.injectors.AbstractInjector;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * {@link Session} implementation.
 */
@Immutable
public final class SessionImpl implements Session {

    /**
     * Container holding (session scoped) component dependencies.
     */
    private final PicoContainer sessionDependencies;

    private final InternalSession internalSession;

    /**
     * Constructor.
     *
     * @param sessionDependencies Container holding session dependencies
     * @param internalSession the underlying internal session
     */
    public SessionImpl(
        PicoContainer sessionDependencies,
        InternalSession internalSession) {

        this.sessionDependencies = sessionDependencies;
        this.internalSession = internalSession;
    }

    /**
     * Package-private access to the wrapped internal session.
     */
    InternalSession getInternalSession() {
        return internalSession;
    }

    @Override
    public String getPrincipal() {
        return internalSession.getPrincipal();
    }

    @Override
    public SessionId getSessionId() {
        return internalSession.getSessionId();
    }

    @Override
    public State getState() {
        return internalSession.getState();
    }

    @Override
    public void close() {

        internalSession.close();
    }

    @Override
    public <T extends Feature> T feature(Class<T> featureInterface)
        throws IllegalArgumentException, UnsupportedOperationException {

        Objects.requireNonNull(featureInterface, "featureInterface is null");

        // Only interface types are accepted, so a concrete class is rejected before the container
        // is consulted.
        if (!featureInterface.isInterface()) {
            throw new IllegalArgumentException(
                "Feature interface is not an interface");
        }

        T feature;

        try {
            // Features are resolved from the session-scoped container.
            feature = sessionDependencies.getComponent(featureInterface);
        }
        catch (AbstractInjector.UnsatisfiableDependenciesException e) {
            // Dependency problems in the container are rethrown as IllegalStateException, with the
            // feature name in the message.
            throw new IllegalStateException(
                "Could not get feature " +
                    featureInterface.getSimpleName() + " due to a dependency " +
                    "issue",
                e);
        }

        // A null result means the container has no such feature, which is reported as
        // UnsupportedOperationException.
        if (feature == null) {
            throw new UnsupportedOperationException(
                "Feature " + featureInterface.getSimpleName() + " unavailable");
        }

        return feature;
    }

    @Override
    public SessionAttributes getAttributes() {
        return sessionDependencies.getComponent(SessionAttributes.class);
    }

    @Override
    public String toString() {
        return "<" + getSessionId() + " " + getState() + ">";
    }

    @Override
    public void addListener(Listener listener) {

        internalSession.addListener(
            new SessionListenerAdapter(
                this,
                Objects.requireNonNull(listener, "listener is null")));
    }

    @Override
    public void removeListener(Listener listener) {

        // A new adapter is built here, and because adapters compare equal by their wrapped
        // listener, this removes the adapter that addListener registered for the same listener.
        internalSession.removeListener(
            new SessionListenerAdapter(
                this,
                Objects.requireNonNull(listener, "listener is null")));
    }

    @Override
    public CompletableFuture<SessionLock> lock(final String lockName) {

        // Defaults to locks that are released when the session is lost.
        return lock(lockName, SessionLockScope.UNLOCK_ON_SESSION_LOSS);
    }

    @Override
    public CompletableFuture<SessionLock> lock(
        final String lockName,
        final SessionLockScope lockScope) {

        ClientSessionLocks locks =
            sessionDependencies.getComponent(
                ClientSessionLocks.class);

        CompletableFuture<Session.SessionLock> cf =
            locks.lock(lockName, lockScope);

        CompletableFuture<SessionLock> cf2 =
            cf.thenApply(Functions.identity());

        // Cancelling the returned future also cancels the underlying request
        cf2.whenComplete(
            (v, t) -> {
                // whenComplete also runs when cf2 is cancelled, so cancelling the future returned
                // to the caller cancels cf, the request made by ClientSessionLocks. When cf2
                // completes normally, nothing is cancelled.
                if (cf2.isCancelled()) {
                    cf.cancel(true);
                }
            });

        return cf2;
    }
}
