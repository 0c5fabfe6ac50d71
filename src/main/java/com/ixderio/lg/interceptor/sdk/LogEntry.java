/*
 * Holds one log record's own fields (level, logger, message, thread, class, method, categories,
 * time and debug details) and answers every interaction-scoped query by delegating to the
 * ServerInteraction it was built with. end() decides what happens to the record from the
 * interaction's mustIncludeLogMsgs answer: when undecided it is parked on the interaction through
 * addLogEntry, when true it is sent through the uplink by notifyAgent, and when false it is
 * dropped. notifyAgent clears the interaction reference afterwards, and the no-arg constructor
 * never sets it, so the delegating getters need an entry that still holds its interaction.
 * toString hands out a lazily cached "ShortClassName#n" identifier that the debug dumps and
 * addDebugInfo headers use.
 */
package com.ixderio.lg.interceptor.sdk;

import com.ixderio.GeneralUtil;
import com.ixderio.lg.interceptor.internal.BinarySerializer;
import com.ixderio.lg.interceptor.internal.IAgentEventSource;
import com.ixderio.lg.interceptor.internal.ILogEventSource;
import com.ixderio.lg.interceptor.internal.Settings;
import com.ixderio.lg.interceptor.internal.Uplink;
import com.ixderio.sdk.Log;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** 
 * Contains a log entry for a particular interaction.
 */
class LogEntry extends InteractionUtil implements ILogEntry, ILogEventSource, Serializable {

    /** Log entry data **/
    private LogLevel itsLogLevel;
    private String itsLoggerName;
    /**
     * Kept as an Object and turned into text only when getLogMessage or the debug dump reads it.
     */
    private Object  itsLogMessage;
    private String itsLogThreadName;
    private String itsLogThreadID;
    private String itsLogClassName;
    private String itsLogMethodName;
    private List itsLogCategories;
    /**
     * Milliseconds since the epoch; zero means unset, and end() then fills in the current time.
     */
    private long itsLogTime;
    
    /**
     * The owning interaction, or null for entries made by the no-arg constructor; notifyAgent
     * resets it to null after sending.
     */
    private ServerInteraction itsSI;
    /**
     * The text a stack trace shows for this class's addDebugInfo frame, handed to
     * GeneralUtil.stackTrace when a stack is added to the details.
     */
    private static final String itsAddDebugInfoPattern = LogEntry.class.getName() + ".addDebugInfo(";
    
    /**
     * Transient, so a deserialized copy starts without it and gets a fresh identifier on its first
     * toString call.
     */
    private transient String itsToString;
    /**
     * Cache from full class name to short name. It is guarded by locking on this map, which also
     * guards itsNextID, and it is shared by all instances and subclasses.
     */
    private static final Map itsSdkShortClassNames = new HashMap();
    private static int itsNextID = 0;
    
    /**
     * Debug text built up across addDebugInfo calls.
     */
    private String itsDetails;
    
    /**
     * Leaves itsSI null; LogEntryFactory's deserializer factory creates entries this way.
     */
    LogEntry() {
        super();
    }
    
    LogEntry(ServerInteraction si) {
        super();
        itsSI = si;
    }
    
    /**
     * A level that was never set reads as UNKNOWN, never null.
     */
    public LogLevel getLogLevel() {
        if (itsLogLevel != null) {        
            return itsLogLevel;
        } else {
            return LogLevel.UNKNOWN;
        }
    }
                                                             
    public void setLogLevel(LogLevel logLevel) {
        itsLogLevel = logLevel;
    }
                                               
    public int getLogLevelSeverity() {
        return getLogLevel().severity();
    }
                                                                
    /**
     * Unknown codes fall back to UNKNOWN, for example 7 gives WARNING but 42 gives UNKNOWN.
     */
    public void setLogLevelSeverity(int logLevel) {
    	itsLogLevel = LogLevel.fromSeverity(logLevel);
    }
    
    public String getLogMessage() {
        if (itsLogMessage == null) {
            return null;
        } else {
            return itsLogMessage.toString();
        }
    }

    public void setLogMessage(Object logMessage) {
        itsLogMessage = logMessage;
    }

    public String getLoggerName() {
        return itsLoggerName;
    }

    public void setLoggerName(String loggerName) {
        itsLoggerName = loggerName;
    }

    public String getLogThreadName() {
        return itsLogThreadName;
    }

    public void setLogThreadName(String logThreadName) {
        itsLogThreadName = logThreadName;
    }

    public String getLogThreadID() {
        return itsLogThreadID;
    }

    public void setLogThreadID(String logThreadID) {
        itsLogThreadID = logThreadID;
    }

    public String getLogClassName() {
        return itsLogClassName;
    }

    public void setLogClassName(String logClassName) {
        itsLogClassName = logClassName;
    }

    public String getLogMethodName() {
        return itsLogMethodName;
    }
                                                       
    public void setLogMethodName(String logMethodName) {
        itsLogMethodName = logMethodName;
    }

    public List getLogCategories() {
        return itsLogCategories;
    }
                                                       
    public void setLogCategories(List logCategories) {
        itsLogCategories = logCategories;
    }

    public long getLogTime() {
        return itsLogTime;
    }
                                                       
    public void setLogTime(long logTime) {
        itsLogTime = logTime;
    }

    /**
     * This getter and the ones after it read straight from itsSI, so they require the interaction
     * to still be attached.
     */
    public String getFlowID() {
        return itsSI.getFlowID();
    }

    public String getInteractionID() {
        return itsSI.getInteractionID();
    }

    public String getChainID() {
        return itsSI.getChainID();
    }

    public String getNativeID() {
        return itsSI.getNativeID();
    }

    public String getServiceID() {
        // Cast to IAgentEventSource because the service ID is read through that interface rather
        // than ServerInteraction.
        return ((IAgentEventSource)itsSI).getServiceID();
    }

    public String getGroupID() {
        return itsSI.getGroupID();
    }

    public String getOpID() {
        return itsSI.getOpID();
    }

    public String getSelfAddr() {
        return itsSI.getSelfAddr();
    }

    public String getSubnode() {
        return itsSI.getSubnode();
    }

    public String getSecurityID() {
        return itsSI.getSecurityID();
    }

    public String getUrl() {
        return itsSI.getUrl();
    }

    public String getGroupName() {
        return itsSI.getGroupName();
    }

    public String getOpName() {
        return itsSI.getOpName();
    }

    public String getServiceName() {
        return itsSI.getServiceName();
    }

    public short getPlatformType() {
        return itsSI.getPlatformType();
    }

    public short getGroupType() {
        // The group type is the interaction's application type.
        return itsSI.getAppType();
    }

    public short getOpType() {
        return itsSI.getOpType();
    }

    public short getServiceType() {
        return itsSI.getSvcType();
    }

    public String getPeerAddr() {
        return itsSI.getPeerAddr();
    }

    public short getPeerType() {
        return itsSI.getPeerType();
    }

    public String getProviderFilterID() {
        return itsSI.getProviderFilterID();
    }

    public long getTime() {
        // An interaction time of zero falls back to the checkpoint timestamp, if checkpoints
        // exist; otherwise zero is returned.
        long t = itsSI.getTime();
        if (t == 0) {
            Checkpoints cps = itsSI.getCheckpoints(true);
            if (cps != null) t = cps.getServerInteractionTimestamp();
        }
        return t;
    }
    
    public String getDetails() {
        return itsDetails;
    }
                                                       
    public void setDetails(String details) {
        this.itsDetails = details;
    }

    public boolean end() {
        // Without an interaction there is nowhere to record or send the entry.
        if (itsSI == null) return false;

        // The log time is stamped here only if the caller never set one.
        if (itsLogTime == 0) itsLogTime = System.currentTimeMillis();
        
        Boolean include = itsSI.mustIncludeLogMsgs();
        if (include == null) {
            // just append to the list, to be included later (or not)!
            itsSI.addLogEntry(this);
            return false;
        } else if (Boolean.TRUE.equals(include)) {
            // notifyAgent clears itsSI, so once end() returns true the delegating getters can no
            // longer be used on this entry.
            notifyAgent(itsSI);
            return true;
        }
        return false;
    }
    
    public void addDebugInfo(String additionalInfo, boolean includeStack, boolean force) {
        // Does nothing unless debug is on or the caller forces it.
        if (!Settings.isDebugOn() && !force) return;
        
        try {
            String details = getDetails();

            // Only an initial capacity (512, or 2560 with a stack); the buffer grows as needed.
            int contentSize =  512;
            if (includeStack) {
                contentSize += 2048;
            }
            StringBuffer buffer = new StringBuffer(contentSize);
            synchronized (buffer) {

                // The first call writes a header with the entry ID and server process. Later calls
                // start from the existing details, so each call appends one more time, thread and
                // info block.
                if (details == null) {
                    buffer.append("\n=============================================\n");
                    buffer.append("ID: ").append(toString()).append('\n');
                    buffer.append("Process: ");
                    Object serverInstance = Interaction.getServerInstance();
                    if (serverInstance == null) {
                        buffer.append("<< unknown >>");
                    } else {
                        buffer.append(serverInstance.toString());
                    }
                } else {
                    buffer.append(details);
                }

                buffer.append("\n=============================================\n");
                buffer.append("Time: ").append((new Date()).toString()).append('\n');
                Thread thr = Thread.currentThread();
                buffer.append("Thread: ").append(Integer.toString(thr.hashCode())).append(' ').append(thr.toString()).append('\n');

                if (additionalInfo != null) {
                    buffer.append(additionalInfo).append('\n');
                }
                
                if (includeStack) {
                    String stackStr = GeneralUtil.stackTrace(itsAddDebugInfoPattern);
                    if (stackStr != null) {
                        buffer.append(stackStr);
                    }
                }

                // Replaces the details with the old text plus the new block.
                setDetails(buffer.toString());
            }

        } catch (Throwable t) {
            // Any failure is only logged; the details then keep their previous value.
            Log.WARNING.log(t);
        }
    }

    /** Gets a string dump of this log entry (for internal debugging) */
    public String dumpToString() {
        // Builds the dump in a fresh buffer through the overload below.
        StringBuffer buf = new StringBuffer(1024);
        synchronized(buf) {
            dumpToString(buf);
            return buf.toString();
        }
    }

    /** Writes a string dump of this log entry into the given string buffer (for internal debugging) */
    public void dumpToString(StringBuffer buf) {
        synchronized(buf) {
            // Writes the identifier first, then the subclass-overridable summary.
            buf.append(toString()).append('\n');
            doToString(buf);
            // The full field dump is added only when uplink config debugging is on.
            if (Settings.isUplinkConfigDebugOn()) {
                buf.append('\n');
                doDumpDebug(buf);
            }
        }
    }

    /** For debugging, return this LogEntry object's identifier */
    public final String toString() {
        // Double-checked caching: each entry takes one counter value on its first call, for
        // example the first entry ever asked gets "LogEntry#0" and the next any-class entry gets
        // #1.
        if (itsToString != null) return itsToString;
        synchronized(this) {
            if (itsToString != null) return itsToString;
            
            String className = getClass().getName();
            String shortName;
            int id;

            synchronized (itsSdkShortClassNames) {
                shortName = (String)itsSdkShortClassNames.get(className);
                if (shortName == null) {
                    // Keeps the text after the last dot, for example "a.b.LogEntry" becomes
                    // "LogEntry".
                    shortName = className.substring(className.lastIndexOf('.') + 1);
                    itsSdkShortClassNames.put(className, shortName);
                }
                // The counter is global to all entries, so IDs are unique per class loader, not
                // per class.
                id = itsNextID ++;
            }
            
            itsToString = (new StringBuffer()).append(shortName).append('#').append(id).toString();
            return itsToString;
        }
    }

    /** Appends the flow and interaction IDs to the dump; subclasses may override. */
    protected void doToString(StringBuffer buf) {
        buf.append('[');
        dump(buf, getFlowID());
        buf.append(']');

        buf.append('[');
        dump(buf, getInteractionID());
        buf.append(']');
    }


    /** This is a template pattern member to facilitate debug dumping. */
    protected void doDumpDebug(StringBuffer buf) {
        // The interaction-backed values here require itsSI to be set; the fields after them are
        // read directly.
        dump(buf, getFlowID(), "itsFlowID");
        dump(buf, getChainID(), "itsChainID");
        dump(buf, getNativeID(), "itsNativeID");
        // The log time is shown both as raw milliseconds and as a readable date.
        dump(buf, (new StringBuffer()).
                append(Long.toString(getLogTime())).
                append(" (").append(new java.util.Date(getLogTime())).append(')').
                toString(), "itsLogTime");
        dump(buf, itsLoggerName, "itsLoggerName");
        dump(buf, String.valueOf(itsLogLevel), "itsLogLevel");
        dump(buf, itsLogThreadID, "itsLogThreadID");
        dump(buf, itsLogThreadName, "itsLogThreadName");
        dump(buf, itsLogClassName, "itsLogClassName");
        dump(buf, itsLogMethodName, "itsLogMethodName");
        dump(buf, (itsLogMessage != null) ? itsLogMessage.toString() : "<<null>>", "itsLogMessage");
        dump(buf, itsLogCategories, "itsLogCategories");
        dump(buf, itsDetails, "itsDetails");
    }

    
    // The log time serves as this entry's age
    long _getAge() {
        // The "age" reported is the log timestamp itself, not an elapsed duration.
        return getLogTime();
    }

    public void ensureLoaded() {
        // do nothing
    }

    public long getAge() {
        return _getAge();
    }

    public Serializable getUplinkData() {
        // With no interaction attached there is no uplink data.
        if (itsSI == null) {
            return null;
        } else {
            return ((IAgentEventSource)itsSI).getUplinkData();
        }
    }

    public void setUplinkData(Serializable data) {
        // ignored
    }

    public byte[] serialize() {
        // Encodes this entry with the binary log serializer, using the key of the uplink config
        // current at call time.
        return (new BinarySerializer.Log()).serialize(this, UplinkConfig.getCurrent().getKey());
    }

    public boolean isFinishedWithEventQueue() {
        // A log entry never reports itself finished with the event queue.
        return false;
    }

    public Iterator getIncomingCheckpoints() {
        return ((IAgentEventSource)itsSI).getIncomingCheckpoints();
    }

    public String[] getNewCheckpoints() {
        return ((IAgentEventSource)itsSI).getNewCheckpoints();
    }

    public int getTotalCheckpointCount() {
        return ((IAgentEventSource)itsSI).getTotalCheckpointCount();
    }

    public void dumpInteraction(StringBuffer out) {
        synchronized(out) {
            // Interaction dumps show only a fixed "[LOG]" marker for log entries.
            out.append("[LOG]");
        }
    }

    void notifyAgent(ServerInteraction si) {
        // Entries of internal interactions are not sent. In either case itsSI is cleared once the
        // uplink call returns.
        if (!si.getInternal()) {
            itsSI = si;
            getUplink().notifyAgent(this);
        }
        itsSI = null;
    }
    private static Uplink getUplink() {
        return Interaction.getUplink();
    }
}
