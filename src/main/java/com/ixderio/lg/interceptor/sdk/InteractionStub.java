/*
 * Holds the per-interaction state that sits on top of the SiteStub data: identifiers, timing,
 * sizes, security data, flags, context, log entries and the captured request and reply message
 * parts. Setters for naming fields pass through check() and checkFrozenNGSO(), which only log in
 * debug mode once processing has moved past PROCESSING_STARTED or the configuration has been
 * loaded. loadFromCache() runs once, on first demand from getters such as getOpID() or
 * getIncludeMsg(); it normalizes type, group and address data, applies the configuration Entry,
 * and then keeps or releases the queued request parts. Parts are held in two Parts lists, with the
 * main XML payload part always at index 0, and are handed to callers through the takeOwnership
 * methods. serialize() and deserialize() write and read the fields in one fixed order under tag
 * constants, and parts travel in a separate versioned section of the global stream.
 */
package com.ixderio.lg.interceptor.sdk;

import com.ixderio.GeneralUtil;
import com.ixderio.lg.interceptor.internal.DataInputStream;
import com.ixderio.lg.interceptor.internal.DumpXmlVisitor;
import com.ixderio.lg.interceptor.internal.FieldValueDeserializer;
import com.ixderio.lg.interceptor.internal.FieldValueSerializer;
import com.ixderio.lg.interceptor.internal.ILogEventSource;
import com.ixderio.lg.interceptor.internal.Parts;
import com.ixderio.lg.interceptor.internal.Settings;
import com.ixderio.lg.interceptor.internal.config.Entry;
import com.ixderio.sdk.Log;

import static com.ixderio.lg.interceptor.internal.SerializationConstants.*;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The class to derive from when in the process of implementing the
 * {@link Interaction} interface.
 * This class stores data for the Interaction (data which is
 * specific to InteractionStub is stored here), while the super class
 * stores data for its parent (data specific to SiteStub is stored there).
 */
public class InteractionStub extends SiteStub
{
    private static final long serialVersionUID = 1;

    /**
     * Read once, when the class loads, through GeneralUtil.getInteger with -1 as first argument,
     * the unit "bytes" and two property names; MainPart.getContentBytes passes it to
     * DumpXmlVisitor.generateXmlPayload when it builds XML bytes from an info set.
     */
    private static int MAX_LOGICAL_PAYLOAD_SIZE =
            GeneralUtil.getInteger(
                    -1, "bytes",
                    new String[] {
                    "com.ixderio.interceptor.xml.maxPayloadSize",
                    "com.ixderio.interceptor.maxPayloadSize"});

    /**
     * Copied by setInteractionStubFields, which falls back to the source's getClassName() when the
     * copied value is null; it is written under the CLAZZ tag ahead of every other field of this
     * class.
     */
    String clazz;

    //################################################################
    // Basic Instance Data
    //################################################################

    protected String itsInteractionID;
    protected String itsUpstreamInteractionID;
    protected String itsFailure;
    protected boolean itHasSecurityFault;
    protected String itsParentID;
    protected boolean isOneWay;
    protected boolean itHasHeaders;

    /**
     * Taken from the static counter in initSequenceNumber(); it is copied, serialized and dumped
     * like any other field, so a copy or a deserialized instance keeps the number of the original.
     */
    protected int itsSeqNum;
    /**
     * Static, so it is shared by every instance and is not part of Java serialization; it is only
     * changed under the class lock.
     */
    private static int itsGlobalSequenceNumber;

    /**
     * With itsElapsed this gives the end time: getTime() returns itsTime + itsElapsed once the
     * stage reaches SERVICE_STARTED.
     */
    protected long itsTime;
    /**
     * Transient and never copied by setInteractionStubFields nor written by serialize(), so it is
     * zero in every copy or deserialized instance.
     */
    protected transient long itsCpuCounter;
    protected int itsElapsed;

    protected int itsCoTime;
    /**
     * Compared against PROCESSING_STARTED in check() and against SERVICE_STARTED in getIsReply(),
     * which decides request or reply handling throughout this class.
     */
    int itsStage;
    /**
     * Copied by reference and dumped, but not written by serialize(), so it does not survive the
     * byte form.
     */
    List itsExtraKeys;

    /**
     * Created on demand by buildMainPart() or rebuilt in deserialize(); when it is held in a parts
     * list it sits at index 0, and it travels as the PAYLOAD field, not as a part.
     */
    protected transient MainPart itsMainPart;
    /**
     * Set from the configuration Entry; decides whether loadFromCache(), addRequestPart() and
     * addReplyPart() keep parts or release them.
     */
    protected boolean itIncludesMsg;
    protected boolean itIncludesLogMsgs;

    protected long itsSize;
    protected long itsReqSize;
    protected long itsLogicalSize;
    protected long itsLogicalReqSize;
    protected long itsValue;

    protected String itsSecurityID;
    protected String itsFullSecurityID;
    protected String itsRole;
    
    /**
     * Transient and never serialized; copies share the same object reference.
     */
    protected transient Object itsLocalInfo;

    protected Map itsUserAuthenticationAttributes;
    protected Map itsUserAuthorizationAttributes;

    protected String itsDetails;
    protected boolean itIsLowPriority;
    protected boolean itIsInternal;
    protected boolean itIsLeafClient;

    /**
     * Set to true in the finally block of loadFromCache(), even when loading throws, so loading is
     * tried at most once; afterwards checkFrozenNGSO() warns on changes and addRequestPart()
     * filters parts immediately.
     */
    protected boolean itIsLoaded;
    protected boolean itIsPageWithOp;
    protected boolean itStartsPath;
    protected boolean itIsCallback;

    /**
     * Transient; read back only through _getMsgFieldValues(), which wraps it as a read-only view.
     */
    protected transient Map itsMsgFieldValues;
    protected transient List itsMsgFieldEvaluators;

    protected boolean itsRqstNotified;

    protected String itsTrustSignature;
    protected String itsCallerAddress;
    protected String itsCalleeAddress;
    protected long itsTrustTimestamp;

    protected Map itsContext;

    /**
     * Holds ILogEventSource objects, as the cast in doDumpDebug() requires.
     */
    protected List itsLogEntries;

    private String itsProviderFilterID;

    /**
     * Transient for Java serialization; serialize() writes both lists in their own section of the
     * global stream, flagged by the PARTS bit.
     */
    protected transient Parts itsRequestParts;
    protected transient Parts itsReplyParts;

    /**
     * <p>Generally, subclasses should invoke this method during
     *     initialization.
     * @throws NullPointerException
     *     if <code>other</code> is <code>null</code>.
     */
    public void init(InteractionStub other)
    {
        // The superclass state is copied first, then the fields of this class; a null argument
        // fails at once with a NullPointerException.
        super.init(other);
        setInteractionStubFields(other);
    }

    protected final void initSequenceNumber()
    {
            // The counter is shared by all instances, so the increment and the read are done under
            // the class lock; the pre-increment makes the first number handed out 1.
            synchronized(InteractionStub.class) {
                itsSeqNum = ++itsGlobalSequenceNumber;
            }
    }

    protected final void setInteractionStubFields(InteractionStub other)
    {
        // Every field is assigned by reference, so the maps, lists, parts and main part are shared
        // with the source: a change made through either instance shows in both.
        this.clazz = other.clazz;
        
        this.itsInteractionID = other.itsInteractionID;
        this.itsUpstreamInteractionID = other.itsUpstreamInteractionID;
        this.itsFailure = other.itsFailure;
        this.itHasSecurityFault = other.itHasSecurityFault;
        this.itsParentID = other.itsParentID;
        this.isOneWay = other.isOneWay;
        this.itHasHeaders = other.itHasHeaders;

        this.itsSeqNum = other.itsSeqNum;
        this.itsTime = other.itsTime;
        this.itsElapsed = other.itsElapsed;

        this.itsCoTime = other.itsCoTime;
        this.itsStage = other.itsStage;

        this.itsExtraKeys = other.itsExtraKeys;

        this.itsMainPart = other.itsMainPart;
        this.itsRequestParts = other.itsRequestParts;
        this.itsReplyParts = other.itsReplyParts;
        this.itIncludesMsg = other.itIncludesMsg;
        this.itIncludesLogMsgs = other.itIncludesLogMsgs;

        this.itsSize = other.itsSize;
        this.itsReqSize = other.itsReqSize;
        this.itsLogicalSize = other.itsLogicalSize;
        this.itsLogicalReqSize = other.itsLogicalReqSize;
        this.itsValue = other.itsValue;

        this.itsSecurityID = other.itsSecurityID;
        this.itsFullSecurityID = other.itsFullSecurityID;
        this.itsRole = other.itsRole;
        this.itsLocalInfo = other.itsLocalInfo;
        this.itsUserAuthenticationAttributes = other.itsUserAuthenticationAttributes;
        this.itsUserAuthorizationAttributes = other.itsUserAuthorizationAttributes;

        this.itsDetails = other.itsDetails;
        this.itIsLowPriority = other.itIsLowPriority;
        this.itIsInternal = other.itIsInternal;
        this.itIsLeafClient = other.itIsLeafClient;

        this.itIsLoaded = other.itIsLoaded;
        this.itIsPageWithOp = other.itIsPageWithOp;
        this.itStartsPath = other.itStartsPath;
        this.itIsCallback = other.itIsCallback;

        this.itsMsgFieldValues = other.itsMsgFieldValues;

        this.itsRqstNotified = other.itsRqstNotified;

        this.itsTrustSignature = other.itsTrustSignature;
        this.itsCallerAddress = other.itsCallerAddress;
        this.itsCalleeAddress = other.itsCalleeAddress;
        this.itsTrustTimestamp = other.itsTrustTimestamp;

        this.itsMsgFieldEvaluators = other.itsMsgFieldEvaluators;

        this.itsContext = other.itsContext;

        this.itsLogEntries = other.itsLogEntries;

        this.itsProviderFilterID = other.itsProviderFilterID;

        // getClassName() is called on the source, so a subclass override there supplies the name;
        // the base version returns null, which leaves clazz null.
        if (clazz == null)
            clazz = other.getClassName();

        if (itsDetails != null)
        {
            // forceIt is true, so this note is recorded even with debug off, but only when the
            // source already carries details.
            final String reason =
                        "Duplicating an existing InteractionStub into a new one.";
            addDebugInfo(reason, true, true);
        }
    }

    protected String getClassName()
    {
        // Base version used as the fallback for clazz; subclasses may return a real name.
        return null;
    }

    //----------------------------------------------------------------
    // Protected Methods for Setting Interaction Fields.
    //----------------------------------------------------------------

    protected final void check()
    {
        // Stages up to and including PROCESSING_STARTED allow changes silently; later stages only
        // produce a warning.
        if (itsStage <= PROCESSING_STARTED)
            return;

        // With debug off a late change is accepted without any trace.
        if (!Settings.isDebugOn())
            return;

        final String msg =
                "Value cannot be set in this stage of processing";
        // The Exception is built only so the log carries the current stack; it is never thrown,
        // and the value is set by the caller anyway.
        Log.WARNING.log(
            new Exception(
                msg + ":\n" +
                Thread.currentThread().toString() + "\n" +
                this + "\n" +
                "Current Stack:\n"));
        addDebugInfo("WARNING: " + msg + ".");
    }

    protected final void checkFrozenNGSO()
    {
        // Changes made before the configuration has been loaded are always silent.
        if (!itIsLoaded)
            return;

        if (!Settings.isDebugOn())
            return;

        final String msg =
                "Attempting to change the NGSO after it has been 'frozen'";
        // As in check(), the Exception is logged for its stack only and the caller's change still
        // goes ahead.
        Log.WARNING.log(
            new Exception(
                msg + "." +
                Thread.currentThread().toString() + "\n" +
                this + "\n" +
                "Current Stack:\n"));
        addDebugInfo("WARNING: " + msg + ".");
    }

    private void normalizeAddresses()
    {
        // Server and client interactions need different handling: a server must already have a
        // peer address, while a client may derive one from its URL.
        final boolean isServer = (this instanceof ServerInteraction);
        String msg = null;

        if ((itsPeerAddr == null) && isServer)
        {
            // A server whose peer type is NO_PEER may lack a peer address; any other server
            // without one throws in debug mode and only warns otherwise.
            if (itsPeerType != DisplayType.NO_PEER)
            {
                msg =
                    "A ServerInteraction must have a peer address.\n" +
                    dumpToString();
                if (Settings.isDebugOn())
                    throw new RuntimeException(msg);
                Log.WARNING.log(msg);
            }
        }

        // When addresses are to be kept as given, no local-host rewriting or URL lookup happens at
        // all.
        if (IntSDK2Constants.KEEP_IPADDR_ASIS)
            return;

        // A local-host self address is replaced with the machine's host name so that reports name
        // the real host.
        if (GeneralUtil.isLocalHost(itsSelfAddr))
            itsSelfAddr = GeneralUtil.getHostName();

        if (itsPeerAddr != null)
        {
            // Special peer types keep their peer address unchanged.
            if (GeneralUtil.specialPeer(itsPeerType))
                return;

            if (GeneralUtil.isLocalHost(itsPeerAddr))
                itsPeerAddr = GeneralUtil.getHostName();
            return;
        }

        // A server without a peer address reaches here only after the earlier warning; there is
        // nothing left to derive for it.
        if (isServer)
            return;

        // Example: a client with no peer address and a URL whose host is "db1" gets peer address
        // "db1"; a local-host URL host becomes this machine's host name; a URL with no host throws
        // in debug mode and only warns otherwise.
        String host = GeneralUtil.getHostFromURL(itsUrl);
        if (host == null)
        {
            msg =
                "A ClientInteraction did not have a peer address and one could not be extracted from the URL.\n" +
                dumpToString();
            if (Settings.isDebugOn())
                throw new RuntimeException(msg);
            Log.WARNING.log(msg);
        }
        else if (GeneralUtil.isLocalHost(host))
            itsPeerAddr = GeneralUtil.getHostName();
        else
            itsPeerAddr = host;

        return;
    }

    protected Entry loadConfig()
    {
        // The base version always throws, so a subclass that reaches loadFromCache() must override
        // it; because itIsLoaded is still set in the finally block, the exception surfaces once
        // and later calls return early.
        throw new RuntimeException("Unexpected call to loadConfig");
    }

    protected final void loadFromCache()
    {
        // Guard that makes loading run at most once per instance, however many getters trigger it.
        if (itIsLoaded)
            return;

        addDebugInfo();

        try
        {
            // The service type is settled before computeDefaultGroupData(), which reads itsSvcType
            // through GeneralUtil.specialSvc.
            adjustSvcType();
            computeDefaultGroupData();

            normalizeAddresses();

            // A null entry leaves the IDs and flags as they are; the part filtering below still
            // runs.
            final Entry entry = loadConfig();
            if (entry != null)
                loadFromCache(entry);
            // No queued request parts means nothing to filter.
            if (itsRequestParts == null)
                return;


            if (itIncludesMsg)
            {

                // Walks from the end, so removing index i never shifts an element that still has
                // to be visited; with three parts the indices run 2, 1, 0.
                int i = itsRequestParts.size();
                while (i-- > 0)
                {
                    final Part part = (Part)itsRequestParts.get(i);

                    final Part replacement;
                    try
                    {

                        // A null result means the part is dropped; a different part replaces the
                        // original at the same index and the original is released.
                        replacement = part.mustCapture();
                        if (replacement == null)
                        {

                            // Part has been rejected by the body filter.
                            itsRequestParts.remove(i);
                            part.release();
                            continue;
                        }
                        else if (replacement != part)
                        {

                            // Replace part.
                            itsRequestParts.set(i, replacement);
                            part.release();
                        }
                        // Else mustCapture() returned the part itself.

                        reportFilteredPart(part, true, true);
                    }
                    catch (Throwable ex)
                    {
                        // A failing part must not stop processing of the others.
                        Log.WARNING.log(ex);
                    }
                }
            }
            else
            {
                // Message capture is off: each part is released and reported as rejected, and then
                // the whole list is dropped; itsMainPart itself is not cleared, so getPayload()
                // still returns its bytes.
                final int size = itsRequestParts.size();
                for (int i=0; i<size; i++)
                {
                    final Part part = (Part)itsRequestParts.get(i);
                    try
                    {
                        part.release();
                        reportFilteredPart(part, true, false);
                    }
                    catch (Throwable ex)
                    {
                        // A failing part must not stop processing of the others.
                        Log.WARNING.log(ex);
                    }
                }
                itsRequestParts = null;
            }
        }
        finally
        {
            itIsLoaded = true;
        }
    }

    protected void loadFromCache(Entry entry)
    {
        // These values overwrite whatever the setters stored earlier, which is why setStartsPath()
        // loads first.
        itsGroupID = entry.getGroupID();
        itsServiceID = entry.getServiceID();
        itsOpID = entry.getOpID();

        itIncludesMsg = entry.getNeedsMsg();
        itIncludesLogMsgs = entry.getNeedsLogMsgs();

        itStartsPath = entry.getStartsPath();
    }

    protected final void adjustSvcType()
    {
        // Example: a request stage interaction with service type 0 and no operation name becomes
        // ACTIVE_DOCUMENT; with an operation name it does so only when it is flagged as a page
        // with an operation.
        if (    ( getIsRequest() || getIsCombined() ) &&
                ( getSvcType() == 0 ) &&
                ( ( getOpName() == null ) || getIsPageWithOp() )
            )
        {
            setSvcType( DisplayType.ACTIVE_DOCUMENT );
        }
    }

    protected final void computeDefaultGroupData()
    {
        // A group name that is already set is never replaced.
        if (itsGroupName != null)
            return;

        //----------------------------------------------------------------
        // No URL: fall back to the group ID.
        //----------------------------------------------------------------

        if (itsUrl == null)
        {
            // Without a URL the group ID doubles as the group name, even when it is null, and the
            // application type is set to APP.
            itsGroupName = itsGroupID;
            itsAppType = DisplayType.APP;
            return;
        }

        final boolean isSvc = GeneralUtil.specialSvc(itsSvcType);
        final boolean withSrvcName = ( itsServiceName != null );
        final String groupName =
                GeneralUtil.groupID(itsUrl, isSvc, withSrvcName);

        // A default group derived from the URL is kept only when a service or operation name is
        // known; otherwise itsGroupName stays null and itsAppType stays as it was.
        if (GeneralUtil.isDefaultGroup(groupName))
        {
            //----------------------------------------------------------------
            // Keep the default group only if a service or operation name is known.
            //----------------------------------------------------------------
            if (    withSrvcName ||
                    ( itsOpName != null )
                )
            {
                itsGroupName = groupName;
                itsAppType = DisplayType.APP;
            }
        }
        else
        {
            itsGroupName = groupName;
            itsAppType = DisplayType.APP;
        }
    }

    
    //----------------------------------------------------------------
    // Public Methods for Setting Interaction Fields.
    //----------------------------------------------------------------

    @Override
    public final void setUrl(String newUrl)
    {
        // Both checks only log in debug mode and never block; the value is always passed on to the
        // superclass. The other setters below follow the same pattern.
        check(); checkFrozenNGSO();
        super.setUrl(newUrl);
    }

    @Override
    public final void setUrlQuery(String urlQuery)
    {
        check(); checkFrozenNGSO();
        super.setUrlQuery(urlQuery);
    }

    @Override
    public final void setOpName(String opName)
    {
        check(); checkFrozenNGSO();
        super.setOpName(opName);
    }

    @Override
    public final void setOpID(String opID)
    {
        check(); checkFrozenNGSO();
        super.setOpID(opID);
    }

    @Override
    public final void setOpType(short opType)
    {
        check(); checkFrozenNGSO();
        super.setOpType(opType);
    }

    public final void setSelfAddr(String addr)
    {
        check(); checkFrozenNGSO();
        super.setSelfAddr(addr);
    }

    public final void setPeerAddr(String addr)
    {
        check(); checkFrozenNGSO();
        super.setPeerAddr(addr);
    }

    public final void setPeerType(short type)
    {
        check(); checkFrozenNGSO();
        super.setPeerType(type);
    }

    @Override
    public final void setPlatformType(short platformType)
    {
        check(); checkFrozenNGSO();
        super.setPlatformType(platformType);
    }

    @Override
    public final void setGroupName(String name)
    {
        check(); checkFrozenNGSO();
        super.setGroupName(name);
    }

    @Override
    public final void setGroupID(String groupID)
    {
        check(); checkFrozenNGSO();
        super.setGroupID(groupID);
    }

    @Override
    public final void setAppType(short type)
    {
        check(); checkFrozenNGSO();
        super.setAppType(type);
    }

    @Override
    public final void setServiceName(String serviceName)
    {
        check(); checkFrozenNGSO();
        super.setServiceName(serviceName);
    }

    public final void setServiceID(String serviceID)
    {
        check(); checkFrozenNGSO();
        // Unlike the other setters here, the field is assigned directly rather than through the
        // superclass.
        itsServiceID = serviceID;
    }

    @Override
    public final void setSvcType(short svcType)
    {
        check(); checkFrozenNGSO();
        super.setSvcType(svcType);
    }

    //----------------------------------------------------------------
    // Public Methods for Getting Interaction Fields.
    //----------------------------------------------------------------

    // Return the operation ID of this interaction.
    @Override
    public final String getOpID()
    {
        // Loading first lets the configuration's operation ID, when an entry is found, replace the
        // one set directly.
        loadFromCache();
        return super.getOpID();
    }

    // Same as getOpID(), but without loading the configuration.
    public final String _getOpID()
    {
        return itsOpID;
    }

    // Return the ID of this interaction.
    public final String getInteractionID()
    {
        return itsInteractionID;
    }

    public final void setInteractionID(String interactionID)
    {
        itsInteractionID = interactionID;
    }

    /**
     * Returns the id of the interaction that is an immediate
     * parent of this interaction.
     */
    public final String getParentID()
    {
        return itsParentID;
    }

    public final void setParentID(String parentID)
    {
        // Only the frozen check applies here; the stage check is not run.
        checkFrozenNGSO();
        itsParentID = parentID;
    }

    /**
     * The processing stage value of this interaction.
     */
    public final int getStage()
    {
        return itsStage;
    }

    /**
     * Returns a local sequence number for this interaction.
     */
    public final int getSeqNum()
    {
        return itsSeqNum;
    }

    /**
     * Gives the time (in milliseconds) at the beginning of processing,
     * or, once in the reply stage, the time at the end of processing
     * (0 if no elapsed time is known).
     */
    public final long getTime()
    {
        // Example: itsTime 1000 and itsElapsed 250 in the reply stage give 1250; with itsElapsed 0
        // the result is 0, while in the request stage the start time 1000 is returned.
        if (itsStage >= SERVICE_STARTED)
            return (itsElapsed > 0) ?
                    (itsTime + itsElapsed) : 0;
        else
            return itsTime;
    }

    /**
     * Gives the number of elapsed milliseconds during core
     * processing.
     */
    public final int getElapsed()
    {
        return itsElapsed;
    }

    /**
     * Gives the co-time in milliseconds.
     */
    public final int getCoTime()
    {
        return itsCoTime;
    }

    /**
     * The size of the interaction in bytes.
     */
    public final long getSize()
    {
        return itsSize;
    }

    public final void setSize(long size)
    {
        itsSize = size;
    }

    /**
     * The size of the request in bytes.
     */
    public final long getReqSize()
    {
        return itsReqSize;
    }

    public final void setReqSize(long reqSize)
    {
        itsReqSize = reqSize;
    }

    /**
     * The logical size of the interaction in bytes.
     */
    public final long getLogicalSize()
    {
        return itsLogicalSize;
    }

    public final void setLogicalSize(long logicalSize)
    {
        itsLogicalSize = logicalSize;
    }

    /**
     * The logical size of the request in bytes.
     */
    public final long getLogicalReqSize()
    {
        return itsLogicalReqSize;
    }

    public final void setLogicalReqSize(long logicalReqSize)
    {
        itsLogicalReqSize = logicalReqSize;
    }

    /** The value (or cost) of the interaction. */
    public final long getValue()
    {
        return itsValue;
    }

    public final void setValue(long value)
    {
        itsValue = value;
    }

    public final byte[] getPayload()
    {
        // Returns only bytes that were set directly or already generated; a payload given only as
        // an XML info set yields null here until getLogicalPayload() has produced the bytes.
        if (itsMainPart == null)
            return null;

        return (itsMainPart.itsContentBytes);
    }

    protected void setPayload(byte[] newPayload)
    {
        // A null payload leaves the previous itsSize in place.
        if (newPayload != null)
            itsSize = newPayload.length;

        // The main part is created and registered on first use, so the bytes end up in the parts
        // list that matches the current stage.
        MainPart mp = buildMainPart();
        mp.itsContentBytes = newPayload;
    }

    public final void setXmlInfoSetPayload(IXmlInfoSet payload)
    {
        // The bytes are not generated here and itsSize is not updated; MainPart builds them lazily
        // when they are first asked for.
        MainPart mp = buildMainPart();
        mp.itsXmlInfoSetPayload = payload;
    }

    protected byte[] getLogicalPayload()
    {
        if (itsMainPart == null)
            return null;
        // Unlike getPayload(), this makes MainPart render an XML info set payload into bytes,
        // which serialize() then writes.
        return itsMainPart.getContentBytes();
    }

    private MainPart buildMainPart()
    {
        // The list is chosen by the stage at the first call: request stage goes through
        // addRequestPart(), otherwise addReplyPart(), which applies the message capture filter and
        // may release the part. itsMainPart is kept even then.
        if (itsMainPart == null)
        {
            itsMainPart = new MainPart();
            if (getIsRequest())
                addRequestPart(itsMainPart);
            else
                addReplyPart(itsMainPart);
        }
        return itsMainPart;
    }

    /**
     * Return true if the request was processed.
     */
    public final boolean getIsReply()
    {
        // The reply stage begins at SERVICE_STARTED; every lower stage counts as the request.
        return (itsStage >= SERVICE_STARTED);
    }

    /**
     * Return true if the reply was not processed.
     */
    public final boolean getIsRequest()
    {
        return !getIsReply();
    }

    /**
     * Return true if this interaction contains both the request and
     * the reply for a full interaction.
     */
    public final boolean getIsCombined()
    {
        // A reply whose request was never reported on its own carries both halves.
        return ( getIsReply() && !getRqstNotified() );
    }

    public void setContextData(Serializable key, Serializable data)
    {
        // The map is created lazily, so an interaction with no context data keeps a null map and
        // serialize() writes it as null.
        if (itsContext == null) 
            itsContext = new HashMap();
        itsContext.put(key, data);
    }

    public Serializable getContextData(Serializable key) {
        if (itsContext == null)
            return null;
        return (Serializable) itsContext.get(key);
    }

    public final boolean getIncludeMsg()
    {
        // Loading first ensures the flag reflects the configuration rather than its default.
        loadFromCache();
        return itIncludesMsg;
    }

    public final boolean getIncludesLogMsgs()
    {
        loadFromCache();
        return itIncludesLogMsgs;
    }

    public final String getFailure()
    {
        return itsFailure;
    }

    public final void setFailure(String newFailure)
    {
        itsFailure = newFailure;
    }

    public final boolean getHasSecurityFault()
    {
        return itHasSecurityFault;
    }

    public final void setHasSecurityFault(boolean hasSecurityFault)
    {
        this.itHasSecurityFault = hasSecurityFault;
    }

    public final boolean getOneWay()
    {
        return isOneWay;
    }

    public final void setOneWay(boolean newIsOneWay)
    {
        isOneWay = newIsOneWay;
    }

    public final String getSecurityID()
    {
        return itsSecurityID;
    }

    public final void setSecurityID(String securityID)
    {
        check();
        itsSecurityID = securityID;
    }

    public final String getFullSecurityID()
    {
        return itsFullSecurityID;
    }

    public final void setFullSecurityID(String fullSecurityID)
    {
        check();
        itsFullSecurityID = fullSecurityID;
    }

    public final String getRole()
    {
        return itsRole;
    }

    public final void setRole(String role)
    {
        itsRole = role;
    }

    public final Object getLocalInfo()
    {
        return itsLocalInfo;
    }

    public final void setLocalInfo(Object someInfo)
    {
        itsLocalInfo = someInfo;
    }

    public final Map getUserAuthenticationAttributes()
    {
        return itsUserAuthenticationAttributes;
    }

    public final void setUserAuthenticationAttributes(Map attributes)
    {
        itsUserAuthenticationAttributes = attributes;
    }

    public final Map getUserAuthorizationAttributes()
    {
        return itsUserAuthorizationAttributes;
    }

    public final void setUserAuthorizationAttributes(Map attributes)
    {
        itsUserAuthorizationAttributes = attributes;
    }

    public final Map _getMsgFieldValues()
    {
        // A null map is returned as null; otherwise callers get a read-only view that still
        // reflects later changes to the underlying map.
        if (itsMsgFieldValues == null)
            return itsMsgFieldValues;
        return Collections.unmodifiableMap(itsMsgFieldValues);
    }

    public final String getDetails()
    {
        return itsDetails;
    }

    public final void setDetails(String details)
    {
        itsDetails = details;
    }

    public final boolean getLowPriority()
    {
        return itIsLowPriority;
    }

    public final void setLowPriority(boolean isLowPriority)
    {
        itIsLowPriority = isLowPriority;
    }

    public final boolean getLeafClient()
    {
        return itIsLeafClient;
    }

    public final void setLeafClient(boolean isLeafClient)
    {
        itIsLeafClient = isLeafClient;
    }

    public final boolean getInternal()
    {
        return itIsInternal;
    }

    public final void setInternal(boolean isInternal)
    {
        itIsInternal = isInternal;
    }

    public final boolean getIsPageWithOp()
    {
        return itIsPageWithOp;
    }

    public final void setIsPageWithOp(boolean isPageWithOp)
    {
        itIsPageWithOp = isPageWithOp;
    }

    public final boolean _isConversational()
    {
        // A blank conversation ID, as GeneralUtil.isBlank judges it, means the interaction is not
        // conversational.
        return
                ( GeneralUtil.isBlank(itsConversationID) )
                ? false : true ;
    }
    
    public final boolean _isCloneServer()
    {
        // True only for a clone that is also a ServerInteraction.
        return isClone && (this instanceof ServerInteraction);
    }
    

    /**
     * Return true if this interaction starts a new business process path.
     */
    public final boolean getStartsPath()
    {
        loadFromCache();
        return itStartsPath;
    }

    public final void setStartsPath(boolean startsPath)
    {
        // Loading runs first so that its one-time copy from the configuration Entry cannot later
        // overwrite the value set here.
        loadFromCache();
        itStartsPath = startsPath;
    }

    /**
     * Return true if the request for this interaction
     * has already been reported.
     */
    public final boolean getRqstNotified()
    {
        return itsRqstNotified;
    }

    public final void setRqstNotified(boolean rqstNotified)
    {
        itsRqstNotified = rqstNotified;
    }

    public final boolean getIsCallback()
    {
        return itIsCallback;
    }

    public final void setIsCallback(boolean isCallback)
    {
        itIsCallback = isCallback;
    }

    public final void setHasHeaders(boolean hasHeaders)
    {
        itHasHeaders = hasHeaders;
    }

    public final boolean getHasHeaders()
    {
        return itHasHeaders;
    }

    public final String getTrustSignature()
    {
        return itsTrustSignature;
    }

    public final void setTrustSignature(String trustSignature)
    {
        itsTrustSignature = trustSignature;
    }

    public final String getCallerAddress()
    {
        return itsCallerAddress;
    }

    public final void setCallerAddress(String callerAddress)
    {
        itsCallerAddress = callerAddress;
    }

    public final String getCalleeAddress()
    {
        return itsCalleeAddress;
    }

    public final void setCalleeAddress(String calleeAddress)
    {
        itsCalleeAddress = calleeAddress;
    }

    public final long getTrustTimestamp()
    {
        return itsTrustTimestamp;
    }

    public final void setTrustTimestamp(long trustTimestamp)
    {
        itsTrustTimestamp = trustTimestamp;
    }

    public final List getMsgFieldEvaluators()
    {
        return itsMsgFieldEvaluators;
    }

    public final void setMsgFieldEvaluators(List evaluators)
    {
        itsMsgFieldEvaluators = evaluators;
    }

    public final String getProviderFilterID()
    {
        return itsProviderFilterID;
    }

    public final void setProviderFilterID(String aProviderFilterID)
    {
        itsProviderFilterID = aProviderFilterID;
    }

    //################################################################
    // Other Implementation Methods
    //################################################################

    public final void _addMsgFieldEvaluator(IMsgFieldEvaluator evaluator)
    {
        // A null evaluator is ignored; the list is created lazily on the first real one.
        if (evaluator == null)
            return;
        if (itsMsgFieldEvaluators == null)
            itsMsgFieldEvaluators = new ArrayList();
        itsMsgFieldEvaluators.add(evaluator);
    }

    public void addDebugInfo()
    {
        // Defaults: no note, collect the stack, and record only when debug is on.
        addDebugInfo(null, true);
    }

    public void addDebugInfo(String note)
    {
        addDebugInfo(note, true);
    }

    public void addDebugInfo(String note, boolean collectStack)
    {
        addDebugInfo(note, collectStack, false);
    }

    public void addDebugInfo(String note, boolean collectStack, boolean forceIt)
    {
        // Nothing is recorded unless debug is on or the caller forces it.
        if (!Settings.isDebugOn() && !forceIt)
            return;

        try {
            final String oldDetails = getDetails();

            // Example: with a stack and 1000 characters of old details the buffer starts at 512 +
            // 2048 + 1000 = 3560 characters.
            int initialCapacity = 512;
            if (collectStack)
                initialCapacity += 2048;
            if (oldDetails != null)
                initialCapacity += oldDetails.length();

            final StringBuffer newDetails = new StringBuffer(initialCapacity);

            synchronized (newDetails)
            {
                // The header with the ID and the process is written only when no details exist
                // yet; later calls append to the old text.
                if (oldDetails == null)
                {
                    // This should occur only once per Interaction.

                    newDetails.append("=============================================" + '\n');
                    newDetails.append("ID: ").
                              append(toString()).
                              append('\n');
                    newDetails.append("Process: " );
                    final Object serverInstance = Interaction.getServerInstance();
                    if (serverInstance == null)
                        newDetails.append("<< unknown >>");
                    else
                        newDetails.append(serverInstance.toString());
                }
                else
                    newDetails.append(oldDetails);

                newDetails.append('\n');

                newDetails.append("=============================================" + '\n');
                newDetails.append("Time: ").
                          append(new Date().toString()).
                          append('\n');
                newDetails.append("Thread: ");

                final Thread t = Thread.currentThread();
                newDetails.append(Integer.toString(t.hashCode()));
                newDetails.append(' ');
                newDetails.append(t.toString());
                newDetails.append('\n');
                if (note != null)
                    newDetails.append(note).append('\n');

                if (collectStack)
                {
                    // The pattern names this class's addDebugInfo frame and is passed to
                    // GeneralUtil.stackTrace as its key; a null result adds nothing.
                    final String stackTrace = GeneralUtil.stackTrace(itsAddDebugInfoPattern);
                    if (stackTrace != null)
                        newDetails.append(stackTrace);
                }

                // The whole accumulated text replaces itsDetails, so the details keep growing with
                // each call.
                setDetails(newDetails.toString());
            }
        }
        catch( Throwable e ) {
                // Any failure while collecting debug data is only logged, so debugging never
                // breaks processing.
                Log.WARNING.log( e );
        }
    }

    protected void doToString(StringBuffer buffer)
    {
        // Prefixes the flow ID and interaction ID, each in brackets, before the superclass's own
        // text.
        buffer.append('[');
        InteractionUtil.dump(buffer, itsFlowID);
        buffer.append(']');
        buffer.append('[');
        InteractionUtil.dump(buffer, itsInteractionID);
        buffer.append(']');
        super.doToString(buffer);
    }

    //################################################################
    // Implementation Methods Used By Other Package Classes (but not users)
    //################################################################

    protected void doDumpDebug( StringBuffer buffer )
    {
        InteractionUtil.dump(buffer, itsInteractionID, "itsInteractionID");
        InteractionUtil.dump(buffer, itsUpstreamInteractionID, "itsUpstreamInteractionID");
        InteractionUtil.dump(buffer, itsFailure, "itsFailure");
        InteractionUtil.dump(buffer, itHasSecurityFault, "itHasSecurityFault");
        InteractionUtil.dump(buffer, itsParentID, "itsParentID");
        InteractionUtil.dump(buffer, isOneWay, "isOneWay");
        InteractionUtil.dump(buffer, itHasHeaders, "itHasHeaders");
        InteractionUtil.dump(buffer, itsSeqNum, "itsSeqNum");
        InteractionUtil.dump(buffer, itsTime, "itsTime");
        InteractionUtil.dump(buffer, itsElapsed, "itsElapsed");
        InteractionUtil.dump(buffer, itsCoTime, "itsCoTime");
        InteractionUtil.dump(buffer, itsStage, "itsStage");
        InteractionUtil.dump(buffer, itsExtraKeys, "itsExtraKeys");
        InteractionUtil.dump(buffer, itIncludesMsg, "itIncludesMsg");
        InteractionUtil.dump(buffer, itIncludesLogMsgs, "itIncludesLogMsgs");
        InteractionUtil.dump(buffer, itsSecurityID, "itsSecurityID");
        InteractionUtil.dump(buffer, itsFullSecurityID, "itsFullSecurityID");
        InteractionUtil.dump(buffer, itsRole, "itsRole");
        InteractionUtil.dump(buffer, itIsLowPriority, "itIsLowPriority");
        InteractionUtil.dump(buffer, itIsInternal, "itIsInternal");
        InteractionUtil.dump(buffer, itIsLeafClient, "itIsLeafClient");
        InteractionUtil.dump(buffer, itIsLoaded, "itIsLoaded");
        InteractionUtil.dump(buffer, itIsPageWithOp, "itIsPageWithOp");
        InteractionUtil.dump(buffer, itStartsPath, "itStartsPath");
        InteractionUtil.dump(buffer, itIsCallback, "itIsCallback");
        InteractionUtil.dump(buffer, itsRqstNotified, "itsRqstNotified");
        InteractionUtil.dump(buffer, itsTrustSignature, "itsTrustSignature");
        InteractionUtil.dump(buffer, itsCallerAddress, "itsCallerAddress");
        InteractionUtil.dump(buffer, itsCalleeAddress, "itsCalleeAddress");
        InteractionUtil.dump(buffer, itsTrustTimestamp, "itsTrustTimestamp");
        InteractionUtil.dump(buffer, itsProviderFilterID, "itsProviderFilterID");
        InteractionUtil.dump(buffer, itsContext, "itsContext");

        // Each log entry is written on its own line as logger name, level name and message,
        // separated by semicolons.
        if (itsLogEntries != null) {
            Iterator i = itsLogEntries.iterator();
            buffer.append('\n');
            buffer.append("itsLogEntries");
            buffer.append(" = " );            
            while (i.hasNext()) {
                buffer.append("\n\t");
                ILogEventSource logEntry = (ILogEventSource) i.next();
                buffer.append(logEntry.getLoggerName()).append(";");
                buffer.append(LogLevel.fromSeverity(logEntry.getLogLevelSeverity()).toString()).append(";");
                buffer.append(logEntry.getLogMessage());
            }
        }

        super.doDumpDebug(buffer);

        // Details are dumped last, after the superclass fields.
        InteractionUtil.dump(buffer, itsDetails, "itsDetails");
    }

    //----------------------------------------------------------------
    // Stack trace utility
    //----------------------------------------------------------------

    public static String stackTrace()
    {
        // Passes this class's stackTrace( frame name as the key to GeneralUtil.stackTrace.
        return GeneralUtil.stackTrace(itsStackTracePattern);
    }

    public static String stackTrace(String methodKey)
    {
        return GeneralUtil.stackTrace(methodKey);
    }

    protected void addRequestPart(Part part)
    {
        // A null part is rejected at once with an IllegalArgumentException.
        if (part == null)
            throw new IllegalArgumentException("Parameter 'part' cannot be null.");

        // Before loading, parts are queued unfiltered and loadFromCache() filters them later;
        // after loading, each part is filtered here at once.
        if (itIsLoaded)
        {
            final boolean includesMsg = getIncludeMsg();
            reportFilteredPart(part, true, includesMsg);

            if (!includesMsg)
            {
                part.release();
                return;
            }

            // Same three outcomes as in loadFromCache(): null drops the part, another part
            // replaces it, or the part itself is kept.
            final Part replacement = part.mustCapture();

            if (replacement == null)
            {
                part.release();
                return;
            }
            else if (replacement != part)
            {
                part.release();
            }
            // Else mustCapture() returned the part itself.

            part = replacement;
        }
        if (itsRequestParts == null)
            itsRequestParts = new Parts();
        // The main part always goes to index 0, where writeParts() and deserialize() expect it.
        if (part instanceof MainPart)
            itsRequestParts.add(0, part);
        else
            itsRequestParts.add(part);
    }

    protected void addReplyPart(Part part)
    {
        if (part == null)
            throw new IllegalArgumentException("Parameter 'part' cannot be null.");

        // Unlike addRequestPart(), filtering always happens here, and getIncludeMsg() triggers
        // loadFromCache() if it has not run yet.
        final boolean includesMsg = getIncludeMsg();
        reportFilteredPart(part, false, includesMsg);

        if (!includesMsg)
        {
            part.release();
            return;
        }

        final Part replacement = part.mustCapture();

        if (replacement == null)
        {
            part.release();
            return;
        }
        else if (replacement != part)
        {
            part.release();
        }
        // Else mustCapture() returned the part itself.

        part = replacement;

        if (itsReplyParts == null)
            itsReplyParts = new Parts();
        if (part instanceof MainPart)
            itsReplyParts.add(0, part);
        else
            itsReplyParts.add(part);
    }

    private void reportFilteredPart(Part part, boolean isRequest, boolean isAccepted)
    {
        // Reporting only happens in debug mode and never collects a stack.
        if (!Settings.isDebugOn())
            return;

        final String policy = (isAccepted)
                ? "Accepted "
                : "Rejected ";
        final String context = (isRequest)
                ? "request "
                : "reply ";

        final String contentID = part.getContentID();
        final String contentIDImg =
                (contentID == null)
                ? "null"
                : ('"' + contentID + '"');
        // Example message: Accepted request  part with content-type "text/xml" and content-id
        // null; the double space comes from the context word's trailing space.
        addDebugInfo(
                policy + context +
                " part with content-type \"" + part.getContentType() + "\" " +
                "and content-id " + contentIDImg,
                false, false);
    }

    protected List takeOwnershipOfRequestParts()
    {
        // The caller takes the list and the field is cleared, so later additions start a new list;
        // null is returned when no parts were added.
        Parts result = itsRequestParts;
        itsRequestParts = null;
        return result;
    }

    protected List takeOwnershipOfReplyParts()
    {
        // Same hand-over as takeOwnershipOfRequestParts(), for the reply parts.
        Parts result = itsReplyParts;
        itsReplyParts = null;
        return result;
    }

    //################################################################
    // Methods for Converting To and From Bytes
    //################################################################

    // With a stream and a version other than 0 or 3, serialization is left
    // to the super class; otherwise version 3 is written and all fields follow.
    protected void serialize(FieldValueSerializer out, DataOutputStream globalOut, byte version) throws IOException
    {

        // Example: version 5 with a stream is left to the superclass entirely; version 0 or 3
        // writes the byte 3, then the superclass fields with no stream and version 0, then this
        // class's fields. With no stream no version byte is written.
        if (globalOut != null) {
            if (version == 3
             || version == 0) {
                globalOut.writeByte((byte)3);
            }
            else
            {
                super.serialize(out, globalOut, version);
                return;
            }
        }
        
        super.serialize(out, null, (byte)0);

        // The order of these writes must match the read order in deserialize().
        out.writeString(clazz, CLAZZ);

        out.writeString(itsInteractionID, INTERACTION_ID);
        out.writeString(itsUpstreamInteractionID, UPSTREAM_INTERACTION_ID);
        out.writeString(itsFailure, FAILURE);
        out.writeBoolean(itHasSecurityFault, HAS_SECURITY_FAULT);
        out.writeString(itsParentID, PARENT_ID);
        out.writeBoolean(isOneWay, ONE_WAY);
        out.writeBoolean(itHasHeaders, HAS_HEADERS);
        out.writeInt(itsSeqNum, SEQ_NUM);
        out.writeLong(itsTime, TIME);
        out.writeInt(itsElapsed, ELAPSED);
        out.writeInt(itsCoTime, CO_TIME);
        out.writeInt(itsStage, STAGE);
        // Uses getLogicalPayload(), so a payload held only as an XML info set is rendered into
        // bytes before it is written.
        out.writeByteArray(getLogicalPayload(), PAYLOAD);
        out.writeBoolean(itIncludesMsg, INCLUDES_MSG);
        out.writeBoolean(itIncludesLogMsgs, INCLUDES_LOG_MSGS);
        out.writeLong(itsSize, SIZE);
        out.writeLong(itsReqSize, REQSIZE);
        out.writeLong(itsLogicalSize, LOGICAL_SIZE);                
        out.writeLong(itsLogicalReqSize, LOGICAL_REQSIZE);
        out.writeLong(itsValue, VALUE);
        out.writeString(itsSecurityID, SECURITY_ID);
        out.writeString(itsFullSecurityID, FULL_SECURITY_ID);
        out.writeString(itsRole, ROLE);
        out.writeMap(itsUserAuthenticationAttributes, USER_AUTHENTICATION_ATTRS);
        out.writeMap(itsUserAuthorizationAttributes, USER_AUTHORIZATION_ATTRS);

        out.writeString(itsDetails, DETAILS);
        out.writeBoolean(itIsLowPriority, IS_LOW_PRIORITY);
        out.writeBoolean(itIsInternal, IS_INTERNAL);
        out.writeBoolean(itIsLeafClient, IS_LEAF_CLIENT);
        out.writeBoolean(itIsLoaded, IS_LOADED);
        out.writeBoolean(itIsPageWithOp, IS_PAGE_WITH_OP);
        out.writeBoolean(itStartsPath, STARTS_PATH);
        out.writeBoolean(itIsCallback, IS_CALLBACK);
        out.writeBoolean(itsRqstNotified, RQST_NOTIFIED);
        out.writeString(itsTrustSignature, TRUST_SIGNATURE);
        out.writeString(itsCallerAddress, CALLER_ADDRESS);
        out.writeString(itsCalleeAddress, CALLEE_ADDRESS);
        out.writeLong(itsTrustTimestamp, TRUST_TIMESTAMP);
        out.writeMap(itsContext, CONTEXT);
        out.writeList(itsLogEntries, LOG_ENTRIES);
        out.writeString(itsProviderFilterID, PROVIDER_FILTER_ID);

        // The parts section is flagged with the PARTS bit and written only when either list
        // exists.
        if (itsRequestParts != null || itsReplyParts != null)
        {
            PARTS.bitSet(out);
            writeParts(new com.ixderio.lg.interceptor.internal.DataOutputStream(globalOut));
        }
    
    }

    private void writeParts(com.ixderio.lg.interceptor.internal.DataOutputStream out)
            throws IOException
    {
        // The version written here must stay within the range that readParts() accepts.
        final int version = 1;
        out.writeUnsignedInt(version);

        // Request parts first, then reply parts, the same order readParts() reads them back.
        writeParts(out, itsRequestParts);
        writeParts(out, itsReplyParts);

        out.flush();
    }

    private void writeParts(com.ixderio.lg.interceptor.internal.DataOutputStream out, List parts)
            throws IOException
    {
        // A missing list is written as a count of zero.
        if (parts == null)
        {
            out.writeUnsignedInt(0);
            return;
        }

        try
        {
            // The main part travels as the payload field, not as a part.
            if (    ( parts.size() > 0 ) &&
                    ( parts.get(0) instanceof MainPart )
                )
            {
                // Example: [MainPart, A, B] is written as [A, B], and a list holding only the main
                // part is written as zero; a copy is used so the live list is not changed.
                if (parts.size() == 1)
                    out.writeUnsignedInt(0);
                else
                {
                    final List filtered = new ArrayList(parts);
                    filtered.remove(0);
                    Parts.serialize(out, filtered);
                }
                return;
            }

            Parts.serialize(out, parts);
            return;
        }
        catch (IOException io)
        {
            throw io;
        }
        catch (Exception ex)
        {
            // Errors that are not IOExceptions are rethrown as an IOException carrying only the
            // message.
            throw new IOException(ex.getMessage());
        }
    }

    // Construct an Interaction from an array of bytes.
    protected void deserialize(FieldValueDeserializer in) throws IOException
    {
        // The superclass fields are read first, mirroring the order that serialize() writes.
        super.deserialize(in);
        clazz = in.readString(CLAZZ);

        itsInteractionID = in.readString(INTERACTION_ID);
        itsUpstreamInteractionID = in.readString(UPSTREAM_INTERACTION_ID);
        itsFailure = in.readString(FAILURE);
        itHasSecurityFault = in.readBoolean(HAS_SECURITY_FAULT);
        itsParentID = in.readString(PARENT_ID);
        isOneWay = in.readBoolean(ONE_WAY);
        itHasHeaders = in.readBoolean(HAS_HEADERS);
        itsSeqNum = in.readInt(SEQ_NUM);
        itsTime = in.readLong(TIME);
        itsElapsed = in.readInt(ELAPSED);
        itsCoTime = in.readInt(CO_TIME);
        itsStage = in.readInt(STAGE);
        // This value is read and discarded.
        in.readBoolean(IS_SPLIT);
        byte[] payload = in.readByteArray(PAYLOAD);
        itIncludesMsg = in.readBoolean(INCLUDES_MSG);
        itIncludesLogMsgs = in.readBoolean(INCLUDES_LOG_MSGS);
        itsSize = in.readLong(SIZE);
        itsReqSize = in.readLong(REQSIZE);
        itsLogicalSize = in.readLong(LOGICAL_SIZE);                
        itsLogicalReqSize = in.readLong(LOGICAL_REQSIZE);                
        itsValue = in.readLong(VALUE);
        itsSecurityID = in.readString(SECURITY_ID);
        itsFullSecurityID = in.readString(FULL_SECURITY_ID);
        itsRole = in.readString(ROLE);
        itsUserAuthenticationAttributes = in.readMap(USER_AUTHENTICATION_ATTRS);
        itsUserAuthorizationAttributes = in.readMap(USER_AUTHORIZATION_ATTRS);

        itsDetails = in.readString(DETAILS);
        itIsLowPriority = in.readBoolean(IS_LOW_PRIORITY);
        itIsInternal = in.readBoolean(IS_INTERNAL);
        itIsLeafClient = in.readBoolean(IS_LEAF_CLIENT);
        itIsLoaded = in.readBoolean(IS_LOADED);
        itIsPageWithOp = in.readBoolean(IS_PAGE_WITH_OP);
        itStartsPath = in.readBoolean(STARTS_PATH);
        itIsCallback = in.readBoolean(IS_CALLBACK);
        itsRqstNotified = in.readBoolean(RQST_NOTIFIED);
        itsTrustSignature = in.readString(TRUST_SIGNATURE);
        itsCallerAddress = in.readString(CALLER_ADDRESS);
        itsCalleeAddress = in.readString(CALLEE_ADDRESS);
        itsTrustTimestamp = in.readLong(TRUST_TIMESTAMP);
        itsContext = in.readMap(CONTEXT);
        itsLogEntries = in.readList(LOG_ENTRIES);
        itsProviderFilterID = in.readString(PROVIDER_FILTER_ID);

        // readParts() replaces both lists, so it has to run before the payload is added back
        // below.
        if (PARTS.isBitSet(in))
            readParts(new DataInputStream(in.getDataInputStream()));

        // The payload becomes a new main part at index 0 of the list for the deserialized stage;
        // the list is created with room for one when no parts were read.
        if (payload != null)
        {
            List list;
            if (getIsRequest())
            {
                if (itsRequestParts == null)
                    itsRequestParts = new Parts(1);
                list = itsRequestParts;
            }
            else
            {
                if (itsReplyParts == null)
                    itsReplyParts = new Parts(1);
                list = itsReplyParts;
            }
            MainPart mp = new MainPart();
            mp.itsContentBytes = payload;
            list.add(0, mp);
            itsMainPart = mp;
        }
    }

    private void readParts(DataInputStream in)
            throws IOException
    {
        // Only part encodings version 0 and 1 are accepted; any other value fails with an
        // IOException.
        final int dataVersion = in.readUnsignedInt();
        if (dataVersion < 0 || dataVersion > 1)
            throw new IOException("Unsupported version " + dataVersion + " for parts encoding.");


        itsRequestParts = Parts.deserialize(in, dataVersion);
        itsReplyParts = Parts.deserialize(in, dataVersion);
    }


    //################################################################
    // Miscellaneous Helpers
    //################################################################

    private final static String itsAddDebugInfoPattern =
            InteractionStub.class.getName() + ".addDebugInfo(";

    /**
     * Frame names for this class's addDebugInfo and stackTrace methods, passed to
     * GeneralUtil.stackTrace as keys.
     */
    private final static String itsStackTracePattern =
            InteractionStub.class.getName() + ".stackTrace(";

    /**
     * The part that carries the main XML payload: fixed content type text/xml, no encoding, no
     * content ID and empty metadata. mustCapture() returns the part itself, so message capture
     * always keeps it, and release() does nothing.
     */
    private static class MainPart extends Part
    {
        /**
         * Set directly by setPayload() or deserialize(), or generated from the info set on first
         * use.
         */
        private byte[] itsContentBytes;
        private IXmlInfoSet itsXmlInfoSetPayload;

        public String getContentType()
        {
            return "text/xml";
        }

        public String getContentEncoding()
        {
            return null;
        }

        public String getContentID()
        {
            return null;
        }

        public long getContentSize()
        {
            return getContentBytes().length;
        }

        public Map getMetaData()
        {
            return Collections.EMPTY_MAP;
        }

        public Part mustCapture()
        {
            return this;
        }

        public void writeContentTo(IPartContent out)
                throws Exception
        {
            byte[] bytes = getContentBytes();
            out.giveImmutableBytes(bytes);
        }

        public void release()
        {

            
        }

        public boolean equals(Object o)
        {
            // Two main parts are equal only if the superclass agrees and their contents, generated
            // first if needed, hold the same bytes.
            if (!super.equals(o))
                return false;
            if (!(o instanceof MainPart))
                return false;
            MainPart other = (MainPart)o;

            byte[] ourBytes = getContentBytes();
            byte[] theirBytes = other.getContentBytes();

            return Arrays.equals(ourBytes, theirBytes);
        }

        private byte[] getContentBytes()
        {
            // The bytes are generated once and cached, capped by MAX_LOGICAL_PAYLOAD_SIZE; with
            // neither bytes nor an info set the result is null.
            if (       ( itsContentBytes == null   ) &&
                       ( itsXmlInfoSetPayload != null)
                   )
            {
                itsContentBytes = DumpXmlVisitor.generateXmlPayload(
                        itsXmlInfoSetPayload, MAX_LOGICAL_PAYLOAD_SIZE);
            }

            return itsContentBytes;
        }
    }

}

// End of file.
