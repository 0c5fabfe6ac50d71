package com.ixderio.lg.interceptor.sdk;

import com.ixderio.lg.interceptor.internal.FieldValueDeserializer;
import com.ixderio.lg.interceptor.internal.ILogEntryFactory;

/**
 * Log entry factory
 */
public final class LogEntryFactory {
    static {
        // Registered when this class is first loaded; entries created by this hook have no
        // interaction until one is attached.
        FieldValueDeserializer.setLogEntryFactory(new ILogEntryFactory() {
            public ILogEntry create() {
                return new LogEntry();
            }
        });
    }

    /**
     * Factory method to create a log entry
     *
     * @return Created log entry. If current thread is not within an Interaction, or
     * the Interaction does not want log messages, return null.
     */
    public static ILogEntry beginLogEntry() {
        ServerInteraction si = ServerInteraction.get();
        // Null when the current thread has no ServerInteraction.
        if (si == null) return null;
        
        Boolean includeLogMsg = si.mustIncludeLogMsgs();
        // Undecided (null) still creates an entry, because end() can queue it until the decision
        // is made.
        if (includeLogMsg == null || includeLogMsg.booleanValue()) {
            // create a LogEntry we're either indeterminate or want the log message
            return new LogEntry(si);
        } 

        // Don't include log message
        return null;
    }
}
