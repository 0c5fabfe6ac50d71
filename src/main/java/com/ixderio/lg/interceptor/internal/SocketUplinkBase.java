package com.ixderio.lg.interceptor.internal;

import com.ixderio.lg.interceptor.internal.config.UplinkCfg;
import com.ixderio.sdk.Log;

import java.net.InetAddress;
import java.net.Socket;

public abstract class SocketUplinkBase {

    /**
     * Resolved once when the class loads; if the lookup fails this stays null and local sockets
     * are built with a null address.
     */
    protected static final InetAddress LOCAL_HOST = getLoopbackAddress();
    /**
     * itsRemoteHost and the cached name are static, so one cached resolution is shared by every
     * uplink config.
     */
    private static       InetAddress itsRemoteHost;
    private static       String      itsCachedRemoteHostName;
    
    /**
     * Chooses remote or loopback target from the config; an uplink type that is neither is
     * rejected with an exception.
     */
    protected static Socket newSocket(UplinkCfg uplinkCfg) throws Exception {
		Socket socket   ;
		int    portNum  = uplinkCfg.getPort();
		InetAddress ipAddress = null;
		
		if (uplinkCfg.isRemoteSocketUplink()) {

			ipAddress = getRemoteAddress(uplinkCfg);
			// A null address from a failed lookup leaves the socket null, which is reported below.
			socket = ipAddress == null ? null : new Socket(ipAddress,  portNum);

        } else if (uplinkCfg.isLocalSocketUplink()) {

            ipAddress = LOCAL_HOST;
            socket = new Socket(ipAddress,  portNum);
			
		} else {
			throw new Exception("*** INVALID UPLINK TYPE FOR SOCKET: LOCAL OBJECT *** ");
		}
		
		// Fires when the remote host name cannot be resolved.
		if (socket == null) throw new Exception("Unable to find an agent to connect to.");
		return socket;
	}

    private static InetAddress getRemoteAddress(UplinkCfg uplinkCfg) {

        String hostName = uplinkCfg.getHost();

        if(hostName != null) {
            try {
                // Only resolves again when the host name changes; the same name reuses the earlier
                // address without a new lookup.
                if(!hostName.equals(itsCachedRemoteHostName)) {
                    // only remember the host name once it has been resolved
                    itsRemoteHost = InetAddress.getByName(hostName);
                    // Set only after a successful lookup, so a failed name is tried again on the
                    // next call.
                    itsCachedRemoteHostName = hostName;
                }
                return itsRemoteHost;
            } catch (Exception exc) {
                Log.WARNING.log("Problem while resolving host \"" + hostName + '"', exc);
            }
        }
        // Reached for a null host name or a failed lookup; the caller receives null.
        return null;
    }

    private static InetAddress getLoopbackAddress() {
        try {
            // A null host name makes InetAddress return a loopback address.
            return InetAddress.getByName(null);
        } catch (Exception exc) {
            Log.ERROR.log(exc);
            return null;
        }
    }
}
