package com.dortaria.diffusion.multiplexer;

/**
 * An event that can be canceled before it is processed.
 *
 * <P>Note that since this event can be canceled implementors <b>must always</b> make sure their event object won't keep
 * alive any resources that they may need to deallocate.</P>
 *
 * @param <T>
 */
public interface CancellableMultiplexerEvent<T extends MultiplexerState> extends MultiplexerEvent<T> {

    /**
     * cancel this event if it's not already been processed by the multiplexer.
     *
     * <P>This is guaranteed to be safe to call at any time.</P>
     * <P>In general this will be called from another thread than the multiplexer's, so it's important to
     * note that an event being canceled does not drop events queued before it on the multiplexer event queue</P>.
     */
    void cancel();

}
