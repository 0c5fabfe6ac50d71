package com.ixderio.util;

import java.security.NoSuchAlgorithmException;

/**
 * A generator for <CODE>java.security.SecureRandom</CODE> objects.
 * <p>
 * This class should be used for cryptography, credentials, or other security related tasks.
 * </p>
 */
public class SecureRandom
{
    /**
     * Created once and shared; java.security.SecureRandom is safe for use by several threads.
     */
    private final static java.security.SecureRandom SECURE = createSecureRandom();

    public static java.security.SecureRandom instance()
    {
        return SECURE;
    }

    /**
     * Creates an SHA1PRNG secure random number generator, or a system default
     * secure random number generator if SHA1PRNG is not installed.
     */
    private static java.security.SecureRandom createSecureRandom()
    {
        try {
            // SHA1PRNG is preferred where the provider offers it; otherwise the platform default
            // is used.
            return  java.security.SecureRandom.getInstance("SHA1PRNG");

        } catch (NoSuchAlgorithmException noSHA1PRNG) {
            return new java.security.SecureRandom();
        }
    }
}
