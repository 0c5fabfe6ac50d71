/*
 * Fallback clock whose counter is System.currentTimeMillis itself, so counter units are
 * milliseconds and conversion multiplies by 1000.
 */
package com.ixderio;

final class ClockDefault extends ClockBase {

    protected ClockDefault() {
    }

    protected long _currentTimeMillis() {
        return System.currentTimeMillis();
    }

    protected long _getCounter() {
        return System.currentTimeMillis();
    }

    protected long _convertToMicro(long theTime) {
        return theTime * 1000;
    }
}
