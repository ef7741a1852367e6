package com.dortaria.diffusion.io.selector.lockfree;

import com.dortaria.diffusion.io.nio.AbstractUnifiedSelector;
import com.dortaria.diffusion.io.nio.SelectedKeyProcessor;
import com.dortaria.diffusion.io.selector.SelectorTask;
import com.dortaria.diffusion.io.selector.UnifiedSelectorFactory;
import com.dortaria.diffusion.io.selector.UnifiedSelectorParameters;
import com.dortaria.diffusion.lockfree.utilities.BackOffIdleStrategy;
import org.jctools.queues.MpscArrayQueue;

import java.io.IOException;
import java.nio.channels.Selector;

import net.jcip.annotations.Immutable;

/**
 * Factory for lock free selectors.
 */
@Immutable
public final class LockFreeSelectorFactory implements UnifiedSelectorFactory {

    /**
     * The size of the queue used for tasks processed by the selector.
     */
    public static final int SERVER_TASK_QUEUE_SIZE =
            Integer.getInteger("diffusion.selector.task.queue.size", 128 * 1024);

    /**
     * The default size of the queue used for tasks processed by the selector.
     */
    public static final int CLIENT_TASK_QUEUE_SIZE =
            Integer.getInteger("diffusion.selector.task.queue.size", 1024);

    private final int taskQueueSize;
    private final UnifiedSelectorParameters parameters;

    /**
     * Constructor.
     */
    public LockFreeSelectorFactory() {
        // Clients get the smaller default queue; both sizes read the same system property, so
        // setting it changes server and client alike.
        this(CLIENT_TASK_QUEUE_SIZE);
    }

    /**
     * Constructor. Uses select now.
     * @param taskQueueSize int
     */
    public LockFreeSelectorFactory(int taskQueueSize) {
        this(taskQueueSize, UnifiedSelectorParameters.SELECT_NOW);
    }

    /**
     * Constructor.
     * @param taskQueueSize int
     * @param parameters {@link UnifiedSelectorParameters}
     */
    LockFreeSelectorFactory(int taskQueueSize, UnifiedSelectorParameters parameters) {
        this.taskQueueSize = taskQueueSize;
        this.parameters = parameters;
    }

    @Override
    public LockFreeUnifiedSelector createUnifiedSelector(String name) {
        // Each selector owns its own bounded multi-producer single-consumer queue. Only the
        // selector thread drains it, while any thread may offer tasks.
        return new LockFreeUnifiedSelector(name, new MpscArrayQueue<>(taskQueueSize), parameters);
    }

    private static class LockFreeUnifiedSelector extends AbstractUnifiedSelector<MpscArrayQueue<SelectorTask>> {

        private static final BackOffIdleStrategy IDLE = new BackOffIdleStrategy();

        LockFreeUnifiedSelector(
                String name,
                MpscArrayQueue<SelectorTask> queue,
                UnifiedSelectorParameters parameters) {
            super(name, queue, parameters);
        }

        @Override
        protected void runProcessing(
                final MpscArrayQueue<SelectorTask> queue,
                final Selector selector,
                SelectedKeyProcessor keyProcessor,
                UnifiedSelectorParameters parameters) throws IOException {

            final long selectTimeout = parameters.getSelectTimeout();
            // Runs until the thread is stopped from outside. The idle counter grows only across
            // passes that found neither tasks nor ready keys.
            for (int idleCounter = 0;;) {

                // Pending tasks are drained before selecting, so registrations and other work
                // queued by other threads take effect before this pass waits on the selector.
                boolean processedTasks = queue.drain((SelectorTask task) -> processTask(selector, task)) > 0;

                final int selectedKeysCount;
                // A negative timeout means never block in select. The loop then spins and relies
                // on the back-off strategy to limit CPU use.
                if (selectTimeout < 0) {
                    selectedKeysCount = selector.selectNow();
                }
                else {
                    selectedKeysCount = selector.select(selectTimeout);
                }

                if (selectedKeysCount > 0) {
                    // Keys are handled only when select reported some, which avoids walking an
                    // empty selected-key set.
                    keyProcessor.handleKeys(selector);

                    // reset the idle count as we have done some work
                    idleCounter = 0;
                }
                else if (processedTasks) {
                    // reset the idle count as we have done some work
                    idleCounter = 0;
                }
                else if (!parameters.useWakeup()) {
                    // since no keys were available the strategy is invoked
                    // when not using wakeup.
                    idleCounter = IDLE.idle(idleCounter);
                }
            }
        }

        @Override
        protected void putRequest(MpscArrayQueue<SelectorTask> queue, SelectorTask task) {
            // Offers are retried with back-off while the queue is full. If the selector stops, the
            // loop exits and the task is silently dropped.
            for (int idleCounter = 0; isRunning();) {
                if (queue.offer(task)) {
                    break;
                }
                idleCounter = IDLE.idle(idleCounter);
            }
        }
    }
}
