/*
 * Each Logger instance carries one fixed level, while the static side picks a single ILogger
 * backend and sets its threshold once when the class initializes. Every log overload asks that
 * backend through canLog before doing any work. It then concatenates its arguments into one
 * string, expanding Throwables into stack traces, and passes the string to the backend with the
 * instance's level. Static initialization runs in textual order: the default level is computed,
 * then the backend is created, then the static block applies that level. setLogLevel changes the
 * one shared threshold, so it affects every instance at once.
 */
package com.ixderio.sdk;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Logger
{
    /*
     * quietest to loudest
     */
    static final int ERROR   = 1; // show only fatal messages
    /**
     * Numbers grow with verbosity. With the PrintStreamLogger backend, a threshold of N passes
     * every level from 1 to N. A threshold of 0 ("none") passes nothing, and DEBUG + 1 ("trace")
     * still passes DEBUG.
     */
    static final int WARNING = 2; // show non fatal messages
    static final int INFO    = 3; // show high level info messages
    static final int DEBUG   = 4; // for developers
    
    /**
     * The default log level is INFO, DEBUG when debugging the interceptor,
     * or the level given by the "com.ixderio.sdk.logLevel" property.
     */
    private static final int itsDefaultLogLevel = computeDefaultLogLevel();
    
    /**
     * The output abstraction.
     */
    private static final ILogger itsLogger = createPlatformLogger();
    
    static {
        // This must come after both field initializers, because it reads itsLogger and
        // itsDefaultLogLevel. Moving it above them would leave itsLogger null here.
        itsLogger.setLogLevel( itsDefaultLogLevel );
    }
    
    
    /**
     * Renders the whole stack trace, as printStackTrace prints it, into a string that ends with a
     * line separator. A null t throws NullPointerException, so callers must pass a non-null
     * Throwable.
     */
    public static String format( Throwable t ) {
        final StringWriter sw = new StringWriter();
        synchronized (sw) {
            final PrintWriter pw = new PrintWriter( sw );
            synchronized (pw) {
                t.printStackTrace( pw );
                pw.flush();
            }
            return sw.toString();
        }
    }
    
    /**
     * Set the log level. Return its numeric value.
     */
    public static int setLogLevel( String strLevel ) {
        // The threshold belongs to the shared backend, so every instance, including Log.ERROR
        // through Log.DEBUG, sees the change. For example, setLogLevel("warning") returns 2, and
        // from then on INFO and DEBUG loggers report canLog() as false.
        final int nLevel = parseLogLevel( strLevel );
        itsLogger.setLogLevel( nLevel );
        return nLevel;
    }
    
    
    private static int parseLogLevel( String strLevel ) {
        int nLevel;
        // A null string falls back to the computed default. computeDefaultLogLevel passes only
        // non-null values, so this branch never reads the field before it is set.
        if ( strLevel == null )
            nLevel = itsDefaultLogLevel;
        else if ( "none".equals( strLevel ) )
            nLevel = 0;
        else if ( "trace".equals( strLevel ) )
            nLevel = DEBUG + 1;
        else if ( "debug".equals( strLevel ) )
            nLevel = DEBUG;
        else if ( "info".equals( strLevel ) )
            nLevel = INFO;
        else if ( "warning".equals( strLevel ) )
            nLevel = WARNING;
        else if ( "error".equals( strLevel ) )
            nLevel = ERROR;
        else {
            // Matching is exact and case-sensitive, so "INFO" lands here. The result is ERROR, the
            // quietest level that still prints. The stack trace goes to System.err and shows who
            // passed the bad value.
            nLevel = ERROR;
            // print the stack trace to report the invalid call
            new Throwable( "Invalid log level \"" + strLevel + "\". Defaulting to \"error\"." )
                .printStackTrace();
        }
        return nLevel;
    }
    
    
    /**
     * The level this instance reports to the backend. It is fixed at construction, and the backend
     * alone decides whether it passes.
     */
    private final int itsLevel;
    
    
    /**
     * Delegates to the backend on every call, so the answer follows the latest setLogLevel.
     */
    public boolean canLog() {
        return itsLogger.canLog( itsLevel );
    }
    
  /**
   * Arguments are joined with no separator, and a null argument appends "null". For example,
   * log("a", null, ex) yields "anull", a newline, then the trace. The canLog check comes first, so
   * filtered messages never call the arguments' toString.
   */
  public void log( Object msg1, Object msg2, Object msg3, Object msg4, Object msg5, Object msg6, Object msg7, Object msg8, Throwable t ) {
    if ( ! canLog() )
      return;
    final StringBuffer sb = new StringBuffer(128);
    synchronized ( sb ) {
      append( sb, msg1 );
      append( sb, msg2 );
      append( sb, msg3 );
      append( sb, msg4 );
      append( sb, msg5 );
      append( sb, msg6 );
      append( sb, msg7 );
      append( sb, msg8 );
      // The newline keeps the trace off the message's last line; format itself starts with the
      // exception's first line.
      sb.append('\n');
      sb.append( format( t ) );
      final String strMsg = sb.toString();
      itsLogger.log( itsLevel, strMsg );
    }
  }
    
  /**
   * This form adds no trailing trace. A Throwable passed in any Object slot is still expanded by
   * append, with a newline before it.
   */
  public void log( Object msg1, Object msg2, Object msg3, Object msg4, Object msg5, Object msg6, Object msg7, Object msg8 ) {
    if ( ! canLog() )
      return;
    final StringBuffer sb = new StringBuffer(128);
    synchronized ( sb ) {
      append( sb, msg1 );
      append( sb, msg2 );
      append( sb, msg3 );
      append( sb, msg4 );
      append( sb, msg5 );
      append( sb, msg6 );
      append( sb, msg7 );
      append( sb, msg8 );
      final String strMsg = sb.toString();
      itsLogger.log( itsLevel, strMsg );
    }
  }
    
  /**
   * Same pattern as the other forms: the Throwable parameter must be non-null, because format
   * dereferences it.
   */
  public void log( Object msg1, Object msg2, Object msg3, Object msg4, Object msg5, Object msg6, Object msg7, Throwable t ) {
    if ( ! canLog() )
      return;
    final StringBuffer sb = new StringBuffer(128);
    synchronized ( sb ) {
      append( sb, msg1 );
      append( sb, msg2 );
      append( sb, msg3 );
      append( sb, msg4 );
      append( sb, msg5 );
      append( sb, msg6 );
      append( sb, msg7 );
      sb.append('\n');
      sb.append( format( t ) );
      final String strMsg = sb.toString();
      itsLogger.log( itsLevel, strMsg );
    }
  }
    
  public void log( Object msg1, Object msg2, Object msg3, Object msg4, Object msg5, Object msg6, Object msg7 ) {
    if ( ! canLog() )
      return;
    final StringBuffer sb = new StringBuffer(128);
    synchronized ( sb ) {
      append( sb, msg1 );
      append( sb, msg2 );
      append( sb, msg3 );
      append( sb, msg4 );
      append( sb, msg5 );
      append( sb, msg6 );
      append( sb, msg7 );
      final String strMsg = sb.toString();
      itsLogger.log( itsLevel, strMsg );
    }
  }
    
  public void log( Object msg1, Object msg2, Object msg3, Object msg4, Object msg5, Object msg6, Throwable t ) {
    if ( ! canLog() )
      return;
    final StringBuffer sb = new StringBuffer(128);
    synchronized ( sb ) {
      append( sb, msg1 );
      append( sb, msg2 );
      append( sb, msg3 );
      append( sb, msg4 );
      append( sb, msg5 );
      append( sb, msg6 );
      sb.append('\n');
      sb.append( format( t ) );
      final String strMsg = sb.toString();
      itsLogger.log( itsLevel, strMsg );
    }
  }
    
  /**
   * All the overloads differ only in argument count and whether they end with a Throwable; edits
   * to the message layout must be repeated in each one.
   */
  public void log( Object msg1, Object msg2, Object msg3, Object msg4, Object msg5, Object msg6 ) {
    if ( ! canLog() )
      return;
    final StringBuffer sb = new StringBuffer(128);
    synchronized ( sb ) {
      append( sb, msg1 );
      append( sb, msg2 );
      append( sb, msg3 );
      append( sb, msg4 );
      append( sb, msg5 );
      append( sb, msg6 );
      final String strMsg = sb.toString();
      itsLogger.log( itsLevel, strMsg );
    }
  }
    
  public void log( Object msg1, Object msg2, Object msg3, Object msg4, Object msg5, Throwable t ) {
    if ( ! canLog() )
      return;
    final StringBuffer sb = new StringBuffer(128);
    synchronized ( sb ) {
      append( sb, msg1 );
      append( sb, msg2 );
      append( sb, msg3 );
      append( sb, msg4 );
      append( sb, msg5 );
      sb.append('\n');
      sb.append( format( t ) );
      final String strMsg = sb.toString();
      itsLogger.log( itsLevel, strMsg );
    }
  }
    
  public void log( Object msg1, Object msg2, Object msg3, Object msg4, Object msg5 ) {
    if ( ! canLog() )
      return;
    final StringBuffer sb = new StringBuffer(128);
    synchronized ( sb ) {
      append( sb, msg1 );
      append( sb, msg2 );
      append( sb, msg3 );
      append( sb, msg4 );
      append( sb, msg5 );
      final String strMsg = sb.toString();
      itsLogger.log( itsLevel, strMsg );
    }
  }
    
  public void log( Object msg1, Object msg2, Object msg3, Object msg4, Throwable t ) {
    if ( ! canLog() )
      return;
    final StringBuffer sb = new StringBuffer(128);
    synchronized ( sb ) {
      append( sb, msg1 );
      append( sb, msg2 );
      append( sb, msg3 );
      append( sb, msg4 );
      sb.append('\n');
      sb.append( format( t ) );
      final String strMsg = sb.toString();
      itsLogger.log( itsLevel, strMsg );
    }
  }
    
  public void log( Object msg1, Object msg2, Object msg3, Object msg4 ) {
    if ( ! canLog() )
      return;
    final StringBuffer sb = new StringBuffer(128);
    synchronized ( sb ) {
      append( sb, msg1 );
      append( sb, msg2 );
      append( sb, msg3 );
      append( sb, msg4 );
      final String strMsg = sb.toString();
      itsLogger.log( itsLevel, strMsg );
    }
  }
    
  public void log( Object msg1, Object msg2, Object msg3, Throwable t ) {
    if ( ! canLog() )
      return;
    final StringBuffer sb = new StringBuffer(128);
    synchronized ( sb ) {
      append( sb, msg1 );
      append( sb, msg2 );
      append( sb, msg3 );
      sb.append('\n');
      sb.append( format( t ) );
      final String strMsg = sb.toString();
      itsLogger.log( itsLevel, strMsg );
    }
  }
    
  public void log( Object msg1, Object msg2, Object msg3 ) {
    if ( ! canLog() )
      return;
    final StringBuffer sb = new StringBuffer(128);
    synchronized ( sb ) {
      append( sb, msg1 );
      append( sb, msg2 );
      append( sb, msg3 );
      final String strMsg = sb.toString();
      itsLogger.log( itsLevel, strMsg );
    }
  }
    
  public void log( Object msg1, Object msg2, Throwable t ) {
    if ( ! canLog() )
      return;
    final StringBuffer sb = new StringBuffer(128);
    synchronized ( sb ) {
      append( sb, msg1 );
      append( sb, msg2 );
      sb.append('\n');
      sb.append( format( t ) );
      final String strMsg = sb.toString();
      itsLogger.log( itsLevel, strMsg );
    }
  }
    
  public void log( Object msg1, Object msg2 ) {
    if ( ! canLog() )
      return;
    final StringBuffer sb = new StringBuffer(128);
    synchronized ( sb ) {
      append( sb, msg1 );
      append( sb, msg2 );
      final String strMsg = sb.toString();
      itsLogger.log( itsLevel, strMsg );
    }
  }
    
  /**
   * Java overload resolution picks this form for log("text", ex), because Throwable is more
   * specific than Object. The two-Object form is not used in that case.
   */
  public void log( Object msg1, Throwable t ) {
    if ( ! canLog() )
      return;
    final StringBuffer sb = new StringBuffer(128);
    synchronized ( sb ) {
      append( sb, msg1 );
      sb.append('\n');
      sb.append( format( t ) );
      final String strMsg = sb.toString();
      itsLogger.log( itsLevel, strMsg );
    }
  }
  
    public void log( Object msg1 ) {
        if ( ! canLog() )
            return;
        final StringBuffer sb = new StringBuffer(128);
        synchronized (sb) {
            append( sb, msg1 );
            final String msg = sb.toString();
            itsLogger.log( itsLevel, msg );
        }
    }
    
    /**
     * The output is the trace alone, with no leading newline, unlike the forms that take text
     * first.
     */
    public void log( Throwable t ) {
        if ( ! canLog() )
            return;
        final StringBuffer sb = new StringBuffer(128);
        synchronized (sb) {
            sb.append( format( t ) );
            final String msg = sb.toString();
            itsLogger.log( itsLevel, msg );
        }
    }
    
    
    /**
     * Package-private, so code outside this package gets its loggers from the Log constants.
     */
    Logger( int nLevel ) {
        itsLevel = nLevel;
    }
    
    /**
     * Throwables found among the message arguments become a newline plus their stack trace. Any
     * other value, including null, goes through StringBuffer.append(Object).
     */
    private void append( StringBuffer sb, Object aObj ) {
        if ( aObj instanceof Throwable ) {
            sb.append( '\n' )
                .append( format( (Throwable)aObj ) );
        }
        else
            sb.append( aObj );
    }
    
    /**
     * Use the agent logger when it is available, otherwise the logger named
     * by the "com.ixderio.sdk.logger" property, otherwise a print stream logger.
     */
    private static ILogger createPlatformLogger() {
        // The choices are tried in order: the class loaded by name here, then the class named by
        // the property, then PrintStreamLogger. The first one that loads and can be created wins.
        ILogger agentLogger = null;
        try {
            final Class cls = Class.forName("com.ixderio.eventlog.InterceptorSdkLogger");
            agentLogger = (ILogger) cls.newInstance();
        }
        catch (ClassNotFoundException ex) {
            // Ignore the exception. We are running in stand alone.
        }
        catch (Throwable t) {
            // Failures other than a missing class print a trace and fall through to the next
            // choice. These include a constructor that throws or a class that is not an ILogger.
            t.printStackTrace();
        }
        if ( agentLogger != null )
            return agentLogger;
        // Allow overriding the default logger.
        try {
            // The named class needs a no-arg constructor that newInstance can call, and it must
            // implement ILogger. Any failure, including a bad class name, prints a trace and falls
            // back to PrintStreamLogger.
            String loggerClass = System.getProperty("com.ixderio.sdk.logger");
            if ( loggerClass != null ) {
                final Class cls = Class.forName(loggerClass);
                return (ILogger) cls.newInstance();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return PrintStreamLogger.create();
    }
    
    /**
     * The debug property wins over "com.ixderio.sdk.logLevel"; any failure here gives INFO.
     */
    private static int computeDefaultLogLevel() {
        int logLevel;
        try {
            if ( Boolean.getBoolean("com.ixderio.lg.interceptor.debug") )
                logLevel = DEBUG;
            else {
                // An unrecognised value goes through parseLogLevel and yields ERROR, not INFO. For
                // example, "verbose" gives 1 plus a printed stack trace. The catch covers errors
                // such as a SecurityException when reading properties, and in that case INFO is
                // used.
                String level = System.getProperty("com.ixderio.sdk.logLevel");
                if (level == null)
                    logLevel = INFO;
                else
                    logLevel = parseLogLevel( level );
            }
        } catch (Throwable x) {
            x.printStackTrace();
            logLevel = INFO;
        }
        return logLevel;
    }
   
}
