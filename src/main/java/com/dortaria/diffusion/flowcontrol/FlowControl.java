package com.dortaria.diffusion.flowcontrol;

/**
 * FlowControl.
 *
 * <p>Slows down the calling thread according to the pressure of its flow measurements.
 *
 */
public interface FlowControl {

    /**
     * Sleep for a period of time depending on the measured pressure.
     */
    void apply();

    /**
     * Start logging the current state of the flow measurements.
     */
    void startLogging();

    /**
     * Stop logging the current state of the flow measurement.
     */
    void stopLogging();
}
