/*
 * Dispatches the keys a Selector has marked ready to accept, read and write handlers, using one of
 * two strategies. When allowed, it replaces the selector implementation's internal selected-key
 * sets with a set whose add dispatches each key at once, so the returned processor only resets
 * that set's counter. Otherwise the processor walks selectedKeys() and clears it. Both paths end
 * in notifyKeySelected, which routes each key by the ready operations it is still interested in.
 */
package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.NotYetBoundException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * Selected key processing strategy factory.
 *
 */
/* package */@Immutable
final class SelectedKeyProcessorFactory {

    private static final Logger LOG =
        I18nLogger.getLogger(SelectedKeyProcessorFactory.class);

    private SelectedKeyProcessorFactory() {
    }

    /**
     * @param selector the {@link Selector}
     * @param disableOptimisation whether to disable the optimisation.
     * @return a {@link SelectedKeyProcessor} for the platform
     */
    /* package */ static SelectedKeyProcessor createKeyProcessor(
        Selector selector,
        boolean disableOptimisation) {
        if (disableOptimisation) {
            LOG.trace("Selector set optimisation disabled");
        } else {
            final ImmediatelyDispatchSelectedKey set =
                createOptimisedSet(selector);
            if (set != null) {
                // Keys were already dispatched inside select as the selector added them, so after
                // each select only the counter needs resetting; the selector argument is ignored.
                return unused -> set.zeroSize();
            }
        }

        // Fallback when the optimisation is disabled or could not be applied by reflection.
        return SelectedKeyProcessorFactory::handleKeys;
    }

    private static void handleKeys(Selector selector)
        throws ClosedSelectorException {
        final Set<SelectionKey> keys = selector.selectedKeys();

        for (final SelectionKey selectedKey : keys) {
            notifyKeySelected(selectedKey);
        }

        // Clearing is needed so a key handled now is not dispatched again by the next call unless
        // the selector reports it ready again.
        keys.clear();
    }

    private static boolean isSet(int mask, int flag) {
        return (mask & flag) != 0;
    }

    private static void notifyKeySelected(SelectionKey selectedKey) {
        if (!selectedKey.isValid()) {
            return;
        }

        try {
            // Masking with interestOps drops readiness for operations already switched off by
            // onReadable or onWritable; e.g. readyOps READ|WRITE (5) with interest WRITE (4) gives
            // 4, so only the write callback runs.
            final int ops =
                selectedKey.readyOps() & selectedKey.interestOps();
            // Accepting keys belong to server channels and carry an NIOConnector attachment, so
            // they never reach the read/write branch.
            if (isSet(ops, SelectionKey.OP_ACCEPT)) {
                onAcceptable(selectedKey);
            } else {
                final KeyAttachment attachment =
                    (KeyAttachment) selectedKey.attachment();
                // Read and write are tested independently, so a key ready for both gets both
                // handlers, read first.
                if (isSet(ops, SelectionKey.OP_READ)) {
                    onReadable(selectedKey, attachment);
                }

                if (isSet(ops, SelectionKey.OP_WRITE)) {
                    onWritable(selectedKey, attachment);
                }
            }
        } catch (CancelledKeyException e) {
            // The key may be cancelled after the isValid check; such a key is skipped with only a
            // trace log.
            LOG.trace("Cancelled key", e);
        }
    }

    private static void onAcceptable(SelectionKey key) {
        final NIOConnector connector = (NIOConnector) key.attachment();
        try {
            final ServerSocketChannel serverSocketChannel =
                (ServerSocketChannel) key.channel();
            final SocketChannel socketChannel = serverSocketChannel.accept();

            if (socketChannel == null) {
                // No connection was pending
                return;
            }

            connector.channelSetup(socketChannel);
        } catch (ClosedChannelException | NotYetBoundException cce) {
            // Closed or unbound server channels are logged as a warning with the cause; other IO
            // failures log only the message at error level and the full exception at debug.
            LOG.warn("IO_NIO_UNABLE_TO_ACCEPT_CONNECTION", connector, cce, cce);
        } catch (IOException e) {
            if (LOG.isErrorEnabled()) {
                LOG.error(
                    "IO_NIO_UNABLE_TO_ACCEPT_CONNECTION",
                    connector,
                    e.getMessage());
            }
            LOG.debug("Connector '{}:' - Unable to accept connection",
                connector,
                e);
        }
    }

    private static void onReadable(
        SelectionKey key,
        KeyAttachment attachment) {

        // Removing OP_READ before scheduling stops the selector reporting this key again while the
        // read task runs; e.g. interest READ|WRITE (5) becomes WRITE (4). Reads resume only once
        // OP_READ is added back to the interest set.
        key.interestOps(key.interestOps() & ~SelectionKey.OP_READ);
        attachment.getReadTask().schedule();
    }

    private static void onWritable(
        SelectionKey key,
        KeyAttachment attachment) {

        LOG.trace("Notifying key is ready: {}", key);

        // Same one-shot pattern as reads: the write callback fires once, and not again until
        // OP_WRITE is set in the interest set again.
        key.interestOps(key.interestOps() & ~SelectionKey.OP_WRITE);
        attachment.getWriteCallback().notifyReady();
    }

    /**
     * Create a "fake" {@link SelectionKey} {@link Set} backing {@link
     * Selector#selectedKeys()} that responds to {@link Set#add(Object)} and
     * immediately dispatches the key.
     *
     * @param selector Target selector
     *
     * @return the set, or <code>null</code> if not applied
     */
    private static ImmediatelyDispatchSelectedKey createOptimisedSet(
        Selector selector) {

        try {
            // The system class loader is fetched inside doPrivileged so the permission check uses
            // this class's own permissions rather than its callers'.
            final ClassLoader systemClassLoader = AccessController
                .doPrivileged(new PrivilegedAction<ClassLoader>() {
                    @Override
                    public ClassLoader run() {
                        return ClassLoader.getSystemClassLoader();
                    }
                });
            // The internal selector class is loaded without initialising it; if it or its fields
            // cannot be found or opened, the catch below returns null and createKeyProcessor falls
            // back to handleKeys.
            final Class<?> selectorImplClass = Class.forName(
                "sun.nio.ch.SelectorImpl",
                false,
                systemClassLoader);
            final Field selectedKeysField = selectorImplClass
                .getDeclaredField("selectedKeys");
            final Field publicSelectedKeysField = selectorImplClass
                .getDeclaredField("publicSelectedKeys");

            selectedKeysField.setAccessible(true);
            publicSelectedKeysField.setAccessible(true);

            final ImmediatelyDispatchSelectedKey keySet =
                new ImmediatelyDispatchSelectedKey();

            // Both the internal set and the one returned by selectedKeys() are replaced so every
            // route the selector uses reaches the same dispatching set.
            selectedKeysField.set(selector, keySet);
            publicSelectedKeysField.set(selector, keySet);

            LOG.trace("Applied selector set optimisation to {}", selector);

            return keySet;
        } catch (ReflectiveOperationException | SecurityException | java.lang.reflect.InaccessibleObjectException e) {
            LOG.trace(
                "Selector set optimisation could not be applied to {}",
                selector,
                e);

            return null;
        }
    }

    /**
     * Only add and size do real work: add dispatches and counts, contains always answers false so
     * a caller checking membership first goes on to add, and iteration is unsupported, which is
     * why createKeyProcessor never hands this set to handleKeys. The plain int counter is
     * unsynchronised.
     */
    @NotThreadSafe
    private static final class ImmediatelyDispatchSelectedKey
        extends AbstractSet<SelectionKey> {

        private int size = 0;

        @Override
        public boolean add(SelectionKey key) {
            notifyKeySelected(key);
            ++size;
            return true;
        }

        /* package */ void zeroSize() {
            // Called after each select by the optimised processor so size() counts only keys added
            // since the previous reset.
            size = 0;
        }

        @Override
        public int size() {
            return size;
        }

        @Override
        public boolean remove(Object o) {
            return false;
        }

        @Override
        public boolean contains(Object o) {
            return false;
        }

        @Override
        public Iterator<SelectionKey> iterator() {
            // should not be used as #size only has to work
            // and #contains doesn't have to find stuff
            throw new UnsupportedOperationException();
        }

    }
}
