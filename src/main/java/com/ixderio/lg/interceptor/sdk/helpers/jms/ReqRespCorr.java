/*
 * Carries request/reply correlation data from a sent message to its reply. The producer fills the
 * correlation headers and reply-to name, and copyFrom adds the sender's level 2–4 names, IDs and
 * types plus URL. The consumer of the reply reads the headers if the message had none, uses the
 * reply-to name as the peer address, and calls copyTo to label its server interaction.
 * Externalizable with a leading version byte so serialized forms can be checked.
 */
package com.ixderio.lg.interceptor.sdk.helpers.jms;

import com.ixderio.lg.interceptor.internal.IAgentEventSource;
import com.ixderio.lg.interceptor.sdk.ServerInteraction;
import com.ixderio.lg.interceptor.sdk.SiteStub;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

class ReqRespCorr implements IReqRespCorr, Externalizable {

    private static final long serialVersionUID = 1L;

    /**
     * Written as the first byte; readExternal rejects any stream whose byte is larger, but accepts
     * equal or older values.
     */
    private static final int  VERSION          = 1;

    String itsCorrelationHeaders;
    String itsReplyToDestName;
    String itsDestName;  
    short  itsDestType;     
    String itsL2Name;
    String itsL2ID;
    String itsL3Name;
    String itsL3ID;
    String itsL4Name;
    String itsL4ID;
    String itsUrl;
    short itsL2Type, itsL3Type, itsL4Type;

    public ReqRespCorr()
    {
    }
     
    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException
    {
        byte version = in.readByte();
        if (version > VERSION)
            throw new IOException("Stream is newer than this SDK.");

        // Field order here must match writeExternal exactly: ten strings, then four shorts.
        itsCorrelationHeaders = readString(in);
        itsReplyToDestName    = readString(in);
        itsDestName           = readString(in);
        itsL2Name             = readString(in);
        itsL2ID               = readString(in);
        itsL3Name             = readString(in);
        itsL3ID               = readString(in);
        itsL4Name             = readString(in);
        itsL4ID               = readString(in);
        itsUrl                = readString(in);
        itsDestType           = in.readShort();
        itsL2Type             = in.readShort();
        itsL3Type             = in.readShort();
        itsL4Type             = in.readShort();
    }
     
    private static String readString(ObjectInput in) throws IOException
    {
        // A true flag marks null and nothing follows; otherwise a modified-UTF string follows.
        return in.readBoolean() ? null : in.readUTF();
    }
     
    public void writeExternal(ObjectOutput out) throws IOException
    {
        out.writeByte(VERSION);
        writeString(out, itsCorrelationHeaders);
        writeString(out, itsReplyToDestName   );
        writeString(out, itsDestName          );
        writeString(out, itsL2Name            );
        writeString(out, itsL2ID              );
        writeString(out, itsL3Name            );
        writeString(out, itsL3ID              );
        writeString(out, itsL4Name            );
        writeString(out, itsL4ID              );
        writeString(out, itsUrl               );
        out.writeShort(itsDestType);
        out.writeShort(itsL2Type  );
        out.writeShort(itsL3Type  );
        out.writeShort(itsL4Type  );
    }
     
    private static void writeString(ObjectOutput out, String string) throws IOException
    {
        // Example: null writes one byte, true; "ab" writes false, a two-byte length of 2, then two
        // bytes. writeUTF throws UTFDataFormatException if the encoded string exceeds 65535 bytes.
        if (string == null)
            out.writeBoolean(true);
        else {
            out.writeBoolean(false);
            out.writeUTF(string);
        }
    }


    /**
     * Overwrites only the level fields and URL; the correlation headers and reply-to name set by
     * the producer are kept.
     */
    void copyFrom(SiteStub senderDesc) {
        itsL2Name = senderDesc.getGroupName();
        itsL2ID   = senderDesc.getGroupID();
        itsL3Name = senderDesc.getServiceName();
        itsL3ID   = senderDesc.getServiceID();
        itsL4Name = senderDesc.getOpName();
        itsL4ID   = senderDesc.getOpID();
        itsL2Type = senderDesc.getAppType();
        itsL3Type = senderDesc.getSvcType();
        itsL4Type = senderDesc.getOpType();
        itsUrl    = senderDesc.getUrl();
    }


    /**
     * Mutates this object, so a second call would rehash the ID and append the suffix again. Only
     * the innermost level with a non-null ID changes: with L4 name "op" and L3 ID "s1", the L4 ID
     * becomes JmsBase.md5 of "\001op\001s1" and the name "op (Reply-To)". A null name concatenates
     * as "null".
     */
    void copyTo(ServerInteraction in_itsSI) {
        // Derive a distinct reply-to ID and name for the innermost known level
        if ( itsL4ID != null ) {
            itsL4ID = JmsBase.md5( "\001" + itsL4Name + "\001" + itsL3ID );
            itsL4Name = itsL4Name + JmsConstants.REPLY_TO_ADDR_DEFAULT_ENDING;
        } else if ( itsL3ID != null ) {
            itsL3ID = JmsBase.md5( "\001" + itsL3Name + "\001" + itsL2ID );
            itsL3Name = itsL3Name + JmsConstants.REPLY_TO_ADDR_DEFAULT_ENDING;
        } else if ( itsL2ID != null ) {
            itsL2ID = JmsBase.md5( "\001" + itsL2Name );
            itsL2Name = itsL2Name + JmsConstants.REPLY_TO_ADDR_DEFAULT_ENDING;
        }
        
        // All fields are then copied, including unchanged levels, so null entries overwrite the
        // interaction's values with null.
        in_itsSI.setGroupName( itsL2Name );
        in_itsSI.setGroupID( itsL2ID );
        in_itsSI.setServiceName( itsL3Name );
        ((IAgentEventSource)in_itsSI).setServiceID( itsL3ID );
        in_itsSI.setOpName( itsL4Name );
        in_itsSI.setOpID( itsL4ID );
        in_itsSI.setAppType( itsL2Type );
        in_itsSI.setSvcType( itsL3Type );
        in_itsSI.setOpType( itsL4Type );
        in_itsSI.setUrl( itsUrl );
    }
}
