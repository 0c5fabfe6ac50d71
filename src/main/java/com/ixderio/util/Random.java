package com.ixderio.util;

import com.ixderio.Clock;

/**
 * A generator for <CODE>java.util.Random</CODE> objects.
 * <p>
 * This class generates a pseudo-random numbers and these objects should not
 * be used for cryptography, credentials, or other security related tasks.
 * </p>
 */
public class Random
{

    /**
     * One instance is shared by the whole process, seeded once when the class loads.
     */
    private final static java.util.Random PSEUDO = new SynchronizedRandom();

    /**
     * Returns an instance of <CODE>java.util.Random</CODE>
     * that is shared by all objects.
     * @return java.util.Random object
     */
    public static java.util.Random instance()
    {
        return  PSEUDO;
    }

    /**
     * A <CODE>java.util.Random</CODE> seeded from the clock counter whose
     * <CODE>next()</CODE> method is synchronized so that a single shared
     * instance can be used by all threads.
     */
    private static class SynchronizedRandom extends java.util.Random
    {
        private SynchronizedRandom()
        {
            // seed from the clock counter
            super(Clock.getCounter());
        }

        /**
         * Synchronizing next() serializes every derived method such as nextInt, since they all
         * draw through it.
         */
        protected  synchronized int next(int aBits)
        {
            return  super.next(aBits);
        }
    }
}
