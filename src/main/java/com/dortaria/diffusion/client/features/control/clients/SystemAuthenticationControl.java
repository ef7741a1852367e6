package com.dortaria.diffusion.client.features.control.clients;

import com.dortaria.diffusion.client.callbacks.Callback;
import com.dortaria.diffusion.client.callbacks.ContextCallback;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * Feature that allows the system authentication store (principals and
 * anonymous connection policy) at the server to be read and updated.
 */
public interface SystemAuthenticationControl extends SecurityStoreFeature {

    /**
     * Get the system authentication configuration.
     *
     * @return a future that completes with the configuration
     */
    CompletableFuture<SystemAuthenticationConfiguration> getSystemAuthentication();

    /**
     * Get the system authentication configuration.
     *
     * @param callback the callback to notify with the configuration
     */
    void getSystemAuthentication(ConfigurationCallback callback);

    /**
     * Get the system authentication configuration, with a context.
     *
     * @param context the context passed to the callback
     * @param callback the callback to notify with the configuration
     * @param <C> the context type
     */
    <C> void getSystemAuthentication(C context, ConfigurationContextCallback<C> callback);

    /**
     * @return a new, empty builder of system authentication scripts
     */
    ScriptBuilder scriptBuilder();

    /**
     * The action taken for anonymous connections.
     */
    enum AnonymousConnectionAction {
        /**
         * Anonymous connections are allowed.
         */
        ALLOW,
        /**
         * Anonymous connections are denied.
         */
        DENY,
        /**
         * The decision is left to other authenticators.
         */
        ABSTAIN
    }

    /**
     * A principal in the system authentication store.
     */
    interface SystemPrincipal {

        /**
         * @return the principal name
         */
        String getName();

        /**
         * @return the roles assigned to the principal
         */
        Set<String> getAssignedRoles();

        /**
         * @return the principal that locks this principal, if any
         */
        Optional<String> getLockingPrincipal();
    }

    /**
     * A rule that validates a session property proposed by a client.
     */
    interface SessionPropertyValidation {

        /**
         * Validation against a set of allowed values.
         */
        interface ValuesSessionPropertyValidation extends SessionPropertyValidation {

            /**
             * @return the allowed values
             */
            Set<String> getValues();
        }

        /**
         * Validation against a regular expression.
         */
        interface MatchesSessionPropertyValidation extends SessionPropertyValidation {

            /**
             * @return the regular expression a value must match
             */
            String getRegex();
        }
    }

    /**
     * The system authentication configuration.
     */
    interface SystemAuthenticationConfiguration {

        /**
         * @return the principals
         */
        Collection<SystemPrincipal> getPrincipals();

        /**
         * @return the action taken for anonymous connections
         */
        AnonymousConnectionAction getAnonymousAction();

        /**
         * @return the roles assigned to anonymous sessions
         */
        Set<String> getRolesForAnonymousSessions();

        /**
         * @return the validation of trusted client proposed properties, by
         *         property name
         */
        Map<String, SessionPropertyValidation> getTrustedClientProposedProperties();
    }

    /**
     * Callback for a request for the system authentication configuration.
     */
    interface ConfigurationCallback extends Callback {

        /**
         * Called with the configuration.
         *
         * @param configuration the configuration
         */
        void onReply(SystemAuthenticationConfiguration configuration);
    }

    /**
     * Callback for a request for the system authentication configuration,
     * with a context.
     *
     * @param <C> the context type
     */
    interface ConfigurationContextCallback<C> extends ContextCallback<C> {

        /**
         * Called with the configuration.
         *
         * @param context the context
         * @param configuration the configuration
         */
        void onReply(C context, SystemAuthenticationConfiguration configuration);
    }

    /**
     * Builder of scripts that update the system authentication store.
     * Builders are immutable: each method returns a new builder whose script
     * ends with the added command, and leaves this builder unchanged.
     */
    interface ScriptBuilder {

        /**
         * @param principal the principal name
         * @param password the password
         * @param roles the assigned roles
         * @return a new builder with the command added
         */
        ScriptBuilder addPrincipal(String principal, String password, Set<String> roles);

        /**
         * @param principal the principal name
         * @param password the password
         * @param roles the assigned roles
         * @param lockingPrincipal the principal that locks the new principal
         * @return a new builder with the command added
         */
        ScriptBuilder addPrincipal(String principal, String password, Set<String> roles, String lockingPrincipal);

        /**
         * @param principal the principal name
         * @param password the new password
         * @return a new builder with the command added
         */
        ScriptBuilder setPassword(String principal, String password);

        /**
         * @param principal the principal name
         * @param password the password to verify
         * @return a new builder with the command added
         */
        ScriptBuilder verifyPassword(String principal, String password);

        /**
         * @param principal the principal name
         * @param roles the roles to assign
         * @return a new builder with the command added
         */
        ScriptBuilder assignRoles(String principal, Set<String> roles);

        /**
         * @param principal the principal name
         * @return a new builder with the command added
         */
        ScriptBuilder removePrincipal(String principal);

        /**
         * @param roles the roles for anonymous sessions
         * @return a new builder with the command added
         */
        ScriptBuilder allowAnonymousConnections(Set<String> roles);

        /**
         * @return a new builder with the command added
         */
        ScriptBuilder denyAnonymousConnections();

        /**
         * @return a new builder with the command added
         */
        ScriptBuilder abstainAnonymousConnections();

        /**
         * @param propertyName the property name
         * @param allowedValues the values a client may propose
         * @return a new builder with the command added
         */
        ScriptBuilder trustClientProposedPropertyIn(String propertyName, Set<String> allowedValues);

        /**
         * @param propertyName the property name
         * @param regex the regular expression a proposed value must match
         * @return a new builder with the command added
         */
        ScriptBuilder trustClientProposedPropertyMatches(String propertyName, String regex);

        /**
         * @param propertyName the property name
         * @return a new builder with the command added
         */
        ScriptBuilder ignoreClientProposedProperty(String propertyName);

        /**
         * @return the script
         */
        String script();

        /**
         * @param other a builder whose script is appended to this one
         * @return a new builder with the other script added
         */
        ScriptBuilder append(ScriptBuilder other);
    }
}
