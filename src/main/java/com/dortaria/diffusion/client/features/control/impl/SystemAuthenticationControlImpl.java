/*
 * Reads the server's system authentication configuration and builds the text scripts that change
 * it. A read can return a future or report to a plain or a context callback; the plain-callback
 * form goes through the context form, with a shared static adapter that carries the user's
 * callback in the context slot. Updates use the UPDATE_SYSTEM_AUTHENTICATION service, which is
 * handed to the superclass. scriptBuilder starts an empty builder. Every command method returns a
 * new builder that holds a copy of the script plus one new line, so one builder can be shared and
 * branched into several scripts without changing it.
 */
package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.java7.Functions;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * System authentication controller implementation.
 */
@Immutable
public final class SystemAuthenticationControlImpl extends SecurityStoreFeatureImpl implements
		SystemAuthenticationControl {

	/**
	 * Obtained once in the constructor and used only by the future form of the read. The request
	 * type is Void because a read carries no input, so the command is sent with null.
	 */
	private final ServiceReference<Void, SystemAuthenticationConfiguration> getSystemAuthentication;

	public SystemAuthenticationControlImpl(Session session, InternalSession internalSession) {
		// The update service is passed to the superclass; this class only adds reads and script
		// building.
		super(session, internalSession, StandardServices.UPDATE_SYSTEM_AUTHENTICATION);

		getSystemAuthentication =
			internalSession.getServiceLocator().obtainService(StandardServices.GET_SYSTEM_AUTHENTICATION);
	}

	@Override
	public CompletableFuture<SystemAuthenticationConfiguration> getSystemAuthentication() {
		// The reply goes through the identity function, so the returned future completes with the
		// same configuration the service reply holds.
		return getSystemAuthentication.sendCommand(null).thenApply(Functions.<SystemAuthenticationConfiguration>identity());
	}

	@Override
	public void getSystemAuthentication(final ConfigurationCallback callback) {
		// The plain callback travels as the context, and the static adapter unwraps it and calls
		// onReply or onError on it. The null check is done here so that a null callback fails at
		// once, not when the reply arrives.
		getSystemAuthentication(Objects.requireNonNull(callback, "callback is null"), GET_SYSTEM_AUTHENTICATION_CALLBACK_ADAPTER);
	}

	@Override
	public <C> void getSystemAuthentication(final C context, final ConfigurationContextCallback<C> callback) {
		// The check runs before anything is sent, so a null callback never leaves a request in
		// flight with nowhere to report.
		Objects.requireNonNull(callback, "callback is null");
		// Here the service is looked up from the session's locator on each call; the field holds
		// one obtained the same way at construction.
		final ServiceReference<Void, SystemAuthenticationConfiguration> service =
			internalSession().getServiceLocator().obtainService(StandardServices.GET_SYSTEM_AUTHENTICATION);

		service.sendCommand(null, new ReferenceCallback<SystemAuthenticationConfiguration>() {
			@Override
			public void onResponse(SystemAuthenticationConfiguration response) {
				callback.onReply(context, response);
			}

			@Override
			public void onFailure(Throwable reason) {
				// Failures become an ErrorReason through localExceptionToErrorReason before they
				// reach the callback. On both paths the caller's context is passed back unchanged.
				callback.onError(context, ErrorReasonException.localExceptionToErrorReason(reason));
			}
		});
	}

	@Override
	public ScriptBuilder scriptBuilder() {
		// Each call returns a new empty builder, so separate scripts share no text.
		return new ScriptBuilderImpl();
	}

	/**
	 * Holds no state, so one instance serves every controller; its first argument is always the
	 * user's ConfigurationCallback.
	 */
	private static final ConfigurationContextCallback<ConfigurationCallback> GET_SYSTEM_AUTHENTICATION_CALLBACK_ADAPTER =
		new ConfigurationContextCallback<ConfigurationCallback>() {
			@Override
			public void onReply(
				ConfigurationCallback callback,
				SystemAuthenticationConfiguration configuration) {
				callback.onReply(configuration);
			}

			@Override
			public void onError(ConfigurationCallback callback, ErrorReason errorReason) {
				callback.onError(errorReason);
			}
		};

	/**
	 * {@link ScriptBuilder} implementation.
	 */
	@Immutable
	private static final class ScriptBuilderImpl implements ScriptBuilder {
		/**
		 * Commands are stored one per line, joined by '\n'. Text is appended only inside the
		 * method that made the copy, before that copy is returned.
		 */
		private final StringBuilder commands = new StringBuilder("");

		/**
		 * Puts a separator before every command except the first, so the script has no leading
		 * newline; for example two commands give "a\nb".
		 */
		private void maybeAppendNewLine() {
			if (commands.length() > 0) {
				commands.append('\n');
			}
		}

		/**
		 * Returns a new builder holding this script followed by any needed separator, so that each
		 * command is added to the copy and this builder is left unchanged.
		 */
		private ScriptBuilderImpl copyForNextCommand() {
			final ScriptBuilderImpl builder = new ScriptBuilderImpl();
			// The text is copied before the separator is added, so the first command on an empty
			// builder starts the script directly. A builder holding "a" becomes "a\n", ready for
			// the next command.
			builder.commands.append(commands);
			builder.maybeAppendNewLine();
			return builder;
		}

		@Override
		public ScriptBuilder addPrincipal(String name, String password, Set<String> roles) {
			String nonNullName = Objects.requireNonNull(name, "name is null");
			String nonNullPassword = Objects.requireNonNull(password, "password is null");
			// All arguments are checked before the copy is made, so a null throws without building
			// a partial command.
			Set<String> nonNullRoles = Objects.requireNonNull(roles, "roles is null");

			final ScriptBuilderImpl builder = copyForNextCommand();
			builder.commands
				.append("add principal ")
				.append(quoteAndEscape(nonNullName))
				.append(' ')
				.append(quoteAndEscape(nonNullPassword));
			// An empty role set leaves out the role list and its leading space, so the line ends
			// after the quoted password.
			if (!nonNullRoles.isEmpty()) {
				builder.commands.append(' ');
				appendSet(builder.commands, nonNullRoles);
			}
			return builder;
		}

		@Override
		public ScriptBuilder addPrincipal(String name, String password, Set<String> roles, String lockingPrincipal) {
			String nonNullLockingPrincipal = Objects.requireNonNull(lockingPrincipal, "lockingPrincipal is null");

			// The locking principal is checked first. The three-argument form then checks the rest
			// and returns a fresh ScriptBuilderImpl, which makes the cast hold, and the suffix is
			// appended to that copy, leaving this builder unchanged.
			final ScriptBuilderImpl builder = (ScriptBuilderImpl) addPrincipal(name, password, roles);
			builder.commands
				.append(" locked by ")
				.append(quoteAndEscape(nonNullLockingPrincipal));
			return builder;
		}

		@Override
		public ScriptBuilder setPassword(String principal, String password) {
			String nonNullPrincipal = Objects.requireNonNull(principal, "principal is null");
			String nonNullPassword = Objects.requireNonNull(password, "password is null");
			final ScriptBuilderImpl builder = copyForNextCommand();
			builder.commands
				.append("set password ")
				.append(quoteAndEscape(nonNullPrincipal))
				.append(' ')
				.append(quoteAndEscape(nonNullPassword));
			return builder;
		}

		@Override
		public ScriptBuilder verifyPassword(String principal, String password) {
			String nonNullPrincipal = Objects.requireNonNull(principal, "principal is null");
			String nonNullPassword = Objects.requireNonNull(password, "password is null");
			final ScriptBuilderImpl builder = copyForNextCommand();
			builder.commands
				.append("verify password ")
				.append(quoteAndEscape(nonNullPrincipal))
				.append(' ')
				.append(quoteAndEscape(nonNullPassword));
			return builder;
		}

		@Override
		public ScriptBuilder assignRoles(String principal, Set<String> roles) {
			String nonNullPrincipal = Objects.requireNonNull(principal, "principal is null");
			Set<String> nonNullRoles = Objects.requireNonNull(roles, "roles is null");
			final ScriptBuilderImpl builder = copyForNextCommand();
			builder.commands
				.append("assign roles ")
				.append(quoteAndEscape(nonNullPrincipal))
				.append(' ');
			// Unlike addPrincipal, the role set is written even when empty, in whatever form
			// appendSet gives an empty set.
			appendSet(builder.commands, nonNullRoles);
			return builder;
		}

		@Override
		public ScriptBuilder removePrincipal(String principal) {
			String nonNullPrincipal = Objects.requireNonNull(principal, "principal is null");
			final ScriptBuilderImpl builder = copyForNextCommand();
			builder.commands
				.append("remove principal ")
				.append(quoteAndEscape(nonNullPrincipal));
			return builder;
		}

		@Override
		public ScriptBuilder allowAnonymousConnections(Set<String> roles) {
			Set<String> nonNullRoles = Objects.requireNonNull(roles, "roles is null");
			final ScriptBuilderImpl builder = copyForNextCommand();
			builder.commands.append("allow anonymous connections ");
			// The role set is written in the same way here, whether or not it is empty.
			appendSet(builder.commands, nonNullRoles);
			return builder;
		}

		@Override
		public ScriptBuilder denyAnonymousConnections() {
			final ScriptBuilderImpl builder = copyForNextCommand();
			builder.commands.append("deny anonymous connections");
			return builder;
		}

		@Override
		public ScriptBuilder abstainAnonymousConnections() {
			final ScriptBuilderImpl builder = copyForNextCommand();
			builder.commands.append("abstain anonymous connections");
			return builder;
		}

		@Override
		public ScriptBuilder trustClientProposedPropertyIn(String propertyName, Set<String> allowedValues) {
			String nonNullPropertyName = Objects.requireNonNull(propertyName, "propertyName is null");
			Set<String> nonNullAllowedValues = Objects.requireNonNull(allowedValues, "allowedValues is null");

			// An empty set is rejected before copying, so the exception leaves this builder and
			// its script untouched.
			if (nonNullAllowedValues.isEmpty()) {
				throw new IllegalArgumentException("No allowed values provided");
			}
			final ScriptBuilderImpl builder = copyForNextCommand();
			builder.commands
				.append("trust client proposed property ")
				.append(quoteAndEscape(nonNullPropertyName))
				.append(" if value in ");
			appendSet(builder.commands, nonNullAllowedValues);
			return builder;
		}

		@Override
		public ScriptBuilder trustClientProposedPropertyMatches(String propertyName, String regex) {
			String nonNullPropertyName = Objects.requireNonNull(propertyName, "propertyName is null");
			String nonNullRegex = Objects.requireNonNull(regex, "regex is null");

			final ScriptBuilderImpl builder = copyForNextCommand();
			builder.commands
				.append("trust client proposed property ")
				.append(quoteAndEscape(nonNullPropertyName))
				.append(" if value matches ")
				.append(quoteAndEscape(nonNullRegex));
			return builder;
		}

		@Override
		public ScriptBuilder ignoreClientProposedProperty(String propertyName) {
			String nonNullPropertyName = Objects.requireNonNull(propertyName, "propertyName is null");

			final ScriptBuilderImpl builder = copyForNextCommand();
			builder.commands
				.append("ignore client proposed property ")
				.append(quoteAndEscape(nonNullPropertyName));
			return builder;
		}

		@Override
		public String script() {
			// An empty builder gives "". Otherwise the result has one line per command and no
			// trailing newline.
			return commands.toString();
		}

		@Override
		public ScriptBuilder append(ScriptBuilder other) {
			// Another builder's script is appended as lines of a copy of this one; if that script is
			// empty a trailing newline is left.
			final ScriptBuilderImpl builder = copyForNextCommand();
			// Only the other builder's script text is read, so any ScriptBuilder implementation
			// can be appended and the other builder is not changed.
			builder.commands.append(other.script());
			return builder;
		}

		@Override
		public String toString() {
			// For example, a builder holding one deny command prints "ScriptBuilderImpl [deny
			// anonymous connections]".
			return getClass().getSimpleName() + " [" + commands + ']';
		}
	}
}
