package com.dortaria.diffusion.flowcontrol;

import com.dortaria.diffusion.logs.i18n.I18nLogger;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * A {@link FlowMeasurement} which wraps a delegate and measures the peak pressure for periods of time and writes a log
 * indicating flow pressure is turned on (either {@link Logger#warn} or {@link Logger#info} is used depending on the
 * threshold) or off (at the level last used).
 *
 */
@ThreadSafe
final class FlowMeasurementLogger implements FlowMeasurement {
    private static final Logger LOG = I18nLogger.getLogger(FlowMeasurementLogger.class);

    private final FlowMeasurement delegate;
    private volatile double peak;

    FlowMeasurementLogger(FlowMeasurement delegate) {
        this.delegate = delegate;
    }

    /**
     * Get the task that logs the measured peak pressure.
     *
     * @return the logging task
     */
    public Runnable logTask() {
        return new Runnable() {
            private volatile Level last = null;

            @Override
            public void run() {
                // Pressure in [0,1] becomes a truncated whole percent, so 0.499 gives 49.
                final int percent = (int) (maxGet() * 100d);

                // Levels are checked in declaration order: 0 is NORMAL, 1 to 50 is INFO, and 51 to
                // 100 is WARN.
                Level level = Level.forPressure(percent);

                // The returned level is kept so NORMAL can log OFF at the level last used. Null
                // means nothing needs an OFF message.
                last = level.log(last, percent);
            }
        };
    }

    @Override
    public double toPressure(PressureCalculator calculator) {
        final double pressure = delegate.toPressure(calculator);
        maxSet(pressure);
        return pressure;
    }

    private double maxGet() {
        // Returns the peak since the previous call and resets it to 0, so each log run covers one
        // period.
        final double peak = this.peak;
        this.peak = 0d;
        return peak;
    }

    private void maxSet(double pressure) {
        // Keeps the highest pressure seen since the last maxGet.
        peak = Math.max(pressure, peak);
    }

    private enum Level {
        NORMAL(0) {
            @Override
            Level log(Level last, int percent) {
                // If previous was from/above info, log OFF
                if(last == WARN && LOG.isWarnEnabled()) {
                    LOG.warn("FLOW_CONTROL_OFF");
                }
                else if(last == INFO && LOG.isInfoEnabled()) {
                    LOG.info("FLOW_CONTROL_OFF");
                }

                // Returning null means OFF is logged once, not on every quiet period.
                return null;
            }
        },
        INFO(50) {
            @Override
            Level log(Level last, int percent) {
                if(LOG.isInfoEnabled()) {
                    LOG.info("FLOW_CONTROL_PRESSURE", percent);
                    return INFO;
                }
                // When INFO is disabled this returns null, so a later NORMAL logs no OFF.
                return null;
            }
        },
        WARN(100) {
            @Override
            Level log(Level last, int percent) {
                if(LOG.isWarnEnabled()) {
                    LOG.warn("FLOW_CONTROL_PRESSURE", percent);
                    return WARN;
                }
                return null;
            }
        };

        private final int threshold;

        Level(int threshold) {
            this.threshold = threshold;
        }

        /**
         * Log against the {@link Level}.
         *
         * @param last level last logged at
         * @param percent percentage pressure
         *
         * @return the new level
         */
        abstract Level log(Level last, int percent);

        /**
         * Returns the {@link Level} threshold for pressure.
         *
         * @param percent percentage pressure
         *
         * @return the {@link Level} threshold for pressure
         */
        static Level forPressure(int percent) {
            for(Level level : values()) {
                if(percent <= level.threshold) {
                    return level;
                }
            }

            // Reached only for percentages above 100.
            return WARN;
        }
    }

    @Override
    public String toString() {
        return delegate.toString();
    }
}
