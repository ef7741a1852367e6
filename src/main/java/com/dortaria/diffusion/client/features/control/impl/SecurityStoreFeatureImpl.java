/*
 * Provides the shared base for features that change a security store on the server. A subclass
 * passes in which update service to use, and this class turns a script string into a
 * SecurityCommandScript request on that service. The server's reply lists errors: the future
 * variant fails with a ScriptException when there are any, while the callback variants report
 * success, rejection or a local error. Static helpers quote and escape strings and format
 * bracketed lists, for the script builders of subclasses.
 */
package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.ScriptException;
import com.dortaria.diffusion.client.features.control.clients.SecurityStoreFeature;
import com.dortaria.diffusion.client.features.impl.AbstractFeature;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.client.types.Permission;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.control.client.SecurityCommandScript;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.types.ErrorReportList;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * Implementation of {@link SecurityStoreFeature}
 */
abstract class SecurityStoreFeatureImpl extends AbstractFeature implements SecurityStoreFeature {

    private static final char SPACE = ' ';

    private static final char BACKSLASH = '\\';

    private static final char SINGLE_QUOTE = '\'';

    /**
     * Adapter for the update store context callback
     */
    private final static UpdateStoreContextCallback<UpdateStoreCallback>
        UPDATE_STORE_CALLBACK_ADAPTER = new UpdateStoreContextCallback<UpdateStoreCallback>() {
        @Override
        public void onSuccess(UpdateStoreCallback callback) {
            callback.onSuccess();
        }

        @Override
        public void onRejected(UpdateStoreCallback callback, Collection<ErrorReport> errors) {
            callback.onRejected(errors);
        }

        @Override
        public void onError(UpdateStoreCallback callback, ErrorReason errorReason) {
            callback.onError(errorReason);
        }
    };

    /**
     * Quote and escape a string so that it is suitable for use in a security script.
     *
     * @param s the string to be quoted and escaped.
     * @return the quoted and escaped string
     */
    protected static String quoteAndEscape(String s) {
        // The extra 10% of capacity leaves room for a few escape characters; a 20-character input
        // starts with capacity 22. A null input fails with NullPointerException at s.length().
        StringBuilder sb = new StringBuilder((int) (s.length() * 1.1));

        sb.append(SINGLE_QUOTE);
        // Fast path: when neither a quote nor a backslash occurs, the text is copied without a
        // per-character scan.
        if (s.indexOf(SINGLE_QUOTE) < 0 && s.indexOf(BACKSLASH) < 0) {
            // Nothing to escape
            sb.append(s);
        } else {
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                // Each quote or backslash is preceded by a backslash, so "it's" becomes 'it\'s'
                // and a single backslash becomes two.
                if (c == SINGLE_QUOTE || c == BACKSLASH) {
                    sb.append(BACKSLASH);
                }
                sb.append(c);
            }
        }
        sb.append(SINGLE_QUOTE);
        return sb.toString();
    }

    /**
     * Add a set of strings into the security script.
     *
     * @param sb the script to append to
     * @param stringSet the set of strings to add
     */
    protected static void appendSet(StringBuilder sb, Set<String> stringSet) {
        // Elements are quoted and separated by single spaces in the set's iteration order; an
        // empty set yields "[]".
        sb.append('[');
        boolean first = true;
        for (String s: stringSet) {
            if (first) {
                first = false;
            } else {
                sb.append(SPACE);
            }
            sb.append(quoteAndEscape(s));
        }
        sb.append(']');
    }

    /**
     * Add a set of permissions into the security script.
     *
     * @param sb the script to append to
     * @param permissions the set of permissions to add
     */
    protected static void appendPermissions(StringBuilder sb, Set<? extends Permission> permissions) {
        sb.append('[');
        boolean first = true;
        for (Permission p: permissions) {
            if (first) {
                first = false;
            } else {
                sb.append(SPACE);
            }
            // Relies on each permission's toString for its script token; unlike role names, these
            // are not quoted.
            sb.append(p.toString());
        }
        sb.append(']');
    }

    /**
     * Service channel to send 'update_store' command.
     */
    private final ServiceReference<SecurityCommandScript, ErrorReportList> updateStore;

    /**
     * Constructor.
     *
     * @param session         required
     * @param internalSession required
     * @param updateStoreService the service used to update the store
     */
    SecurityStoreFeatureImpl(
            Session session, InternalSession internalSession, ServiceDefinition<SecurityCommandScript,
            ErrorReportList> updateStoreService) {

        super(session, internalSession);
        // Looked up once per feature instance and shared by all updateStore calls.
        updateStore = internalSession.getServiceLocator().obtainService(updateStoreService);
    }

    @Override
    public CompletableFuture<?> updateStore(String commandScript) {
        // A null script fails here; an empty script is still sent to the server on this path.
        return updateStore.sendCommand(new SecurityCommandScript(Objects.requireNonNull(
                commandScript,
                "commandScript is null"))).thenApply(result -> {
                    List<ErrorReport> errors = result.getErrors();
                    if (!errors.isEmpty()) {
                        // Throwing inside thenApply makes the returned future complete
                        // exceptionally with the ScriptException, which carries the server's
                        // errors; success completes with null.
                        throw new ScriptException("updateStore failed", errors);
                    }
                    return null;
                });
    }

    @Override
    public final void updateStore(String commandScript, UpdateStoreCallback callback)
            throws IllegalArgumentException, SessionClosedException {
        // The plain callback is used as the context so the shared stateless adapter can forward
        // each outcome.
        updateStore(commandScript, Objects.requireNonNull(callback, "callback is null"), UPDATE_STORE_CALLBACK_ADAPTER);
    }

    @Override
    public final <C> void updateStore(
            String commandScript,
            C context,
            UpdateStoreContextCallback<C> callback) throws IllegalArgumentException, SessionClosedException {

        Objects.requireNonNull(callback, "callback is null");
        // An empty script is reported as success at once, on the caller's thread, without
        // contacting the server.
        if (Objects.requireNonNull(commandScript, "commandScript is null").isEmpty()) {
            callback.onSuccess(context);
        } else {
            updateStore.sendCommand(
                    new SecurityCommandScript(commandScript),
                    new ReferenceCallback<ErrorReportList>() {
                        @Override
                        public void onResponse(ErrorReportList result) {
                            List<ErrorReport> errors = result.getErrors();
                            // An empty error list means the server accepted the script; otherwise
                            // the errors go to onRejected rather than onError.
                            if (errors.isEmpty()) {
                                callback.onSuccess(context);
                            } else {
                                callback.onRejected(context, errors);
                            }
                        }

                        @Override
                        public void onFailure(Throwable reason) {
                            // Local failures, such as a closed session, are converted into an
                            // ErrorReason for onError.
                            callback.onError(
                                    context,
                                    ErrorReasonException.localExceptionToErrorReason(reason));
                        }
                    });
        }
    }

}
