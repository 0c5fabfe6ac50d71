/*
 * Frequency-based clock that reads the JVM's internal high-resolution performance counter and its
 * frequency, with counts scaled to microseconds.
 */
package com.ixderio;

import jdk.internal.perf.Perf;

final class Clock142 extends ClockFrequencyBased {

    protected Clock142() {
        init(1000000);
    }

    protected long _getFrequency() {
        return itsPerf.highResFrequency();
    }

    protected long _getCounter() {
        return itsPerf.highResCounter();
    }

    private Perf itsPerf = Perf.getPerf();
}
