package com.dortaria.diffusion.io.nio;

import net.jcip.annotations.NotThreadSafe;

/**
 * Holder class for objects that are associated with selector with a specific
 * {@link java.nio.channels.SelectionKey}.
 *
 */
@NotThreadSafe
public final class KeyAttachment {
  private final InboundTask readTask;
  /**
   * Neither final nor volatile; it is set by the registerForWrite task on the selector thread.
   */
  private SelectorOpCallback writeCallback;

  /**
   * The read task attached to the connection.
   *
   * @param readTask Task to be executed when a read occurs
   */
  public KeyAttachment(InboundTask readTask) {
    this.readTask = readTask;
  }

  /**
   * @return the read task for the handler
   */
  public InboundTask getReadTask() {
    return readTask;
  }

  public void setWriteCallback(SelectorOpCallback callback) {
    writeCallback = callback;
  }

  /**
   * @return the latest write completion callback
   */
  public SelectorOpCallback getWriteCallback() {
    // One-shot: the callback is returned once and then cleared, so a later call without a new
    // registration gets null.
    SelectorOpCallback result = writeCallback;
    writeCallback = null;
    return result;
  }

}
