/*
 * Checks Clock's elapsed readings against a real sleep, and the unit and one-decimal format chosen
 * when a duration is written as text.
 */
package com.ixderio;

import static org.junit.Assert.*;

import org.junit.Test;

public class ClockTest {

    @Test
    public void elapsedTimeBetweenTwoReadings() throws Exception {
        long start = Clock.getCounter();
        Thread.sleep(50);
        long ms = Clock.elapsed(start, Clock.MS);
        // The 5000 ms ceiling allows for a slow machine but still catches a reading in a wrong
        // unit, which would be at least 50,000 for a 50 ms sleep.
        assertTrue("elapsed " + ms, ms >= 50 && ms < 5000);
        assertEquals(ms / 1000, Clock.elapsed(start, Clock.SEC));
    }

    @Test
    public void formatsInTheMostSuitableUnit() {
        // 12,345 µs is 12.345 ms and prints as 12.3ms; 75,000,000 µs is 1.25 minutes and prints as
        // 1.2min; 90 minutes prints as 1.5hrs.
        assertEquals("12.3ms", Clock.toStringFromMicro(12345));
        assertEquals("1.2min", Clock.toStringFromMicro(75L * 1000 * 1000));
        assertEquals("1.5hrs", Clock.toStringFromMicro(90L * 60 * 1000 * 1000));
        assertEquals("1.5sec", Clock.millisToString(1500));
    }
}
