/*
 * Reads a binary record from a DataInputStream field by field, using three presence bitfields
 * given at construction to tell which fields were written. Each public read method first asks its
 * FieldID whether the field's bit is set, which calls back into isBitSet on this object. When the
 * bit is clear, the method returns a default without touching the stream; otherwise it reads the
 * value. The stream carries no field names, so callers must read fields in the same order the
 * writer wrote them. Nested values go through readObject, which reads a tag byte and dispatches,
 * and can recurse through log entries and their category lists.
 */
package com.ixderio.lg.interceptor.internal;

import com.ixderio.lg.interceptor.sdk.Checkpoint;
import com.ixderio.lg.interceptor.sdk.Checkpoints;
import com.ixderio.lg.interceptor.sdk.ILogEntry;
import com.ixderio.lg.interceptor.sdk.LogLevel;
import com.ixderio.lg.interceptor.sdk.SocketUplink;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The FieldValueDeserializer provides methods to deserialize values from the stream.
 */
public final class FieldValueDeserializer implements FieldID.IBitFieldGetter
{
    /**
     * Shared by all instances; readLogEntry calls create on it, so it must be set before any log
     * entry is read.
     */
    private static ILogEntryFactory itsLogEntryFactory;
    
    private DataInputStream itsDataInputStream;
    
    /**
     * Presence masks for the three stub kinds; isBitSet picks one of them by selector and tests a
     * FieldID's bit against it.
     */
    private final long itsFlowStubBitfield;
    private final long itsSiteStubBitfield;
    private final long itsInteractionStubBitfield;
    
    private static String DEBUG_HEADER = "(SDK STUB DESERIALIZATION)";

    /**
     * Upper bound, in bytes, on the first buffer allocation in readByteArray.
     */
    private static final int INITIAL_READ_SIZE = 8192;

    /**
     * The factory can be set only once: a second call throws even when it passes the same factory.
     */
    public static void setLogEntryFactory( ILogEntryFactory logEntryFactory )
    {
        if (itsLogEntryFactory != null)
            throw new RuntimeException("Unexpected: should not be called twice.");

        itsLogEntryFactory = logEntryFactory;
    }
    
    /**
     * The stream is held by reference, and close() closes it.
     */
    public FieldValueDeserializer (DataInputStream dataInputStream,
        long flowStubBitfield, long siteStubBitfield, long interactionStubBitfield)
    {
        itsDataInputStream = dataInputStream;
        itsFlowStubBitfield = flowStubBitfield;
        itsSiteStubBitfield = siteStubBitfield;
        itsInteractionStubBitfield = interactionStubBitfield;
    }
    
    public DataInputStream getDataInputStream ()
    {
        return itsDataInputStream;
    }
    
    public String readString (FieldID fieldId) throws IOException
    {
        // An absent field yields null and consumes no bytes, so the next field's read starts at
        // the same stream position.
        if (!fieldId.isBitSet (this))
            return null;
        
        // readUTF expects a two-byte length followed by modified UTF-8 bytes.
        return itsDataInputStream.readUTF ();
    }
    
    public boolean readBoolean (FieldID fieldId) throws IOException
    {
        if (!fieldId.isBitSet (this))
            return false;
        
        return itsDataInputStream.readBoolean ();
    }
    
    public byte readByte (FieldID fieldId) throws IOException
    {
        // An absent numeric field reads as zero, which callers cannot tell apart from a zero that
        // was written.
        if (!fieldId.isBitSet (this))
            return 0;
        
        return itsDataInputStream.readByte ();
    }
    
    public short readShort (FieldID fieldId) throws IOException
    {
        if (!fieldId.isBitSet (this))
            return 0;
        
        return itsDataInputStream.readShort ();
    }
    
    public int readInt (FieldID fieldId) throws IOException
    {
        if (!fieldId.isBitSet (this))
            return 0;
        
        return itsDataInputStream.readInt ();
    }
    
    public long readLong (FieldID fieldId) throws IOException
    {
        if (!fieldId.isBitSet (this))
            return 0;
        
        return itsDataInputStream.readLong ();
    }
    
    public byte[] readByteArray (FieldID fieldId) throws IOException
    {
        if (!fieldId.isBitSet (this))
            return null;
        
        return readByteArray ();
    }
    
    public Map readMap (FieldID fieldId) throws IOException
    {
        if (!fieldId.isBitSet (this))
            return null;
        
        return readMap ();
    }
    
    public Serializable readSerializable (FieldID fieldId) throws IOException
    {
        if (!fieldId.isBitSet (this))
            return null;
        
        // Any tagged value is accepted; a NULL_VALUE tag gives null, and a non-null result that is
        // not Serializable fails the cast with ClassCastException.
        return (Serializable) readObject ();
    }
    
    public Checkpoints readCheckpoints (FieldID fieldId) throws IOException
    {
        if (!fieldId.isBitSet (this))
            return null;
        
        // Wire order: a long timestamp, a counted string array, then a count followed by that many
        // UTF name and long pairs.
        Checkpoints c = new Checkpoints ();
        
        // Checkpoint Data
        c.setServerInteractionTimestamp (itsDataInputStream.readLong ());
        c.setNewCheckpoints (readStringArray ());
        
        int incomingCheckpointsLength = checkCount (itsDataInputStream.readInt ());
        // The pairs go into a HashSet, so pairs the set treats as equal are kept once and the
        // count may exceed the set's size.
        Set incomingCheckpointsSet = new HashSet ();
        for (int i = 0; i < incomingCheckpointsLength; ++i)
            incomingCheckpointsSet.add (Checkpoint.createForDeserializationOnly (itsDataInputStream.readUTF (),
                itsDataInputStream.readLong ()));
        c.setIncomingCheckpointsSet (incomingCheckpointsSet);
        
        return c;
    }
    
    private Map readMap () throws IOException
    {
        // Each entry is a tagged key followed by a tagged value; when a key repeats, the value
        // read last wins.
        int entityCount = checkCount (itsDataInputStream.readInt ());
        
        Map map = new HashMap ();
        
        for (int i = 0; i < entityCount; i++)
        {
            Object key = readObject ();
            Object value = readObject ();
            
            map.put (key, value);
        }
        
        return map;
    }
    
    public List readList (FieldID fieldId) throws IOException
    {
        if (!fieldId.isBitSet (this))
            return null;
        
        return readList ();
    }
    
    private List readList () throws IOException
    {
        int entityCount = checkCount (itsDataInputStream.readInt ());
        
        // A zero count gives an empty list, never null; each element is read through readObject
        // and may itself be null.
        List list = new ArrayList ();
        for (int i = 0; i < entityCount; i++)
            list.add (readObject ());
        
        return list;
    }
    
    private byte[] readByteArray () throws IOException
    {
        int length = checkCount (itsDataInputStream.readInt ());
        
        // The buffer starts at no more than INITIAL_READ_SIZE and doubles only as bytes arrive, so
        // a large declared length on a short stream ends in EOFException from readFully rather
        // than one huge allocation. For a length of 20000, the buffer grows from 8192 to 16384 and
        // then to 20000 bytes.
        byte[] result = new byte[Math.min (length, INITIAL_READ_SIZE)];
        
        itsDataInputStream.readFully (result, 0, result.length);
        
        while (result.length < length)
        {
            // The multiplication is done in long so that doubling cannot overflow int before the
            // result is capped at length.
            int newLength = (int) Math.min ((long) length, 2L * result.length);
            byte[] grown = new byte[newLength];
            System.arraycopy (result, 0, grown, 0, result.length);
            itsDataInputStream.readFully (grown, result.length, newLength - result.length);
            result = grown;
        }
        
        return result;
    }
    
    private String[] readStringArray () throws IOException
    {
        int length = checkCount (itsDataInputStream.readInt ());
        
        // Reads the count, then that many UTF strings; a zero count gives an empty array, not
        // null.
        List result = new ArrayList ();
        
        for (int i = 0; i < length; ++i)
            result.add (itsDataInputStream.readUTF ());
        
        return (String[]) result.toArray (new String[result.size ()]);
    }
    
    private static int checkCount (int count) throws IOException
    {
        // A negative count aborts the read with an IOException; zero is allowed and gives an empty
        // result.
        if (count < 0)
            throw new IOException (DEBUG_HEADER + "Deserialization aborted: invalid length: " + count);
        return count;
    }
    
    private Object readObject () throws IOException
    {
        boolean bool;
        byte byteValue;
        short shortValue;
        int intValue;
        long longValue;
        Object result = null;
        
        // This leading tag byte selects how the bytes after it are read.
        byte type = itsDataInputStream.readByte ();
        
        switch (type)
        {
        
            case SerializationConstants.STRING_VALUE:
                result = itsDataInputStream.readUTF ();
                break;
            
            case SerializationConstants.BYTE_VALUE:
                byteValue = itsDataInputStream.readByte ();
                result = new Byte (byteValue);
                break;
            
            case SerializationConstants.SHORT_VALUE:
                shortValue = itsDataInputStream.readShort ();
                result = new Short (shortValue);
                break;
            
            case SerializationConstants.INTEGER_VALUE:
                intValue = itsDataInputStream.readInt ();
                result = new Integer (intValue);
                break;
            
            case SerializationConstants.LONG_VALUE:
                longValue = itsDataInputStream.readLong ();
                result = new Long (longValue);
                break;
            
            case SerializationConstants.BOOLEAN_VALUE:
                bool = itsDataInputStream.readBoolean ();
                result = new Boolean (bool);
                break;
            
            // A null tag carries no payload bytes.
            case SerializationConstants.NULL_VALUE:
                result = null;
                break;
            
            case SerializationConstants.STRING_ARRAY_VALUE:
                result = readStringArray ();
                break;
            
            case SerializationConstants.BYTE_ARRAY_VALUE:
                result = readByteArray ();
                break;
            
            case SerializationConstants.LOG_ENTRY_VALUE:
                result = readLogEntry ();
                break;
            
            case SerializationConstants.SOCKET_UPLINK_DATA_VALUE: // socket queue ID
            {
                // The tag is followed by an int and then a long, read in that order.
                result = SocketUplink.createSocketQueueID (
                    itsDataInputStream.readInt (), itsDataInputStream.readLong ());
            }
            break;
            
            // With an unknown tag the size of its payload cannot be known, so nothing after it can
            // be read and an IOException is thrown.
            default:
                StringBuffer stringBuf = new StringBuffer (DEBUG_HEADER);
                synchronized (stringBuf)
                {
                    stringBuf.append ("Deserialization aborted: invalid/unknown type: ");
                    stringBuf.append (Byte.toString (type));
                }
                throw new IOException (stringBuf.toString ());
        }
        
        return result;
    }
    
    private ILogEntry readLogEntry () throws IOException
    {
        // bit mask of the components present in the stream
        long logEntryBitField = itsDataInputStream.readLong ();
 
        // The mask read just above says which log fields follow; they are read in the fixed order
        // below, each only when its bit is set.
        ILogEntry result = itsLogEntryFactory.create ();
        
        // The level arrives as an int severity and is mapped through LogLevel.fromSeverity.
        if ((logEntryBitField & SerializationConstants.LOG_FIELD_LEVEL) != 0)
            result.setLogLevel (LogLevel.fromSeverity (itsDataInputStream.readInt ()));
        
        if ((logEntryBitField & SerializationConstants.LOG_FIELD_LOGGER_NAME) != 0)
            result.setLoggerName (itsDataInputStream.readUTF ());
        
        if ((logEntryBitField & SerializationConstants.LOG_FIELD_MSG) != 0)
            result.setLogMessage (itsDataInputStream.readUTF ());
        
        if ((logEntryBitField & SerializationConstants.LOG_FIELD_CLASS_NAME) != 0)
            result.setLogClassName (itsDataInputStream.readUTF ());
        
        if ((logEntryBitField & SerializationConstants.LOG_FIELD_METHOD_NAME) != 0)
            result.setLogMethodName (itsDataInputStream.readUTF ());
        
        if ((logEntryBitField & SerializationConstants.LOG_FIELD_THREAD_ID) != 0)
            result.setLogThreadID (itsDataInputStream.readUTF ());
        
        if ((logEntryBitField & SerializationConstants.LOG_FIELD_THREAD_NAME) != 0)
            result.setLogThreadName (itsDataInputStream.readUTF ());
        
        if ((logEntryBitField & SerializationConstants.LOG_FIELD_TIME) != 0)
            result.setLogTime (itsDataInputStream.readLong ());
        
        // Categories are a counted list of tagged values, read through readList.
        if ((logEntryBitField & SerializationConstants.LOG_FIELD_CATEGORIES) != 0)
            result.setLogCategories (readList ());
        
        return result;
    }
    
    /**
     * Closes the stream once and drops the reference, so repeated calls do nothing; an IOException
     * from close is ignored.
     */
    public void close ()
    {
        try
        {
            if (itsDataInputStream != null)
            {
                itsDataInputStream.close ();
                itsDataInputStream = null;
            }
        }
        catch (IOException e)
        {
            // ignore
        }
    }
    
    public boolean isBitSet (long bit, byte selector)
    {
        // The selector picks which of the three presence masks the bit is tested against; if bit
        // holds several set bits, any overlap with the mask counts as set.
        switch (selector)
        {
            case SerializationConstants.FLOW_STUB:
                return (itsFlowStubBitfield & bit) != 0;
            
            case SerializationConstants.SITE_STUB:
                return (itsSiteStubBitfield & bit) != 0;
            
            case SerializationConstants.INTERACTION_STUB:
                return (itsInteractionStubBitfield & bit) != 0;
        }
        
        // An unknown selector throws an unchecked RuntimeException, unlike stream errors, which
        // surface as IOException.
        throw new RuntimeException ("Invalid selector");
    }
}
