package com.ixderio.lg.interceptor.sdk;

import com.ixderio.lg.interceptor.internal.FieldValueDeserializer;
import com.ixderio.lg.interceptor.internal.FieldValueSerializer;
import com.ixderio.lg.interceptor.internal.SerializationConstants;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

/**
 * Subclass of {@link FlowStub} that contains additional fields
 * useful for flow interceptors.
 * <p>
 * Additional fields include:
 * <p>
 * <dl>
 * <dt>Operation Name</dt>
 * <dd>Operation Name that corresponds to the operation being performed.</dd>
 * <dt>Operation URL</dt>
 * <dd>HTTP URL that corresponds to the operation being performed. May be null.</dd>
 * <dt>Group Name</dt>
 * <dd>Group Name that the operation is associated with.</dd>
 * <dt>Service Name</dt>
 * <dd>Service Name that the operation/group is associated with.</dd>
 * </dl>
 *
 * @see FlowStub
 * @see #getOpName()
 */
public class SiteStub extends FlowStub
{
  /**
   * Declares an explicit serialization version, so Java serialization of instances stays
   * compatible as long as this value does not change.
   */
  private static final long serialVersionUID = 1L;
  
  protected String itsOpID;
  
  protected String itsOpName;

  protected String itsGroupID;
  
  protected String itsGroupName;
  
  protected String itsServiceName;
  
  /**
   * ID of the service represented by this site.
   */
  protected String itsServiceID;
  
  /**
   * Peer type of this site.
   */
  protected short itsPeerType;
  
  /**
   * Platform type of this site.
   */
  protected short itsPlatformType;
  
  /**
   * Application type of this site.
   */
  protected short itsAppType;
  
  /**
   * Type of service represented by this site.
   */
  protected short itsSvcType;
  
  /**
   * Type of operation represented by this site.
   */
  protected short itsOpType;

  protected String itsUrl;
  
  protected String itsUrlQuery;
  
  protected String itsPeerAddr;
  
  protected String itsSelfAddr;
  
  protected boolean isClone;
  
  protected String itsUpstreamOpID;
  
  protected Map itsServerContext;
  
  /**
   * Package-private rather than protected, and only reachable through this package; it is copied
   * by init and carried in the stream, but left out of both dumps.
   */
  Serializable itsUplinkData;

  
  /**
   * Copies every site field from the other stub, including references: the server context map and
   * uplink data end up shared between both stubs. Base fields are not touched here; init copies
   * those first.
   */
  protected void setSiteStubFields(SiteStub theOther)
  {
    this.itsOpID = theOther.itsOpID;
    this.itsOpName = theOther.itsOpName;
    this.itsGroupID  = theOther.itsGroupID;
    this.itsGroupName = theOther.itsGroupName;
    this.itsServiceName = theOther.itsServiceName;
    this.itsServiceID  = theOther.itsServiceID;
    this.itsPeerType = theOther.itsPeerType;
    this.itsPlatformType = theOther.itsPlatformType;
    this.itsAppType = theOther.itsAppType;
    this.itsSvcType = theOther.itsSvcType;
    this.itsOpType = theOther.itsOpType;
    this.itsUrl = theOther.itsUrl;
    this.itsUrlQuery = theOther.itsUrlQuery;
    this.itsSelfAddr = theOther.itsSelfAddr;
    this.itsPeerAddr = theOther.itsPeerAddr;
    this.itsUpstreamOpID = theOther.itsUpstreamOpID;
    this.isClone = theOther.isClone;
    this.itsUplinkData = theOther.itsUplinkData;
    this.itsServerContext = theOther.itsServerContext;
  }
  

  /**
   * Copies the base fields through the superclass before the site fields, so this stub fully
   * mirrors the other one afterwards.
   */
  public void init(SiteStub theOther)
  {
    super.init(theOther);
    this.setSiteStubFields(theOther);
  }


  /**
   * Gets the URL that the operation is associated with.
   * 
   * @return URL of operation (may be null)
   */
  public String getUrl()
  {
    return itsUrl;
  }

  public void setUrl(String theUrl)
  {
    itsUrl = theUrl;
  }

  /**
   * Gets the query part of the URI that the operation is associated with.
   *
   * @return URI query (string after a ? on an HTTP URI)
   */
  public String getUrlQuery()
  {
    return itsUrlQuery;
  }

  public void setUrlQuery(String  theUrlQuery)
  {
    itsUrlQuery = theUrlQuery;
  }

  /**
   * Gets Operation Name
   * 
   * @return Operation Name
   */
  public String getOpName()
  {
    return itsOpName;
  }

  public void setOpName(String theOpName)
  {
    itsOpName = theOpName;
  }
  
  /**
   * Gets the local IP address that the calling socket is bound to.
   * 
   * @return local IP address (may be null)
   */
  public String getSelfAddr()
  {
    return itsSelfAddr;
  }
  
  public void setSelfAddr(String theSelfAddr)
  {
    itsSelfAddr = theSelfAddr;
  }
  
  /**
   * Gets the peer IP address that the calling socket is bound to.
   * 
   * @return peer IP address (may be null)
   */
  public String getPeerAddr()
  {
    return itsPeerAddr;
  }
  
  public void setPeerAddr(String thePeerAddr)
  {
    itsPeerAddr = thePeerAddr;
  }
  
  /**
   * Gets group name associated with this operation.
   * 
   * @return group name (may be null)
   */
  public String getGroupName()
  {
    return itsGroupName;
  }

  public void setGroupName(String theGroupName)
  {
    itsGroupName = theGroupName;
  }

  /**
   * Gets group ID associated with this operation. 
   * @return group ID (may be null)
   */
  public String getGroupID() {
	  return itsGroupID;
  }
  
  public void setGroupID(String theGroupID) {
	  itsGroupID = theGroupID;
  }
  /**
   * Get the name of the service provider associated with this operation.
   * @return name of the service provider. May be null.
   */
  public String getServiceName()
  {
    return itsServiceName;
  }
  
  public void setServiceName(String theServiceName)
  {
    itsServiceName = theServiceName;
  }
  
  public short getPeerType()
  {
    return itsPeerType;
  }
  
  public void setPeerType(short thePeerType)
  {
    itsPeerType = thePeerType;
  }
  
  public short getPlatformType()
  {
    return itsPlatformType;
  }
  
  public void setPlatformType(short thePlatformType)
  {
    itsPlatformType = thePlatformType;
  }
  
  public short getAppType()
  {
    return itsAppType;
  }
  
  public void setAppType(short theAppType)
  {
    itsAppType = theAppType;
  }
  
  public short getSvcType()
  {
    return itsSvcType;
  }
  
  public void setSvcType(short theSvcType)
  {
    itsSvcType = theSvcType;
  }
  
  public short getOpType()
  {
    return itsOpType;
  }
  
  public void setOpType(short theOpType)
  {
    itsOpType = theOpType;
  }

  public String getOpID()
  {
    return itsOpID;
  }
  
  public void setOpID(String theOpID)
  {
    itsOpID = theOpID;
  }
  
  public String getServiceID()
  {
    return itsServiceID;
  }
  
  public String getUpstreamOpID()
  {
    return itsUpstreamOpID;
  }
  
  public void setUpstreamOpID(String theUpstreamOpID)
  {
    itsUpstreamOpID = theUpstreamOpID;
  }

  /**
   * Returns the isClone flag (false by default) telling whether the interaction is a clone.
   * 
   * @return true if interaction is a clone or false otherwise
   * 
   */
  public boolean getIsClone() {
      return isClone;
  }
  
  public void setIsClone(boolean theIsCloneFlag)
  {
    isClone = theIsCloneFlag;
  }
  
  /** {@inheritDoc} */
  protected void doToString(StringBuffer theBuffer)
  {
    super.doToString(theBuffer);
    // Produces "<base> opName@url"; either part may be null, and the dump helper decides how null
    // is printed.
    theBuffer.append(' ');
    InteractionUtil.dump(theBuffer, itsOpName);
    theBuffer.append("@");
    InteractionUtil.dump(theBuffer, itsUrl);
  }

  /** {@inheritDoc} */
  protected void doDumpDebug(StringBuffer theBuffer)
  {
    super.doDumpDebug(theBuffer);

    InteractionUtil.dump(theBuffer, itsOpID, "itsOpID");
    InteractionUtil.dump(theBuffer, itsOpName, "itsOpName");
    InteractionUtil.dump(theBuffer, itsGroupID, "itsGroupID");
    InteractionUtil.dump(theBuffer, itsGroupName, "itsGroupName");

    InteractionUtil.dump(theBuffer, itsServiceName, "itsServiceName");
    InteractionUtil.dump(theBuffer, itsServiceID, "itsServiceID");
    InteractionUtil.dump(theBuffer, itsPeerType, "itsPeerType");
    InteractionUtil.dump(theBuffer, itsPlatformType, "itsPlatformType");
    InteractionUtil.dump(theBuffer, itsAppType, "itsAppType");
    InteractionUtil.dump(theBuffer, itsSvcType, "itsSvcType");
    InteractionUtil.dump(theBuffer, itsOpType, "itsOpType");
    
    InteractionUtil.dump(theBuffer, itsUrl, "itsUrl");
    InteractionUtil.dump(theBuffer, itsUrlQuery, "itsUrlQuery");
    
    InteractionUtil.dump(theBuffer, itsPeerAddr, "itsPeerAddr");
    InteractionUtil.dump(theBuffer, itsSelfAddr, "itsSelfAddr");
    
    InteractionUtil.dump(theBuffer, isClone, "isClone");
    InteractionUtil.dump(theBuffer, itsUpstreamOpID, "itsUpstreamOpID");
    InteractionUtil.dump(theBuffer, itsServerContext, "itsServerContext");
  }
  
  /**
   * Serialize this site stub.
   * 
   * @param theOut The output stream.
   * @throws IOException if there is a problem writing to the output stream.
   */
  public final void serializeSiteStub(OutputStream theOut)
      throws IOException
  {
    // The whole stub is built in memory first, so a failed serialization writes nothing to the
    // caller's stream.
    SerializationByteArrayOutputStream aByteOut = serializeSiteStub();
    aByteOut.writeTo(theOut);
  }

  /**
   * Serialize this site stub.
   * 
   * @return A byte array representing a serialized SiteStub.
   * @throws IOException if there is a problem writing to the output stream.
   */
  public final byte[] serializeSiteStubAsBytes()
      throws IOException
  {
    SerializationByteArrayOutputStream aByteOut = serializeSiteStub();
    return aByteOut.toByteArray();
  }
  
  /**
   * Type 2 selects the site-stub layout; serialize then writes the type byte 2 followed by base
   * and site fields.
   */
  private final SerializationByteArrayOutputStream serializeSiteStub()
      throws IOException
  {
    return serializeStub((byte) 2);
  }


  // Writes the type byte 2 for types 2 and 0, then the base fields and the site fields.
  protected void serialize(FieldValueSerializer theOut, DataOutputStream theOutput, 
      byte theType)
      throws IOException
  {
    // A null output stream means a caller is asking only for the field values, with no type byte
    // written first.
    if (theOutput != null) {
      // Only types 2 and 0 use the site layout; any other type is handed to the superclass
      // unchanged and no site fields are written.
      if (2 == theType || 
          0 == theType) {
        theOutput.writeByte(2);
      } else {
        super.serialize(theOut, theOutput, theType);
        return;
      }
    }
    
    // Passes a null stream and type 0 so the superclass writes its fields without a type byte of
    // its own, because the byte 2 has already been written.
    super.serialize(theOut, null, (byte) 0);

    // The order of these writes must stay the same as the reads in deserialize; adding or
    // reordering a field changes the stream layout for both sides.
    theOut.writeString(itsOpID, SerializationConstants.OP_ID);
    theOut.writeString(itsOpName, SerializationConstants.OP_NAME);
    theOut.writeString(itsGroupID, SerializationConstants.GROUP_ID);
    theOut.writeString(itsGroupName, SerializationConstants.GROUP_NAME);
    theOut.writeString(itsServiceID, SerializationConstants.SERVICE_ID);
    theOut.writeString(itsServiceName, SerializationConstants.SERVICE_NAME);
    theOut.writeShort(itsPeerType, SerializationConstants.PEER_TYPE);
    theOut.writeShort(itsPlatformType, SerializationConstants.PLATFORM_TYPE);
    theOut.writeShort(itsAppType, SerializationConstants.APP_TYPE);
    theOut.writeShort(itsSvcType, SerializationConstants.SVC_TYPE);
    theOut.writeShort(itsOpType, SerializationConstants.OP_TYPE);
    theOut.writeString(itsUrl, SerializationConstants.URL);
    theOut.writeString(itsUrlQuery, SerializationConstants.URL_QUERY);
    theOut.writeString(itsPeerAddr, SerializationConstants.PEER_ADDR);
    theOut.writeString(itsSelfAddr, SerializationConstants.SELF_ADDR);
    theOut.writeBoolean(isClone, SerializationConstants.IS_CLONE);
    theOut.writeString(itsUpstreamOpID, SerializationConstants.UPSTREAM_OP_ID);
    theOut.writeMap(itsServerContext, SerializationConstants.SERVER_CONTEXT);
    // Uplink data is written last even though toString and the debug dump leave it out.
    theOut.writeSerializable(itsUplinkData, SerializationConstants.UPLINK_DATA);
  }
  
  // Reads the base fields and then the site fields in the order they are written.
  protected void deserialize(FieldValueDeserializer theIn)
      throws IOException
  {
    // Base fields come first, in the same order serialize writes them through the superclass.
    super.deserialize(theIn);
    
    itsOpID = theIn.readString(SerializationConstants.OP_ID);
    itsOpName = theIn.readString(SerializationConstants.OP_NAME);
    itsGroupID = theIn.readString(SerializationConstants.GROUP_ID);
    itsGroupName = theIn.readString(SerializationConstants.GROUP_NAME);
    itsServiceID = theIn.readString(SerializationConstants.SERVICE_ID);
    itsServiceName = theIn.readString(SerializationConstants.SERVICE_NAME);
    itsPeerType = theIn.readShort(SerializationConstants.PEER_TYPE);
    itsPlatformType = theIn.readShort(SerializationConstants.PLATFORM_TYPE);
    itsAppType = theIn.readShort(SerializationConstants.APP_TYPE);
    itsSvcType = theIn.readShort(SerializationConstants.SVC_TYPE);
    itsOpType = theIn.readShort(SerializationConstants.OP_TYPE);
    itsUrl = theIn.readString(SerializationConstants.URL);
    itsUrlQuery = theIn.readString(SerializationConstants.URL_QUERY);
    itsPeerAddr = theIn.readString(SerializationConstants.PEER_ADDR);
    itsSelfAddr = theIn.readString(SerializationConstants.SELF_ADDR);
    isClone = theIn.readBoolean(SerializationConstants.IS_CLONE);
    itsUpstreamOpID = theIn.readString(SerializationConstants.UPSTREAM_OP_ID);
    // A map that is read back is wrapped so that later access from several threads goes through
    // one lock. A null map is kept null rather than replaced by an empty one.
    itsServerContext = theIn.readMap(SerializationConstants.SERVER_CONTEXT);
    if (itsServerContext != null) {
      itsServerContext = Collections.synchronizedMap(itsServerContext);
    }
    itsUplinkData = theIn.readSerializable(SerializationConstants.UPLINK_DATA);
  }
}
