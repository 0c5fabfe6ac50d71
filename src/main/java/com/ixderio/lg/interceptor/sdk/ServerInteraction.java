package com.ixderio.lg.interceptor.sdk;

import com.ixderio.GeneralUtil;
import com.ixderio.lg.interceptor.internal.IAgentEventSource;
import com.ixderio.lg.interceptor.internal.config.Entry;
import com.ixderio.sdk.Log;
import com.ixderio.util.HashKey3;
import com.ixderio.util.LRUCache;
import com.ixderio.util.UUID;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Models a server interaction.
 */
public class ServerInteraction
   extends Interaction
{
   // Cache used to compute the root path ID: mapping between (url, host, opID) and RootPathID
   private static final Map itsStartPathIDCache = Collections.synchronizedMap(
         new LRUCache(512, GeneralUtil.CACHE_SIZE, GeneralUtil.LAST_ACCESS, GeneralUtil.CREATION)
   );
   private static final Map itsAllHostnamesCache = Collections.synchronizedMap(
         new LRUCache(512, GeneralUtil.CACHE_SIZE, GeneralUtil.LAST_ACCESS, GeneralUtil.CREATION)
   );

   /**
    * Maximum of log entries just buffering up before starting a partitioned sending of this Interaction.
    * Please, note the condition test occurs prior to add a new log entry.
    */
   private static final int MAX_BUFFERED_LOG_ENTRIES = Math.max(2,
         Integer.getInteger("com.ixderio.lg.interceptor.sdk.maxBufferedLogEntries", 1000).intValue()
   );

   private static final boolean DISCARD_ON_MAX_BUFFERED_LOG_ENTRIES_HIT;
   static {
      String prop = "com.ixderio.lg.interceptor.sdk.maxBufferedLogEntriesAction";
      // Only "discard" and "requestAnalyzed" are recognized; an unset value keeps discarding, and
      // any other value also discards after a warning.
      String action = System.getProperty(prop);
      boolean discardLogEntry;
      if (action == null) {
         // by default discard new log entries
         discardLogEntry = true;
      } else if ("discard".equals(action)) {
         discardLogEntry = true;
      } else if ("requestAnalyzed".equals(action)) {
         discardLogEntry = false;
      } else {
         Log.WARNING.log("Invalid value \"",action,"\" for the system property \"",prop,"\". It should be either \"discard\" or \"requestAnalyzed\".");
         discardLogEntry = true;
      }
      DISCARD_ON_MAX_BUFFERED_LOG_ENTRIES_HIT = discardLogEntry;
   }
	/** Context key used to track the number of dropped log entries once MAX_BUFFERED_LOG_ENTRIES excesses */
   private static final String MAX_BUFFERED_LOG_ENTRIES_CONTEXT_NAME = "MAX_BUFFERED_LOG_ENTRIES";

   /** Used to distinguish an active from a passive pathID. */
   private static final char ROOT_PATH_PREFIX = '~';

   // Context key holding the request SOAP header values until the Entry is loaded.
   private static final String ALL_REQUEST_SOAP_HEADER_VALUES = "ALL_REQUEST_SOAP_HEADER_VALUES";

   //--------
   // Methods
   //--------

   /**
    * Create a server interaction that is not associated with a thread to "join".
    */
   protected ServerInteraction() {
      itsPlatformType = itsDefaultPlatformType;
   }

   /**
    * Begin a server interaction for this interaction and associate it to the current
    * thread that its corresponding uplink was passed.
    *
    * @see IntCorrelator#putServer(Object,Internal)
    */
   public static ServerInteraction begin() {
      return (ServerInteraction)Interaction.begin(null, true, 0, false);
   }

   /**
    * Begin a server interaction for this interaction and associate it to the thread
    * identified by the specified key.
    *
    * @param key      the key that identifies this interaction
    * @see IntCorrelator#putServer(Object,Internal)
    */
   public static ServerInteraction begin(Object key) {
      return (ServerInteraction)Interaction.begin(key, true, 0, false);
   }

   /**
    * Begin a server interaction for this interaction and associate it to the thread
    * identified by the specified key and set the classifier fields.
    *
    * @param key         the key that identifies this interaction
    * @param classifierDataFields   whether to add the classifier data fields
    * @see IntCorrelator#putServer(Object,Internal)
    */
   public static ServerInteraction begin(Object key, boolean classifierDataFields){
      return (ServerInteraction)Interaction.begin(key, true, 0, classifierDataFields);
   }

   /**
    * Begin a server interaction for this interaction and associate it to the thread
    * identified by the specified key.
    *
    * @param key         the key that identifies this interaction
    * @param options     the value passed through to Interaction.begin
    * @see IntCorrelator#putServer(Object,Internal)
    */
   public static ServerInteraction begin(Object key, int options){
      return (ServerInteraction)Interaction.begin(key, true, options);
   }

   /**
    * Begin a server interaction and copy the data from the specified SiteStub for internal tracking.
    *
    * @param siteStub    the outgoing site stub
    * @see IntCorrelator#putServer(Object,Internal)
    */
   public static ServerInteraction begin(SiteStub siteStub) {
      ServerInteraction result = (ServerInteraction)Interaction.begin(null, true, 0, false);
      // The new interaction takes the chain ID of the stub, which split() set to the interaction
      // ID of the interaction that created it. This links the clone back to that origin.
      result.itsInteractionID = siteStub.itsChainID;

      // Copy site stubs related fields
      result.join(siteStub);
      result.setSiteStubFields(siteStub);
      result.setIsClone(true);

      // The requestAnalyzed has already been called on the SiteStub so
      // change the state to written
      result.itsStage = SERVICE_ENDED;

      return result;
   }

   /**
    * Begin a server interaction tracked by that siteStub using the specified opName and assumes
    * the requestAnalyzed has already been called (Therefore, similar to clone an SiteStub).
    *
    * @param  siteStub   the site stub to clone into the new server interaction
    * @param  opName     the operation name; it's the part before the '#'.
    * @see IntCorrelator#putServer(Object,Internal)
    */
   public static ServerInteraction begin(SiteStub siteStub, String opName) {
      ServerInteraction result;
      if (GeneralUtil.isBlank(opName)) {
         result = ServerInteraction.begin(siteStub);
      } else {
         // With an explicit opName the interaction keeps its own fresh interaction ID rather than
         // the chain ID of the stub, and gets a new operation identity.
         result = (ServerInteraction)Interaction.begin(null, true, 0, false);
         // Copy site stubs related fields
         result.join(siteStub);
         result.setSiteStubFields(siteStub);
         //--- XXX really necessary?
         result.itsServerContext = null;
         result.itsUpstreamOpID = null;
         result.setOpName(opName);
         result.setOpType(DisplayType.OP);
         // A null opID makes the opID be computed again from the opName set just above, so the
         // order of these two calls matters.
         result.setOpID(null/*compute opID with given opName*/);
      }
      return result;
   }

   /**
    * Create a server interaction but don't associate it to the thread
    * to "join" it.
    */
   public static ServerInteraction create() {
      return create(null);
   }
   
   /**
    * Create a server interaction but don't associate it to the thread
    * identified by the specified key.
    *
    * @param key    the key that identifies this interaction
    *
    * @see IntCorrelator#putServer(Object,Internal)
    */
   public static ServerInteraction create(Object key) {
      Internal result = new Internal();
      result.itsInteractionID = UUID.create();
      IntCorrelator.getCurrent().putServer(key, result);
      return result;
   }

   /**
    * Internal class used by the SDK to access protected and package-visible methods
    * in ServerInteraction. API users should instantiate ServerInteraction instead.
    */
   protected static final class Internal extends ServerInteraction
                                       implements IAgentEventSource
   {
      /** Lazily resolved ServerInteraction class. */
      static Class serverInteractionClass = null;

      /** Explicitly load the Entry for this Interaction, and isLoaded will now return true. */
      public void ensureLoaded() {
         loadFromCache();
      }
   
      /** Return whether this interaction represents a client-side interaction. */
      public boolean isClient() { return false; }

      // ICoreInteraction

      /** Return whether this interaction represents a oneway interaction. */
      public boolean getIsOneWay() {
         return getOneWay();
      }

      /** Return whether this interaction represents an interaction that is low-priority. */
      public boolean getIsLowPriority() {
         return getLowPriority();
      }
      
      public boolean getIsLeafClient() {
         return getLeafClient();
      }
      
      /** Return whether this interaction contains any security faults. */
      public boolean getItHasSecurityFault() {
         return getHasSecurityFault();
      }
   
      /** Return any checkpoints for this interaction. */
      public String[] getNewCheckpoints() {
         Checkpoints checkpoints = getCheckpoints(false);
         return checkpoints == null? null : checkpoints.getNewCheckpoints();
      }

      /**
       * The iterator returns Checkpoint instances.
       */
      public Iterator getIncomingCheckpoints() {
         Checkpoints checkpoints = getCheckpoints(false);
         return checkpoints == null? null : checkpoints.getIncomingCheckpoints();
      }
      
      /**
       * Get the number of checkpoints recorded so far for the whole interaction,
       * include checkpoints passed in any incoming FlowStub.
       */
      public int getTotalCheckpointCount() {
         Checkpoints checkpoints = getCheckpoints(false);
         return checkpoints == null ? 0 : checkpoints.getTotalCheckpointsCount();
      }
      
      /** Return whether this interaction represents a client. */
      public boolean getIsClient() { return isClient(); }
   
      /**
       * Return what value was set for the service type of the client (if it was set).
       */
      public short getServiceType() { return itsSvcType; }
   
      /**
       * Return what value was set for the group type of the client (if it was set).
       */
      public short getGroupType() { return itsAppType; }
   
      /** Return the message field values. */
      public Map getMsgFieldValues() { return itsMsgFieldValues; }

      /** Return the name of the ServerInteraction class. */
      protected String getClassName() {
         Class clazz;
         // The class is resolved once and kept in a static field; the unsynchronized check may
         // make concurrent callers resolve it again.
         if (serverInteractionClass == null) {
            String fqn = "com.ixderio.lg.interceptor.sdk.ServerInteraction";
            clazz = serverInteractionClass = loadClass(fqn);
         } else {
            clazz = serverInteractionClass;
         }
         return clazz.getName();
      }

      static Class loadClass(String fqn) {
         try {
            return Class.forName(fqn);
         } catch (ClassNotFoundException ex) {
            // A missing class is rethrown as NoClassDefFoundError, so callers do not have to
            // handle a checked exception.
            throw new NoClassDefFoundError(ex.getMessage());
         }
      }

      /** Return the age of this interaction fragment. */
      public long getAge() { return _getAge(); }

      /** Return uplink data. */
      public java.io.Serializable getUplinkData() { return itsUplinkData; }
   
      /** Set uplink data. */
      public void setUplinkData(java.io.Serializable data) { itsUplinkData = data; }

      /** Return true if the agent is finished with its event queue. */
      public boolean isFinishedWithEventQueue() { return finishedWithEventQueue(); }

      /** Dump it. */
      public void dumpInteraction(StringBuffer buff) {
         // Synchronize on the buffer object to ensure that
         // the dump information will not be interleaved.
         synchronized (buff) {
            // A combined interaction writes both the incoming request tag and the outgoing reply
            // or fault tag.
            boolean isRequest = getIsRequest(), isCombined = getIsCombined();
            if (isRequest || isCombined) {
               buff.append("[INCOMING][REQUEST]");
            }
            if (!isRequest || isCombined) {
               buff.append("[OUTGOING]");
               if (getFailure() == null) buff.append("[REPLY]");
               else                          buff.append("[FAULT]");
            }
            dumpToString(buff);
         }
      }

      /**
       * Entry might be lazily loaded => not accessible via regular method
       */
      public byte[] getLogicalPayload() { return super.getLogicalPayload(); }

      /**
       * Parts can be lazily loaded => not accessible via regular method
       */
      public java.util.List takeOwnershipOfRequestParts() { return super.takeOwnershipOfRequestParts(); }

      public java.util.List takeOwnershipOfReplyParts() { return super.takeOwnershipOfReplyParts(); }

      /** These cannot be used. */
      public String getParentGroupID()   { throw new RuntimeException("This must only be called on a ClientInteraction"); }
   
      public String getParentServiceID() { throw new RuntimeException("This must only be called on a ClientInteraction"); }
   
      /**
       * Return pathID of this part of the request flow.  This is an extension
       * to ICoreInteraction and it is only needed by Internal classes (so no
       * actual developer uses it).
       */
      public String _getPathID() {
         return _getPathID(false);
      }

      /**
       * Uplink notify agent for this SI and all accumulated log message.
       * Respect the contract of uplink.notifyAgent(ISource) by using the shallow block model:
       * no waiting on subclass of IAbstractEvent
       */
      protected void notifyAgent() {
         // The agent is notified before the buffered log entries are sent, so the entries follow
         // their interaction.
         getUplink().notifyAgent(this);

         // send immediately possible buffered log messages
         if (itIncludesLogMsgs && (itsLogEntries != null)) {
            // The buffer is detached before the loop, so a later addLogEntry starts a new list
            // instead of adding to the one being sent.
            List aLogEntries = itsLogEntries;
            itsLogEntries = null;
            int size = aLogEntries.size();
            for (int i = 0; i < size; i++) {
               LogEntry entry = (LogEntry)aLogEntries.get(i);
               entry.notifyAgent(this);
            }
         }
      }

      /** Copy the uplink data of the given interaction, if there is an uplink and data to copy. */
      public void copyUplink(Interaction interaction) {
         if (getUplink() == null) return;
         if (interaction.itsUplinkData == null) return;
         // The data is copied through the uplink, so this interaction does not share the source's
         // uplink data object.
         itsUplinkData = (Serializable) getUplink().copyUplinkData(interaction.itsUplinkData);
      }

      /** Return the already loaded config, or look up the server config for this interaction. */
      protected Entry loadConfig() {
         // A config that is already set takes precedence over a fresh server config lookup.
         if (itsConfig != null) return itsConfig;
         return UplinkConfig.getCurrent().getServerConfig(this);
      }

   }

   public static ServerInteraction beginInternal(Object key){
      return beginInternal(key, false);
   }
   
   public static ServerInteraction beginInternal(Object key, boolean classifierDataFields){
      ServerInteraction result = begin(key, classifierDataFields);
      // Marks the interaction as internal; it is otherwise identical to begin(key,
      // classifierDataFields).
      result.itIsInternal = true;
      return result;
   }
   
   /**
    * Return the instance of ServerInteraction that corresponds to the uplink referenced by
    * the current thread, if any.  Return null if the current thread has no
    * associated interaction.
    */
   public static ServerInteraction get() {
      return get(null);
   }

   /**
    * Return the instance of ServerInteraction that corresponds to the uplink referenced by
    * the thread specified by the specified key, if any.  Return null if the thread has no
    * associated interaction.
    *
    * @param key   the key that identifies this interaction
    */
   public static ServerInteraction get(Object key) {
      return (ServerInteraction)Interaction.get(key, false);
   }

   /**
    * Create a site stub with the same uplink as this thread, but do NOT change the association of this thread to the uplink.
    *
    * @return    the new SiteStub
    */
   public  SiteStub split() {
      addDebugInfo();
      // The request is analyzed before the stub is built, so the stub carries the analyzed state;
      // begin(SiteStub) relies on this when it sets stage 2 on the clone.
      requestAnalyzed();
      SiteStub result = toSiteStub();
      result.itsChainID = itsInteractionID;
      result.itsFlowID = getFlowID();
      return result;
   }

   /**
    * This is extension to ICoreInteraction and it is only needed
    * by Internal classes (so no actual developer uses it).
    * @param flowStub   the link between client and this server
    */
   public void join(FlowStub flowStub) {
      addDebugInfo();
      // setFlowStubFields would overwrite the chain ID with the one in the stub. It is saved here
      // and restored after the copy, so this interaction keeps its own chain.
      String chainID = itsChainID;
      setFlowStubFields(flowStub);
      itsChainID = chainID;
      
      // The peerType needs to be reset
      setPeerType(DisplayType.NO_PEER);
   }
   
	/**
    * @return  null if unknown, TRUE if the caller should buffer the log entries, FALSE if such buffering is unnecessary.
	 **/
	Boolean mustIncludeLogMsgs() {
      // Stage 1 or above means requestAnalyzed() has run and the Entry is loaded, so the
      // configured flag is final.
      if (getStage() >= SERVICE_STARTED) {
         // after requestAnalyzed() <=> Entry loaded
         return getIncludesLogMsgs()? Boolean.TRUE: Boolean.FALSE;
      }

      if (itIsLoaded) {
         // cannot depend on itsStage as it might still be undefined even if entry has been loaded
         return itIncludesLogMsgs? Boolean.TRUE: Boolean.FALSE;
      }

      // Callers get null while neither the stage nor the loaded Entry settles the answer, and must
      // decide for themselves whether to buffer.
      return null; // not yet determined
   }


   /**
    * Retrieve the FlowID which currently involved this incident.  May assign one if it wasn't there.
    */
   public String getFlowID() {
      // This is double-checked locking on this instance, so concurrent callers get the same
      // generated FlowID once it exists.
      if (itsFlowID == null) {
         synchronized (this) {
            if (itsFlowID == null) {
               itsFlowID = UUID.create();
            }
         }
      }
      return itsFlowID;
   }

   /**
    * Adds the specified named value to all interactions associated with that same FlowID, essentially allowing tagging a macro activity.  
    * This data could come from an inbound FlowStub, internally generated, or pushed further
    * downstream when ICoreInteraction.createSiteStub was called.
    * @param key    the key of that data (needed to retrieve it back and thus can be of any type as long as implements equals/hashCode)
    * @param value  the value of the data which gets attached to that interaction flow
    * @see ICoreInteraction#createSiteStub()
    */
   public void setContextData(java.io.Serializable key, java.io.Serializable value) {
      // The context map is created lazily and wrapped as synchronized. Storing a value under an
      // existing key replaces the old one.
      if (itsServerContext == null) {
         itsServerContext = Collections.synchronizedMap(new HashMap());
      }
      itsServerContext.put(key, value);
   }

   /**
    * Retrieve the data originally put using setContextData.
    * @param key the key that was used to store the data in the first place.
    */
   public java.io.Serializable getContextData(java.io.Serializable key) {
      return (itsServerContext == null) ? null : (java.io.Serializable)itsServerContext.get(key);
   }
   
   /**
    * Evaluates the SOAP header values of the request and applies them as message fields,
    * or keeps them until the Entry is loaded.
    */
   public void setMsgFieldsFromSoapHeader(IXmlInfoSet infoset) {
      if (infoset == null) return;

      UplinkConfig config = UplinkConfig.getCurrent();
      // The engine depends on whether the Entry is loaded; a null engine means no header
      // evaluation applies and the infoset is ignored.
      IXPathEngine engine = config.getSoapHeaderXPathEngine(this, itIsLoaded);
      if (engine == null) return; // here means this cannot be the service case

      Map allSoapHeaders = engine.execute(infoset);
      // Once loaded, fields are applied at once. Before that the values are kept in the context,
      // and loadFromCache(Entry) applies them when the Entry arrives.
      if (itIsLoaded) {
         setMsgFields(allSoapHeaders, true);
      } else {
         setContextData(ALL_REQUEST_SOAP_HEADER_VALUES, (java.io.Serializable)allSoapHeaders);
      }
   }

   /**
    * Buffers the log entry; once MAX_BUFFERED_LOG_ENTRIES is reached it is either
    * counted as dropped or the request is analyzed.
    */
   void addLogEntry(LogEntry entry) {
      if (itsLogEntries == null) {
         itsLogEntries = new ArrayList();
      }
      int nbLogEntries = itsLogEntries.size();

      // Entries are buffered only while the count is below the limit; the test runs before the
      // add, so the list holds at most MAX_BUFFERED_LOG_ENTRIES entries (1000 by default, never
      // fewer than 2).
      if (nbLogEntries < MAX_BUFFERED_LOG_ENTRIES) {
         itsLogEntries.add(entry);
         return;
      }

      // more than MAX_BUFFERED_LOG_ENTRIES
      if (DISCARD_ON_MAX_BUFFERED_LOG_ENTRIES_HIT) {
         // log entry is just discarded
         Integer prevCount = (Integer) this.getContextData(MAX_BUFFERED_LOG_ENTRIES_CONTEXT_NAME);
         // The count of dropped entries lives in the server context, so it survives until
         // loadFromCache(Entry) turns it into a message field. Three drops past the limit leave
         // the value 3.
         int newCount = prevCount == null ? 1 : prevCount.intValue() + 1;
         this.setContextData(MAX_BUFFERED_LOG_ENTRIES_CONTEXT_NAME, new Integer(newCount));
      } else {
         // opening floodgate, ie. switching to sending partitioned entries directly.
         itsLogEntries.add(entry);
         // Here the entry is kept beyond the limit and requestAnalyzed() is called, so the buffer
         // is flushed and later entries go out partitioned instead of being dropped.
         requestAnalyzed();
      }
   }

   /**
    * Add another request part to this interaction, loading them only upon a load request.
    * This shouldn't be called after the request has been analyzed (i.e. its actual size determined).
    */
   public void addRequestPart(Part part) {
      // Request parts are accepted only before requestAnalyzed(), while the request size can still
      // change; later calls throw.
      if (!getAtStart()) {
         throw new RuntimeException(
           "It's too late to send the request parts; it must be done before the call to requestAnalyzed()."
         );
      }
      super.addRequestPart(part);
   }

   /**
    * Add another reply part to this interaction, loading them only upon a load request.
    * This shouldn't be called before the request has been analyzed (i.e. its actual size determined).
    */
   public void addReplyPart(Part part) {
      // Reply parts are accepted only after requestAnalyzed(); earlier calls throw.
      if (getAtStart()) {
         throw new RuntimeException(
           "It's too soon to send the reply parts; it must be done after the call to requestAnalyzed()."
         );
      }
      super.addReplyPart(part);
   }
   
   /**
    * The uplink may buffer up the request parts and send them later.
    * Normally switchThread() would cause all buffered data to be sent before the old thread suspends.
    * There are certain events which may not cause switchThread(), but instead we want to make sure that
    * all request parts are safely subject to their filters.
    */
   public void filterRequestPartsNow() {
      loadFromCache();
   }
   
   /**
    * Return the upstream interaction id. Null if unset.
    */
   public String getUpstreamInteractionID()
   {
      // checkLoaded is done by caller
      return itsUpstreamInteractionID;
   }

   /**
    * Set the upstream interaction id.
    */
   public void setUpstreamInteractionID(String upstreamIntID)
   {
      checkFrozenNGSO();
      itsUpstreamInteractionID = upstreamIntID;
      return;
   }

   /**
    * @return The pathID of this part of the request.  This is an extension to ICoreInteraction and it is only needed by
    * Internal classes (so no actual developer uses it).
    * @param currentOnly true to only return the pathID already set, false to compute it for a start server if missing.
    */
   public String _getPathID(boolean currentOnly) {
      // With currentOnly the stored value is returned as is, and that value may be null.
      if (currentOnly) {
         return itsPathID;
      }
      
      // try to obtain the pathID: it should be already there or it must be a start server

      // where does the pathID come from?  It should have been set by a FlowStub or a join(FlowStub)
      // which are normally called well after the start/beginServer() call.  Otherwise, in the
      // case of a start server like an entry point to a Web Service, it is the very first Interaction
      // happening after the start PPMP so it must compute it and it will remain the same for all other
      // Interactions.
      
      if (itsPathID == null) {
         // The Entry is loaded first because computeStartPathID needs getOpID(). Only a start
         // server computes a path ID; for others it stays null until a FlowStub supplies it.
         loadFromCache();  // getOpID() call below might need this correspond Entry 
         if (itStartsPath) {
            itsPathID = computeStartPathID();
         }
      }
      return itsPathID;
   }
   
   
   private String computeStartPathID() {
      // there is no FlowStub or specified host name or host IP address so it must be a start server
      String url = getUrl();
      // The host is taken from the URL, then the self address, then the short hostname, in that
      // order.
      String urlHost = GeneralUtil.getHostFromURL(url);

      if (urlHost == null) {
         urlHost = getSelfAddr();
         if (urlHost == null) {
            urlHost = getHostname(); // short hostname
         }
      }

      // normalize the host to FQN so it helps matching different deployments even if configuration
      // doesn't make things uniform.
      try {
         // A failure to canonicalize is ignored and the host is left as it was found.
         urlHost = GeneralUtil.canonicalHostName(urlHost, true);
      } catch (Exception e) { }
      
      String opID = getOpID();
      
      // The cache key combines URL, host and opID, so identical start points share one root path
      // ID. The LRU cache holds at most 512 entries.
      HashKey3 key = new HashKey3(url, urlHost, opID);
      String pathID = (String) itsStartPathIDCache.get(key);
      if (pathID != null) {
         return pathID;
      }
      
      String fullHostName = (String) itsAllHostnamesCache.get(urlHost);
      // Resolving all host names is slow, so the sorted and upper-cased name list is cached per
      // host. Upper-casing makes the hash independent of case.
      if (fullHostName == null) {
         // Note that we need the aliases and addresses so that applications can reuse logical group names and FQDN...
         fullHostName = GeneralUtil.doGetAllHostNamesSorted(urlHost); // slow
         fullHostName = fullHostName.toUpperCase();
         itsAllHostnamesCache.put(urlHost, fullHostName);
      }

      StringBuffer buff = new StringBuffer(String.valueOf(opID).length() + 1 + fullHostName.length());
      synchronized (buff) {
         // The hashed input has the form opID@HOSTNAMES, an unset opID reading "null". The path ID
         // is '~' followed by the MD5 hash, and the prefix marks it as an active root path.
         buff.append(opID);
         buff.append('@');
         buff.append(fullHostName);
         String opMd5Hash = GeneralUtil.md5hash(buff.toString());
         buff.setLength(0);

         buff.append(ROOT_PATH_PREFIX).append(opMd5Hash);
         pathID = buff.toString();
         itsStartPathIDCache.put(key, pathID);
      }
      
      return pathID;
   }

   //------------------
   // Package methods
   //------------------

	// loadFromCache(Entry) is always called by thread holding the lock for data in
	// the CachedData superclass.
   protected void loadFromCache(Entry entry) {
      // This must run before super.loadFromCache(entry), so the dropped-entry count is registered
      // as a message field evaluator while the Entry is applied. Without any drops no evaluator is
      // added.
      Integer nbDroppedLogEntries = (Integer) this.getContextData(MAX_BUFFERED_LOG_ENTRIES_CONTEXT_NAME);
	   if (nbDroppedLogEntries != null) {
         java.util.Map additionalMsgFields = java.util.Collections.singletonMap(
                  "{sdk}nb-dropped-log-entries",
         			   nbDroppedLogEntries
         );
         this._addMsgFieldEvaluator(new com.ixderio.lg.interceptor.sdk.MsgFieldTransportEvaluator(additionalMsgFields));
      }
   	
      super.loadFromCache(entry);

      // SOAP header at server-side is just constructed when the whole request is there => Interceptor knows best where the header part is inside:
      // so Interceptor has sent a (potential) part of interest and this is processed now (so no problem with its OK / KO status).
      if (itsServerContext != null) {
         // The header values kept by setMsgFieldsFromSoapHeader before loading are removed from
         // the context here, so they are applied to the Entry only once and do not travel on with
         // the flow context data.
         Map allSoapHeaders = (Map) itsServerContext.remove(ALL_REQUEST_SOAP_HEADER_VALUES);
         if (allSoapHeaders != null) {
            entry.setRequestMsgFieldsFromSoapHeader(this, allSoapHeaders);
         }
      }

      // this purely server-side as these checkpoints concern just this very SI.
      String[] newCPs = entry.getCheckpointNames();
      // Checkpoints are created only when the Entry names at least one, so an interaction with no
      // checkpoint names keeps a null Checkpoints and the getters in Internal return null or 0.
      if (GeneralUtil.length(newCPs) > 0) {
         Checkpoints checkpoints = getCheckpoints(true);
         checkpoints.setNewCheckpoints(newCPs);
      }
   }

   protected void prepareCheckpoints(){
      Checkpoints checkpoints = getCheckpoints(true);
      long interactionTime = itsTime;
      long timestamp = checkpoints.getServerInteractionTimestamp();
      // A nonzero baseline that differs from this interaction's time is overwritten anyway; the
      // debug warning records the replaced value.
      if (timestamp > 0 && interactionTime != timestamp) {
         addDebugInfo(
            new StringBuffer()
            .append("WARNING - Overwriting checkpoints baseline timestamp ")
            .append(timestamp)
            .append(" with ")
            .append(interactionTime)
            .append('.')
            .toString(),
         true,true);
      }
      checkpoints.setServerInteractionTimestamp(interactionTime);
      // A zero time is still stored as the baseline, and a debug warning is recorded for it.
      if (interactionTime == 0) {
         addDebugInfo(
            "WARNING - Encountered an SI with a zero timestamp.",
            true,
            true);
      }
   }
}
