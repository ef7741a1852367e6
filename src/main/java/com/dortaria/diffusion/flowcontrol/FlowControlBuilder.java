package com.dortaria.diffusion.flowcontrol;

/**
 * A builder for {@link FlowControl}s parameterised on pressure measured from flow measurements.
 *
 */
public interface FlowControlBuilder {

    /**
     * Add a {@link FlowMeasurement} to the service.
     *
     * @param measurement the {@link FlowMeasurement} to add
     * @return the {@link FlowControlBuilder}
     */
    FlowControlBuilder with(FlowMeasurement measurement);

    /**
     * Builds a {@link FlowControl}.
     *
     * @return the {@link FlowControl}
     */
    FlowControl build();
}
