/*
 * Checks that a server interaction's config function can read the ID of the provider filter that
 * matched it. The installed config's function sets the checkpoint "matched" only when that ID
 * equals PF-1, and the checkpoints the uplink captures show whether that comparison held.
 */
package com.ixderio.lg.interceptor.internal;

import static org.junit.Assert.*;

import com.ixderio.lg.interceptor.sdk.CapturingUplink;
import com.ixderio.lg.interceptor.sdk.ServerInteraction;

import org.junit.Test;

public class ILReadOnlyInteractionEvalCtxTest {

    @Test
    public void configFunctionGetsTheMatchedProviderFilterID() throws Exception {
        // Provider filter PF-1 matches every server interaction; the config function sets a
        // checkpoint when "get provider_filter_id" gives PF-1.
        CapturingUplink uplink = CapturingUplink.install("serverConfig=configServer\n\n"
                + "0\n"
                + "1\nfunction_def\nconfigServer\n+0\n+0\n"
                + "if\neq\n+2\nget provider_filter_id\n\"PF-1\"\n"
                + "set interaction config\n+1\n\"matched\"\n"
                + "null\n"
                + "1\n1\n0\nprovider_filter\nPF-1\n1\n0\n0\ntrue\n"
                + "0\n");
        ServerInteraction si = ServerInteraction.begin();
        si.setPeerAddr("192.0.2.10");
        si.setSelfAddr("host-a");
        si.requestAnalyzed();
        si.end();

        // A single "matched" entry shows that the comparison with PF-1 held and that the
        // checkpoint was set once.
        assertArrayEquals(new String[] { "matched" }, uplink.checkpoints);
    }
}
