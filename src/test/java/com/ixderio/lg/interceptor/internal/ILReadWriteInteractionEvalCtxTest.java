package com.ixderio.lg.interceptor.internal;

import static org.junit.Assert.*;

import com.ixderio.lg.interceptor.sdk.CapturingUplink;
import com.ixderio.lg.interceptor.sdk.ServerInteraction;

import org.junit.Test;

/**
 * Checks that, while the filter is being evaluated, a value it sets is what it reads back later in
 * the same evaluation.
 */
public class ILReadWriteInteractionEvalCtxTest {

    @Test
    public void urlPathReadsWhatWasSet() throws Exception {
        // The provider filter names the service from the URL path, sets a new path, and names
        // the operation from the path it reads back.
        CapturingUplink uplink = CapturingUplink.install("\n"
                + "0\n"
                + "0\n"
                + "1\n1\n0\nprovider_filter\nPF-1\n1\n0\n0\n"
                + "block\n+3\n"
                + "set l3_name\nget url_path\n"
                + "set url_path\n\"/new\"\n"
                + "set l4_name\nget url_path\n"
                + "0\n");
        ServerInteraction si = ServerInteraction.begin();
        si.setPeerAddr("192.0.2.10");
        si.setSelfAddr("host-a");
        si.setUrl("http://host-a:8080/old");
        si.requestAnalyzed();
        si.end();

        // The operation name is the path read after the set, so it is "/new" and not "/old" from
        // the URL.
        assertEquals("/new", uplink.opName);
    }
}
