/*
 * Shutdown hook that sets the uplink's shutdown flags and flushes each queue still holding data,
 * logging a failure and moving on to the next queue.
 */
package com.ixderio.lg.interceptor.sdk;

import com.ixderio.lg.interceptor.internal.Settings;
import com.ixderio.sdk.Log;

class SocketUplinkShutdownHook extends Thread
{
    private final SocketUplink uplink;

    SocketUplinkShutdownHook(SocketUplink theUplink)
    {
        uplink = theUplink;
    }


    public void run()
    {
        if (Settings.isUplinkConfigDebugOn())
            Log.DEBUG.log("Flushing agent event queues.");
        // Set before flushing so events arriving meanwhile are sent directly rather than buffered,
        // and the flushing loop stops.
        uplink.itIsShuttingDown = true;
        uplink.itMustContinue = false;
        
        for (int i = 0; i < SocketUplink.QUEUES; i++)
	        try {
	            SocketUplink.SocketQueue eq = uplink.itsQueues[i];
	            if (eq.itsPos != 0)
	                uplink.flush(eq);
	        } catch (Throwable e) {
	        	Log.WARNING.log(e);
	        }

        if (Settings.isUplinkConfigDebugOn())
            Log.DEBUG.log("Flushing agent event queues completed.");
    }

}
