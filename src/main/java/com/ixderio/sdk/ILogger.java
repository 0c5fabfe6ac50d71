package com.ixderio.sdk;

public interface ILogger {
    
    /**
     * Set the logging level.
     */
    void setLogLevel( int lvl );
    
    /**
     * Determine if the specified log level is at a level to be logged/printed.
     */
    boolean canLog( int lvl );
    
    /**
     * Print a message to the logging device.
     */
    void log( int lvl, String msg );
}
