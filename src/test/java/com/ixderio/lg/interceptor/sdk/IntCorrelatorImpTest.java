/*
 * Checks that ending a server interaction begun under a key removes that key, so a later lookup by
 * it finds nothing.
 */
package com.ixderio.lg.interceptor.sdk;

import static org.junit.Assert.*;

import org.junit.Test;

public class IntCorrelatorImpTest {

    @Test
    public void endDropsTheKeyGivenToBegin() throws Exception {
        CapturingUplink.install("");
        ServerInteraction si = ServerInteraction.begin("k");
        si.setPeerAddr("192.0.2.10");
        si.setSelfAddr("host-a");
        si.end();

        assertNull(ServerInteraction.get("k"));
    }
}
