/*
 * Contract for the component that carries interceptor events onward, plus settings read through
 * GeneralUtil. Those settings are read once, when the interface is initialized, so later changes
 * to the underlying settings do not alter the constants.
 */
package com.ixderio.lg.interceptor.sdk;

import com.ixderio.GeneralUtil;
import com.ixderio.lg.interceptor.internal.IBaseEventSource;

public interface Uplink extends IntSDK2Constants {

    // interceptor sends every 10 sec by default
    public static final int FLUSH_INTERVAL = GeneralUtil
	    ._getInteger("com.ixderio.lg.interceptor.flushInterval", 10000,
		    "ms", "interceptor flush interval");

    // flush uplink queue(s) on shutdown
    public static final boolean GRACE_SHUTDOWN = GeneralUtil._getBoolean(
	    "com.ixderio.lg.interceptor.flushOnShutdown", true, "",
	    "flush uplink queue(s) on shutdown");

    /**
     * Defaults to false; when on, events dropped while the agent is down are output, as the
     * setting's description says.
     */
    public static final boolean DEBUG_DISCARDED_EVENTS = GeneralUtil
	    ._getBoolean("com.ixderio.lg.interceptor.showDiscardedEvents",
		    false, "",
		    "output the agent events that are discarded because agent"
			    + " is down..", false);

    void refreshIfNeeded();

    void notifyAgent(IBaseEventSource eventSrc);

    Object copyUplinkData(IBaseEventSource eventSrc, Object obj);

    void shutdown();
}
