/*
 * Base for the clock implementations. Subclasses supply the raw counter, wall-clock milliseconds
 * and a counter-to-microsecond conversion, and _elapsed and _convert build on those.
 */
package com.ixderio;

abstract class ClockBase {

    /**
     * returns the current value of the counter, in time units
     */
    protected abstract long _getCounter();

    // returns the current time in milli seconds
    protected abstract long _currentTimeMillis();

    protected long _elapsed(long theCounter) {
        return _getCounter() - theCounter;
    }

    protected abstract long _convertToMicro(long theTime);

    /**
     * Converts to microseconds first, then truncates; e.g., 150,000,000 microseconds in MIN gives
     * 2.
     */
    protected long _convert(long theTime, int theUnit) {
        theTime = _convertToMicro(theTime);
        switch (theUnit) {
            case Clock.MIN:
                return theTime / (1000L * 1000L * 60L);
            case Clock.SEC:
                return theTime / (1000L * 1000L);
            case Clock.MS:
                return theTime / 1000L;
            case Clock.MICRO:
                return theTime;
            default:
                throw new IllegalArgumentException("Unknown type of time unit.");
        }
    }
}
