package com.ixderio;

import static org.junit.Assert.*;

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
}
