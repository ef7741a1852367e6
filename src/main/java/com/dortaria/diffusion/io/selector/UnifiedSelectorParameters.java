/*
 * Holds immutable selector settings: the select timeout, where a negative value means selectNow(),
 * whether the key-set optimisation is disabled and whether wakeup() is used. Each setting can be
 * forced by a JVM system property, and the variant methods build new instances that keep the other
 * settings.
 */
package com.dortaria.diffusion.io.selector;

import net.jcip.annotations.Immutable;

/**
 * Selector configuration
 *
 */@Immutable
public final class UnifiedSelectorParameters {
    private static final String SELECT_TIMEOUT_PROPERTY =
        "diffusion.selector.timeout";
    private static final boolean DISABLE_WAKEUP =
        Boolean.getBoolean("diffusion.selector.disablewakeup");
    /**
     * Property name for overriding Task Queue Size
     */
    public static final String TASK_QUEUE_SIZE_PROPERTY =
        "diffusion.selector.task.queue.size";
    /**
     * Boolean.getBoolean is true only when the property is set to "true", ignoring case; both
     * flags are ORed into every instance, so a property set to true cannot be turned off by the
     * variant methods.
     */
    private static final boolean DISABLE_KEY_SET_OPTIMISATION =
        Boolean.getBoolean("diffusion.selector.unoptimisedkeyset");

    /**
     * Call {@link Selector#selectNow()}.
     */
    public static final UnifiedSelectorParameters SELECT_NOW =
        selectTimeout(-1);

    /**
     * @param timeout the timeout for {@link Selector#select(long)}
     * @return configuration.
     */
    public static UnifiedSelectorParameters selectTimeout(long timeout) {
        // Through the constructor a diffusion.selector.timeout system property replaces the given
        // timeout, so even SELECT_NOW selects with that timeout when the property is set.
        return new UnifiedSelectorParameters(timeout, false, false);
    }

    private final long selectTimeout;
    private final boolean keySetOptimisationDisabled;
    private final boolean wakeupDisabled;
    private final boolean useWakeup;

    private UnifiedSelectorParameters(
        long timeout,
        boolean disableKeySetOptimisation,
        boolean disableWakeup) {

        // Long.getLong falls back to the argument when the property is absent or not a valid long.
        selectTimeout = Long.getLong(SELECT_TIMEOUT_PROPERTY, timeout);
        keySetOptimisationDisabled = disableKeySetOptimisation
            | DISABLE_KEY_SET_OPTIMISATION;
        wakeupDisabled = disableWakeup
            | DISABLE_WAKEUP;

        // Worked cases: timeout 0 uses wakeup even when wakeup is disabled, timeout 250 uses it
        // unless disabled, and a negative timeout never does.
        useWakeup = selectTimeout == 0 || selectTimeout > 0 && !wakeupDisabled;
    }

    /**
     * @return a variant with {@link #isKeySetOptimisationDisabled()}
     */
    public UnifiedSelectorParameters disableKeySetOptimisation() {
        return new UnifiedSelectorParameters(
            selectTimeout,
            true,
            wakeupDisabled);
    }

    /**
     * @return a variant with wake up disabled
     */
    public UnifiedSelectorParameters disableWakeup() {
        return new UnifiedSelectorParameters(
            selectTimeout,
            keySetOptimisationDisabled,
            true);
    }

    /**
     * @return the select timeout
     */
    public long getSelectTimeout() {
        return selectTimeout;
    }

    /**
     * @return <code>true</code> if {@link Selector#wakeup()} will be used
     */
    public boolean useWakeup() {
        return useWakeup;
    }

    /**
     * @return <code>true</code> if key set optimisation is disabled
     */
    public boolean isKeySetOptimisationDisabled() {
        return keySetOptimisationDisabled;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(100);
        if (selectTimeout < 0) {
            sb.append("selectNow()");
        } else {
            sb.append("select(")
                .append(selectTimeout)
                .append(')');
        }

        if (keySetOptimisationDisabled) {
            sb.append("; key set optimisation disabled");
        }

        // The wake-up note is omitted for selectNow, where wakeup is never used; e.g. timeout 250
        // with wakeup disabled prints "select(250); wake up disabled".
        if (wakeupDisabled
            && selectTimeout >= 0) {
            sb.append("; wake up disabled");
        }

        return sb.toString();
    }
}
