/*
 * Lazily creates a single IIntCorrelator by reflection from a configurable class name and hands it
 * out. setIntCorrelator swaps the class and rebuilds the instance, and getCurrent builds it on
 * first use.
 */
package com.ixderio.lg.interceptor.sdk;

import com.ixderio.sdk.Log;

/**
 * Holds the current interaction correlator implementation, loaded by class name.
 */
public class IntCorrelator implements IntSDK2Constants {
    protected static String itsIntCorrClass = "com.ixderio.lg.interceptor.sdk.IntCorrelatorImp";
    protected static IIntCorrelator ourBaseImpl;

    /**
     * Builds an instance through the class's no-arg constructor only when none exists yet. On any
     * failure it logs, leaves ourBaseImpl null and returns false, so a later getCurrent tries
     * again.
     */
    static boolean init() {
        boolean result = true;

        if (ourBaseImpl == null) {
            try {
                ourBaseImpl = (IIntCorrelator) Class.forName(itsIntCorrClass).newInstance();
            } catch (Exception e) {
                Log.ERROR.log(new Exception(new StringBuffer("Unable to instantiate correlator class: ")
                        .append(itsIntCorrClass).toString()));

                ourBaseImpl = null; // sanity
                result = false;
            }
        }

        return result;
    }


    public static boolean setIntCorrelator(String className) {
        if (className == null || "".equals(className)) {
            Log.ERROR.log(new Exception(new StringBuffer("INVALID INT CORRELATOR CLASS NAME: ")
                    .append(className).toString()));

            return false;
        } else {
            itsIntCorrClass = className;
            // Cleared first so init() builds from the new name instead of keeping the old
            // instance.
            ourBaseImpl = null;

            return init();
        }
    }


    /**
     * Returns null while instantiation keeps failing; each such call retries init().
     */
    public static IIntCorrelator getCurrent() {
        if (ourBaseImpl == null) {
            init();
        }

        return ourBaseImpl;
    }

}
