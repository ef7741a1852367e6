/*
 * Wraps an SLF4J logger so that a message given as a key is looked up in the shared resource
 * bundle. The key is replaced by its text, tagged with a marker built from the entry's code,
 * counted in a per-code counter, and dropped if the calling thread's suppression tracker names
 * that marker. Lookups go through translate, which caches one Translation per key in a static map
 * built by getTranslation from the bundle and the current counter factory. Each level method
 * checks the delegate's level first, then hands a lambda to a delegateX helper that counts and,
 * unless suppressed, logs. Overloads that take a Marker skip translation and counting and only
 * apply suppression. Changing the counter factory clears the cache so that later translations pick
 * up the new counters.
 */
package com.dortaria.diffusion.logs.i18n;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * Replacement for SLF4J Logger wrapping translatable strings.
 * <p>
 * Takes an argument which is an entry in the resource bundle allowing common
 * strings to be collected at the top of the hierarchy.
 */
@ThreadSafe
@SuppressFBWarnings(value = "JLM_JSR166_UTILCONCURRENT_MONITORENTER")
public final class I18nLogger implements Logger {

    /**
     * Marker for I18n messages with no code attached at all.
     */
    private static final Marker NO_CODE_MARKER = MarkerFactory.getMarker("");

    /**
     * Marker for those messages where a code is required but not available.
     */
    private static final Marker TBD_MARKER = MarkerFactory.getMarker("TBD");

    /**
     * Reads go through the ConcurrentHashMap without locking. Inserts and clears happen only
     * inside synchronized (CACHE), so between two clears getTranslation runs at most once per key.
     * The SuppressFBWarnings on the class covers this locking on a concurrent collection.
     */
    @GuardedBy("Writes guarded by CACHE")
    private static final Map<String, Translation> CACHE = new ConcurrentHashMap<>();

    /**
     * Counter whose increments do nothing. getTranslation uses it for keys with no bundle entry
     * and for codes equal to "TBD", and the default factory returns it for every code.
     */
    private static final LogCounter NULL_LOG_COUNTER = new LogCounter() {
        @Override
        public void incrementTrace() {
        }

        @Override
        public void incrementDebug() {
        }

        @Override
        public void incrementInfo() {
        }

        @Override
        public void incrementWarn() {
        }

        @Override
        public void incrementError() {
        }
    };
    /**
     * Default factory; it ignores the code and always yields the no-op counter.
     */
    private static final Function<String, LogCounter> NULL_LOG_COUNTER_FACTORY = s -> NULL_LOG_COUNTER;

    /**
     * Volatile so that a factory set on one thread is seen by getTranslation on another. It is
     * read only when a translation is built, so a cached Translation keeps the counter it was
     * built with until the cache is cleared.
     */
    private static volatile Function<String, LogCounter> logCounterFactory = NULL_LOG_COUNTER_FACTORY;

    /**
     * Get logger with translations.
     *
     * @param clazz the class that uses this log.
     * @return Logger to log translatable messages.
     */
    public static I18nLogger getLogger(Class<?> clazz) {
        // The delegate is the SLF4J logger for the class, so its level settings govern every check
        // below.
        Logger delegate = LoggerFactory.getLogger(clazz);

        return getLogger(delegate);
    }

    /**
     * Get logger with translations.
     *
     * @param delegate the wrapped #Logger instance.
     * @return Logger to log translatable messages.
     */
    public static I18nLogger getLogger(Logger delegate) {

        // A new wrapper is made on each call; it holds only the delegate, while translations are
        // shared statically by all instances.
        return new I18nLogger(delegate);
    }

    /**
     * Wrapped Logger instance.
     */
    private final Logger delegate;

    /**
     * Package-private, so code outside the package goes through getLogger; the delegate is stored
     * as given.
     */
    I18nLogger(Logger delegate) {
        this.delegate = delegate;
    }

    /**
     * Translation.
     */
    @Immutable
    public static final class Translation {
        /**
         * Either the bundle message or, when the key has no entry, the key itself. It is passed to
         * the delegate as the format string, so any {} placeholders in it are filled from the
         * caller's arguments.
         */
        private final String text;
        /**
         * Marker named after the entry's code, or the shared empty or TBD marker. Its name is what
         * the suppression check looks up.
         */
        private final Marker codeMarker;
        /**
         * Incremented once per logging call at the call's level, before the suppression check.
         */
        private final LogCounter logCounter;

        /**
         * Private, so instances come only from getTranslation and withText.
         */
        private Translation(Marker codeMarker, String text, LogCounter logCounter) {
            this.text = text;
            this.codeMarker = codeMarker;
            this.logCounter = logCounter;
        }

        LogCounter getLogCounter() {
            return logCounter;
        }

        Marker getMarker() {
            return codeMarker;
        }

        public String getText() {
            return text;
        }

        /**
         * Keeps the marker and counter of this translation but swaps the text, so messages logged
         * with the result are counted and suppressed under the same code.
         */
        Translation withText(String alternativeText) {
            return new Translation(codeMarker, alternativeText, logCounter);
        }
    }

    /**
     * Three cases. If the bundle lacks the key, the result is the empty marker, the key as text
     * and the no-op counter. If the key's ".ID" entry is "TBD", the result is the TBD marker, the
     * message and the no-op counter. Otherwise a code such as "X" yields the marker "X", the
     * message, and whatever counter the factory returns for "X".
     */
    private static Translation getTranslation(String key) {
        // ResourceBundle.getBundle uses the default locale, so the cached text follows the locale
        // in force when a key is first translated.
        ResourceBundle bundle = ResourceBundle.getBundle(I18nUtils.DIFFUSION_RESOURCES);
        if (!bundle.containsKey(key)) {
            return new Translation(NO_CODE_MARKER, key, NULL_LOG_COUNTER);
        }
        String message = bundle.getString(key);
        // getString throws MissingResourceException when the message exists but its ".ID" entry
        // does not, and that propagates out of translate and the logging call.
        String code = bundle.getString(key + ".ID");
        if ("TBD".equals(code)) {
            return new Translation(TBD_MARKER, message, NULL_LOG_COUNTER);
        }
        return new Translation(MarkerFactory.getMarker(code), message, logCounterFactory.apply(code));
    }

    /**
     * @return the cache of translations, keyed by message key.
     */
    static Map<String, ?> getCache() {
        // Returns the live map, so callers see entries as they are added and cleared. The wildcard
        // value type lets them read or clear it but not insert translations.
        return CACHE;
    }

    /**
     * Utility method to lookup from the current resource bundle.
     *
     * @param key message ID
     * @return the translation, or one holding the key itself if no translation found.
     */
    static Translation translate(String key) {
        // Fast path: a cached key costs one map lookup and takes no lock.
        Translation existing = CACHE.get(key);
        if (existing != null) {
            return existing;
        }
        else {
            // Two threads that miss the same key both reach here. The second one's recheck sees
            // the first one's entry, so the bundle lookup and factory call happen once.
            synchronized (CACHE) {
                Translation rechecked = CACHE.get(key);
                if (rechecked != null) {
                    return rechecked;
                }
                else {
                    // Runs while holding the CACHE monitor, so the counter factory is called under
                    // that lock and a slow factory delays every first-time lookup.
                    Translation translated = getTranslation(key);
                    CACHE.put(key, translated);
                    return translated;
                }
            }
        }
    }

    /**
     * Receives the resolved marker and text. Each logging method supplies a lambda that adds its
     * own arguments or throwable before calling the delegate.
     */
    @FunctionalInterface
    private interface MarkerTextAction {
        void execute(Marker marker, String s);
    }

    @Override
    public String getName() {
        return delegate.getName();
    }

    /**
     * The counter is incremented before the suppression check, so suppressed messages are still
     * counted. Callers check the level first, so messages at disabled levels are neither counted
     * nor logged.
     */
    private static void delegate(Translation translation, MarkerTextAction action, Consumer<LogCounter> counterAction) {
        counterAction.accept(translation.getLogCounter());

        Marker m = translation.getMarker();

        if (!isSuppressed(m)) {
            action.execute(m, translation.getText());
        }
    }

    /**
     * The key forms translate first; the Translation forms below skip the lookup and use the given
     * translation as is.
     */
    private static void delegateTrace(String key, MarkerTextAction action) {
        delegateTrace(translate(key), action);
    }

    private static void delegateTrace(Translation translation, MarkerTextAction action) {
        delegate(translation, action, LogCounter::incrementTrace);
    }

    private static void delegateDebug(String key, MarkerTextAction action) {
        delegateDebug(translate(key), action);
    }

    private static void delegateDebug(Translation translation, MarkerTextAction action) {
        delegate(translation, action, LogCounter::incrementDebug);
    }

    private static void delegateInfo(String key, MarkerTextAction action) {
        delegateInfo(translate(key), action);
    }

    private static void delegateInfo(Translation translation, MarkerTextAction action) {
        delegate(translation, action, LogCounter::incrementInfo);
    }

    private static void delegateWarn(String key, MarkerTextAction action) {
        delegateWarn(translate(key), action);
    }

    private static void delegateWarn(Translation translation, MarkerTextAction action) {
        delegate(translation, action, LogCounter::incrementWarn);
    }

    private static void delegateError(String key, MarkerTextAction action) {
        delegateError(translate(key), action);
    }

    private static void delegateError(Translation translation, MarkerTextAction action) {
        delegate(translation, action, LogCounter::incrementError);
    }

    /**
     * Asks the current thread's tracker by marker name. For untranslated keys the name is empty
     * and for TBD codes it is "TBD", so one suppression entry can cover all such messages.
     */
    private static boolean isSuppressed(Marker marker) {
        return SuppressionTracker
            .forThread()
            .isSuppressed(marker.getName());
    }

    /**
     * Level checks pass straight through to the delegate and ignore suppression.
     */
    @Override
    public boolean isTraceEnabled() {
        return delegate.isTraceEnabled();
    }

    @Override
    public boolean isTraceEnabled(Marker marker) {
        return delegate.isTraceEnabled(marker);
    }

    /**
     * Log message at trace level.
     * 
     * @param translation message to log
     */
    public void trace(Translation translation) {
        // The level check comes first, so a translation passed in at a disabled level is not
        // counted.
        if (isTraceEnabled()) {
            delegateTrace(translation, delegate::trace);
        }
    }

    /**
     * Log message at trace level.
     *
     * @param translation message to log
     * @param t error if one occurred
     */
    public void trace(Translation translation, Throwable t) {
        if (isTraceEnabled()) {
            // The throwable is bound into the lambda and reaches the delegate's marker, message
            // and throwable overload, which logs it as an exception rather than a format argument.
            delegateTrace(translation, (m, s) -> delegate.trace(m, s, t));
        }
    }

    @Override
    public void trace(String key) {
        if (isTraceEnabled()) {
            delegateTrace(key, delegate::trace);
        }
    }

    @Override
    public void trace(String key, Object arg) {
        if (isTraceEnabled()) {
            // The caller's argument goes to the delegate unchanged; if the translated text has no
            // placeholder, SLF4J formatting leaves it unused.
            delegateTrace(key, (m, t) -> delegate.trace(m, t, arg));
        }
    }

    @Override
    public void trace(String key, Object arg1, Object arg2) {
        if (isTraceEnabled()) {
            delegateTrace(key, (m, t) -> delegate.trace(m, t, arg1, arg2));
        }
    }

    @Override
    public void trace(String key, Object... arguments) {
        if (isTraceEnabled()) {
            // The varargs array is forwarded as one array, so SLF4J still treats a trailing
            // Throwable in it as the exception.
            delegateTrace(key, (m, t) -> delegate.trace(m, t, arguments));
        }
    }

    @Override
    public void trace(String key, Throwable e) {
        if (isTraceEnabled()) {
            delegateTrace(key, (m, t) -> delegate.trace(m, t, e));
        }
    }

    @Override
    public void trace(Marker marker, String msg) {
        // Marker overloads take the message as given: no translation and no counting, only the
        // level and suppression checks.
        if (isTraceEnabled() && !isSuppressed(marker)) {
            delegate.trace(marker, msg);
        }
    }

    @Override
    public void trace(Marker marker, String format, Object arg) {
        if (isTraceEnabled() && !isSuppressed(marker)) {
            delegate.trace(marker, format, arg);
        }
    }

    @Override
    public void trace(Marker marker, String format, Object arg1, Object arg2) {
        if (isTraceEnabled() && !isSuppressed(marker)) {
            delegate.trace(marker, format, arg1, arg2);
        }
    }

    @Override
    public void trace(Marker marker, String format, Object... arguments) {
        if (isTraceEnabled() && !isSuppressed(marker)) {
            delegate.trace(marker, format, arguments);
        }
    }

    @Override
    public void trace(Marker marker, String msg, Throwable t) {
        if (isTraceEnabled() && !isSuppressed(marker)) {
            delegate.trace(marker, msg, t);
        }
    }

    @Override
    public boolean isDebugEnabled() {
        return delegate.isDebugEnabled();
    }

    @Override
    public boolean isDebugEnabled(Marker marker) {
        return delegate.isDebugEnabled(marker);
    }

    /**
     * Log message at debug level.
     *
     * @param translation message to log
     */
    public void debug(Translation translation) {
        if (isDebugEnabled()) {
            // A method reference works here because the delegate's debug(Marker, String) matches
            // MarkerTextAction exactly.
            delegateDebug(translation, delegate::debug);
        }
    }

    /**
     * Log message at debug level.
     *
     * @param translation message to log
     * @param t error if one occurred
     */
    public void debug(Translation translation, Throwable t) {
        if (isDebugEnabled()) {
            delegateDebug(translation, (m, s) -> delegate.debug(m, s, t));
        }
    }

    @Override
    public void debug(String key) {
        if (isDebugEnabled()) {
            delegateDebug(key, delegate::debug);
        }
    }

    @Override
    public void debug(String key, Object arg) {
        if (isDebugEnabled()) {
            delegateDebug(key, (m, t) -> delegate.debug(m, t, arg));
        }
    }

    @Override
    public void debug(String key, Object arg1, Object arg2) {
        if (isDebugEnabled()) {
            delegateDebug(key, (m, t) -> delegate.debug(m, t, arg1, arg2));
        }
    }

    @Override
    public void debug(String key, Object... arguments) {
        if (isDebugEnabled()) {
            delegateDebug(key, (m, t) -> delegate.debug(m, t, arguments));
        }
    }

    /**
     * The throwable is passed as the last argument with no format arguments, which selects the
     * delegate's throwable overload.
     */
    @Override
    public void debug(String key, Throwable e) {
        if (isDebugEnabled()) {
            delegateDebug(key, (m, t) -> delegate.debug(m, t, e));
        }
    }

    @Override
    public void debug(Marker marker, String msg) {
        // Suppression is checked against the caller's own marker, which need not be one built from
        // a bundle code.
        if (isDebugEnabled() && !isSuppressed(marker)) {
            delegate.debug(marker, msg);
        }
    }

    @Override
    public void debug(Marker marker, String format, Object arg) {
        if (isDebugEnabled() && !isSuppressed(marker)) {
            delegate.debug(marker, format, arg);
        }
    }

    @Override
    public void debug(Marker marker, String format, Object arg1, Object arg2) {
        if (isDebugEnabled() && !isSuppressed(marker)) {
            delegate.debug(marker, format, arg1, arg2);
        }
    }

    @Override
    public void debug(Marker marker, String format, Object... arguments) {
        if (isDebugEnabled() && !isSuppressed(marker)) {
            delegate.debug(marker, format, arguments);
        }
    }

    @Override
    public void debug(Marker marker, String msg, Throwable t) {
        if (isDebugEnabled() && !isSuppressed(marker)) {
            delegate.debug(marker, msg, t);
        }
    }

    @Override
    public boolean isInfoEnabled() {
        return delegate.isInfoEnabled();
    }

    @Override
    public boolean isInfoEnabled(Marker marker) {
        return delegate.isInfoEnabled(marker);
    }

    /**
     * Log message at info level.
     *
     * @param translation message to log
     */
    public void info(Translation translation) {
        if (isInfoEnabled()) {
            // Same path as trace and debug, except that the info counter is incremented.
            delegateInfo(translation, delegate::info);
        }
    }

    /**
     * Log message at info level.
     *
     * @param translation message to log
     * @param t exception to log
     */
    public void info(Translation translation, Throwable t) {
        if (isInfoEnabled()) {
            delegateInfo(translation, (m, s) -> delegate.info(m, s, t));
        }
    }

    @Override
    public void info(String key) {
        if (isInfoEnabled()) {
            delegateInfo(key, delegate::info);
        }
    }

    @Override
    public void info(String key, Object arg) {
        if (isInfoEnabled()) {
            delegateInfo(key, (m, t) -> delegate.info(m, t, arg));
        }
    }

    @Override
    public void info(String key, Object arg1, Object arg2) {
        if (isInfoEnabled()) {
            delegateInfo(key, (m, t) -> delegate.info(m, t, arg1, arg2));
        }
    }

    @Override
    public void info(String key, Object... arguments) {
        if (isInfoEnabled()) {
            // Counting happens once per call, whatever the number of arguments.
            delegateInfo(key, (m, t) -> delegate.info(m, t, arguments));
        }
    }

    @Override
    public void info(String key, Throwable e) {
        if (isInfoEnabled()) {
            delegateInfo(key, (m, t) -> delegate.info(m, t, e));
        }
    }

    @Override
    public void info(Marker marker, String msg) {
        // The level test runs before isSuppressed, so the thread's tracker is consulted only for
        // levels the delegate would log.
        if (isInfoEnabled() && !isSuppressed(marker)) {
            delegate.info(marker, msg);
        }
    }

    @Override
    public void info(Marker marker, String format, Object arg) {
        if (isInfoEnabled() && !isSuppressed(marker)) {
            delegate.info(marker, format, arg);
        }
    }

    @Override
    public void info(Marker marker, String format, Object arg1, Object arg2) {
        if (isInfoEnabled() && !isSuppressed(marker)) {
            delegate.info(marker, format, arg1, arg2);
        }
    }

    @Override
    public void info(Marker marker, String format, Object... arguments) {
        if (isInfoEnabled() && !isSuppressed(marker)) {
            delegate.info(marker, format, arguments);
        }
    }

    @Override
    public void info(Marker marker, String msg, Throwable t) {
        if (isInfoEnabled() && !isSuppressed(marker)) {
            delegate.info(marker, msg, t);
        }
    }

    @Override
    public boolean isWarnEnabled() {
        return delegate.isWarnEnabled();
    }

    @Override
    public boolean isWarnEnabled(Marker marker) {
        return delegate.isWarnEnabled(marker);
    }

    /**
     * Log message at warn level.
     *
     * @param translation message to log
     */
    public void warn(Translation translation) {
        if (isWarnEnabled()) {
            // A Translation obtained earlier, for example via withText, keeps its own counter even
            // after the factory changes, since it is not looked up again.
            delegateWarn(translation, delegate::warn);
        }
    }

    /**
     * Log message at warn level.
     *
     * @param translation message to log
     * @param t exception to log
     */
    public void warn(Translation translation, Throwable t) {
        if (isWarnEnabled()) {
            delegateWarn(translation, (m, s) -> delegate.warn(m, s, t));
        }
    }

    @Override
    public void warn(String key) {
        if (isWarnEnabled()) {
            delegateWarn(key, delegate::warn);
        }
    }

    @Override
    public void warn(String key, Object arg) {
        if (isWarnEnabled()) {
            delegateWarn(key, (m, t) -> delegate.warn(m, t, arg));
        }
    }

    @Override
    public void warn(String key, Object arg1, Object arg2) {
        if (isWarnEnabled()) {
            delegateWarn(key, (m, t) -> delegate.warn(m, t, arg1, arg2));
        }
    }

    @Override
    public void warn(String key, Object... arguments) {
        if (isWarnEnabled()) {
            delegateWarn(key, (m, t) -> delegate.warn(m, t, arguments));
        }
    }

    @Override
    public void warn(String key, Throwable e) {
        if (isWarnEnabled()) {
            // The key is translated before the throwable is attached, so the exception is logged
            // under the code's marker.
            delegateWarn(key, (m, t) -> delegate.warn(m, t, e));
        }
    }

    @Override
    public void warn(Marker marker, String msg) {
        if (isWarnEnabled() && !isSuppressed(marker)) {
            delegate.warn(marker, msg);
        }
    }

    @Override
    public void warn(Marker marker, String format, Object arg) {
        if (isWarnEnabled() && !isSuppressed(marker)) {
            delegate.warn(marker, format, arg);
        }
    }

    @Override
    public void warn(Marker marker, String format, Object arg1, Object arg2) {
        if (isWarnEnabled() && !isSuppressed(marker)) {
            delegate.warn(marker, format, arg1, arg2);
        }
    }

    @Override
    public void warn(Marker marker, String format, Object... arguments) {
        if (isWarnEnabled() && !isSuppressed(marker)) {
            delegate.warn(marker, format, arguments);
        }
    }

    @Override
    public void warn(Marker marker, String msg, Throwable t) {
        if (isWarnEnabled() && !isSuppressed(marker)) {
            delegate.warn(marker, msg, t);
        }
    }

    @Override
    public boolean isErrorEnabled() {
        return delegate.isErrorEnabled();
    }

    @Override
    public boolean isErrorEnabled(Marker marker) {
        return delegate.isErrorEnabled(marker);
    }

    /**
     * Log message at error level.
     *
     * @param translation message to log
     */
    public void error(Translation translation) {
        if (isErrorEnabled()) {
            // Error messages are counted and filtered just like the lower levels; no level
            // bypasses suppression.
            delegateError(translation, delegate::error);
        }
    }

    /**
     * Log message at error level.
     *
     * @param translation message to log
     * @param t error to log
     */
    public void error(Translation translation, Throwable t) {
        if (isErrorEnabled()) {
            delegateError(translation, (m, s) -> delegate.error(m, s, t));
        }
    }

    @Override
    public void error(String key) {
        if (isErrorEnabled()) {
            delegateError(key, delegate::error);
        }
    }

    @Override
    public void error(String key, Object arg) {
        if (isErrorEnabled()) {
            delegateError(key, (m, t) -> delegate.error(m, t, arg));
        }
    }

    @Override
    public void error(String key, Object arg1, Object arg2) {
        if (isErrorEnabled()) {
            delegateError(key, (m, t) -> delegate.error(m, t, arg1, arg2));
        }
    }

    @Override
    public void error(String key, Object... arguments) {
        if (isErrorEnabled()) {
            delegateError(key, (m, t) -> delegate.error(m, t, arguments));
        }
    }

    @Override
    public void error(String key, Throwable e) {
        if (isErrorEnabled()) {
            // Unknown keys are logged verbatim under the empty marker, so a missing bundle entry
            // still produces output.
            delegateError(key, (m, t) -> delegate.error(m, t, e));
        }
    }

    @Override
    public void error(Marker marker, String msg) {
        if (isErrorEnabled() && !isSuppressed(marker)) {
            delegate.error(marker, msg);
        }
    }

    @Override
    public void error(Marker marker, String format, Object arg) {
        if (isErrorEnabled() && !isSuppressed(marker)) {
            delegate.error(marker, format, arg);
        }
    }

    @Override
    public void error(Marker marker, String format, Object arg1, Object arg2) {
        if (isErrorEnabled() && !isSuppressed(marker)) {
            delegate.error(marker, format, arg1, arg2);
        }
    }

    @Override
    public void error(Marker marker, String format, Object... arguments) {
        if (isErrorEnabled() && !isSuppressed(marker)) {
            // As with the other marker overloads, nothing is translated and no counter is
            // incremented here.
            delegate.error(marker, format, arguments);
        }
    }

    @Override
    public void error(Marker marker, String msg, Throwable t) {
        if (isErrorEnabled() && !isSuppressed(marker)) {
            delegate.error(marker, msg, t);
        }
    }

    /**
     * Set the log counter factory.
     *
     * @param lcf the new factory.
     */
    public static void setLogCounterFactory(Function<String, LogCounter> lcf) {
        // The factory is written before the clear, and the clear takes the same lock as
        // translate's check-then-put. An entry built under the old factory is therefore always
        // removed, and later lookups rebuild with the new one.
        logCounterFactory = lcf;
        synchronized (CACHE) {
            CACHE.clear();
        }
    }

    /**
     * Remove the log counter factory.
     */
    public static void removeLogCounterFactory() {
        // Restores the default, so keys translated after this get no-op counters; Translation
        // objects already held elsewhere keep theirs.
        setLogCounterFactory(NULL_LOG_COUNTER_FACTORY);
    }
}
