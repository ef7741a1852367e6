/*
 * Builds the ReadControl values a read handler returns to say what should happen next on its
 * channel. The three actions that carry no data share static instances. A handler switch or a
 * suspended action gets a new object holding the next handler or the future to wait on. The base
 * ReadControl throws from getNextHandler and resumeAction, and only the subclasses that carry that
 * data override them, so a caller must check getAction before calling either.
 */
package com.dortaria.diffusion.io.nio;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * A {@link TaskControlSource} for a {@link ReadChannelHandler}.
 */
@Immutable
public final class ReadControlSource implements TaskControlSource<ReadControlSource.ReadControl, ReadChannelHandler> {
    /**
     * The singleton instance.
     */
    public static final ReadControlSource READ_CONTROL = new ReadControlSource();

    /**
     * Private, so READ_CONTROL is the only instance.
     */
    private ReadControlSource() {
    }

    /**
     * The {@link ReadControl} type for this {@link TaskControlSource}.
     */
    public static class ReadControl {
        private final Action action;

        /**
         * The supported actions.
         */
        enum Action {
            /**
             * Close the channel.
             */
            CLOSE,

            /**
             * Switch handlers.
             */
            SWITCH_HANDLER,

            /**
             * Suspended switch handlers.
             */
            SUSPENDED_SWITCH_HANDLER,

            /**
             * Partial read.
             */
            PARTIAL,

            /**
             * Complete read.
             */
            COMPLETE,

            /**
             * Suspended complete.
             */
            SUSPENDED_COMPLETE
        }

        private ReadControl(Action action) {
            this.action = action;
        }

        Action getAction() {
            return action;
        }

        ReadChannelHandler getNextHandler() {
            // Only SwitchHandlerReadControl overrides this, so calling it for any action other
            // than SWITCH_HANDLER throws.
            throw new UnsupportedOperationException();
        }

        CompletableFuture<?> resumeAction() {
            // Only SuspendedReadControl overrides this, so it throws for every action except
            // SUSPENDED_SWITCH_HANDLER and SUSPENDED_COMPLETE.
            throw new UnsupportedOperationException();
        }

        @Override
        public String toString() {
            // Prints only the action name, never the next handler or the future.
            return action.name();
        }
    }

    private final class SwitchHandlerReadControl extends ReadControl {
        private final ReadChannelHandler nextHandler;

        private SwitchHandlerReadControl(ReadChannelHandler nextHandler) {
            super(Action.SWITCH_HANDLER);
            this.nextHandler = nextHandler;
        }

        @Override
        ReadChannelHandler getNextHandler() {
            return nextHandler;
        }
    }

    /**
     * One class serves both suspended actions; the action passed to the constructor tells them
     * apart.
     */
    private final class SuspendedReadControl<T> extends ReadControl {
        private final CompletableFuture<T> resumeAction;

        SuspendedReadControl(Action action, CompletableFuture<T> resumeAction) {
            super(action);
            this.resumeAction = resumeAction;
        }

        @Override
        CompletableFuture<?> resumeAction() {
            return resumeAction;
        }
    }

    /**
     * Holds no per-call data, so partial() returns this same object on every call; complete() and
     * close() work the same way.
     */
    private static final ReadControl PARTIAL_INSTANCE = new ReadControl(ReadControl.Action.PARTIAL);

    private static final ReadControl COMPLETE_INSTANCE = new ReadControl(ReadControl.Action.COMPLETE);

    private static final ReadControl CLOSE_INSTANCE = new ReadControl(ReadControl.Action.CLOSE);

    @Override
    public ReadControl switchHandler(ReadChannelHandler nextHandler) {
        return new SwitchHandlerReadControl(nextHandler);
    }

    @Override
    public ReadControl suspendedSwitchHandler(CompletableFuture<? extends ReadChannelHandler> resumeAction) {
        // The future's handler type is dropped here, so resumeAction() gives back only a
        // CompletableFuture<?>.
        return new SuspendedReadControl<>(ReadControl.Action.SUSPENDED_SWITCH_HANDLER, resumeAction);
    }

    @Override
    public ReadControl partial() {
        return PARTIAL_INSTANCE;
    }

    @Override
    public ReadControl complete() {
        return COMPLETE_INSTANCE;
    }

    @Override
    public ReadControl suspendedComplete(CompletableFuture<?> resumeAction) {
        return new SuspendedReadControl<>(ReadControl.Action.SUSPENDED_COMPLETE, resumeAction);
    }

    @Override
    public ReadControl close() {
        return CLOSE_INSTANCE;
    }
}
