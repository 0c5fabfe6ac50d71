/*
 * Represents the client, or outgoing, side of an interaction. The create methods build an Internal
 * instance, or a Finalized one when the finalize system property is set. They link it to the
 * ServerInteraction found for the chain key by copying flow, parent, path, checkpoint and context
 * data, then register it with IntCorrelator.getCurrent() under cltDomPeerKey. Request parts are
 * accepted only while getAtStart holds, and reply parts only afterwards. The path ID is computed
 * lazily from the parent path, operation and peer host, hashed, and cached in a static
 * synchronized LRU map shared by every instance.
 */
package com.ixderio.lg.interceptor.sdk;

import com.ixderio.GeneralUtil;
import com.ixderio.lg.interceptor.internal.IAgentEventSource;
import com.ixderio.lg.interceptor.internal.Uplink;
import com.ixderio.lg.interceptor.internal.config.Entry;
import com.ixderio.util.HashKey3;
import com.ixderio.util.LRUCache;
import com.ixderio.util.UUID;

import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ClientInteraction extends Interaction
{
	/** This cache has to be synchronized because it is shared across all threads.
	 * 
	 * Note: we use a HashKey3 because the keys are made of 3 Strings.
	 * The values are the MD5 hash code of the path built from those Strings.
	 */
    private static final Map itsClientPathIDCache = Collections.synchronizedMap(new LRUCache (
                                                            512,
                                                            GeneralUtil.CACHE_SIZE,
                                                            GeneralUtil.LAST_ACCESS,
                                                            GeneralUtil.CREATION
    ));
    /**
     * Read once at class load; Boolean.getBoolean is true only when the system property equals
     * "true", ignoring case.
     */
    private static final boolean FINALIZE_CI = Boolean.getBoolean("com.ixderio.lg.interceptor.sdk.ci.finalize");
    protected String itsParentGroupID;
    protected String itsParentServiceID;
	
    protected ClientInteraction() {}

	public static ClientInteraction create()
	{
		return create(null);
	}
	public static ClientInteraction create(Object chainKey)
	{
		return create(chainKey, null);
	}
	public static ClientInteraction create(Object chainKey, Object cltDomPeerKey)
	{
		return create(chainKey, cltDomPeerKey, false);
	}
	/**
	 * <b>STILL NOT SUPPORTED:</b> the one-way flag is ignored.
	 */
    public static ClientInteraction create(Object chainKey, Object cltDomPeerKey, boolean isOneWay)
    {
        return create(chainKey, cltDomPeerKey, isOneWay, false);
    }
    public static ClientInteraction create(Object chainKey, Object cltDomPeerKey, boolean isOneWay, boolean isLeafClient)
    {
        // Without an explicit cltDomPeerKey the chain key doubles as it, so registration uses the
        // same key as the server lookup.
        if (chainKey != null && cltDomPeerKey == null) cltDomPeerKey = chainKey;
        ClientInteraction.Internal ci = FINALIZE_CI ? new Finalized() : new ClientInteraction.Internal();
	    ServerInteraction si = ServerInteraction.get(chainKey);
	    String interactionID = UUID.create();
	    // With no server interaction for this chain, the client starts its own flow: its new
	    // interaction ID serves as the flow ID, and it takes the default platform type.
	    if (si == null) {
	        ci.itsPlatformType = itsDefaultPlatformType;
	        ci.itsFlowID = interactionID;
	    } else {
            // mark server interaction as "analyzed" (on client side).
	        si.requestAnalyzed();
            ci.setFlowStubFields(si);
	        ci.itsChainID = si.itsInteractionID;
	        ci.itsPlatformType = si.itsPlatformType;
	        ci.itsFlowID = si.getFlowID();
	        ci.copyUplink(si);
	        ci.setHasHeaders(false);
	        ci.itsParentID = si.getOpID();
	        // Cleared so that _getPathID later computes it from the parent path, which the next
	        // line takes from the server's path.
	        ci.itsPathID = null;
	        ci.itsPPathID = si._getPathID(false);
            ci.itStartsPath = si.itStartsPath;
            // Checkpoints and server context are shared by reference with the server interaction,
            // not copied.
            ci.itsCheckpoints = si.itsCheckpoints;
            ci.itsServerContext = si.itsServerContext;
	        String serviceID = si.itsServiceID;
	        // Falls back to a service ID derived from the server's URL when none was set.
	        if (serviceID == null) serviceID = GeneralUtil.serviceID(si.itsUrl);
	        // copy these directly into the client.
	        ci.itsParentGroupID = si.itsGroupID;
	        ci.itsParentServiceID = serviceID;
	    }
	    ci.initSequenceNumber();
	    ci.setLeafClient(isLeafClient);
	    ci.itsInteractionID = interactionID;
	    // Registered under cltDomPeerKey, which is null when create() is called with no arguments.
	    IntCorrelator.getCurrent().putClient(cltDomPeerKey, ci);
        return ci;
    }
    public static ClientInteraction get() {
        return get(null);
    }
    public static ClientInteraction get(Object key) {
        return (ClientInteraction) Interaction.get(key, true);
    }
    public static ClientInteraction begin() {
        return begin(null);
    }
    public static ClientInteraction begin(Object key) {
        return (ClientInteraction) Interaction.begin(key, false, 0);
    }
    public static ClientInteraction begin(Object key, int options) {
        return (ClientInteraction) Interaction.begin(key, false, options);
    }
    

    /**
     * The client side has no upstream interaction, so this is always null.
     */
    public String getUpstreamInteractionID() { return null; }
    public Serializable getServerContextData(Serializable key) {
        if (itsServerContext == null) return null;
        return (Serializable) itsServerContext.get(key);
    }
	public void addRequestPart(Part part) {
	    // Accepted only while getAtStart() holds, otherwise a RuntimeException is thrown;
	    // addReplyPart applies the opposite test.
	    if (getAtStart()) super.addRequestPart(part);
	    else throw new RuntimeException("It's too late to send the request parts; " +
				    				"it must be done before the call to requestAnalyzed().");
	}
	public void addReplyPart(Part part) {
	    if (getAtStart()) throw new RuntimeException("It's too soon to send the reply parts; it must be done after the call to requestAnalyzed().");
	    super.addReplyPart(part);
	}
	public void filterRequestPartsNow()
	{
	    loadFromCache();
	}
	/* Overrides Interaction._getPathID: the path ID is computed once and cached
	 * in an LRUCache shared by all client interactions.
	 */
	public String _getPathID(boolean encodeType) {
	    // computePath runs at most once; if it leaves the ID null, for instance because no server
	    // is on the path, later calls keep returning null.
	    if (itsPathID == null) computePath();
	    return itsPathID;
	}
    private boolean itHasComputedPathID;
    /**
     * Figure out what the path is: the path ID is the MD5 hash of the parent path ID,
     * the operation ID and the peer host.
     */
    private void computePath()
    {
        // The flag is set before any work, so the RuntimeException for an unknown peer is thrown
        // only on the first call, and later calls just return the null ID.
        if (itHasComputedPathID) return;
        itHasComputedPathID = true;
    	String ppathID = _getPPathID();
    	if (ppathID == null) return; // no server is part of this path
    	// The host from the URL wins; the peer address is only a fallback.
    	String ip = GeneralUtil.getHostFromURL(getUrl());
    	if (ip == null) ip = getPeerAddr();
    	try {
    		// Hosts of non-special peer types are canonicalized; any exception there leaves the
    		// uncanonicalized value in place.
    		if (!GeneralUtil.specialPeer(getPeerType())) ip = GeneralUtil.canonicalHostName(ip, true);
    	} catch (Exception t) {}
    	if (ip == null) {
    	    StringBuffer buf = new StringBuffer();
            synchronized (buf) {
                buf.append("Unable to figure out the peer address.\n" +
                           "You need to either call setPeerAddr or call setUrl with a URL that contains a hostname or an IP.\n");
                doToString(buf);
                String addr = getPeerAddr();
                buf.append("\nPeer address = ").append((addr == null ? "null" : ("\"" + addr + "\"")));
                throw new RuntimeException(buf.toString());
            }
    	}
    	// Uppercasing makes hosts that differ only by case share one cache key and one hash.
    	ip = ip.toUpperCase();
        String opID = getOpID();
        HashKey3 key = new HashKey3(ppathID, ip, opID);
        // A hit returns the cached hash without building the string, as for a second client with
        // the same parent path, host and operation.
        itsPathID = (String) itsClientPathIDCache.get(key);
        if (itsPathID != null) return;
    	// Hashed string is "parentPath@operation@HOST", sized exactly for those parts; an unset
    	// operation reads "null".
    	StringBuffer buf = new StringBuffer(ppathID.length() + 1 + String.valueOf(opID).length() + 1 + ip.length());
        synchronized (buf) {
        	buf.append(ppathID).append('@').append(opID).append('@').append(ip);
        	// For parent path "P", operation "op" and host "HOST", the hashed text is "P@op@HOST".
        	itsPathID = GeneralUtil.md5hash(buf.toString());
        }
        itsClientPathIDCache.put(key, itsPathID);
    }
    
    /**
     * Set by manageExternally; it stops setCleanEnd from dropping keys again and lets a Finalized
     * instance end itself.
     */
    protected boolean itIsManagedExternally; 
    
    // the caller takes over the interaction's life cycle; its keys are dropped now.
    public void manageExternally()
    {
		addDebugInfo();
    	itIsManagedExternally = true;
    	dropAllKeys(true);
    }    
    
    protected void setCleanEnd()
    {
		// Marks the interaction ended, drops its keys unless the caller manages it, then cleans
		// and releases the reply parts.
		setClean();
		itsStage = PROCESSING_ENDED;
		if (!itIsManagedExternally) dropAllKeys(true);
        if (itsReplyParts != null) {
            cleanParts(itsReplyParts);
            itsReplyParts = null;
        }
    }

    protected void doDumpDebug(StringBuffer s)
    {
        // The client-only flags are written before the superclass's fields.
        InteractionUtil.dump(s, itHasComputedPathID, "pathComputed");
        InteractionUtil.dump(s, itIsManagedExternally, "itIsManagedExternally");
        super.doDumpDebug(s);
    }
    
    /**
     * create picks this class only when FINALIZE_CI is true.
     */
    private static class Finalized extends Internal {
        
        /* Ends an externally managed ClientInteraction when it gets finalized.
         * 
         * Note that it is possible that calls to this method never happen if the 
         * system keeps data alive.
         */
        
        protected void finalize() throws Throwable {
            try {
                if (itIsManagedExternally) {
                    // markCoTime is called only for an interaction still in PROCESSING_STARTED
                    // with positive elapsed time, while end() runs for every externally managed
                    // one.
                    if (getStage() == PROCESSING_STARTED  &&  getElapsed() > 0) markCoTime();
                    end();
                }
            } finally {
                // This sits in a finally block so the superclass finalizer runs even if end()
                // throws.
                super.finalize();
            }
        }
    }
    
	/**
	 * The concrete type that create returns, exposing protected interaction state to the agent
	 * through IAgentEventSource.
	 */
	protected static class Internal extends ClientInteraction implements IAgentEventSource {
        public void ensureLoaded() {
            loadFromCache();
        }
	    public boolean isClient() { return true; }
	    public boolean getIsOneWay() { return super.getOneWay(); }
	    public boolean getIsLowPriority() { return super.getLowPriority(); }
	    public boolean getIsLeafClient() { return super.getLeafClient(); }
	    public boolean getItHasSecurityFault() { return super.getHasSecurityFault(); }
    	public String[] getNewCheckpoints() {
    	    // These checkpoint accessors return null or 0 when the interaction holds no
    	    // Checkpoints object. Checkpoints.getIncomingCheckpoints, by contrast, gives an empty
    	    // iterator for an empty set.
    	    Checkpoints cp = getCheckpoints(false);
    	    if (cp == null) return null;
    	    return cp.getNewCheckpoints();
    	}
        public Iterator getIncomingCheckpoints() {
            Checkpoints cp = getCheckpoints(false);
            if (cp == null) return null;
            return cp.getIncomingCheckpoints();
        }
        public int getTotalCheckpointCount() {
            Checkpoints cp = getCheckpoints(false);
            if (cp == null) return 0;
            return cp.getTotalCheckpointsCount();
        }
	    public boolean getIsClient() { return isClient(); }
	    public short getServiceType() { return itsSvcType; }
	    public short getGroupType() { return itsAppType; }
	    public Map getMsgFieldValues() { return itsMsgFieldValues; }
		protected String getClassName() {
			// The Class is looked up once by name and kept in clientInteractionClass; a lookup
			// failure surfaces as NoClassDefFoundError.
			return (clientInteractionClass == null ? (clientInteractionClass = loadClass("com.ixderio.lg.interceptor.sdk.ClientInteraction")) : clientInteractionClass).getName();
		}
	    public long getAge() { return _getAge(); }
        public Serializable getUplinkData() { return itsUplinkData; }
        public void setUplinkData(Serializable uplinkData) {itsUplinkData = uplinkData; }
        public boolean isFinishedWithEventQueue() { return finishedWithEventQueue(); }
        public void dumpInteraction(StringBuffer buf) {
            synchronized (buf) {
                // Tags the dump by direction: a request gets [OUTGOING][REQUEST], and a reply gets
                // [INCOMING][REPLY], or [INCOMING][FAULT] when a failure is set. A combined
                // exchange gets both tags.
                boolean isRequest = getIsRequest();
                boolean isCombined = getIsCombined();
                if (isRequest || isCombined) buf.append("[OUTGOING][REQUEST]");
                if (!isRequest || isCombined) {
                    buf.append("[INCOMING]");
                    if (getFailure() == null) buf.append("[REPLY]");
                    else buf.append("[FAULT]");
                }
                dumpToString(buf);
            }
            
        }
	    /**
	     * Accessors into the interaction data that are really only needed internally.
	     */
	    public String getParentGroupID() {
	        return itsParentGroupID;
	    }
	    public String getParentServiceID() {
	        return itsParentServiceID;
	    }
	    public String _getPathID() {
	        return _getPathID(true);
	    }
        protected void notifyAgent() {
            Uplink uplink = Interaction.getUplink();
            uplink.notifyAgent(this);
        }
        public void copyUplink(Interaction from) {
            // Without an uplink or source data nothing is copied; otherwise the copy comes from
            // the uplink's copyUplinkData.
            if (Interaction.getUplink() == null) return;
            if (from.itsUplinkData == null) return;
            itsUplinkData = (Serializable) Interaction.getUplink().copyUplinkData(from.itsUplinkData);
        }   
        protected Entry loadConfig()
        {
            // A config already held wins; otherwise the current UplinkConfig supplies the client
            // config, which is not stored here.
            if (itsConfig != null) return itsConfig;
            return UplinkConfig.getCurrent().getClientConfig(this);
        }
        /**
         * These overrides only widen access to public for agent-side callers.
         */
        public byte[] getLogicalPayload() { return super.getLogicalPayload(); }
        public List takeOwnershipOfRequestParts() { return super.takeOwnershipOfRequestParts(); }
        public List takeOwnershipOfReplyParts() { return super.takeOwnershipOfReplyParts(); }
		static Class clientInteractionClass;

        static Class loadClass(String name) {
            try { return Class.forName(name); }
            catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
        }
	}

}
