package com.ixderio.lg.interceptor.internal;

import com.ixderio.lg.interceptor.internal.config.UplinkCfg;
import com.ixderio.lg.interceptor.sdk.UplinkConfig;
import com.ixderio.sdk.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Uplink that uses binary protocol to send events
 * to agent, and relies on a socket connection with
 * the agent, that is established/maintained all the
 * time. 
 */
public class AsyncBinaryUplinkV1
    extends AsyncBinaryUplinkBase
{
    public boolean meetsAllRequirements()
    {
        if( !super.meetsAllRequirements() ) {
            return false;
        }
        itsUplinkCfg.refresh();
        // The watchdog only sets the alive flag while it holds a connection, so this seeds it from
        // the config file's freshness until the first connect attempt. A new daemon watcher is
        // started on every call that passes the base checks.
        itsAgentIsAlive = AgentAliveWatcher.isUplinkCfgUpToDate();
        (new AgentAliveWatcher()).start();
        return true;
    }

    protected AsyncBinaryUplinkBase.SenderThread newSenderThread( int i )
    {
        return new SenderThreadV1( i );
    }
    
    protected final static class SenderThreadV1
        extends AsyncBinaryUplinkBase.SenderThread
    {
        SenderThreadV1( int i ) {
            super( i );
        }

        void queueInteractionEvent( IAgentEventSource source )
        {
            // The serializer is created per event, so the header bytes and the separate payload it
            // returns belong to this event only.
            BinarySerializer.SinglePayload serializer = new BinarySerializer.SinglePayload(true);

            byte[] bytes = serializer.serialize( source, itsUplinkCfg.getKey() );
            byte[] payload = serializer.getSinglePayload();
            queueEvent( new AgentEventV1( bytes, payload ) );
        }
        
        Event createLogEvent( byte[] bytes )
        {
            return new LogEventV1( bytes );
        }
        
        protected Socket newSocket() throws Exception
        {
            return SocketUplinkBase.newSocket( itsUplinkCfg );
        }

    }

    private static final class AgentEventV1
        extends Event
    {
        private final byte[] itsBytes;
        private final byte[] itsPayload;

        private AgentEventV1( byte[] bytes, byte[] payload ) {
            itsBytes = bytes;
            itsPayload = payload;
        }

        protected int getApproximativeTotalSize()
        {
            // A null payload means the event is just the serialized header, and send writes
            // nothing more.
            if( itsPayload==null ) {
                return itsBytes.length;
            } else {
                return itsBytes.length + itsPayload.length;
            }
        }

        protected void send( DataOutputStream dos ) throws Exception
        {
            dos.write( itsBytes );
            if( itsPayload!=null ) {
                dos.write( itsPayload );
            }
        }

    }

    private static final class LogEventV1
        extends Event
    {
        private final byte[] itsBytes;

        private LogEventV1( byte[] bytes ) {
            itsBytes = bytes;
        }

        protected int getApproximativeTotalSize()
        {
            return itsBytes.length;
        }

        protected void send( DataOutputStream dos ) throws Exception
        {
            dos.write( itsBytes );
        }

    }


    /**
     * This thread is used to track the agent on the network, and is the key
     * to making sure that events are sent as long as the agent is present
     * on the network.
     */
    private final static class AgentAliveWatcher
        extends Thread
    {
        AgentAliveWatcher()
        {
            super( "Agent Watchdog" );
            setDaemon( true );
        }

        public void run()
        {
            // Notifications are only inspected for their last byte, so a small reusable buffer is
            // enough. One buffer is shared across reconnects.
            byte[] buffer = new byte[16];
			while( true ) {
				try {
                    if( isUplinkCfgUpToDate() ) {
                        try {
                            if( connectAndListen( buffer ) ) {
                                // Once connected, reconnect every 50 ms for as long as the agent
                                // keeps the config file fresh. The long TEST_UPLINK_CFG_FREQUENCY
                                // wait applies only after the agent drops or the file goes stale.
                                do {
                                    // Sleep for 50 ms.
                                    Thread.sleep( 50 );
                                } while( isUplinkCfgUpToDate() && connectAndListen( buffer ) );
                            }
                        } finally {
                            // Runs even when connectAndListen throws, so the alive flag never
                            // stays true after the watcher leaves the connection loop.
                            itsAgentIsAlive = false;
                        }
                    } else {
                        itsAgentIsAlive = false;
                    }

					// Sleep for a predetermined time, so that we can check
                    // again whether the config file has been touch recently.
					Thread.sleep( TEST_UPLINK_CFG_FREQUENCY );
				} catch( Throwable t ) {
                    Log.WARNING.log( t );
                }
			}
        }

        /**
         * Connects to the agent and listens to what the
         * agent is telling us.
         * Returns true if we connected to the agent and
         * false otherwise.
         */
        private boolean connectAndListen( byte[] buffer )
        {
            // Returns true whenever a socket was created, even if the handshake or the listening
            // failed afterwards. Only a failed connect yields false.
            Socket socket = null;
            try {
                UplinkCfg cfg = itsUplinkCfg;
                cfg.refresh();
                socket = SocketUplinkBase.newSocket( cfg );
                // Set flag meaning we're alive on the network.
                itsAgentIsAlive = true;
                if( debugOn() ) {
                    Log.INFO.log( "Found agent listening for events at " + socket.getInetAddress() + " on port " + socket.getPort() );
                }
                OutputStream os = socket.getOutputStream();

                // Send the V1 handshake bytes to the agent.
                os.write( V1_STRING );
                os.flush();

                InputStream is = socket.getInputStream();
                listenAgentNotifications( is, buffer );
            } catch( Throwable t ) {
            }
            if( socket==null ) {
                return false;
            }
            if( debugOn() ) {
                Log.INFO.log( "Agent at " + socket.getInetAddress() + " on port " + socket.getPort() + " seems to be gone." );
            }
            try {
                socket.close();
            } catch( Throwable t ) {
            }
            return true;
        }
        
        /**
         * Listen to what the agent is telling us. If the
         * communication is broken between us and the agent,
         * then bail.
         */
        private static void listenAgentNotifications( InputStream is, byte[] array ) throws IOException
        {
            // Blocks until the agent sends data or closes the stream. A return of -1 means end of
            // stream and ends the loop.
            int numRead = is.read( array );
            while( numRead>=0 ) {
                // Zero bytes carries no notification, so the read is retried without touching
                // array[numRead-1], which would be array[-1].
                if( numRead==0 ) {
                    numRead = is.read( array );
                    continue;
                }

                // If last byte is 0xFE, the agent will be closing
                // the connection, so no config refresh is done.
                // Any other notification asks us to refresh our config.
                if( IAgentEventConstants.kClosedConnectionByte == array[numRead-1] ) {
                    if( debugOn() ) {
						Log.DEBUG.log( "Received " + numRead + " bytes from agent " +
									   "but last byte claims that the agent will be closing " +
									   "the connection, so no config refresh being done." );
					}
                    break;
                } else {
                    if( debugOn() ) {
						Log.DEBUG.log( "Received " + numRead + " bytes from agent " +
									   "asking to refresh our config." );
					}
                    itsUplinkCfg.refresh();
                }
                numRead = is.read( array );
            }
        }

        /**
         * Determines whether the Agent touched the uplink config
         * file recently or not.  If it didn't, then agent might not be
         * started.
         */
        private static boolean isUplinkCfgUpToDate()
        {
            File f = UplinkConfig.getConfigFile();
            if( !f.exists() ) {
                return false;
            }
            long modifiedDate = f.lastModified();
            long currDate = System.currentTimeMillis();
            long diff = currDate - modifiedDate;
            // The absolute value also accepts a modification time in the future. For example, a
            // file stamped 2 s ahead gives diff = 2000 and still counts as fresh.
            diff = Math.abs( diff ); // In case system clock moved.
            // Fresh means touched less than AGENT_TOUCH_INTERVAL ago. A file exactly that old is
            // treated as stale.
            return diff < UplinkConfig.AGENT_TOUCH_INTERVAL;
        }

        // Handshake bytes sent to the agent after connecting.
        private final static byte[] V1_STRING =
        new byte[] { (byte) 'A', (byte) 'c', (byte) 't',
                     (byte) 'i', (byte) 'o', (byte) 'n',
                     (byte) 'a', (byte) 'l', (byte) '-',
                     (byte) 'v', (byte) '1', (byte) 0x0,
                     (byte) 1, (byte) 2, (byte) 3 };
    }

}
