package com.ixderio.lg.interceptor.sdk;

/**
 * Log level with a numeric severity and a description.
 */

public class LogLevel {

    /**
     * Severities run from 0 to 10 in increasing order of seriousness; fromSeverity() depends on
     * these exact values.
     */
    private static final int LEVEL_OFF = 0;
    private static final int LEVEL_UNKNOWN = 1;
    private static final int LEVEL_TRACE = 2;
    private static final int LEVEL_DEBUG = 3;
    private static final int LEVEL_CONFIG = 4;
    private static final int LEVEL_INFO = 5;
    private static final int LEVEL_STATUS = 6;
    private static final int LEVEL_WARNING = 7;
    private static final int LEVEL_ERROR = 8;
    private static final int LEVEL_CRITICAL = 9;
    private static final int LEVEL_FATAL = 10;
    
    /** Log Level OFF **/    
    public static final LogLevel OFF = new LogLevel(LEVEL_OFF, "OFF");
    
    /** Log Level UNKNOWN **/
    public static final LogLevel UNKNOWN = new LogLevel(LEVEL_UNKNOWN, "UNKNOWN");
    
    /** Log Level TRACE **/
    public static final LogLevel TRACE = new LogLevel(LEVEL_TRACE, "TRACE");
    
    /** Log Level DEBUG **/
    public static final LogLevel DEBUG = new LogLevel(LEVEL_DEBUG, "DEBUG");
    
    /** Log Level CONFIG **/
    public static final LogLevel CONFIG = new LogLevel(LEVEL_CONFIG, "CONFIG");
    
    /** Log Level INFO **/
    public static final LogLevel INFO = new LogLevel(LEVEL_INFO, "INFO");

    /** Log Level STATUS **/
    public static final LogLevel STATUS = new LogLevel(LEVEL_STATUS, "STATUS");
    
    /** Log Level WARNING **/
    public static final LogLevel WARNING = new LogLevel(LEVEL_WARNING, "WARNING");
    
    /** Log Level ERROR **/
    public static final LogLevel ERROR = new LogLevel(LEVEL_ERROR, "ERROR");
    
    /** Log Level CRITICAL **/
    public static final LogLevel CRITICAL = new LogLevel(LEVEL_CRITICAL, "CRITICAL");
    
    /** Log Level FATAL **/
    public static final LogLevel FATAL = new LogLevel(LEVEL_FATAL, "FATAL");

    
    /** Log Level Numeric Value **/    
    private int itsSeverity;
    /** Log Level Description **/    
    private String itsDescription;
    
    
    /**
     * Constructor.  Not public because the only instances are the constants
     * of this class.
     */
    private LogLevel(int severity, String description) {
        itsSeverity = severity;
        itsDescription = description;
    }
    
    
    /**
     * Returns the severity of this LogLevel.
     */
    public int severity() {
        return itsSeverity;
    }
    
    
    /**
     * Returns this LogLevel as a string.
     * @return A string representation of this LogLevel. 
     */
    public String toString() {
        return itsDescription;
    }
    
    
    /**
     * Returns the log level for the given severity code.
     * @param severity A severity code compatible with the severity codes given
     * in this class.
     * @return A LogLevel object for the given severity code.  If the severity code
     * is not known, then a LogLevel == UNKNOWN is returned.
     */
    public static LogLevel fromSeverity(int severity) {
        // The case labels repeat the LEVEL_ constants; both must change together.
        switch ( severity ) {
            case 0:
                return OFF;
            case 1:
                return UNKNOWN;
            case 2:
                return TRACE;
            case 3:
                return DEBUG;
            case 4:
                return CONFIG;
            case 5:
                return INFO;
            case 6:
                return STATUS;
            case 7:
                return WARNING;
            case 8:
                return ERROR;
            case 9:
                return CRITICAL;
            case 10:
                return FATAL;
            // Any value outside 0 to 10, negatives included, maps to UNKNOWN.
            default:
                return UNKNOWN;
        }
    }
    
    
    /**
     * Returns an array containing the log levels except OFF, with the highest
     *  severity elements at the beginning of the array.
     */
    public static LogLevel[] getAllLogLevels() {
        // OFF is left out on purpose; the order is descending severity, from 10 down to 1.
        return new LogLevel[] { FATAL, CRITICAL, ERROR, WARNING, STATUS, INFO, CONFIG, DEBUG, TRACE, UNKNOWN };
    }
    
}
