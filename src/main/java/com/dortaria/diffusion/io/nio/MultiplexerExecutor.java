package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.utils.bytebuffer.DirectByteBufferPool;

/**
 * Dispatch tasks with access to a multiplexer specific buffer pool.
 *
 */
public interface MultiplexerExecutor {

  /**
   * Sequentially executes a {@link Task} inside the multiplexer for which the
   * task is submitted.
   *
   * @param task to run as a single consistent transaction inside the
   *        multiplexer.
   */
  void executeInMultiplexer(MultiplexerExecutor.Task task);

  /** Task to allow multiple commands to be run with consistency */
  @FunctionalInterface
  interface Task {
    /**
     * The pool belongs to the multiplexer that runs the task, and tasks run one after another
     * inside it.
     */
    void execute(DirectByteBufferPool pool);
  }
}
