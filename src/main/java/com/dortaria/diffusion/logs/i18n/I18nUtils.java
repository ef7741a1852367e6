package com.dortaria.diffusion.logs.i18n;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MessageFormatter;

/**
 * Utility class supporting message translation.
 */
@ThreadSafe
public final class I18nUtils {

    private I18nUtils() {
    }

    /**
     * Resource bundle for diffusion server.
     */
    public static final String DIFFUSION_RESOURCES = I18nUtils.class.getPackage().getName() + ".messages";

    /**
     * String ID suffix.
     */
    public static final String ID_SUFFIX = ".ID";

    /**
     * Format message from a key and arguments.
     *
     * Uses {@link MessageFormatter} internally.
     *
     * @param key the key identifying the message to format.
     * @param messageArguments the arguments for the message.
     * @return a translation.
     */
    public static I18nLogger.Translation formatMessage(String key, Object... messageArguments) {
        // The key is always translated, so the text comes from the bundle even when no arguments
        // are given.
        final I18nLogger.Translation lookup = I18nLogger.translate(key);

        // With no arguments the text is returned untouched, so literal "{}" sequences in it are
        // never processed.
        if (messageArguments.length == 0) {
            return lookup;
        }

        final FormattingTuple message = MessageFormatter.arrayFormat(lookup.getText(), messageArguments);
        // MessageFormatter treats a final Throwable argument that no placeholder consumes as an
        // exception to attach; rather than drop it, the call fails.
        if (message.getThrowable() != null) {
            throw new IllegalArgumentException("Trailing throwable not supported");
        }

        return lookup.withText(message.getMessage());
    }
}
