package com.ixderio;

import com.ixderio.sdk.Log;

abstract class ClockFrequencyBased extends ClockBase {
    /**
     * itsBaseTime starts at Long.MAX_VALUE so the first call to _currentTimeMillis always takes
     * the reset path and sets the base.
     */
    protected void init(long theFreqUnit) {
        itsBaseTime = Long.MAX_VALUE;
        itsFrequencyUnit = theFreqUnit;

        itsFixedFrequency = _getFrequency();
        itHasFixedFrequency = true;

        // This reads Clock's static state, so the subclass must be created only after Clock has
        // finished its static initialization, which the Loader ensures.
        itHasMillisPrecision = Clock.hasMillisPrecision();

        Log.DEBUG.log(
            (new StringBuffer())
                .append("Frequency unit ").append(itsFrequencyUnit)
                .toString()
        );
    }

    /**
     * Otherwise the result is extrapolated from the counter since the last sync with the system
     * clock, giving sub-tick resolution on coarse system clocks.
     */
    protected long _currentTimeMillis() {
        // TODO: can we handle the frequency hopping about when we
        // know the clock has milli-second precision?
        if (itHasMillisPrecision) {
            return System.currentTimeMillis();
        }

        long aResult;
        synchronized (this) {
            long aCounter = _getCounter();
            long aCurTime = System.currentTimeMillis();

            // If the time went backwards (or on the first call), reset.
            if (aCurTime < itsBaseTime) {
                // Every reset re-anchors the base to the system time and counter, and refreshes
                // the frequency.
                aResult = itsLastReportedTime = itsBaseTime = aCurTime;
                itsBaseCounter = aCounter;
                itsFrequency =  _getFrequency();
                return aResult;
            }

            // did the counter go backwards?
            if (aCounter < itsBaseCounter) {
                aResult = itsLastReportedTime = itsBaseTime = aCurTime;
                itsBaseCounter = aCounter;
                itsFrequency =  _getFrequency();
                return aResult;
            }

            // if more than IDLE_TIMEOUT has passed, reset the clock
            if ((aCurTime - itsLastReportedTime) > IDLE_TIMEOUT) {
                aResult = itsLastReportedTime = itsBaseTime = aCurTime;
                itsBaseCounter = aCounter;
                itsFrequency =  _getFrequency();
                return aResult;
            }

            //
            // Check whether we should update the frequency (the number
            // of increments per second). The next call gets the benefit
            // of the updated frequency.
            //

            boolean aDoFreq = (aCurTime - itsBaseTime) > GAP_BETWEEN_UPDATES;

            // Convert it from number of counts to millis.
            aResult = _convert(aCounter - itsBaseCounter, Clock.MS);

            // Add the base time to get the current time in millis.
            aResult += itsBaseTime;

            // The frequency might have changed
            if (aDoFreq) {
                long aFreq = _getFrequency();

                itsBaseTime = aResult;
                itsBaseCounter = aCounter;

                boolean aRecalculateFreq;
                if (itHasFixedFrequency) {
                    if (aFreq == itsFixedFrequency) {
                        // This is the drift between the system clock and the extrapolated time
                        // over the last gap.
                        long aDiff = aCurTime - aResult;

                        // absolute value
                        if (aDiff < 0) aDiff = -aDiff;

                        // Too far off: treat it as a clock reset.
                        if (aDiff > 5000) {
                            aRecalculateFreq = false;

                            Log.INFO.log(
                                (new StringBuffer())
                                    .append("Clock was reset from ")
                                    .append(itsBaseTime).append(" to ")
                                    .append(aCurTime).append(" (diff of ")
                                    .append(itsBaseTime - aCurTime).append(").")
                                    .toString()
                            );
                            itsBaseTime = aCurTime;
                        }
                        else {
                            // Drift of 20 ms or less is treated as jitter, so the native frequency
                            // is kept.
                            aRecalculateFreq = aDiff > 20;
                        }
                    }
                    else {
                        // Once the native frequency changes, fixed-frequency mode stays off for
                        // the life of this instance.
                        itHasFixedFrequency = false;
                        aRecalculateFreq = true;
                    }
                }
                else {
                    aRecalculateFreq = (aCurTime != aResult);
                }

                if (aRecalculateFreq) {
                    // Scale the frequency by the drift over the update gap.
                    double aBaseFreq = aFreq;
                    double aSystemTime = aCurTime;
                    double anOurTime = aResult;
                    double aNewFreq;

                    if (aCurTime > aResult)
                        aNewFreq = aBaseFreq / ((aSystemTime - anOurTime + GAP_BETWEEN_UPDATES_DOUBLE) / GAP_BETWEEN_UPDATES_DOUBLE);
                    else
                        aNewFreq = aBaseFreq * ((anOurTime - aSystemTime + GAP_BETWEEN_UPDATES_DOUBLE) / GAP_BETWEEN_UPDATES_DOUBLE);

                    if (DEBUG_MODE && (itsFrequency != aNewFreq)) {
                        Log.DEBUG.log(
                            (new StringBuffer())
                                .append("Switching from ").append(itsFrequency)
                                .append(" to ").append(aNewFreq)
                                .toString()
                        );
                    }

                    itsFrequency = (long) aNewFreq;
                }
                else {
                    if (DEBUG_MODE && (itsFrequency != aFreq)) {
                        Log.DEBUG.log(
                            (new StringBuffer())
                                .append("Switching from ").append(itsFrequency)
                                .append(" to ").append(aFreq)
                                .toString()
                        );
                    }
                    itsFrequency = aFreq;
                }
            }

            // Recorded so the idle timeout measures from the last value handed out.
            itsLastReportedTime = aResult;
            return aResult;
        }
    }

    protected long _convertToMicro(long theTime) {
        // Guards against division by zero when a conversion is requested before any call to
        // _currentTimeMillis has set the frequency.
        if (itsFrequency == 0) { // first call or paranoid calls
            itsFrequency = _getFrequency();
        }

        // Whole periods and the remainder are scaled apart, so the product cannot overflow.
        return theTime / itsFrequency * itsFrequencyUnit
            + theTime % itsFrequency * itsFrequencyUnit / itsFrequency;
    }

    // implemented by subclass
    protected abstract long _getFrequency();

    // units
    private long itsFrequencyUnit;
    // the time in milli seconds at itsBaseCounter
    private long itsBaseTime;
    // the counter value when itsBaseTime was computed
    private long itsBaseCounter;
    // the last reported time in milli seconds (for idle timeout calculation)
    private long itsLastReportedTime;
    // the frequency in use
    private long itsFrequency;
    // set to the initial frequency and confirmed on each synch
    private long itsFixedFrequency;
    // set to false in cases like a frequency hop
    private boolean itHasFixedFrequency;

    private boolean itHasMillisPrecision;

    private static final boolean DEBUG_MODE
        = Boolean.getBoolean("com.ixderio.Clock.debug");

    // Number of milli seconds that when elapsed, you contact the native clock.
    private static final long GAP_BETWEEN_UPDATES;
    /**
     * Clamped to at least 50 ms; the idle timeout defaults to the gap plus 1000 ms and is raised
     * to that value if configured below the gap.
     */
    private static final double GAP_BETWEEN_UPDATES_DOUBLE;
    static {
        long theGap = Long.getLong(ClockFrequencyBased.class.getName() +
                                   ".gapBetweenUpdates", 2 * 1000);
        if (theGap < 50) {
            theGap = 50;
        }

        // idle time in milli seconds after which the clock is reset
        long idleTimeout = Long.getLong(ClockFrequencyBased.class.getName() +
                                        ".idleTimeout", theGap + 1000);
        if (idleTimeout < theGap) {
            idleTimeout = theGap + 1000;
        }

        IDLE_TIMEOUT = idleTimeout;
        GAP_BETWEEN_UPDATES = theGap;
        GAP_BETWEEN_UPDATES_DOUBLE = (double) theGap;
    }

    private static final long IDLE_TIMEOUT;
}
