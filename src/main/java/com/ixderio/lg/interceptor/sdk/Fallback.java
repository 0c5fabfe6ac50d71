/*
 * Typesafe enumeration of fallback actions; the private constructor leaves NONE and
 * CAPTURE_PAYLOAD as the only instances, so identity comparison is enough to tell them apart.
 */
package com.ixderio.lg.interceptor.sdk;

class Fallback {
    public static final Fallback NONE = new Fallback("NONE");
    public static final Fallback CAPTURE_PAYLOAD = new Fallback("CAPTURE_PAYLOAD");

    private String itsName;

    private Fallback(String name) {
	itsName = name;
    }

    public String toString() {
	return itsName;
    }
}
