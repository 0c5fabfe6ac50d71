/*
 * Checks the age the uplink receives: begin time 120 ms ago plus 80 ms elapsed plus the marked
 * co-time must equal the captured age.
 */
package com.ixderio.lg.interceptor.sdk;

import static org.junit.Assert.*;

import org.junit.Test;

public class InteractionTest {

    @Test
    public void ageIsStartPlusElapsedPlusCoTime() throws Exception {
        CapturingUplink uplink = CapturingUplink.install("");
        ServerInteraction si = ServerInteraction.begin();
        si.setPeerAddr("192.0.2.10");
        si.setSelfAddr("host-a");
        long start = System.currentTimeMillis() - 120;
        si.setBeginTime(start);
        si.setElapsed(80);
        si.markCoTime();
        long expected = start + 80 + si.getCoTime();

        si.complete();
        si.end();

        assertEquals(expected, uplink.age);
    }
}
