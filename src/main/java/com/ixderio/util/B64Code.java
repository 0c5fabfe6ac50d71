package com.ixderio.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Standard Base64 encoding, with no line breaks.
 */
public final class B64Code
{
    private B64Code() {}

    /**
     * @return the Base64 characters of the given bytes.
     */
    public static char[] encode(byte[] theBytes)
    {
        // The basic encoder pads with '=' and never breaks lines, so 3 bytes become 4 characters
        // and 4 bytes become 8.
        return Base64.getEncoder().encodeToString(theBytes).toCharArray();
    }

    /**
     * @return the Base64 text of the UTF-8 bytes of the given string.
     */
    public static String encode(String theText)
    {
        // Always UTF-8, so the result does not depend on the platform charset.
        return Base64.getEncoder().encodeToString(theText.getBytes(StandardCharsets.UTF_8));
    }
}
