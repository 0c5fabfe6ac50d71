/*
 * Runs at JVM exit to stop the given uplink from accepting events and to flush its buffered event
 * data to the agent.
 */
package com.ixderio.lg.interceptor.internal;

import com.ixderio.sdk.Log;

/** If GRACE_SHUTDOWN is set, registered with JVM so can flush data. */
class ShutdownHook extends Thread
{
  private final XMLUplink uplink;

  ShutdownHook(final XMLUplink uplink) { this.uplink = uplink; }

  @Override
  public void run()
  {
    uplink.itIsShuttingDown = true;
    if ( Settings.isUplinkConfigDebugOn() ) {
      Log.DEBUG.log("Shutdown hook: sending agent event buffer data.");
    }

    // Cleared before sendAll so bufferData rejects new data and the pending buffer can drain.
    uplink.itMustContinue = false;
    uplink.sendAll();
    
    if ( Settings.isUplinkConfigDebugOn() ) {
      Log.DEBUG.log("Shutdown hook: sending agent event buffer data completed.");
    }
  }
}
