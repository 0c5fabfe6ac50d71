/*
 * Sends uplink-config-read notifications to a producer proxy, but only when the notification
 * library can be loaded and reports itself enabled. The static flag is set once during class
 * initialization by initialize(), which checks for NotificationProducer and then builds the Stub.
 * Any failure there leaves the flag false, so uplinkConfigRead does nothing.
 */
package com.ixderio.lg.interceptor.sdk.impl;

import com.ixderio.notifications.IInterceptorSdkProducer;
import com.ixderio.notifications.NotificationProducer;
import com.ixderio.sdk.Log;

public class Notifications
{
   public static void uplinkConfigRead( String reason )    { if( !itIsEnabled ) return; itsStub.uplinkConfigRead( reason ); }

   /**
    * Stub is first used only after initialize() has loaded NotificationProducer, so its references
    * to the producer types are reached only when that library exists.
    */
   private static class Stub
   {
       static Stub create() {
           return NotificationProducer.isEnabled() ? new Stub( ) : null;
       }

       Stub() {
           // The producer interface is loaded once and kept in producerClass, so later Stubs reuse
           // it.
           itsProxy = ( IInterceptorSdkProducer) NotificationProducer.create( 
               producerClass       == null ? 
                   producerClass   = loadClass( "com.ixderio.notifications.IInterceptorSdkProducer" ) :
                   producerClass );
       }
       
       void uplinkConfigRead( String reason ) { itsProxy.uplinkConfigRead( reason ); }

       IInterceptorSdkProducer itsProxy;

       /**
        * A missing class becomes NoClassDefFoundError, which initialize() catches as a Throwable,
        * leaving notifications off.
        */
       static Class loadClass( String classname )     {
           try       { return Class.forName( classname ); }
           catch( ClassNotFoundException e )    { throw new NoClassDefFoundError( e.getMessage() ); }
       }

       static Class producerClass;
   }

   private static boolean    initialize() {
       try {
           try       { Class.forName( "com.ixderio.notifications.NotificationProducer" ); }
           catch( ClassNotFoundException e ) { if( System.getProperty( "com.ixderio.notifications" ) != null ) Log.ERROR.log( e );
                                               return false; }

           itsStub = Stub.create();
           return itsStub != null;
       }
       catch( Throwable e ) { return false; }
   }

   private static final boolean   itIsEnabled = initialize();
   /**
    * This field has no initializer, so the Stub that initialize() assigns during the initializer
    * above is not reset afterwards.
    */
   private static Stub itsStub;
}
