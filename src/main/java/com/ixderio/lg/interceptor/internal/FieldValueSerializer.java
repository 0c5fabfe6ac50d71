/*
 * Writes an event's fields to a DataOutputStream and records which ones were written as bits in
 * three 64-bit bitfields, one each for the flow, site and interaction parts. Most public write
 * methods skip a default value (null, false, zero or empty), writing no bytes and setting no bit,
 * so a reader learns from the bitfields which values follow, in the order the caller wrote them. A
 * written value first passes this object to its field ID, and bitSet(long, byte) ORs the bit into
 * the bitfield the selector picks. Maps, lists and log entries become counts plus values tagged by
 * writeObject.
 */
package com.ixderio.lg.interceptor.internal;

import com.ixderio.GeneralUtil;
import com.ixderio.lg.interceptor.sdk.Checkpoint;
import com.ixderio.lg.interceptor.sdk.Checkpoints;
import com.ixderio.sdk.Log;
import com.ixderio.util.ICache;
import com.ixderio.util.UBCache;

import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class FieldValueSerializer
    implements FieldID.IBitFieldSetter
{
    /**
     * Prefix of the message about an unknown type; the class name is appended after it.
     */
    private static String DEBUG_HEADER = "(SDK STUB SERIALIZATION)";
    //
    // Statics
    //
    private static ICache itsTypeLoggingCache;
    //
    // Members
    //
    private java.io.DataOutputStream itsDataOutputStream;

    /**
     * Bits of the fields written under the FLOW_STUB selector, with the site and interaction
     * fields below doing the same for their selectors; each starts at zero and only gains bits
     * through bitSet.
     */
    private long itsFlowStubBitfield;
    private long itsSiteStubBitfield;
    private long itsInteractionStubBitfield;
    //
    // Construction
    //
    public FieldValueSerializer(java.io.DataOutputStream theOutputStream)
    {
        // close() closes this same stream and then drops the reference to it.
        itsDataOutputStream = theOutputStream;
        itsFlowStubBitfield = 0L;
        itsSiteStubBitfield = 0L;
        itsInteractionStubBitfield = 0L;
    }

    /**
     * Since bits are only ORed in, each getter returns every field bit set so far for its part, so
     * it is read after the last write for that part.
     */
    public long getFlowStubBitfield()
    {
        return itsFlowStubBitfield;
    }

    public long getSiteStubBitfield()
    {
        return itsSiteStubBitfield;
    }
    
    public long getInteractionStubBitfield()
    {
        return itsInteractionStubBitfield;
    }

    public void writeString(String theString, FieldID theID)
        throws IOException
    {
        // A null string writes nothing and leaves its bit clear; writeUTF throws
        // UTFDataFormatException if the encoded string exceeds 65535 bytes, and by then the bit is
        // already set.
        if (theString == null)
            return;
        theID.bitSet(this);
        itsDataOutputStream.writeUTF(theString);
    }

    public void writeBoolean(boolean theBoolean, FieldID theID)
        throws IOException
    {
        // Only true is ever written, so a set bit always means true; false is signalled by the bit
        // being clear.
        if (theBoolean == false)
            return;
        theID.bitSet(this);
        itsDataOutputStream.writeBoolean(theBoolean);
    }

    public void writeByte(byte theByte, FieldID theID)
        throws IOException
    {
        // Zero, like the other numeric defaults below, is left out entirely, so a reader that
        // finds the bit clear must supply zero itself.
        if (theByte == 0)
            return;
        theID.bitSet(this);
        itsDataOutputStream.writeByte(theByte);
    }

    public void writeShort(short theShort, FieldID theID)
        throws IOException
    {
        if (theShort == 0)
            return;
        theID.bitSet(this);
        itsDataOutputStream.writeShort(theShort);
    }

    public void writeInt(int theInt, FieldID theID)
        throws IOException
    {
        if (theInt == 0)
            return;
        theID.bitSet(this);
        itsDataOutputStream.writeInt(theInt);
    }

    public void writeLong(long theLong, FieldID theID)
        throws IOException
    {
        if (theLong == 0L)
            return;
        theID.bitSet(this);
        itsDataOutputStream.writeLong(theLong);
    }

    public void writeByteArray(byte[] theByteArray, FieldID theID)
        throws IOException
    {
        // Only null is skipped: an empty non-null array sets the bit and writes a length of 0 with
        // no data.
        if (theByteArray == null)
            return;
        theID.bitSet(this);
        writeByteArray(theByteArray);
    }

    public void writeMap(Map theMap, FieldID theID)
        throws IOException
    {
        // Unlike the byte array, an empty map is treated as absent, the same as null.
        if (theMap == null || theMap.size() == 0)
            return;
        theID.bitSet(this);
        writeMap(theMap);
    }

    public void writeSerializable(Serializable theSerializable, FieldID theID)
        throws IOException
    {
        // There is no default check here: the bit is always set and writeObject always writes at
        // least a tag, which is the null tag for a null value or for a type writeObject does not
        // recognise.
        theID.bitSet(this);
        writeObject(theSerializable);
    }

    public void writeCheckpoints(Checkpoints cps, FieldID theID)
        throws IOException
    {
        if (cps == null || cps.getTotalCheckpointsCount() <= 0)
            return;
        theID.bitSet(this);
        // Layout: server timestamp (long), count of new checkpoints (int) and one UTF each, then
        // count of incoming checkpoints (int) and per checkpoint its name (UTF) and value (long).
        // Example: two new and one incoming checkpoint take 8 + 4 + two UTFs + 4 + one UTF + 8
        // bytes.
        itsDataOutputStream.writeLong(cps.getServerInteractionTimestamp());
        //
        // Outgoing checkpoints
        //
        String[] out = cps.getNewCheckpoints();
        int len = GeneralUtil.length(out);

        itsDataOutputStream.writeInt(len);
        for (int i = 0; i < len; i++) 
        {
            String s = out[i];
            itsDataOutputStream.writeUTF(s);
        }
        //
        // Incoming checkpoints
        //
        Set set = cps.getIncomingCheckpointsSet();   // Set<Checkpoint>
        int setSize = GeneralUtil.size(set);
        itsDataOutputStream.writeInt(setSize);
        // Incoming checkpoints are written in the set's iteration order, and the count written
        // just before must equal the number of entries that follow.
        if (setSize > 0) 
        {
            for (Iterator it = set.iterator(); it.hasNext(); ) 
            {
                final Checkpoint cp = (Checkpoint) it.next();
                itsDataOutputStream.writeUTF(cp.getName());
                itsDataOutputStream.writeLong(cp.getValue());
            }
        }
    }

    private void writeMap(Map theMap)
        throws IOException
    {
        // Entry count first, then for each entry a tagged key and a tagged value; a value of a
        // type writeObject does not handle, including a nested map, becomes the null tag, so the
        // pair count still holds.
        itsDataOutputStream.writeInt(theMap.size());
        for (Iterator anIter = theMap.entrySet().iterator(); anIter.hasNext(); )
        {
            Map.Entry anEntry = (Map.Entry)anIter.next();
            writeObject(anEntry.getKey());
            writeObject(anEntry.getValue());
        }
    }

    public void writeList(List theList, FieldID theID)
        throws IOException
    {
        if (theList == null || theList.size() == 0)
            return;
        theID.bitSet(this);
        writeList(theList);
    }

    private void writeList(List theList)
        throws IOException
    {
        // Element count, then one tagged value per element in list order.
        itsDataOutputStream.writeInt(theList.size());
        for (Iterator anIter = theList.iterator(); anIter.hasNext(); )
            writeObject(anIter.next());
    }


    private void writeByteArray(byte[] theByteArray)
        throws IOException
    {
        // Length prefix (int) then the raw bytes, so a 3-byte array takes 4 + 3 = 7 bytes.
        itsDataOutputStream.writeInt(theByteArray.length);
        itsDataOutputStream.write(theByteArray, 0, theByteArray.length);
    }

    private void writeStringArray(String[] theStringArray)
        throws IOException
    {
        // String count, then each string as UTF with no per-element tag, since the array's own tag
        // already fixes the element type.
        itsDataOutputStream.writeInt(theStringArray.length);
        for (int i = 0; i < theStringArray.length; i++)
        {
            String aString = theStringArray[i];
            itsDataOutputStream.writeUTF(aString);
        }
    }

    // Each value is preceded by a one-byte type tag.
    private void writeObject(Object theObject)
        throws IOException
    {
        // A null value is just the tag byte, with no payload after it.
        if (theObject == null)
        {
            itsDataOutputStream.writeByte(SerializationConstants.NULL_VALUE);
            return;
        }
        // The instanceof tests run in this order and the first match wins, so an object
        // implementing both ISocketQueueID and ILogEventSource is written as socket data.
        if (theObject instanceof String)
        {
            itsDataOutputStream.writeByte(SerializationConstants.STRING_VALUE);
            itsDataOutputStream.writeUTF((String)theObject);    //UTF
        }
        else if (theObject instanceof Boolean) 
        {
            itsDataOutputStream.writeByte(SerializationConstants.BOOLEAN_VALUE);
            itsDataOutputStream.writeBoolean(((Boolean)theObject).booleanValue());
        }
        else if (theObject instanceof Byte) 
        {
            itsDataOutputStream.writeByte(SerializationConstants.BYTE_VALUE);
            itsDataOutputStream.writeByte(((Byte)theObject).byteValue());
        }
        else if (theObject instanceof Short) 
        {
            itsDataOutputStream.writeByte(SerializationConstants.SHORT_VALUE);
            itsDataOutputStream.writeShort(((Short)theObject).shortValue());
        }
        else if (theObject instanceof Integer) 
        {
            itsDataOutputStream.writeByte(SerializationConstants.INTEGER_VALUE);
            itsDataOutputStream.writeInt(((Integer)theObject).intValue());
        }
        else if (theObject instanceof Long) 
        {
            itsDataOutputStream.writeByte(SerializationConstants.LONG_VALUE);
            itsDataOutputStream.writeLong(((Long)theObject).longValue());
        }
        else if (theObject instanceof String[])
        {
            itsDataOutputStream.writeByte(SerializationConstants.STRING_ARRAY_VALUE);
            writeStringArray((String[])theObject);
        }
        else if (theObject instanceof byte[])
        {
            itsDataOutputStream.writeByte(SerializationConstants.BYTE_ARRAY_VALUE);
            writeByteArray((byte[])theObject);
        }
        else if (theObject instanceof ISocketQueueID)
        {
            ISocketQueueID id = (ISocketQueueID)theObject;
            itsDataOutputStream.writeByte(SerializationConstants.SOCKET_UPLINK_DATA_VALUE);
            // Socket queue data is its int id followed by its long stamp: 1 + 4 + 8 = 13 bytes
            // with the tag.
            itsDataOutputStream.writeInt(id.id());
            itsDataOutputStream.writeLong(id.stamp());
        }
        else if (theObject instanceof ILogEventSource)
        {
            itsDataOutputStream.writeByte(SerializationConstants.LOG_ENTRY_VALUE);
            writeLogEntry((ILogEventSource)theObject);
        }
        else
        {
            // Unknown types are written as null, so the surrounding count still matches what
            // follows.
            itsDataOutputStream.writeByte(SerializationConstants.NULL_VALUE);
            // The fully qualified class name is the cache key, so each distinct unknown class is
            // reported separately.
            String name = theObject.getClass().getName();
            ICache logCache = _getLoggingCache();
            //
            // Check if we have already logged this type.
            //
            if (logCache.get(name) != null)
                return;
            // The name is stored before the message is built, so the type counts as reported even
            // when the IOException below is thrown.
            logCache.put(name, "logged");
            StringBuffer buf = new StringBuffer(DEBUG_HEADER);
            synchronized (buf)
            {
                buf.append("Type will not be serialized: unknown type: ");
                buf.append(name);
            }
            // In debug mode the write fails with an IOException after the null tag is already in
            // the stream; otherwise a warning is logged and writing continues.
            if (Settings.isDebugOn())
                throw new IOException(buf.toString());
            else
                Log.WARNING.log(buf);            
        }
    }

    /**
     * Starts from the level flag because writeLogEntry always writes the level, then adds one flag
     * per optional field that is non-null, or non-zero for the time. Example: a source with only a
     * message and a time gives LOG_FIELD_LEVEL | LOG_FIELD_MSG | LOG_FIELD_TIME. These tests must
     * match those in writeLogEntry, or the flags and the written bytes disagree.
     */
    private long computeLogEntryBitField(ILogEventSource src)
    {
        // Bit 0x4 is always set.
        long logEntryBitField = SerializationConstants.LOG_FIELD_LEVEL;

        if (null != src.getLoggerName())
            logEntryBitField |= SerializationConstants.LOG_FIELD_LOGGER_NAME;

        if (null != src.getLogMessage())
            logEntryBitField |= SerializationConstants.LOG_FIELD_MSG;

        if (null != src.getLogClassName())
            logEntryBitField |= SerializationConstants.LOG_FIELD_CLASS_NAME;

        if (null != src.getLogMethodName())
            logEntryBitField |= SerializationConstants.LOG_FIELD_METHOD_NAME;

        if (null != src.getLogThreadID())
            logEntryBitField |= SerializationConstants.LOG_FIELD_THREAD_ID;

        if (null != src.getLogThreadName())
            logEntryBitField |= SerializationConstants.LOG_FIELD_THREAD_NAME;

        if (0L != src.getLogTime())
            logEntryBitField |= SerializationConstants.LOG_FIELD_TIME;

        if (null != src.getLogCategories())
            logEntryBitField |= SerializationConstants.LOG_FIELD_CATEGORIES;

        return logEntryBitField;
    }

    private void writeLogEntry(ILogEventSource src)
        throws IOException
    {
        // Layout: the flag bitfield (long), the level (int), then only the present optional fields
        // in fixed order: logger name, message, class, method, thread ID, thread name, time,
        // categories. A reader walks the same order and skips each field whose flag is clear.
        itsDataOutputStream.writeLong(computeLogEntryBitField(src));
        int level = src.getLogLevelSeverity();
        String loggerName = src.getLoggerName();
        String logMsg = src.getLogMessage();
        String classname = src.getLogClassName();
        String methodname = src.getLogMethodName();
        String threadID = src.getLogThreadID();
        String threadName = src.getLogThreadName();
        long time = src.getLogTime();
        List categories = src.getLogCategories();
        itsDataOutputStream.writeInt(level);
        if (loggerName != null)
            itsDataOutputStream.writeUTF(loggerName);
        if (logMsg != null)
            itsDataOutputStream.writeUTF(logMsg);
        if (classname != null)
            itsDataOutputStream.writeUTF(classname);
        if (methodname != null)
            itsDataOutputStream.writeUTF(methodname);
        if (threadID != null)
            itsDataOutputStream.writeUTF(threadID);
        if (threadName != null)
            itsDataOutputStream.writeUTF(threadName);
        if (time != 0L)
            itsDataOutputStream.writeLong(time);
        // Categories use writeList's format, so a non-null empty list is flagged and written as a
        // count of 0.
        if (categories != null)
            writeList(categories);
    }
    //
    // Utilities
    //
    public void close()
    {
        try
        {
            // If close() throws, the exception is dropped and the field keeps the stream, so a
            // later close() tries again; after a successful close, further calls do nothing.
            if (itsDataOutputStream != null)
            {
                itsDataOutputStream.close();
                itsDataOutputStream = null;
            }
        }
        catch (IOException e)
        {
        }
    }

    /**
     * ORs value into the bitfield chosen by selector, so setting a bit twice has no further
     * effect. Any selector other than the three stub constants throws a RuntimeException and
     * leaves every bitfield unchanged.
     */
    public void bitSet(long value, byte selector)
    {
        switch(selector)
        {
        case SerializationConstants.FLOW_STUB:
            itsFlowStubBitfield |= value;
            break;
        case SerializationConstants.SITE_STUB:
            itsSiteStubBitfield |= value;
            break;
        case SerializationConstants.INTERACTION_STUB:
            itsInteractionStubBitfield |= value;
            break;
        default:
            throw new RuntimeException("Invalid selector");
        }
    }
    //
    // Lazily creates the cache of unknown types already reported.
    //
    private static ICache _getLoggingCache()
    {
        // The cache is static, so every serializer shares it and a type reported by one is not
        // reported again by another; it is created when the first unknown type turns up.
        if (itsTypeLoggingCache == null)
        {
            itsTypeLoggingCache =
                UBCache.create(true, 10, 100);
        }
        return itsTypeLoggingCache;
    }
}
