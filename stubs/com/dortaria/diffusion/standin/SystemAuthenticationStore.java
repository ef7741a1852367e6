// Part of the stand-in for the messaging server (not the real server), used by the library's tests.
// Covers: the system authentication store (principals with passwords and roles, the anonymous
// connection policy, trusted client proposed properties), its update scripts, and its decision.
package com.dortaria.diffusion.standin;

import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl.AnonymousConnectionAction;
import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl.SessionPropertyValidation;
import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl.SystemPrincipal;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.security.common.MatchesSessionPropertyValidationImpl;
import com.dortaria.diffusion.security.common.SystemAuthenticationConfigurationImpl;
import com.dortaria.diffusion.security.common.SystemPrincipalImpl;
import com.dortaria.diffusion.security.common.ValuesSessionPropertyValidationImpl;
import com.dortaria.diffusion.standin.SecurityScript.ScriptError;
import com.dortaria.diffusion.standin.SecurityScript.Statement;
import com.dortaria.diffusion.utils.PropertyUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The system authentication store. Its passwords are the server's principal table (so principals
 * given to {@link StandInServer#principal} are in it, with no roles); the rest is kept here and
 * read as the library's {@link SystemAuthenticationConfigurationImpl}. Anonymous connections are
 * allowed (with no roles) until a script says otherwise. A script is applied statement by
 * statement to a copy, which replaces the store only if every statement applied.
 * <p>
 * As the last authenticator, the store allows a principal in it with its password, giving the
 * session its roles; denies any other principal; and allows anonymous sessions (with the anonymous
 * roles) only if the policy is ALLOW, as nobody is left to decide after an abstention. A proposed
 * property that the store trusts must have a valid value, else the session is denied; valid ones
 * are given to the session.
 */
final class SystemAuthenticationStore {

    private final Map<String, String> passwords;
    private State state = new State();

    /** The store apart from the passwords. */
    private static final class State {
        /** The passwords, only in the copy that a script is applied to. */
        private final Map<String, String> passwords = new HashMap<>();
        private final Map<String, SystemPrincipal> principals = new HashMap<>();
        private final Map<String, SessionPropertyValidation> trusted = new LinkedHashMap<>();
        private AnonymousConnectionAction anonymousAction = AnonymousConnectionAction.ALLOW;
        private Set<String> anonymousRoles = Collections.emptySet();

        State copy(Map<String, String> currentPasswords) {
            final State copy = new State();
            copy.passwords.putAll(currentPasswords);
            copy.principals.putAll(principals);
            copy.trusted.putAll(trusted);
            copy.anonymousAction = anonymousAction;
            copy.anonymousRoles = anonymousRoles;
            return copy;
        }

        SystemPrincipal principal(String name) {
            final SystemPrincipal principal = principals.get(name);
            return principal == null ? new SystemPrincipalImpl(name, Collections.emptySet()) : principal;
        }
    }

    /**
     * @param passwords the server's principal table, used live
     */
    SystemAuthenticationStore(Map<String, String> passwords) {
        this.passwords = passwords;
    }

    /**
     * @return the store, principals by name
     */
    synchronized SystemAuthenticationConfigurationImpl getConfiguration() {
        final List<SystemPrincipal> principals = new ArrayList<>();
        for (String name : new TreeSet<>(passwords.keySet())) {
            principals.add(state.principal(name));
        }
        return new SystemAuthenticationConfigurationImpl(
            principals,
            state.anonymousAction,
            state.anonymousRoles,
            new LinkedHashMap<>(state.trusted));
    }

    /**
     * Applies a script.
     *
     * @return the errors; if there are any, the store is unchanged
     */
    synchronized List<ErrorReport> update(String script) {
        final State working = state.copy(passwords);
        final List<ErrorReport> errors = SecurityScript.apply(script, statement -> apply(working, statement));
        if (errors.isEmpty()) {
            passwords.keySet().retainAll(working.passwords.keySet());
            passwords.putAll(working.passwords);
            working.passwords.clear();
            state = working;
        }
        return errors;
    }

    private static void apply(State s, Statement statement) throws ScriptError {
        if (statement.accept("add", "principal")) {
            final String name = statement.string();
            final String password = statement.string();
            final Set<String> roles = statement.atList() ? statement.strings() : Collections.emptySet();
            final String lockingPrincipal = statement.accept("locked", "by") ? statement.string() : null;
            statement.end();
            if (s.passwords.containsKey(name)) {
                throw statement.failure("Principal '" + name + "' already exists");
            }
            s.passwords.put(name, password);
            s.principals.put(name, new SystemPrincipalImpl(name, roles, lockingPrincipal));
        }
        else if (statement.accept("set", "password")) {
            final String name = statement.string();
            final String password = statement.string();
            statement.end();
            known(s, statement, name);
            s.passwords.put(name, password);
        }
        else if (statement.accept("verify", "password")) {
            final String name = statement.string();
            final String password = statement.string();
            statement.end();
            known(s, statement, name);
            if (!s.passwords.get(name).equals(password)) {
                throw statement.failure("Password of principal '" + name + "' does not match");
            }
        }
        else if (statement.accept("assign", "roles")) {
            final String name = statement.string();
            final Set<String> roles = statement.strings();
            statement.end();
            known(s, statement, name);
            s.principals.put(name, new SystemPrincipalImpl(
                name, roles, s.principal(name).getLockingPrincipal().orElse(null)));
        }
        else if (statement.accept("remove", "principal")) {
            final String name = statement.string();
            statement.end();
            known(s, statement, name);
            s.passwords.remove(name);
            s.principals.remove(name);
        }
        else if (statement.accept("allow", "anonymous", "connections")) {
            final Set<String> roles = statement.strings();
            statement.end();
            s.anonymousAction = AnonymousConnectionAction.ALLOW;
            s.anonymousRoles = Collections.unmodifiableSet(roles);
        }
        else if (statement.accept("deny", "anonymous", "connections")) {
            statement.end();
            s.anonymousAction = AnonymousConnectionAction.DENY;
            s.anonymousRoles = Collections.emptySet();
        }
        else if (statement.accept("abstain", "anonymous", "connections")) {
            statement.end();
            s.anonymousAction = AnonymousConnectionAction.ABSTAIN;
            s.anonymousRoles = Collections.emptySet();
        }
        else if (statement.accept("trust", "client", "proposed", "property")) {
            final String property = statement.string();
            statement.expect("if", "value");
            final SessionPropertyValidation validation;
            if (statement.accept("in")) {
                validation = new ValuesSessionPropertyValidationImpl(
                    Collections.unmodifiableSet(new LinkedHashSet<>(statement.strings())));
            }
            else if (statement.accept("matches")) {
                final ScriptError badRegex = statement.error("Invalid regular expression");
                final String regex = statement.string();
                try {
                    Pattern.compile(regex);
                }
                catch (PatternSyntaxException e) {
                    throw badRegex;
                }
                validation = new MatchesSessionPropertyValidationImpl(regex);
            }
            else {
                throw statement.error("Expected 'in' or 'matches'");
            }
            statement.end();
            s.trusted.put(property, validation);
        }
        else if (statement.accept("ignore", "client", "proposed", "property")) {
            final String property = statement.string();
            statement.end();
            s.trusted.remove(property);
        }
        else {
            throw statement.error("Unknown statement");
        }
    }

    private static void known(State s, Statement statement, String name) throws ScriptError {
        if (!s.passwords.containsKey(name)) {
            throw statement.failure("Principal '" + name + "' does not exist");
        }
    }

    /**
     * Decides on a principal, as the last authenticator.
     *
     * @param principal the principal ("" for anonymous)
     * @param credentials the credentials
     * @param proposed the properties the client proposed
     * @param sessionProperties the session's properties, to which an allowed session's roles and
     *        trusted properties are added
     * @return whether the principal is allowed
     */
    synchronized boolean authenticate(
        String principal,
        Credentials credentials,
        Map<String, String> proposed,
        Map<String, String> sessionProperties) {

        final Set<String> roles;
        if (principal.isEmpty()) {
            if (state.anonymousAction != AnonymousConnectionAction.ALLOW) {
                return false;
            }
            roles = state.anonymousRoles;
        }
        else {
            final String password = passwords.get(principal);
            if (password == null ||
                credentials.getType() != Credentials.Type.PLAIN_PASSWORD ||
                !password.equals(new String(credentials.toBytes(), StandardCharsets.UTF_8))) {
                return false;
            }
            roles = state.principal(principal).getAssignedRoles();
        }
        final Map<String, String> trusted = new HashMap<>();
        for (Map.Entry<String, String> e : proposed.entrySet()) {
            final SessionPropertyValidation validation = state.trusted.get(e.getKey());
            if (validation != null) {
                if (!isValid(validation, e.getValue())) {
                    return false;
                }
                trusted.put(e.getKey(), e.getValue());
            }
        }
        sessionProperties.putAll(trusted);
        sessionProperties.put(Session.ROLES, PropertyUtils.setToString(roles));
        return true;
    }

    private static boolean isValid(SessionPropertyValidation validation, String value) {
        if (validation instanceof ValuesSessionPropertyValidationImpl) {
            return ((ValuesSessionPropertyValidationImpl) validation).getValues().contains(value);
        }
        return Pattern.matches(((MatchesSessionPropertyValidationImpl) validation).getRegex(), value);
    }
}
