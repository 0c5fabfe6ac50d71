package com.ixderio.util;

/**
 * Creates ids that are unique across JVMs.
 */
public final class UUID
{
    private UUID() {}

    /**
     * @return a new random id, printable and without whitespace.
     */
    public static String create()
    {
        // A random version 4 UUID of 36 characters: hex digits and four hyphens.
        return java.util.UUID.randomUUID().toString();
    }
}
