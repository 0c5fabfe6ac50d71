/*
 * Two shared constants name the fallback actions; Entry compares them by reference, and
 * CAPTURE_PAYLOAD makes an entry need the message.
 */
package com.ixderio.lg.interceptor.internal.config;

/**
 * Message field assignment fallback action.
 */
class Fallback {

    public static final Fallback NONE            = new Fallback("NONE");
    public static final Fallback CAPTURE_PAYLOAD = new Fallback("CAPTURE_PAYLOAD");

    /*
     * Implementation 
     */

    public String toString() {
        return itsName;
    }

    /**
     * Private, so no other instances exist.
     */
    private Fallback(String name) {
        itsName = name;
    }

    private final String itsName;

}
