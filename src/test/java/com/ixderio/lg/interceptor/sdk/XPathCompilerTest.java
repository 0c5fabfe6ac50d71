/*
 * Checks that the compiler from XPathCompilerFactory throws IllegalArgumentException for a path
 * whose first step is text() and for a name with two colons after its prefix.
 */
package com.ixderio.lg.interceptor.sdk;

import java.util.Collections;

import org.junit.Test;

public class XPathCompilerTest {

    @Test(expected = IllegalArgumentException.class)
    public void refusesAStepThatBeginsWithText() throws Exception {
        XPathCompilerFactory.create().compile("f", "text()/a/@b", null);
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesANameWithTwoColons() throws Exception {
        XPathCompilerFactory.create().compile("f", "p::b/text()", Collections.singletonMap("p", "urn:p"));
    }
}
