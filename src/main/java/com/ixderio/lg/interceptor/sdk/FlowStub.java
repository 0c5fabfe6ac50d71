package com.ixderio.lg.interceptor.sdk;

import com.ixderio.io.ChunkByteArrayOutputStream;
import com.ixderio.lg.interceptor.internal.FieldValueDeserializer;
import com.ixderio.lg.interceptor.internal.FieldValueSerializer;
import com.ixderio.lg.interceptor.internal.SerializationConstants;
import com.ixderio.lg.interceptor.internal.Settings;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Flow stub: carries the flow identifiers, checkpoints and propagated flow fields
 * of an interaction, and can serialize itself to and from a byte stream.
 */
public class FlowStub extends InteractionUtil implements IntSDK2Constants, Serializable
{
    private static final long serialVersionUID = 1L;

    // Cache of short class names used by toString(), keyed by fully qualified class name.
    private static final Map itsSdkShortClassNames = new HashMap();
    /**
     * Counter shared by all stubs, read and incremented only under the itsSdkShortClassNames lock
     * in toString().
     */
    private static int  itsNextID;
    /**
     * Transient, so a deserialized copy gets a new id on its first toString().
     */
    private transient String itsToString;  // cached toString() result

    protected String  itsFlowID;
    String            itsChainID;         // interceptor information
    String            itsNativeID;        // interceptor information
    protected String  itsConversationID;
    String            itsSubnode;         // interceptor information
    protected String  itsPathID;
    protected String  itsPPathID;
    protected Map     itsFlowFieldsToPropagate; // extension fields

    protected Checkpoints itsCheckpoints; // optional


    /**
     * Shallow copy: the map and the Checkpoints object are shared with i, not duplicated.
     */
    protected void setFlowStubFields(FlowStub i)
    {
        itsFlowID                 = i.itsFlowID;
        itsChainID                = i.itsChainID;
        itsNativeID               = i.itsNativeID;
        itsConversationID         = i.itsConversationID;
        itsSubnode                = i.itsSubnode;
        itsPathID                 = i.itsPathID;
        itsPPathID                = i.itsPPathID;
        itsFlowFieldsToPropagate  = i.itsFlowFieldsToPropagate;
        itsCheckpoints            = i.itsCheckpoints;
    }

    public void init(FlowStub i)
    {
        setFlowStubFields(i);
    }

    public String  getFlowID()
    { return itsFlowID; }

    public void  setFlowID(final String val)
    { itsFlowID = val; }


    public String  getChainID()
    { return itsChainID; }

    public void  setChainID(final String val)
    { itsChainID = val; }


    public String  getNativeID()
    { return itsNativeID; }

    public void  setNativeID(final String val)
    { itsNativeID = val; }


    public String  getConversationID()
    { return itsConversationID; }

    public void    setConversationID(final String val)
    { itsConversationID = val; }


    public String  getSubnode()
    { return itsSubnode; }

    public void    setSubnode(final String val)
    { itsSubnode = val; }


    public void setPathID(final String val)
    { itsPathID = val; }

    public String getPathID()
    { return itsPathID; }


    public void setPPathID(final String val)
    { itsPPathID = val; }

    public String getPPathID()
    { return itsPPathID; }


    public Map getFlowFieldsToPropagate()
    { return itsFlowFieldsToPropagate; }

    public void setFlowFieldsToPropagate(final Map val)
    { itsFlowFieldsToPropagate = val; }


    /**
     * With create true, never returns null. With create false, returns null when there are no
     * checkpoints or when the existing ones hold a total count of zero.
     */
    public Checkpoints getCheckpoints(boolean create)
    {
        if(itsCheckpoints == null) {
            if(create)
                itsCheckpoints = new Checkpoints();

            return itsCheckpoints;
        }

        if(create)
            return itsCheckpoints;

        if(itsCheckpoints.getTotalCheckpointsCount() > 0)
            return itsCheckpoints;

        return null;
    }


    /**
     * Returns "ShortClassName#n", fixed on first call. For example, the first toString() of an
     * inner class com.x.Foo$Bar yields "Foo#0". Double-checked on itsToString so later calls avoid
     * the lock.
     */
    public final String toString()
    {
        if (itsToString != null) {
			return itsToString;
		}

        synchronized (this) {
            if (itsToString != null) {
				return itsToString;
			}

            String name = getClass().getName();

            String baseName;
            int id;

            // cache the short class name (without package and inner class suffix)
            synchronized (itsSdkShortClassNames) {
                baseName = (String) itsSdkShortClassNames.get(name);
                if (baseName == null) {
                    // With no '.', lastIndexOf returns -1, so the whole name is kept.
                    baseName = name.substring(name.lastIndexOf('.') + 1);

                    int dollar = baseName.indexOf('$');
                    // Only cut at a '$' past the first character, so the name never becomes empty.
                    if (dollar > 0)
                        baseName = baseName.substring(0, dollar);

                    itsSdkShortClassNames.put(name, baseName);
                }
                // Taken inside the static lock so two instances never share an id.
                id         = itsNextID ++;
            }

            itsToString = baseName + '#' + id;
            return itsToString;
        } // end sync
    } // end toString()


    public String dumpToString()
    {
        StringBuffer sb = new StringBuffer(1024);
        // Holding the buffer's lock keeps the dump from interleaving with other appends.
        synchronized (sb) {
            dumpToString(sb);
            return sb.toString();
        }
    }

    public void dumpToString(StringBuffer sb)
    {
        synchronized (sb) {
            sb.append(toString()).append('\n');
            doToString(sb);

            if (Settings.isUplinkConfigDebugOn()) {
                sb.append('\n');
                doDumpDebug(sb);
            }
        }
    }

    protected void doToString(StringBuffer sb)
    {
    }

    protected void doDumpDebug(StringBuffer sb)
    {
        dump(sb, itsFlowID,             "itsFlowID");
        dump(sb, itsChainID,            "itsChainID");
        dump(sb, itsNativeID,           "itsNativeID");
        dump(sb, itsConversationID,     "itsConversationID");
        dump(sb, itsSubnode,            "itsSubnode");

        dump(sb, itsPathID,             "itsPathID");
        dump(sb, itsPPathID,            "itsPPathID");

        // Passing false avoids creating an empty Checkpoints just to dump it.
        Checkpoints  cps = getCheckpoints(false);

        if(cps != null) {
            dump(sb, cps.getIncomingCheckpoints(),       "itsIncomingCheckpoints");
            dump(sb, cps.getNewCheckpoints(),            "itsNewCheckpoints");
            dump(sb, cps.getServerInteractionTimestamp(),"itsServerInteractionTimestamp");
        }
    }




///////////////////////////////////////////////////////////////////////////////////////////////
// Serialization
//

    /**
     * Serialize this stub to the given output stream.
     *
     * @param out stream to write the serialized object to.
     * @throws IOException if an error occurs during the serialization process.
     */
    public final void serialize( OutputStream out ) throws IOException {
        serialize().writeTo(out);
    }


    /**
     * Serialize this stub to a byte array.
     *
     * @return byte array containing the serialized object.
     * @throws IOException if an error occurs during the serialization process.
     */
    public final byte[] serializeAsBytes() throws IOException {
        return serialize().toByteArray();
    }


    private SerializationByteArrayOutputStream  serialize()
    throws IOException
    {
        // flowOnly 0 means the full stub including subclass fields; 1 means flow fields only.
        return serializeStub((byte)0);
    }

/**
     * Serialize this stub as a flow stub to the given output stream.
     *
     * @param out stream to write the serialized object to.
     * @throws IOException if an error occurs during the serialization process.
     */
    public final void serializeFlowStub( OutputStream out ) throws IOException {
        serializeFlowStub().writeTo(out);
    }


    /**
     * Serialize this stub as a flow stub to a byte array.
     *
     * @return byte array containing the serialized object.
     * @throws IOException if an error occurs during the serialization process.
     */
    public final byte[] serializeFlowStubAsBytes() throws IOException {
        return serializeFlowStub().toByteArray();
    }


    private SerializationByteArrayOutputStream  serializeFlowStub()
    throws IOException
    {
        return serializeStub((byte)1);
    }


    /**
     * Layout: version byte 1, three 8-byte bitfields (25 bytes in total), then a class id byte and
     * the field values. The bitfields are only known once the fields are written, so zeros are
     * reserved first and patched by setBitFields.
     */
    protected final SerializationByteArrayOutputStream  serializeStub( byte flowOnly )
    throws IOException
    {
        // Allocate buffer to write data to. The buffer will grow as necessary.
        final SerializationByteArrayOutputStream byteOut = new SerializationByteArrayOutputStream(1000);
        final DataOutputStream dataOut = new DataOutputStream(byteOut);

        // Write serialization envelope.
        dataOut.writeByte(1);      // Write envelope version.
        dataOut.writeLong(0);  // Write space to hold bitfield.  (Written again later to the first block of data)
        dataOut.writeLong(0);  // Write space to hold bitfield.  (Written again later to the first block of data)
        dataOut.writeLong(0);  // Write space to hold bitfield.  (Written again later to the first block of data)

        // Serialize Implementation object.
        FieldValueSerializer out = null;
        try {
            out = new FieldValueSerializer(dataOut);
            serialize(out, dataOut, flowOnly);  // Serialize FlowStub fields into field value serializer and write.
            // Must run after serialize() has recorded which fields were written, and before the
            // buffer is returned.
            byteOut.setBitFields(out);
        } finally {
            if (out != null)
                out.close();
        }
        return byteOut;
    }


    /**
     * Serialize FlowStub fields into the given field value serializer.
     * Implementation classes of flow stub must override this to serialize their additional fields.
     *
     * @param serializer    Field value serializer to write to.
     */
    protected void serialize(final FieldValueSerializer serializer, final DataOutputStream dout, final byte flowOnly) throws IOException {
        // dout may be null when called from a subclass that has already written its own class id.
        // Only one class id byte may precede the fields.
        if (dout != null) dout.writeByte(1);  // Writes that this instance is a FlowStub.

        // This order must match deserialize(FieldValueDeserializer) exactly.
        serializer.writeString(itsFlowID,         SerializationConstants.FLOW_ID);
        serializer.writeString(itsChainID,        SerializationConstants.CHAIN_ID);
        serializer.writeString(itsNativeID,       SerializationConstants.NATIVE_ID);
        serializer.writeString(itsConversationID, SerializationConstants.CONVERSATION_ID);
        serializer.writeString(itsSubnode,        SerializationConstants.SUBNODE);
        serializer.writeString(itsPathID,         SerializationConstants.PATH_ID);
        serializer.writeString(itsPPathID,        SerializationConstants.PPATH_ID);
        serializer.writeCheckpoints(itsCheckpoints, SerializationConstants.CHECKPOINTS);
        serializer.writeMap(itsFlowFieldsToPropagate, SerializationConstants.FLOW_FIELDS);
    }


/**
 * Deserialize a FlowStub contained in a byte array.
 *
 * @param bytes - byte array
 */
    public static Object deserialize( final byte[] bytes )
    throws IOException
    { return deserialize(new ByteArrayInputStream(bytes)); }


    /**
     * Deserialize a FlowStub contained in an InputStream.
     *
     * @param in - input stream
     */
    public static Object deserialize( final InputStream in )
    throws IOException
    { return deserialize(new DataInputStream(in)); }


    /**
     * Reads the layout written by serializeStub. The class id selects the instance type: 1 for
     * FlowStub, 2 for SiteStub, 3 for InteractionStub. Any other version or id throws IOException.
     */
    private static Object deserialize( final DataInputStream in )
    throws IOException
    {
        FlowStub envelope = null;

        // Check version byte.
        final byte version = in.readByte();
        if (version != 1) {
            throw new IOException(
                    new StringBuffer("Incorrect version: found ").append(version).append(": expecting ").append(1).toString());
        }

        // Read the three bitfields specifying which fields are non-null.
        final long flowStubBitfield       = in.readLong();
        final long siteStubBitfield       = in.readLong();
        final long interactionStubBitfield= in.readLong();

        // The class id byte follows the 25-byte envelope.
        final byte classNum = in.readByte();
        if (classNum == 3)	envelope = new InteractionStub();
        else
        if (classNum == 2)	envelope = new SiteStub();
        else
        if (classNum == 1)	envelope = new FlowStub();
        else
            throw new IOException(new StringBuffer("Incorrect class ID: found ").append(classNum).toString());

        // Deserialize envelope according to bitfields.
        FieldValueDeserializer fieldsIn = null;
        try {
            fieldsIn = new FieldValueDeserializer(in, flowStubBitfield, siteStubBitfield, interactionStubBitfield);
            // Dispatches virtually, so subclasses read their extra fields after these base fields.
            envelope.deserialize(fieldsIn);
        } finally {
            if (fieldsIn != null) {
                fieldsIn.close();
            }
        }

        return envelope;
    }


    /**
     * Deserialize FlowStub fields from the given field value deserializer.
     * Implementation classes of flow stub must override this to deserialize their additional fields.
     *
     * @param deserializer    Field value deserializer to pull from.
     */
    protected void deserialize( final FieldValueDeserializer deserializer )
    throws IOException {
        // Fields are deserialized in the same order as they were written in the serialize method.
        itsFlowID         = deserializer.readString(SerializationConstants.FLOW_ID);
        // A field whose bit is clear in the bitfields is expected to come back as absent, so order
        // must mirror serialize().
        itsChainID        = deserializer.readString(SerializationConstants.CHAIN_ID);
        itsNativeID       = deserializer.readString(SerializationConstants.NATIVE_ID);
        itsConversationID = deserializer.readString(SerializationConstants.CONVERSATION_ID);
        itsSubnode        = deserializer.readString(SerializationConstants.SUBNODE);
        itsPathID         = deserializer.readString(SerializationConstants.PATH_ID);
        itsPPathID        = deserializer.readString(SerializationConstants.PPATH_ID);
        itsCheckpoints    = deserializer.readCheckpoints(SerializationConstants.CHECKPOINTS);
        itsFlowFieldsToPropagate = deserializer.readMap(SerializationConstants.FLOW_FIELDS);
    }


    /**
     * A ChunkByteArrayOutputStream that writes the three long bitfields to the serialized stream.
     */
    protected static class SerializationByteArrayOutputStream extends ChunkByteArrayOutputStream {
        SerializationByteArrayOutputStream() {}
        SerializationByteArrayOutputStream(int size) { super(size); }

        /**
         * Write the three bitfields of the serializer to the first chunk of the stream, after the version byte.
         *
         * @param serializer    Serializer to get bitfields from.  Serializer is not closed by this method.
         */
        public void setBitFields(final FieldValueSerializer serializer) {
            // Assumes the first chunk holds at least 25 bytes. The initial size of 1000 guarantees
            // this.
            byte[] buf = getBuffer(0);
            // Bitfields start at offset 1, right after the version byte, in big-endian order,
            // which matches DataOutputStream.writeLong and readLong. For example, a value of
            // 0x0102 becomes bytes 00 00 00 00 00 00 01 02.
            int pos = 1; // skip the version byte
            // Write 8-bytes of bitfield, MSB first.
            final long flowStubBitfield = serializer.getFlowStubBitfield();
            buf[pos++] = (byte)(flowStubBitfield >> 56);
            buf[pos++] = (byte)(flowStubBitfield >> 48);
            buf[pos++] = (byte)(flowStubBitfield >> 40);
            buf[pos++] = (byte)(flowStubBitfield >> 32);
            buf[pos++] = (byte)(flowStubBitfield >> 24);
            buf[pos++] = (byte)(flowStubBitfield >> 16);
            buf[pos++] = (byte)(flowStubBitfield >> 8);
            buf[pos++] = (byte)flowStubBitfield;

            final long siteStubBitfield = serializer.getSiteStubBitfield();
            buf[pos++] = (byte)(siteStubBitfield >> 56);
            buf[pos++] = (byte)(siteStubBitfield >> 48);
            buf[pos++] = (byte)(siteStubBitfield >> 40);
            buf[pos++] = (byte)(siteStubBitfield >> 32);
            buf[pos++] = (byte)(siteStubBitfield >> 24);
            buf[pos++] = (byte)(siteStubBitfield >> 16);
            buf[pos++] = (byte)(siteStubBitfield >> 8);
            buf[pos++] = (byte)siteStubBitfield;

            final long iStubBitfield = serializer.getInteractionStubBitfield();
            buf[pos++] = (byte)(iStubBitfield >> 56);
            buf[pos++] = (byte)(iStubBitfield >> 48);
            buf[pos++] = (byte)(iStubBitfield >> 40);
            buf[pos++] = (byte)(iStubBitfield >> 32);
            buf[pos++] = (byte)(iStubBitfield >> 24);
            buf[pos++] = (byte)(iStubBitfield >> 16);
            buf[pos++] = (byte)(iStubBitfield >> 8);
            buf[pos++] = (byte)iStubBitfield;
        }
    } // class SerializationByteArrayOutputStream

} // class FlowStub
