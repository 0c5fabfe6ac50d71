/*
 * Writes each message as a single println to one PrintStream, prefixed by a level label. Outside
 * console mode, the prefix also carries a timestamp and, optionally, the current thread. create()
 * picks the destination from system properties: console mode on System.err, a rolling file set
 * through RolloverOutputStream, or plain System.err. The threshold starts at 0 and is set
 * afterward through setLogLevel; canLog passes every level up to it.
 */
package com.ixderio.sdk;

import java.io.File;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

class PrintStreamLogger implements ILogger {
    
    /**
     * Both arrays are indexed by level number, 1 to 4, and slot 0 is null. log must therefore
     * receive 1 to 4; a higher value throws ArrayIndexOutOfBoundsException.
     */
    private static final String[] NAMES = new String[] { null, "   ERROR ", " WARNING ", "    INFO ", "   DEBUG " } ;
    private static final String[] CONSOLE_NAMES = new String[] { null, "[ERROR] ", "[WARNING] ", "[INFO] ", "[DEBUG] " } ;
    

    private final PrintStream itsPrintStream;
    private final boolean itMustOutputThread;
    private final boolean itNeedsIxderioPrefix;
    private final boolean itIsConsoleLogging;
    /**
     * Until setLogLevel is called this stays 0, so canLog rejects every level from 1 up.
     */
    private int itsLogLevel;
    private static final SimpleDateFormat itsDateFormatter;
    
    static {
        SimpleDateFormat sdf = null;
        try {
            // The Z pattern adds the zone offset. The format call below probes whether it works,
            // and if anything throws, the pattern without a zone is used instead.
            sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSSZ" );
            /*
             * Check that the time zone pattern works on this runtime
             */
            sdf.format( new Date() );
        } catch (Throwable t) {
            sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS" );
        }
        itsDateFormatter = sdf;
    }

    private PrintStreamLogger( PrintStream ps, boolean aIsConsoleLogging, boolean needsPrefix ) {
        itsPrintStream = ps;
        boolean mustOutputThread = false;
        try {
            // The property is read once per instance. If reading it fails, the thread name stays
            // off and the trace is printed.
            mustOutputThread = Boolean.getBoolean( "com.ixderio.log.outputThread" );
        } catch (Throwable t) {
            t.printStackTrace();
        }
        itMustOutputThread = mustOutputThread;
        itIsConsoleLogging = aIsConsoleLogging;
        itNeedsIxderioPrefix = needsPrefix;
    }
    
    /**
     * Set the logging level.
     */
    public void setLogLevel( int lvl ) {
        itsLogLevel = lvl;
    }
    
    /**
     * Determine if the specified log level is at a level to be logged/printed.
     */
    public boolean canLog( int lvl ) {
        // For example, a threshold of 3 (INFO) passes 1, 2 and 3 and rejects 4.
        return lvl <= itsLogLevel;
    }
    
    /**
     * Print a message to the logging device.
     */
    public void log( int lvl, String msg ) {
        // The prefix and the message go out in one println, so each call produces one line plus
        // whatever line breaks the message holds.
        itsPrintStream.println( prolog( lvl ) + msg );
    }
    
    private String prolog( int lvl ) {
        if ( itIsConsoleLogging ) {
            // Console mode prints only the bracketed label, such as "[INFO] ", with no timestamp,
            // prefix or thread.
            return CONSOLE_NAMES[ lvl ];
        }
        else {
            final StringBuffer sb = new StringBuffer(128);
            synchronized (sb) {
                if ( itNeedsIxderioPrefix )
                    sb.append("(ixderio) ");
                // The prefix reads "(ixderio) " when needed, then the timestamp, then a padded
                // label such as "    INFO ". When enabled, the thread's toString and a space
                // follow.
                sb.append( now() )
                    .append( NAMES[lvl] );
                if ( itMustOutputThread )
                    sb.append( Thread.currentThread() )
                        .append(' ');
                return sb.toString();
            }
        }
    }


    private static String now() {
        // SimpleDateFormat keeps mutable state and is not thread-safe, so the shared instance is
        // locked for each format call.
        synchronized (itsDateFormatter) {
            return itsDateFormatter.format( new Date() );
        }
    }
    
    static PrintStreamLogger create() {
        final PrintStream err = System.err;
        try {
            /*
             * When this property is set, we don't use files, rather, we just
             * go to console.
             */
            boolean isConsole = Boolean.getBoolean( "com.ixderio.log.console" );
            // The console property wins over the file property. If reading it throws, the error is
            // swallowed and file selection proceeds.
            if ( isConsole )
                return new PrintStreamLogger( err, true, false );
        }
        catch (Throwable t) {
        }
        PrintStream logStream = err;
        boolean needsIxderioPrefix = true;
        try {
            String logFile = System.getProperty( "com.ixderio.log.file" );
            try {
                if ( logFile == null )
                    err.println( "Ixderio logging to System.err." );
                else {
                    logFile = logFile.trim();
                    File f;
                    // A blank or whitespace-only property value creates a temp file in the default
                    // temp directory. Its name then feeds the error message if a later step fails.
                    if ( logFile.length() == 0 ) {
                        f = File.createTempFile( "ixderio-instrument", ".log.txt" );
                        logFile = f.toString();
                    }
                    else
                        f = new File( logFile );
                    
                    File dir = f.getParentFile();
                    if ( dir != null
                         && ! dir.exists() )
                        // if this fails, it will simply fail to create the output stream
                        dir.mkdirs();
                    
                    // Output to a file drops the "(ixderio) " prefix, which is kept only when
                    // writing to System.err.
                    logStream = RolloverOutputStream.createPrintStream( err, f );
                    needsIxderioPrefix = false;
                }
            }
            catch (Throwable x) {
                // On any failure, logStream is still System.err and the prefix stays on. Locking
                // err keeps the notice and its trace together.
                synchronized (err) {
                    err.println(
                        "Ixderio unable to create the log file \"" + logFile + "\". Defaulting to System.err." );
                    x.printStackTrace( err );
                }
            }
        }
        catch (Throwable t1) {
            t1.printStackTrace( err );
        }
        
        return new PrintStreamLogger( logStream, false, needsIxderioPrefix );
    }
    
    
    
}
