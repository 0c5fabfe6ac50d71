package com.ixderio;

final class Clock15 extends ClockFrequencyBased {

    /**
     * Calls nanoTime() once so the class fails to construct where nanoTime() is unavailable, which
     * lets the loader fall through to the next choice.
     */
    protected Clock15() {
        // Fails early if System.nanoTime() is not available.
        System.nanoTime();
        init(1000000);
    }

    protected long _getFrequency() {
        // nanoTime counts in nanoseconds, so the frequency is fixed at 1e9 per second.
        return 1000000000;
    }

    protected long _getCounter() {
        return System.nanoTime();
    }
}
