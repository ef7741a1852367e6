package com.dortaria.diffusion.messagechannel;

import com.dortaria.diffusion.io.nio.MultiplexerExecutor;
import com.dortaria.diffusion.multiplexer.MultiplexerClient;

/**
 * Interface required by message channels to dispatch events and execute tasks.
 */
public interface MessageChannelMultiplexerClient extends MultiplexerClient, MultiplexerExecutor {

  /**
   * Dispatches the runnable for execution outside the multiplexer thread. Use
   * {@link #executeInMultiplexer(Task)} for tasks that must run in the multiplexer thread.
   *
   * @param runnable the runnable to execute.
   */
  void dispatchInNonMultiplexerThread(Runnable runnable);

  /**
   * Schedule the task for execution in the multiplexer thread.
   *
   * @param runnable the task to execute.
   */
  @Override
  void executeInMultiplexer(Task runnable);
}
