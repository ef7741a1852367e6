/*
 * Serves the Diffusion client entry point by passing every call on unchanged to one globals object
 * from SessionGlobalsImpl.createClientSessionGlobals(). No method adds any behaviour or state of
 * its own, so session factories, credentials, topic selectors, data types, roles and escaping all
 * behave exactly as in that client globals object.
 */
package com.dortaria.diffusion.client.impl;

import com.dortaria.diffusion.client.Diffusion;
import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.session.SessionFactory;
import com.dortaria.diffusion.client.session.proxy.ProxyAuthenticationFactory;
import com.dortaria.diffusion.client.topics.TopicSelectors;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.datatype.DataTypes;

import java.util.Set;

/**
 * The implementation that {@link Diffusion} loads by name: the client globals of
 * {@link SessionGlobalsImpl}.
 */
public final class SessionGlobals implements Diffusion.Implementation {

    /**
     * Each SessionGlobals instance creates its own delegate when it is constructed, and the field
     * never changes afterwards, so all methods of one instance share that single delegate.
     */
    private final Diffusion.Implementation delegate = SessionGlobalsImpl.createClientSessionGlobals();

    @Override
    public SessionFactory getSessionFactory() {
        return delegate.getSessionFactory();
    }

    @Override
    public Credentials.Factory getCredentialsFactory() {
        return delegate.getCredentialsFactory();
    }

    @Override
    public TopicSelectors getTopicSelectors() {
        return delegate.getTopicSelectors();
    }

    @Override
    public ProxyAuthenticationFactory getProxyAuthenticationFactory() {
        return delegate.getProxyAuthenticationFactory();
    }

    @Override
    public DataTypes getDataTypes() {
        return delegate.getDataTypes();
    }

    @Override
    public TopicSpecification newTopicSpecification(TopicType topicType) {
        return delegate.newTopicSpecification(topicType);
    }

    @Override
    public UpdateConstraint.Factory updateConstraints() {
        return delegate.updateConstraints();
    }

    @Override
    public Set<String> stringToRoles(String roles) {
        // Role parsing and formatting both go to the same delegate, so the two stay inverse to
        // each other exactly as far as the delegate's own versions are.
        return delegate.stringToRoles(roles);
    }

    @Override
    public String rolesToString(Set<String> roles) {
        return delegate.rolesToString(roles);
    }

    @Override
    public String escape(String string) {
        return delegate.escape(string);
    }
}
