/*
 * Polls an analyzer over HTTP on a daemon thread and publishes boolean stabilizer values in a
 * shared map that getStabilizerValue reads. The thread is built during class initialization, and
 * createAndStart runs one download synchronously before starting the loop. Each download posts a
 * magic-prefixed request carrying the authentication key and the last update time. It then parses
 * the reply's partitions and swaps in a new map. Static flags keep the "down" and "no URL"
 * messages from repeating.
 */
package com.ixderio.lg.interceptor.sdk.impl;

import com.ixderio.lg.interceptor.internal.Settings;
import com.ixderio.lg.interceptor.sdk.IAnalyzer;
import com.ixderio.lg.interceptor.sdk.IntSDK2Constants;
import com.ixderio.lg.interceptor.sdk.UplinkConfig;
import com.ixderio.sdk.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class RemoteAnalyzer
         implements IAnalyzer, IntSDK2Constants, RemoteAnalyzerConstants
{
    public Object getStabilizerValue( String id )		throws Exception
    {
        // The volatile field is read once, so the null check and the lookup use the same map even
        // if the poller swaps it meanwhile.
        Map m = itsStabilizerCache;
        if( m == null ) return null;
        return m.get( id );
    }

    /**
     * Creating this thread performs a network download, so the first use of RemoteAnalyzer can
     * block on it.
     */
    private static GetStabilizerThread itsCallbackThread = GetStabilizerThread.createAndStart();
    /**
     * This is volatile because the polling thread replaces the whole map and reader threads must
     * see the new reference.
     */
    private static volatile Map         itsStabilizerCache;

    static class GetStabilizerThread
            extends Thread
    {
        private GetStabilizerThread()                
        {
            super( "Analyzer Callback" );
            setDaemon( true );
        }
        
        public static GetStabilizerThread createAndStart()
        {
            GetStabilizerThread result = new GetStabilizerThread();

            if( UplinkConfig.getCurrent().getAlive() )
            {
                try
                {
                    if( result.downloadStabilizer() )    itsAnalyzerIsDown = false;
                }
                catch( Throwable e )
                {
                    // A ConnectException is logged only on the change to "down", and a successful
                    // download clears the flag. Other errors are logged every time.
                    if( e instanceof ConnectException )
                    {
                        if( !itsAnalyzerIsDown )
                        {
                            itsAnalyzerIsDown = true;
                            if( Settings.isDebugOn() ) Log.DEBUG.log( "Analyzer seems to be down.", e );
                        }
                    }
                    else  Log.WARNING.log( e );

                }
            }

            result.start();

            return result;
        }

        public void run()
        {
            while( true )
            {
                if( UplinkConfig.getCurrent().getAlive() )
                {
                    try
                    {
                        // After a true result it polls again with no pause. Only a missing URL
                        // causes the 30-second wait.
                        if( downloadStabilizer() )  itsAnalyzerIsDown = false;
                        else                        Thread.sleep( 30000 );
                    }
                    catch( Throwable e )
                    {
                        if( e instanceof ConnectException )
                        {
                            if( !itsAnalyzerIsDown )
                            {
                                itsAnalyzerIsDown = true;
                                Log.DEBUG.log( "*** Analyzer seems to be down.", e.getMessage() );
                            }
                        }
                        else  Log.WARNING.log( e );

                        // The one-second pause after a failure keeps repeated errors from spinning
                        // the loop.
                        try                 { Thread.sleep( 1000 );  }
                        catch( Throwable e1 ) { }
                    }
                }
                else
                {
                    // While the uplink is not alive, the loop rechecks every five seconds.
                    try                 { Thread.sleep( 5000 );  }
                    catch( Throwable e1 ) { }
                }
            }
        }

        public boolean downloadStabilizer() throws Exception
        {
            String footprintUrl = UplinkConfig.getCurrent().getAnalyzerURL();
            if( footprintUrl == null || footprintUrl.length() == 0 )
            {
                // The warning appears once until a URL is configured again, which resets the flag
                // below.
                if( !itHasPrintedNoUrlMessage )
                {
                    if( Settings.isDebugOn() )   Log.WARNING.log( "No URL specified to communicate with the analyzer." );
                    itHasPrintedNoUrlMessage = true;
                }

                return false;
            }

            itHasPrintedNoUrlMessage = false;

            URL url = new URL( footprintUrl + "/interceptor/communication" );
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            connection.setDoOutput( true );
            OutputStream os = connection.getOutputStream();

            // Each payload is built in partition first, so its size can be written ahead of it as
            // type, length, payload.
            DataOutput request = new DataOutput( os );
            DataOutput partition = new DataOutput();

            // Header: magic and partition count, then each partition as type, length, payload
            request.writeInt( MAGIC );
            // This count must match the two partitions written below.
            request.writeInt( 2 );

            // The key is sent as its decimal string, for example 42 as "42".
            partition.writeUTF( Integer.toString( UplinkConfig.getCurrent().getKey() ) );
            request.writeShort( I2A_AUTHENTICATION );
            request.writeInt( partition.size() );
            partition.writeTo( os );
            partition.reset();

            // This is zero on the first poll and after a bad magic, which asks for values
            // regardless of age.
            partition.writeLong( itsLastUpdate );
            request.writeShort( I2A_WAIT_FOR_STABILIZER );
            request.writeInt( partition.size() );
            partition.writeTo( os );
            partition.reset();

            // Reading the response code completes the request before the reply is examined.
            int response = connection.getResponseCode();

            if( response == HttpURLConnection.HTTP_OK )
            {
                InputStream is = connection.getInputStream();
                try
                {
                    DataInput in = new DataInput( is );
                    int magic = in.readInt();

                    // A bad magic clears the timestamp and still returns true, so the loop retries
                    // at once with a full request.
                    if( MAGIC != magic )
                    {
                        if( Settings.isDebugOn() ) Log.WARNING.log( "Received bad magic. Connection seems corrupted." );
                        itsLastUpdate = 0;
                        return true;
                    }
                    else
                    {
                        int numPartitions = in.readInt();
                        Map stabilizerCache = null;
                        // This keeps the largest update date among the value partitions; dates 5
                        // then 9 give 9.
                        long lastUpdate = -1;

                        for( int h=0; h<numPartitions; h++ )
                        {
                            short type = in.readShort();
                            // The length is used only to skip unknown types; known types are read
                            // field by field.
                            int length = in.readInt();

                            switch( type )
                            {
                                case A2I_BOOLEAN_STABILIZER_VALUE:
                                {
                                    long updateDate = in.readLong();
                                    if( lastUpdate < updateDate )  lastUpdate = updateDate;
                                    String attribute = in.readUTF();
                                    byte value = in.readByte();

                                    if( stabilizerCache == null )  stabilizerCache = new HashMap();
                                    // Bytes other than 0 or 1 leave the attribute out of the map.
                                    switch( value )
                                    {
                                        case 0  : stabilizerCache.put( attribute, Boolean.FALSE );   break;
                                        case 1  : stabilizerCache.put( attribute, Boolean.TRUE );    break;
                                    }

                                    break;
                                }
                                default :           in.skipBytes( length );
                            }
                        }

                        // A reply with no value partitions keeps the old map and timestamp.
                        // Otherwise the new map replaces the old one, dropping attributes the
                        // reply omitted.
                        if( stabilizerCache != null )
                        {
                            itsStabilizerCache = stabilizerCache;
                            itsLastUpdate = lastUpdate;
                        }
                    }
                }
                finally
                {
                    // Closing the reply, read to its end or not, frees its connection for the next poll.
                    is.close();
                }
            }

            else
            {
                if( Settings.isDebugOn() ) Log.DEBUG.log( "HTTP status " + response + " for " + url );
                // A non-OK status waits five seconds but still returns true, so run() counts it as
                // contact.
                connection.disconnect();
                sleep( 5000 );
            }

            // This fires while the down flag is still set, just before run() clears it after this
            // true return.
            if( itsAnalyzerIsDown && Settings.isDebugOn() ) Log.DEBUG.log( "*** Analyzer was contacted." );
            return true;
        }

        /**
         * The time sent with the next request and advanced only from a reply's value partitions.
         */
        private long itsLastUpdate;
    }

    private static boolean itHasPrintedNoUrlMessage;
    private static boolean itsAnalyzerIsDown;
}
