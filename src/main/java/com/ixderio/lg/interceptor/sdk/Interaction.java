package com.ixderio.lg.interceptor.sdk;

import com.ixderio.Clock;
import com.ixderio.GeneralUtil;
import com.ixderio.lg.interceptor.internal.Settings;
import com.ixderio.lg.interceptor.internal.Uplink;
import com.ixderio.lg.interceptor.internal.config.Entry;
import com.ixderio.sdk.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Contains various information about an abstract interaction.
 * A concrete interaction is represented by either a <code>ClientInteraction</code>
 * or a <code>ServerInteraction</code> object.
 * <p>
 * An <code>Interaction</code> object is responsible for keeping track of information
 * about a particular service call. It can hold information about an in progress call or
 * information about a completed call.
 * <p>
 * <b>Request processing</b>
 * <ul>
 * <li>Create a new client or server interaction object and set the information.
 * <li>If required the <code>markTime</code> method can be called to set the initial mark.
 * <li><code>storeLocalKey</code> can be called to correlate this interaction with a key,
 * so that it can be retrieved later with the same key.
 * <li><code>requestAnalyzed</code> is called.
 * </ul>
 * <p>
 * <b>Response processing</b>
 * <ul>
 * <li>The response information is added to the interaction.
 * <li><code>complete</code> or <code>end</code> is called; <code>end</code> also removes
 * the correlation keys of this interaction.
 * </ul>
 */
public abstract class Interaction extends InteractionStub {
    /**
     * <p>
     * Used internally for multiple calls of begin/end.
     */
    protected int itsRefCount;

    /**
     * Configuration entry last loaded from the cache.
     */
    protected transient Entry itsConfig = null;

    /**
     * SDK version.
     */
    private static final String SDK_VERSION;

    /**
     * <p>
     * This property when un-defined, the hostname shall be used instead. Its
     * value can reference the hostname using the token "${hostname}".
     */
    public static final String SERVER_INSTANCE = "com.ixderio.lg.interceptor.sdk.ServerInstance";

    /**
     * System property holding the default platform type.
     */
    public static final String PLATFORM_TYPE = "com.ixderio.lg.interceptor.sdk.PlatformType";

    /**
     * Below this many milliseconds of elapsed time, elapsedSinceStart may prefer the CPU counter
     * over the wall clock on platforms without millisecond precision; above it the wall clock is
     * used as is.
     */
    private static int LOW_PRECISION_THRESHOLD = 2000; // 2 sec.

    /**
     * Path delimiter.
     */
    protected static final char PATHDELIM = '@';

    /**
     * Server instance identifier, defaults to the host name.
     */
    private static Object itsServerInstance;

    /**
     * Default server platform type.
     */
    protected static short itsDefaultPlatformType;

    /**
     * <tt>false</tt> if <b>not</b> SHA1.
     */
    private boolean itUsesSHA1;

    protected static final String getHostname() {
        return GeneralUtil.getHostName();
    }

    /**
     * Get usesSHA1 flag
     */
    public boolean getUsesSHA1() {
        return itUsesSHA1;
    }

    /**
     * Set usesSHA1 flag
     */
    public void setUsesSHA1(boolean useSHA1)
    {
        itUsesSHA1 = useSHA1;
    }

    /**
     * Constructs an interaction and set the initial state.
     */
    protected Interaction() {
        // Must come before the stage and ref count are set; doMarkTime also zeroes any elapsed or
        // coTime, so a new interaction always starts with both at 0.
        doMarkTime(); // is called only when creating a new interaction
        // One reference for the creator; end() only finishes the interaction once release() brings
        // this to 0, so every addRef needs a matching end.
        itsRefCount = 1;
        itsStage = PROCESSING_STARTED; // incoming
        // Any failure in toString of the configured instance falls back to the host name, and that
        // host name also replaces the static value so later interactions skip the failing object.
        try {
            if (itsServerInstance != null)
                itsSubnode = itsServerInstance.toString();
        } catch (Throwable e) {
            itsServerInstance = itsSubnode = getHostname();
            Log.WARNING.log(e);
        }
        addDebugInfo(SDK_VERSION);
    }

    // duplicate all fields from Interaction
    protected void setInteractionFields(Interaction src) {
        // ONLY! copy fields specific to Interaction.
        // use copyXXX for generic fields in InteractionStub.
        // must overwrite in subclasses when adding fields to Interaction.
        copyUplink(src);
    }

    /**
     * Gets or creates the interaction bound to the given key through the
     * current correlator. See class documentation for correct use.
     *
     * @param key          an object that identifies the current interaction.
     * @param isServer     creates a server (true) or client (false) interaction.
     * @param reuse        how an existing interaction is reused (kReuseDefault, kReuseNone or kReuseCopy).
     * @return the interaction.
     */
    protected static Interaction begin(Object key, boolean isServer, int reuse) {
        // The noRef flag is passed as false but the four-argument overload does not use it.
        return begin(key, isServer, reuse, false);
    }

    /**
     * Equivalent to {@link #begin(Object, boolean, int)}; the last flag is
     * not used.
     *
     * @see #begin(Object, boolean, int)
     */
    protected static Interaction begin(Object key, boolean isServer, int reuse, boolean noRef) {
        return IntCorrelator.getCurrent().getForBegin(key, isServer, reuse);
    }

    /**
     * Recreates an interaction from the given stub and registers it with the
     * current correlator as a server or client interaction.
     *
     * @return the recreated interaction.
     */
    public static Interaction attach(InteractionStub stub) {
        // fromStub returns null when the $Internal class cannot be loaded or built, so the next
        // line throws NullPointerException in that case.
        Interaction result = fromStub(stub);
        IIntSubCorrelator co = IntCorrelator.getCurrent();
        result.addDebugInfo();
        // register with the correlator
        if (result instanceof ServerInteraction)
            co.putServer(result);
        else if (result instanceof ClientInteraction)
            co.putClient(result);
        return result;
    }

    /**
     * <p>
     * Adds a new correlation key for retrieving this interaction.
     * If the current interaction is a server interaction, key is correlated to
     * server, if it is a client interaction its correlated to client.
     *
     * @param local the correlation key.
     * @see #dropAllKeys
     */
    public void storeLocalKey(Object local) {
        // An interaction that is neither server nor client is not registered with the correlator,
        // but the key is still recorded so dropAllKeys will try to remove it.
        IIntSubCorrelator co = IntCorrelator.getCurrent();
        if (this instanceof ServerInteraction)
            co.putServer(local, this);
        else if (this instanceof ClientInteraction)
            co.putClient(local, this);
        // Keys are kept in order and duplicates are not filtered; a duplicate is just dropped
        // twice later.
        if (itsExtraKeys == null)
            itsExtraKeys = new ArrayList<Object>();
        itsExtraKeys.add(local);
    }

    /**
     * Removes all correlation keys associated to this interaction and marks
     * it as ended.
     *
     * @return a stub of this interaction in case the interceptor wants to store
     * its own keys.
     * @see #split
     */
    public InteractionStub detach() {
        addDebugInfo();
        // Keys must be dropped before the stub is taken and before the stage moves to 3, so the
        // stub still holds the key list while the correlator no longer does.
        dropAllKeys(true);
        InteractionStub result = toStub();
        // Stage 3 makes a later end() return early, so a detached interaction is never completed
        // here.
        itsStage = PROCESSING_ENDED;
        return result;
    }

    /**
     * Returns a copy of this interaction; correlation keys are not involved.
     *
     * @return a copy of this interaction in case the interceptor wants to store
     * its own correlation keys.
     */
    public SiteStub split() {
        addDebugInfo();
        return toSiteStub();
    }

    /**
     * Called by the interceptor when the request has been analyzed. Notifies
     * the agent and clears the request data.
     */
    public final void requestAnalyzed() {
        // Stages run 0 incoming, 1 request analyzed, 2 completed, 3 ended; this call has effect
        // only once and only from stage 0.
        if (itsStage >= SERVICE_STARTED) {
            return;
        }

        addDebugInfo();
        itsRqstNotified = true;

        prepareCheckpoints();

        // A loaded interaction only needs its message fields refreshed from config; an unloaded
        // one loads from cache first, which itself applies the message fields.
        if (itIsLoaded) {
            if (getMsgFieldEvaluators() != null) {
                Entry config = loadConfig();
                if (config != null)
                    updateMsgFieldsIfNeeded(config);
            }
        } else {
            loadFromCache(); // before setting msg fields
        }

        // Internal interactions and clone servers are tracked but never reported to the agent.
        if (!itIsInternal && !_isCloneServer()) notifyAgent();

        // Request data is dropped right after notification; anything the caller sets afterwards
        // belongs to the response.
        setClean();
        itsStage = SERVICE_STARTED; // outgoing
    }

    /**
     * Completes the interaction and notifies the agent.
     * {@link #prepareCheckpoints} is invoked when the request was not analyzed
     * before.
     */
    public final void complete() {
        if (itsStage >= SERVICE_ENDED) {
            return;
        }

        // Captured before loadFromCache, which may change itIsLoaded; it decides below whether the
        // request side was already configured.
        boolean analyzed = itIsLoaded; // keep original status before caching

        loadFromCache(); // before transmission

        // An elapsed value set by setElapsed or markElapsed is kept; only an unset (0) elapsed is
        // measured now.
        if (itsElapsed <= 0) {
            markElapsed();
        }

        // Stage 0 means requestAnalyzed was skipped, so its checkpoint step runs here instead.
        if (itsStage == PROCESSING_STARTED) {
            prepareCheckpoints();

            if (analyzed && itsMsgFieldEvaluators != null) {
                Entry config = loadConfig();
                if (config != null)
                    updateMsgFieldsIfNeeded(config);
            }

            // Set early so nested calls during this branch see the interaction as completed; it is
            // set again below either way.
            itsStage = SERVICE_ENDED;
        } else // RequestAnalyzed has been called before.
        {
            Entry config = loadConfig();
            if (config != null)
                updateMsgFieldsIfNeeded(config);
        }

        addDebugInfo();

        if (!itIsInternal && !_isCloneServer()) notifyAgent();

        itsStage = SERVICE_ENDED; // outgoing
    }

    /**
     * Releases a reference; when the last one is released the interaction is
     * completed, cleaned and its correlation keys are dropped.
     */
    public final void end() {
        // Only the last holder of a reference finishes the interaction; earlier calls just
        // decrement.
        if (release() > 0)
            return;

        // A detached or already-ended interaction is not completed again.
        if (itsStage == PROCESSING_ENDED)
            return;

        complete();

        // Called again after complete() in case completion changed what is cached; the stage is
        // checked once more because this step can end the interaction.
        loadFromCache();

        if (itsStage == PROCESSING_ENDED)
            return;

        setCleanEnd();
    }

    int addRef() {
        return ++itsRefCount;
    }

    int release() {
        return --itsRefCount;
    }

    /**
     * Copies the uplink specific information; must be overridden by
     * subclasses.
     *
     * @see UplinkConfig
     */
    public void copyUplink(Interaction src) {
        // Every subclass must override this; setInteractionFields calls it, so a subclass without
        // an override fails when fields are copied.
        throw new RuntimeException("This should never be called");
    }

    /**
     * Hook invoked before the agent is notified; does nothing by default.
     */
    protected void prepareCheckpoints() {
    }

    /**
     * Clears the interaction data, marks it as ended and drops its
     * correlation keys.
     */
    protected void setCleanEnd() {
        setClean();
        itsStage = PROCESSING_ENDED;
        // Drops the extra keys and, with true, the interaction's own entry, so the correlator no
        // longer finds it after end().
        dropAllKeys(true);
        if (itsReplyParts != null) {
            // Reply parts are released only at end, while request parts are already released by
            // setClean after the request was analyzed.
            cleanParts(itsReplyParts);
            itsReplyParts = null;
        }
    }

    protected void setClean() {
        // Size and value counters are reset together with the main part so a later notification
        // does not report stale request data.
        itsMainPart = null;
        itsSize = 0;
        itsLogicalSize = 0;
        itsValue = 0;

        if (itsRequestParts != null) {
            cleanParts(itsRequestParts);
            itsRequestParts = null;
        }

        // Message fields are dropped with the request data; fields needed later must be merged
        // into flow fields before this runs.
        itsMsgFieldValues = null;
    }

    protected void cleanParts(List parts)
    {
        // Every element must be a Part; any other type throws ClassCastException here.
        final int NB = parts.size();
        for (int i = 0; i < NB; i++) {
            ((Part) parts.get(i)).release();
        }
    }

    /**
     * Gets an existing interaction tracked by the current correlator using
     * the given key.
     *
     * @param key      dictionary key.
     * @param isClient looks up a client or server interaction.
     * @return The retrieved interaction or <code>null</code> if such one was
     * not found.
     */
    protected static Interaction get(
            Object key, boolean isClient) {
        IIntSubCorrelator correlator = IntCorrelator.getCurrent();
        return isClient ? correlator.getClient(key)
                : correlator.getServer(key);
    }

    /**
     * Create an Interaction using reflection from the generated
     * <code>$Internal</code> classes.
     *
     * @param stub src
     * @return a new interaction initialized copying (fromStub) stub, or
     * <code>null</code> on failure
     */
    protected static Interaction fromStub(InteractionStub stub) {
        try {
            // The stub's class name plus "$Internal" must name a class with a public no-argument
            // constructor that extends Interaction.
            String cn = stub.clazz + "$Internal";
            Interaction result
                    = (Interaction) Class.forName(cn).newInstance();

            // The stub is copied in before the keys are re-added, because addAllKeys reads the key
            // list that init fills in.
            result.init(stub);
            result.addAllKeys();
            return result;
        } catch (Exception e) {
            Log.WARNING.log(e);
        }
        return null;
    }

    /**
     * A stub of this interaction.
     */
    protected InteractionStub toStub() {
        InteractionStub result = new InteractionStub();
        result.init(this);
        return result;
    }

    /**
     * A site stub of this interaction.
     */
    protected SiteStub toSiteStub() {
        SiteStub result = new SiteStub();
        result.init(this);
        return result;
    }

    /**
     * A flow stub of this interaction.
     */
    protected FlowStub toFlowStub() {
        FlowStub result = new FlowStub();
        result.init(this);
        return result;
    }

    /**
     * Removes all local correlation keys, and when requested also the
     * correlation of this interaction itself.
     *
     * @see #getMetaID
     */
    protected void dropAllKeys(boolean alsoDropSelf) {
        IIntSubCorrelator co = IntCorrelator.getCurrent();
        if (itsExtraKeys != null) {
            Iterator<Object> keys = itsExtraKeys.iterator();
            while (keys.hasNext()) {
                co.dropKey(keys.next());
            }
        }
        if (alsoDropSelf) {
            // true also drops this interaction as a value, so every key still pointing at it is
            // removed, not just the ones recorded here.
            co.dropValue(this, true);
        }
    }

    /**
     * Just adds all local correlation keys from {@link #itsExtraKeys}.
     *
     * @see #getMetaID
     */
    protected void addAllKeys() {
        if (itsExtraKeys != null) {
            Iterator<Object> it = itsExtraKeys.iterator();
            IIntSubCorrelator co = IntCorrelator.getCurrent();
            while (it.hasNext()) {
                Object key = it.next();
                if (this instanceof ServerInteraction)
                    co.putServer(key, this);
                else if (this instanceof ClientInteraction)
                    co.putClient(key, this);
            }
        }
    }

    /**
     * Sets the interaction's fault message from the given exception. When the
     * exception has no message, the exception class name is used.
     *
     * @param fault the fault; ignored when <code>null</code>.
     */
    public void setFailure(Throwable fault) {
        if (fault == null)
            return;
        String message = fault.getMessage();
        if (message != null)
            message = message.trim();
        // A message of only whitespace counts as missing; for example, " " becomes "Fault
        // intercepted (java.lang.IllegalStateException)".
        if (message == null || message.length() == 0)
            message = "Fault intercepted ("
                    + fault.getClass().getName()
                    + ")";
        setFailure(message);
    }

    /**
     * Gets the "official" thin client uplink.
     */
    public static Uplink getUplink() {
        return UplinkConfig.itsUplink;
    }

    /**
     * Sets the "official" thin client uplink and shuts down the previous
     * uplink.
     */
    public static void setUplink(Uplink uplink) {
        // The previous uplink is shut down before it is replaced; passing the same uplink again
        // shuts down the one that stays installed.
        if (UplinkConfig.itsUplink != null) {
            UplinkConfig.itsUplink.shutdown();
        }
        UplinkConfig.itsUplink = uplink;
    }

    /**
     * Gets the parent path ID.
     */
    public String _getPPathID() {
        return itsPPathID;
    }

    /**
     * Gets the path ID; the flag is not used.
     */
    public String _getPathID(boolean dummy) {
        return itsPathID;
    }

    /**
     * <p>
     * Convenience method. The same as calling
     * <code>getUplink().shutdown();</code>.
     *
     * @see #getUplink
     */
    public static void stopUplink() {
        // Throws NullPointerException when no uplink has been set.
        UplinkConfig.itsUplink.shutdown();
    }

    /**
     * <p>
     * Resets the measuring for total elapsed time. By default interaction is
     * created
     * with the current system time as beginning.
     * <p>
     * When called after {@link #requestAnalyzed}, an exception is thrown in
     * debug mode; otherwise the elapsed time is marked instead.
     *
     * @see #setBeginTime, #requestAnalyzed
     */
    public void markTime() {
        // After the request is analyzed the start can no longer move; outside debug mode the call
        // is turned into markElapsed so the timing still ends.
        if (itsStage > PROCESSING_STARTED) {
            String msg
                    = "markTime cannot be called after requestAnalyzed has be"
                    + "en called.";
            if (Settings.isDebugOn()) {
                throw new IllegalStateException(msg);
            } else {
                addDebugInfo("ERROR - " + msg, true, true);
                markElapsed();
                return;
            }
        } else {
            doMarkTime();
        }
    }

    /**
     * Sets the starting time.
     * <p>
     * Cannot be called after {@link #requestAnalyzed}, or after elapsed time
     * or coTime have been set.
     */
    public void setBeginTime(long time) {
        if (itsStage > PROCESSING_STARTED) {
            throw new IllegalStateException("setBeginTime cannot be called after requestAnalyzed has been called.");
        } else if (itsElapsed > 0) {
            throw new IllegalStateException("setBeginTime shall not "
                    + "be called after elapsed time has been set.");
        } else if (itsCoTime > 0) {
            throw new IllegalStateException("setBeginTime shall not "
                    + "be called after coTime time has been set.");
        }
        itsTime = time;
    }

    /**
     * Set time with the current system time. Resets the internal clock used for
     * computing elapsed. Should not be called after {@link #setElapsed} or
     * {@link #markElapsed} or {@link #markCoTime} have been called.
     */
    protected void doMarkTime() {
        // The CPU counter is recorded only when the wall clock lacks millisecond precision;
        // elapsedSinceStart treats a counter of 0 as not recorded.
        if (!Clock.hasMillisPrecision()) {
            itsCpuCounter = Clock.getCounter();
        }
        long now = System.currentTimeMillis();
        // A clock that ran backwards is reported but still accepted as the new start.
        if (now < itsTime) {
            String msg = "Clock has turned back time from "
                    + itsTime + " to " + now + ".";
            addDebugInfo(msg, Settings.isDebugOn(), true);
            Log.WARNING.log(msg, "\n", dumpToString());
        }
        itsTime = now;
        // just marked, so anything already computed at this point is wrong.
        if (itsElapsed > 0) {
            addDebugInfo("Unexpected elapsed set");
            itsElapsed = 0;
        }
        if (itsCoTime > 0) {
            addDebugInfo("Unexpected coTime set");
            itsCoTime = 0;
        }
    }

    /**
     * <p>
     * Sets the elapsed time of the interaction explicitly. A value of
     * <code>0</code> is stored as <code>1</code>.
     *
     * @param timeInMillis The elapsed time to be overwritten.
     * @see #markElapsed
     * @see #markCoTime
     */
    public void setElapsed(int timeInMillis) {
        if (timeInMillis < 0) {
            throw new IllegalArgumentException("Provided elapsed time has "
                    + "to be positive integer.");
        } else if (itsStage >= SERVICE_ENDED) {
            throw new IllegalStateException(
                    "Elapsed time cannot be set after complete() or end() "
                            + "have been called.");
        }
        // 0 means not set elsewhere (complete() measures again when elapsed is 0 or less), so a
        // real 0 ms is stored as 1.
        if (timeInMillis == 0) {
            timeInMillis = 1;
        }
        itsElapsed = timeInMillis;
    }

    /**
     * <p>
     * Sets the elapsed time of the interaction to the time elapsed since the
     * start time. Resets any coTime already set.
     *
     * @see #setElapsed
     * @see #markCoTime
     */
    public void markElapsed() {
        itsElapsed = elapsedSinceStart();
        if (itsElapsed <= 0) {
            itsElapsed = 1;
        }
        // coTime is measured as time since start minus elapsed, so a coTime computed before the
        // new elapsed would no longer be valid.
        if (itsCoTime > 0) {
            String msg
                    = "Unexpected coTime set to " + itsCoTime;
            addDebugInfo(msg, true, true);
            itsCoTime = 0;
        }
    }

    /**
     * Sets the coTime of the interaction to the time elapsed since the start
     * time minus the elapsed time.
     *
     * @see #markElapsed
     * @see #setElapsed
     */
    public void markCoTime() {
        int result = elapsedSinceStart();
        if (result <= 0) { // at least 1 ms
            result = 1;
        }
        // For example, 120 ms since start with elapsed 80 gives coTime 40; if elapsed is greater
        // than the time since start, coTime is clamped to 0.
        itsCoTime = result - itsElapsed;
        if (itsCoTime < 0) {
            String msg = "Unexpected negative coTime " + itsCoTime;
            addDebugInfo(msg, true, true);
            itsCoTime = 0;
        }
    }

    /**
     * @return the time at which the interaction ended.
     */
    long _getAge() {
        // Start plus elapsed plus coTime; for example 1000 + 80 + 40 gives 1120.
        return itsTime + getElapsed() + getCoTime();
    }

    private int elapsedSinceStart() {
        // Cast to int; an interval over about 24.8 days wraps and counts as negative.
        int result = (int) (System.currentTimeMillis() - itsTime);
        if (result < 0) {
            addDebugInfo("Clock has gone back in time.", true, true);
            return 0;
        } else if (Clock.hasMillisPrecision()) {
            return result;
        } else if (result > LOW_PRECISION_THRESHOLD) {
            return result;
        } else if (itsCpuCounter == 0) {
            return result;
        } else {
            int thisCpuLapse = (int) Clock.elapsed(itsCpuCounter, Clock.MS);
            if (thisCpuLapse < 0) {
                // The counter is trusted only within 50 ms of the wall clock; for example, a clock
                // of 30 ms and a counter of 32 ms gives 32, but a clock of 30 ms and a counter of
                // 200 ms gives 30.
                return result;
            } else if (Math.abs(thisCpuLapse - result) > 50) {
                // counter and clock disagree, use the clock
                return result;
            } else {
                return thisCpuLapse;
            }
        }
    }

    /**
     * <p>
     * Sets a message field in the interaction. Blank names or values are
     * ignored.
     *
     * @param key       message field name.
     * @param field     message field value.
     * @param overwrite whether an existing different value is replaced.
     */
    public void setMsgField(String key, String field, boolean overwrite) {
        if (GeneralUtil.isBlank(key) || GeneralUtil.isBlank(field)) {
            return;
        } else if (itsMsgFieldValues == null) {
            itsMsgFieldValues = new HashMap<String, String>();
        }

        if (overwrite) {
            itsMsgFieldValues.put(key, field);
        } else {
            // Without overwrite, a different existing value is put back, so the first value wins;
            // an equal value leaves the map unchanged.
            Object oldValue = itsMsgFieldValues.put(key, field);
            if (oldValue != null && !oldValue.equals(field)) {
                itsMsgFieldValues.put(key, oldValue);
            }
        }
    }

    /**
     * Set current message fields with the provided ones.
     * @param named a map of message field names to values.
     * @param overwrite whether existing different values are replaced.
     */
    protected void setMsgFields(Map<?, ?> named, boolean overwrite) {
        if (named == null || named.isEmpty()) {
            return;
        }
        Iterator<?> it = named.entrySet().iterator();
        Map.Entry<?, ?> entry;

        while (it.hasNext()) {
            // Keys and values must be Strings or a ClassCastException is thrown; blank entries are
            // skipped by setMsgField.
            entry = (Map.Entry<?, ?>) it.next();
            setMsgField((String) entry.getKey(), (String) entry.getValue(), overwrite);
        }
    }

    /**
     * <p>
     * Gets whether the interaction has started or not.
     *
     * @return <code>true</code> if {@link #requestAnalyzed} has not been called
     * yet.
     */
    public boolean getAtStart() {
        if (itsStage == PROCESSING_STARTED) {
            return true;
        } else {
            return false;
        }
    }

    public void setPayload(byte[] payload) {
        // A second payload first closes the request side, so the earlier payload is analyzed and
        // reported before it is replaced.
        if (super.getPayload() != null
                && !itsRqstNotified) {
            requestAnalyzed();
        }
        super.setPayload(payload);
    }

    /**
     * Gets the user defined server instance.
     */
    public static Object getServerInstance() {
        return itsServerInstance;
    }

    /**
     * Sets the server instance identifier.
     */
    public static void setServerInstance(Object serverInstance) {
        // In debug mode a value set through the system property cannot be overridden, and a null
        // argument throws here; outside debug mode the call always replaces the value.
        if (Settings.isDebugOn()) {
            String userDefined = System
                    .getProperty(SERVER_INSTANCE);
            if (userDefined != null) {
                Log.WARNING.log(new Throwable(
                        "Server instance was configured by the user to be \""
                                + userDefined
                                + "\" and this"
                                + " cannot be overridden."));
                return;
            }

            Log.DEBUG.log(new Throwable("Server instance name set to \""
                    + serverInstance.toString() + "\"."));
        }

        if (serverInstance instanceof String) {
            // replaces the "${hostname}" token
            _setServerInstance((String) serverInstance);
        } else {
            itsServerInstance = serverInstance;
        }
    }

    private static void _setServerInstance(String serverInstance) {
        if (serverInstance != null) {
            String hostname = getHostname();
            if (hostname != null) {
                // Only the first "${hostname}" token is replaced.
                serverInstance = replace(
                        serverInstance, "${hostname}", hostname);
            }
        }
        itsServerInstance = serverInstance;
    }

    /**
     * Define the default platform type for server interactions.
     *
     * @param replace when <code>false</code>, it will not replace user
     *                defined types.
     */
    public static void setDefaultPlatformType(short serverType, boolean replace) {
        // Without replace, only an unset type (0) or type 6 may be replaced; any other type is
        // kept.
        if (!replace && itsDefaultPlatformType != 0
                && itsDefaultPlatformType != DisplayType.AUTO_DISCOVERY) {
            return;
        }
        itsDefaultPlatformType = serverType;
    }

    private static String replace(String instr, String search, String rep) {
        if (instr == null) {
            return null;
        } else if (search == null) {
            return instr;
        } else if (rep == null) {
            return instr;
        }

        // Only the first occurrence is replaced; for example, "a-${hostname}-b" with host "h1"
        // becomes "a-h1-b".
        int iFound = instr.indexOf(search);
        if (iFound < 0) {
            return instr;
        } else if (instr.length() == search.length()) {
            return rep;
        } else if (iFound == 0) {
            return rep + instr.substring(iFound
                    + search.length());
        } else if (iFound + search.length()
                == instr.length()) {
            return instr.substring(0, iFound) + rep;
        } else {
            return instr.substring(0, iFound)
                    + rep + instr.substring(iFound + search.length());
        }
    }

    protected void loadFromCache(Entry config) {
        // Set before the superclass load, because accessors used during loading read itsConfig.
        itsConfig = config; //needed by accessors
        super.loadFromCache(config);
        // Message fields are set before the flow merge, because the merge reads them.
        updateMsgFieldsIfNeeded(config);
        mergeFlowFields();
    }

    private void updateMsgFieldsIfNeeded(Entry config) {
        List evaluators = itsMsgFieldEvaluators;
        // The evaluators are cleared before use, so headers are mapped only once per reported set
        // even if this method runs again.
        itsMsgFieldEvaluators = null;
        int nb = GeneralUtil.size(evaluators);

        if (nb == 0) {
            addDebugInfo("The interceptor did not report any transport "
                            + "header.",
                    false);
            return;
        } else {
            String[][] userMatch = config.getTransportMappings(this);
            if (userMatch == null) {
                addDebugInfo("The agent did not ask for any message field"
                                + " based on a transport header.",
                        false);
                return;
            }

            boolean debugOn = Settings.isDebugOn();
            StringBuffer debug = debugOn ? new StringBuffer() : null;

            if (debugOn) {
                debug.append("The interceptor reported the following "
                        + "transport headers:");
                for (int iRep = 0; iRep < nb; iRep++) {
                    Object repEvent = evaluators.get(iRep);
                    debug.append("\n\t[").append(iRep).append("] ");
                    debug.append(repEvent);
                }
                debug.append("\n\nThe agent is requesting the "
                        + "following message fields:");
                int nb2 = userMatch.length;
                for (int iUser = 0; iUser < nb2; iUser++) {
                    String userStdName = userMatch[iUser][0];
                    String userProtName = userMatch[iUser][1];
                    debug.append("\n\t[").append(iUser).append("] ");
                    debug.append(userStdName).append(" = ");
                    debug.append(userProtName);
                }
            }

            int nb2 = userMatch.length;
            String userStdName, userProtName;
            // The first evaluator that returns a non-null value wins for each requested field, and
            // it overwrites any value already set.
            for (int iUser = 0; iUser < nb2; iUser++) {
                userStdName = userMatch[iUser][0];
                userProtName = userMatch[iUser][1];

                for (int iRep = 0; iRep < nb; iRep++) {
                    String value = ((IMsgFieldEvaluator) evaluators
                            .get(iRep)).eval(userStdName, userProtName);
                    if (value == null) {
                        continue;
                    }
                    if (debugOn) {
                        debug.append("\n\nSetting message field \"");
                        debug.append(userStdName).append("\" to \"");
                        debug.append(value).append("\".");
                    }
                    setMsgField(userStdName, value, true);
                    break;
                }
            }
            if (debugOn) {
                addDebugInfo(debug.toString(), false, true);
            }
            return;
        }
    }

    private void mergeFlowFields() {
        List fields = UplinkConfig.getCurrent().getFlowFieldNames();
        int nb = GeneralUtil.size(fields);
        if (nb == 0) {
            return;
        }
        Map flowFields = itsFlowFieldsToPropagate;
        Map msgFields = itsMsgFieldValues;

        if (GeneralUtil.isBlank(flowFields) && GeneralUtil.isBlank(msgFields)) {
            // nothing interesting to calculate
        } else {
            // The flow map is always copied, because the stored one is unmodifiable.
            if (GeneralUtil.size(flowFields) == 0) {
                flowFields = new HashMap();
            } else {
                flowFields = new HashMap(flowFields);
            }
            if (msgFields == null) {
                msgFields = new HashMap();
            }
            // For each flow field name, an existing flow value wins and is copied into the message
            // fields; otherwise the message field value is used as the flow value.
            for (int i = 0; i < nb; i++) {
                Object name = fields.get(i);
                Object value = flowFields.get(name);
                if (value == null) {
                    value = msgFields.get(name);
                    if (value != null) {
                        flowFields.put(name, value);
                    }
                } else {
                    msgFields.put(name, value);
                }
            }
            if (GeneralUtil.size(flowFields) > 0) {
                itsFlowFieldsToPropagate = Collections.unmodifiableMap(flowFields);
            }
            if (GeneralUtil.size(msgFields) > 0) {
                itsMsgFieldValues = msgFields;
            }
        }
    }

    public void addDebugInfo(String debugInfo, boolean header,
                             boolean printStackTrace) {
        super.addDebugInfo(debugInfo, header, printStackTrace);
    }

    /**
     * Tells whether the interaction is done with the event queue: it is a
     * reply, or it has been completed or ended.
     */
    protected boolean finishedWithEventQueue() {
        if (getIsReply()) {
            return true;
        }
        int localStage = getStage();
        // Only completed (2) or ended (3) interactions are done; a reply always is.
        if (localStage != SERVICE_ENDED
                && localStage != PROCESSING_ENDED) {
            return false;
        }
        if (Settings.isUplinkConfigDebugOn()) {
            if (!getIsCombined()) {
                Log.DEBUG.log(
                        "Reply event sent on different queue than request.\n",
                        dumpToString());
            }
        }
        return true;
    }

    protected void notifyAgent() {
        // Every concrete subclass must override this; requestAnalyzed and complete call it for
        // interactions that are not internal.
        throw new RuntimeException("This should never be called");
    }

    /////////////////////////////////////////////////////////
    // static

    static {
        String platformType = System.getProperty(PLATFORM_TYPE);
        if (platformType != null) {
            try {
                // A value that does not fit in a short is cut down to its low 16 bits; a value
                // that is not a number is logged and the type stays 0.
                itsDefaultPlatformType = (short) Integer.parseInt(platformType);
            } catch (NumberFormatException nfe) {
                Log.WARNING.log(nfe);
            }
        }
        String instanceName = System.getProperty(SERVER_INSTANCE);
        if (instanceName == null) {
            itsServerInstance = getHostname();
        } else {
            // replaces the "${hostname}" token
            _setServerInstance(instanceName);
        }
    }

    static Class interactionClass;

    private static String computeSdkVersion() {
        try {
            if (interactionClass == null) {
                // Loaded by name so that the package version comes from the class as the runtime
                // resolves it.
                interactionClass = loadClass(
                        "com.ixderio.lg.interceptor.sdk.Interaction");
            }
            Package pkg = interactionClass.getPackage();
            String sdkVersion = pkg.getImplementationVersion();
            if (sdkVersion == null) {
                sdkVersion = "<< not found >>";
            }
            return "SDK version " + sdkVersion;
        } catch (Throwable th) {
            // never fail in static initialization
            return "Unable to retrieve SDK version.";
        }
    }

    static {
        // Runs after the static block above, so the constructor's debug info always has a version
        // string, even on failure.
        SDK_VERSION = computeSdkVersion();
    }

    /**
     * Loads a class by name, rethrowing a missing class as
     * <code>NoClassDefFoundError</code>.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            // Turning the missing class into an Error lets it pass through callers that only catch
            // Exception.
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
}
