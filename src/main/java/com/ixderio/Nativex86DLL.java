/*
 * Loads the native library behind Clockx86 at most once. It tests itIsLoaded outside and again
 * inside a lock on this class's Class object, so concurrent callers wait and then return.
 */
package com.ixderio;

import com.ixderio.sdk.Log;

import java.io.IOException;

public final class Nativex86DLL {

    private final static String DLL_EXT = ".resource";
    private final static String DLL_NAME = "nativex86" + DLL_EXT;

    static Class nativex86DLLClass;

    /**
     * Loads the native x86 library.
     */
    public static void load() throws IOException {
        if (itIsLoaded)
            return;

        // check to make sure that we aren't already loading
        synchronized ((nativex86DLLClass == null)
                      ? nativex86DLLClass = classForName("com.ixderio.Nativex86DLL")
                      : nativex86DLLClass) {
            
            if (itIsLoaded)
                return;

            try {
                // itIsLoaded is set only after loadLibrary returns, so a failed load leaves it
                // false and a later call retries. The Error is logged and rethrown, which makes
                // the Clockx86 constructor fail.
                GeneralUtil.loadLibrary((nativex86DLLClass == null)
                                        ? nativex86DLLClass = classForName("com.ixderio.Nativex86DLL")
                                        : nativex86DLLClass,
                                        DLL_NAME);
                itIsLoaded = true;
            }
            catch (Error thrw) {
                Log.ERROR.log(thrw);
                throw thrw;
            }
        }
    }

    private static boolean itIsLoaded = false;

    /**
     * Turns a missing class into NoClassDefFoundError, so callers need not handle a checked
     * exception.
     */
    static Class classForName(String theClassName) {
        try {
            return Class.forName(theClassName);
        }
        catch (ClassNotFoundException thrw) {
            throw new java.lang.NoClassDefFoundError(thrw.getMessage());
        }
    }
}
