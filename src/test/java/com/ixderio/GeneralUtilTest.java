package com.ixderio;

import static org.junit.Assert.*;

import com.ixderio.lg.interceptor.internal.SdkUtil;

import org.junit.Test;

public class GeneralUtilTest {

    @Test
    public void uriWithPortAndNoPathHasTheRootPath() {
        // java.net.URI refuses the braces, so the local parser reads this one.
        assertEquals("/", GeneralUtil.uriPath("http://{host}:8080"));
    }

    @Test
    public void urlWithAnEmptyAuthorityHasNoHost() {
        assertNull(GeneralUtil.getHostFromURL("file:///tmp/orders.xml"));
    }

    /**
     * If PATH is unset, both sides are null and the test still passes.
     */
    @Test
    public void envLookupGivesTheVariablesValue() {
        // The bootstrap config reads IXDERIO_BOOTSTRAP_URL and IXDERIO_BOOTSTRAP_FILE this way.
        assertEquals(System.getenv("PATH"), SdkUtil.getEnv("PATH"));
    }
}
