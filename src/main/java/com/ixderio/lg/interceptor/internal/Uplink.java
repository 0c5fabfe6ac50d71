package com.ixderio.lg.interceptor.internal;

import com.ixderio.GeneralUtil;
import com.ixderio.lg.interceptor.internal.config.UplinkCfg;
import com.ixderio.lg.interceptor.sdk.IntSDK2Constants;

public interface Uplink extends IntSDK2Constants {

    // Interval (in ms) to schedule a TimerTask for a SocketUplink to flush its Event Queue periodically
    int FLUSH_INTERVAL = GeneralUtil._getInteger("com.ixderio.lg.interceptor.flushInterval", 10000,
        "ms", "interceptor flush interval");

    // flag to indicate whether the uplinks do a "grace shutdown", that is: send off pending events before closing down
    boolean GRACE_SHUTDOWN = GeneralUtil._getBoolean("com.ixderio.lg.interceptor.flushOnShutdown", true, "",
        "flush uplink queue(s) on shutdown");

    // flag to indicate whether to report the discarded events
    boolean DEBUG_DISCARDED_EVENTS = GeneralUtil._getBoolean ("com.ixderio.lg.interceptor.showDiscardedEvents",
            false, "", "output the agent events that are discarded because agent is down.",false);

    UplinkCfg getConfig() ;

    boolean isAgentAlive() ;

    /**
     * Events are handed over through their common base interface, whatever their concrete type.
     */
    void notifyAgent(IBaseEventSource event) ;

    Object copyUplinkData(Object uplinkData) ;

    void shutdown() ;
}
