/*
 * Checks that Clock15 turns three hours of nanosecond counts, 10,800,000,000,000, into exactly
 * 10,800,000 milliseconds.
 */
package com.ixderio;

import static org.junit.Assert.*;

import org.junit.Test;

public class ClockFrequencyBasedTest {

    @Test
    public void convertsThreeHoursOfNanoTime() {
        ClockBase clock = new Clock15();
        long threeHours = 3L * 3600 * 1000 * 1000 * 1000; // System.nanoTime counts

        assertEquals(3L * 3600 * 1000, clock._convert(threeHours, Clock.MS));
    }
}
