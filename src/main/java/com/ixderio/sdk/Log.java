/*
 * Shared Logger instances, one per level from ERROR to DEBUG, plus the platform line separator and
 * a debug flag read from a system property.
 */
package com.ixderio.sdk;

public interface Log
{
    final Logger ERROR   = new Logger( Logger.ERROR );
    final Logger WARNING = new Logger( Logger.WARNING );
    final Logger INFO    = new Logger( Logger.INFO );
    final Logger DEBUG   = new Logger( Logger.DEBUG );
    
    final String NEW_LINE = System.getProperty( "line.separator", "\n" );
    
    final boolean DEBUG_MODE = Boolean.getBoolean("com.ixderio.lg.interceptor.debug");
 
}
