package com.ixderio.lg.interceptor.internal;

import com.ixderio.GeneralUtil;
import com.ixderio.lg.interceptor.sdk.IntSDK2Constants;

public class Settings {

    // The name of System Property to turn on the debugging level - that can have all the Log.DEBUG messages
    // to be dumped on the console directly
	private static boolean itIsDebugMode = Boolean.getBoolean("com.ixderio.lg.interceptor.debug");
    /**
     * Fixed when the class loads; only the general debug flag can be switched at run time.
     */
    private static final boolean DEBUG_UPLINK_CONFIG = (IntSDK2Constants.DUMP_INTERACTIONS
        || GeneralUtil._getBoolean("com.ixderio.lg.uplinkconfig.debug", false, "", "debug uplink config related issues", false));

    public static boolean isDebugOn() {
        return itIsDebugMode;
    }

    /**
     * Setter named like the getter; changes the flag for the whole JVM because it is static.
     */
    public static void isDebugOn(boolean debugOn) {
        itIsDebugMode = debugOn ;
    }

    /**
     * True if either the run-time debug flag or the load-time uplink config flag is set.
     */
    public static boolean isUplinkConfigDebugOn() {
        return (isDebugOn() || DEBUG_UPLINK_CONFIG);
    }
}
