/*
 * Builds the client's dependency container and serves the entry points of the Diffusion API from
 * it. A static factory fills a PicoContainer and hands it to the private constructor, which
 * registers the standard components, adds a default topic selector parser if none is present, and
 * builds the session factory. The client factory loads its component classes from a classpath
 * resource and starts the container lazily; the server factory takes a container from its caller,
 * and the stub factory uses an empty one. Neither of those two starts the container here. Getters
 * resolve components from the shared container, and only getSessionFactory and getTopicSelectors
 * start it first.
 */
package com.dortaria.diffusion.client.impl;

import com.dortaria.diffusion.cache.WeakValueCache;
import com.dortaria.diffusion.client.Diffusion;
import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.session.SessionFactory;
import com.dortaria.diffusion.client.session.impl.OutboundSessions;
import com.dortaria.diffusion.client.session.impl.ProxyAuthenticationFactoryImpl;
import com.dortaria.diffusion.client.session.impl.SessionContainerFactory;
import com.dortaria.diffusion.client.session.impl.SessionContainerFactoryImpl;
import com.dortaria.diffusion.client.session.impl.SessionFactoryImpl;
import com.dortaria.diffusion.client.session.proxy.ProxyAuthenticationFactory;
import com.dortaria.diffusion.client.topics.TopicSelectors;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.client.topics.impl.TopicSelectorsImpl;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.collections.WeakInternSet;
import com.dortaria.diffusion.command.client.v4.V4SessionFactory;
import com.dortaria.diffusion.command.serialisers.CommandSerialisersProvider;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.comms.connection.CascadeDriverImpl;
import com.dortaria.diffusion.connection.activity.monitor.ConnectionActivityMonitorFactoryImpl;
import com.dortaria.diffusion.constraints.ConstraintFactory;
import com.dortaria.diffusion.conversation.ConversationSetFactoryImpl;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.impl.DataTypesImpl;
import com.dortaria.diffusion.datatype.impl.TopicTypeToDataType;
import com.dortaria.diffusion.flowcontrol.QuadraticBackOffCalculator;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.topics.details.TopicSpecificationImpl;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParser;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParserImpl;
import com.dortaria.diffusion.util.concurrent.scheduled.Periodic;
import com.dortaria.diffusion.util.concurrent.scheduled.PeriodicTaskStarter;
import com.dortaria.diffusion.utils.PropertyUtils;
import com.dortaria.diffusion.utils.classloader.RegisteredImplementations;
import org.picocontainer.MutablePicoContainer;
import org.picocontainer.PicoBuilder;
import org.picocontainer.parameters.CollectionComponentParameter;
import org.picocontainer.parameters.ComponentParameter;
import org.picocontainer.parameters.ConstantParameter;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.GuardedBy;

import org.slf4j.Logger;

/**
 * Client session implementation from "global" module dependencies.
 * 
 *
 */
public final class SessionGlobalsImpl implements Diffusion.Implementation {
    /**
     * Logger for component resolution and initialisation failures, used by loadComponents.
     */
    private static final Logger LOG = I18nLogger.getLogger(SessionGlobalsImpl.class);

    /**
     * Built once in the constructor and returned by getSessionFactory after the container has been
     * started.
     */
    private final SessionFactory sessionFactory;

    /**
     * True until requireServices has started the container, after which it never becomes true
     * again. The server and stub factories pass false, so requireServices never starts their
     * containers.
     */
    @GuardedBy("dependencies")
    private boolean requiresStart = true;

    /**
     * The same container instance that was passed to the constructor, returned by the chained
     * addComponent calls and shared by every getter.
     */
    private final MutablePicoContainer dependencies;

    @SuppressWarnings("unchecked")
    private SessionGlobalsImpl(
        MutablePicoContainer globalContainer,
        List<?> extraSessionComponents,
        boolean requiresStart) {

        // Read only by requireServices, which locks the container before testing it.
        this.requiresStart = requiresStart;
        // The session container factory is registered in the global container below and also
        // handed to the session factory, so both use the same instance.
        final SessionContainerFactory sessionContainerFactory = new SessionContainerFactoryImpl(globalContainer,
                extraSessionComponents);
        // With the caching builder used by the client factory, each class registered here yields
        // one shared instance per container. The ts-cache entry is built with a fixed constructor
        // argument and is injected by name into the default topic selector parser below.
        dependencies = globalContainer
            .addAdapter(new CommandSerialisersProvider())
            .addComponent(CascadeDriverImpl.class)
            .addComponent(ConnectionActivityMonitorFactoryImpl.class)
            .addComponent(ConversationSetFactoryImpl.class)
            .addComponent(ConstraintFactory.class)
            .addComponent(CredentialsFactoryImpl.class)
            .addComponent(DataTypesImpl.class)
            .addComponent(
                PeriodicTaskStarter.class,
                PeriodicTaskStarter.class,
                ComponentParameter.DEFAULT,
                new CollectionComponentParameter(Periodic.class, false))
            .addComponent(ProxyAuthenticationFactoryImpl.class)
            .addComponent(QuadraticBackOffCalculator.class)
            .addComponent(new OutboundSessions())
            .addComponent(sessionContainerFactory)
            .addComponent(StandardServices.class)
            .addComponent(TopicSelectorsImpl.class)
            .addComponent(TopicTypeToDataType.class)
            .addComponent(V4SessionFactory.class)
            .addComponent("ts-cache", WeakValueCache.class, new ConstantParameter(Long.valueOf(30_000L)))
            .addComponent("interned-specifications", WeakInternSet.class);

        // The default parser is registered only when no TopicSelectorParser adapter exists yet, so
        // a component already in the container takes precedence over this one.
        if (dependencies.getComponentAdapters(TopicSelectorParser.class).isEmpty()) {
            globalContainer.addComponent(
                TopicSelectorParser.class,
                TopicSelectorParserImpl.class,
                new ComponentParameter("ts-cache"));
        }

        // getCredentialsFactory resolves from the container filled above, so the registrations
        // must come before this call; it does not start the container.
        sessionFactory = new SessionFactoryImpl(globalContainer, sessionContainerFactory, getCredentialsFactory());
    }

    /**
     * Get the container with which the factory was built.
     * @return the MutablePicoContainer
     */
    MutablePicoContainer getContainer() {
        return dependencies;
    }

    /**
     * Starts the container at most once across threads: the flag is tested and cleared under the
     * container's lock, so concurrent first callers cannot both call start.
     */
    private void requireServices() {
        synchronized (dependencies) {
            if (requiresStart) {
                requiresStart = false;
                dependencies.start();
            }
        }
    }

    /**
     * Create client global dependencies.
     * @return the Implementation
     */
    public static SessionGlobalsImpl createClientSessionGlobals() {
        // Uses the session-components resource for per-session extras and the global-components
        // resource for the global container's own classes.
        return createClientSessionGlobals(
            loadExtraSessionComponents(),
            "com/dortaria/diffusion/client/impl/global-components");
    }

    static SessionGlobalsImpl createClientSessionGlobals(List<?> extraSessionComponents, String globalComponents) {
        // If the resource lists no classes, creation fails with IllegalStateException rather than
        // building a container without features.
        final List<Class<?>> components = loadComponents(globalComponents);
        if (components.isEmpty()) {
            throw new IllegalStateException("Client API components have not been loaded.");
        }

        // Caching gives single instances, constructor injection wires dependencies, lifecycle
        // makes start() start the components, and locking serialises access to the container.
        final MutablePicoContainer dependencies = new PicoBuilder()
            .withCaching()
            .withConstructorInjection()
            .withLifecycle()
            .withLocking()
            .build();

        // Each loaded class is registered as a component keyed by itself.
        for (Object feature: components) {
            dependencies.addComponent(feature);
        }

        // Passes true so the container is started on the first call to getSessionFactory or
        // getTopicSelectors.
        return new SessionGlobalsImpl(dependencies, extraSessionComponents, true);
    }

    /**
     * Create server side dependencies.
     * 
     * @param globalDependencies
     *            the MutablePicoContainer
     * @return Implementation instance
     */
    public static SessionGlobalsImpl createServerSessionGlobals(MutablePicoContainer globalDependencies) {
        // The caller's container gets the standard components added to it but is never started
        // here.
        return new SessionGlobalsImpl(globalDependencies, loadExtraSessionComponents(), false);
    }

    /**
     * Create a stub implementation that doesn't really have any dependencies.
     * @return the Implementation
     */
    public static Diffusion.Implementation stubSessionGlobals() {
        // The container is empty, but the constructor still registers the standard components in
        // it; the global-components resource is not loaded and the container is never started
        // here.
        return new SessionGlobalsImpl(
            new PicoBuilder().build(),
            Collections.emptyList(),
            false);
    }

    private static List<Class<?>> loadExtraSessionComponents() {
        return loadComponents("com/dortaria/diffusion/client/impl/session-components");
    }

    /**
     * Preload feature components.
     */
    private static List<Class<?>> loadComponents(final String intoResourcesSubdir) {
        // A registration failure is logged and then rethrown unchanged, so the caller's creation
        // fails.
        try {
            final List<Class<?>> result = RegisteredImplementations.loadRegisteredImplementations(
                intoResourcesSubdir,
                Object.class,
                SessionGlobalsImpl.class.getClassLoader());
            LOG.trace("Resolved components from {}: {}", intoResourcesSubdir, result);
            return result;
        } catch (RegisteredImplementations.RegistrationException e) {
            LOG.error("CLIENT_INITIALISATION_ERROR", e);
            throw e;
        }
    }

    @Override
    public SessionFactory getSessionFactory() {
        requireServices();
        return sessionFactory;
    }

    @Override
    public Credentials.Factory getCredentialsFactory() {
        // Resolved directly from the container without starting it.
        return dependencies.getComponent(Credentials.Factory.class);
    }

    @Override
    public TopicSelectors getTopicSelectors() {
        requireServices();
        // Unlike getCredentialsFactory, this starts the container before resolving the component.
        return dependencies.getComponent(TopicSelectors.class);
    }

    @Override
    public ProxyAuthenticationFactory getProxyAuthenticationFactory() {
        return dependencies.getComponent(ProxyAuthenticationFactory.class);
    }

    @Override
    public DataTypes getDataTypes() {
        return dependencies.getComponent(DataTypes.class);
    }

    @Override
    public TopicSpecification newTopicSpecification(TopicType topicType) {
        return new TopicSpecificationImpl(topicType);
    }

    @Override
    public UpdateConstraint.Factory updateConstraints() {
        return dependencies.getComponent(UpdateConstraint.Factory.class);
    }

    @Override
    public Set<String> stringToRoles(String string) {
        // Rejects null with NullPointerException and copies the parsed roles into a new HashSet,
        // so the caller gets a mutable set.
        return new HashSet<>(PropertyUtils.stringToSet(Objects.requireNonNull(string, "string is null")));
    }

    @Override
    public String rolesToString(Set<String> roles) {
        return PropertyUtils.setToString(Objects.requireNonNull(roles, "roles is null"));
    }

    @Override
    public String escape(String string) {
        return PropertyUtils.escape(Objects.requireNonNull(string, "string is null"));
    }
}
