package com.ixderio.lg.interceptor.internal.config;

import com.ixderio.GeneralUtil;
import com.ixderio.il.ILPrimitiveFactory;
import com.ixderio.lg.interceptor.internal.ConsumerFilters;
import com.ixderio.lg.interceptor.internal.IAgentEventSource;
import com.ixderio.lg.interceptor.internal.ILInteractionPrimitiveFactory;
import com.ixderio.lg.interceptor.internal.ILReadWriteInteractionEvalCtx;
import com.ixderio.lg.interceptor.internal.ProviderFilters;
import com.ixderio.lg.interceptor.internal.Settings;
import com.ixderio.lg.interceptor.sdk.ClientInteraction;
import com.ixderio.lg.interceptor.sdk.IXPathCompiler;
import com.ixderio.lg.interceptor.sdk.IXPathEngine;
import com.ixderio.lg.interceptor.sdk.Interaction;
import com.ixderio.lg.interceptor.sdk.ServerInteraction;
import com.ixderio.lg.interceptor.sdk.XPathCompilerFactory;
import com.ixderio.sdk.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.WeakHashMap;

/**
 * The uplink configuration: the settings, message field assignments, IL functions and
 * provider and consumer filters that the agent writes to the config file (and keeps touching
 * while it is alive), or pushes through the uplink. The same text is read from both.
 * <p>
 * The text is read line by line, in this order:
 * <ol>
 * <li>settings, as <code>name=value</code> lines up to the first blank line
 *     (lines starting with <code>#</code> are comments);</li>
 * <li>the message field assignment table: a count line, then one line per assignment, its
 *     fields separated by <code>|</code>:
 *     <code>xpath|field|msgType|fallback|gso|xpathExpr|xmlns|soapHeader</code>,
 *     <code>transport|field|msgType|fallback|gso|headerName</code> or
 *     <code>unknown|field|msgType|fallback|gso</code>;</li>
 * <li>the IL functions (see {@link ILPrimitiveFactory#parseFunctions(Map, LineNumberReader)});</li>
 * <li>the provider filters (see {@link ILInteractionPrimitiveFactory#parseProviderFilters});</li>
 * <li>the consumer filters (see {@link ILInteractionPrimitiveFactory#parseConsumerFilters(LineNumberReader)}).</li>
 * </ol>
 * A text that ends early leaves the remaining sections empty.
 */
public class UplinkCfg {

    /** Kind of an uplink that hands events to an agent object in the same VM. */
    public static final int LOCAL_OBJECT_UPLINK = 1;

    /** Kind of an uplink that sends events through sockets, to the host and port of the config. */
    public static final int SOCKET_UPLINK = 2;

    /** Kind of an uplink that posts events as XML to the analyzer URL of the config. */
    public static final int XML_UPLINK = 4;

    /**
     * The oldest the config file may be (in ms) while the agent that keeps touching it counts as
     * alive.
     */
    public static final long AGENT_TOUCH_INTERVAL = 30000;

    /** The least time (in ms) between two refreshes of the config, and between reconnects. */
    public static final long AGENT_POLL_INTERVAL = 5000;

    /** Prefix of the system properties that locate the config file. */
    private static final String PROPERTY_PREFIX = "com.ixderio.lg.uplinkconfig.";

    private static final String CONFIG_DIRECTORY = GeneralUtil._getString(PROPERTY_PREFIX + "directory",
            System.getProperty("java.io.tmpdir"), "", "uplink config directory");

    private static final String CONFIG_FILENAME = GeneralUtil._getString(PROPERTY_PREFIX + "filename",
            "uplink.cfg", "", "uplink config file name");

    /**
     * This must stay below the filename and directory constants. Static fields initialize in text
     * order, and createConfigFile reads both.
     */
    private static final File CONFIG_FILE = createConfigFile();

    /** Separator of the fields of a message field assignment line. */
    private static final char FIELD_SEPARATOR = '|';

    /** Separator of the items of a list setting. */
    private static final String LIST_SEPARATOR = ",";

    /** Default trust interval, in seconds. */
    private static final int DEFAULT_TRUST_INTERVAL = 300;

    /**
     * Constructor; reads the config file once. Throws nothing: a missing or bad file leaves the
     * configuration empty.
     * @param type the uplink kind: {@link #LOCAL_OBJECT_UPLINK}, {@link #SOCKET_UPLINK} or
     *        {@link #XML_UPLINK}.
     */
    public UplinkCfg(final int type) {
        itsType = type;
        // A failure here is logged and leaves the config unloaded, so getServerConfig and
        // getClientConfig return null until a later refresh loads one.
        try {
            refresh();
        } catch (Throwable t) {
            Log.WARNING.log("Unable to read the uplink config file " + CONFIG_FILE, t);
        }
    }

    //
    // The config file
    //

    /**
     * @return the config file, never null (it may not exist).
     */
    public static File getConfigFile() {
        return CONFIG_FILE;
    }

    /**
     * @return the name of the config file (system property
     *         <code>com.ixderio.lg.uplinkconfig.filename</code>, "uplink.cfg" by default).
     */
    public static String getConfigFilename() {
        return CONFIG_FILENAME;
    }

    /**
     * @return the directory of the config file (system property
     *         <code>com.ixderio.lg.uplinkconfig.directory</code>, the temporary directory by
     *         default).
     */
    public static String getConfigDirectory() {
        return CONFIG_DIRECTORY;
    }

    /**
     * @return the size of the collection, 0 when it is null.
     */
    public static int size(final Collection collection) {
        return collection == null ? 0 : collection.size();
    }

    /**
     * Refreshes the configuration when the last refresh is older than
     * {@link #AGENT_POLL_INTERVAL}. The getters call it.
     */
    protected synchronized void refreshIfNeeded() {
        // Synchronized with refresh, so concurrent getters trigger at most one refresh per poll
        // interval. After a refresh at 10,000 ms, the first call past 15,000 ms refreshes again.
        final long now = System.currentTimeMillis();
        // abs() keeps a backwards clock jump from blocking refreshes.
        if (Math.abs(now - itsLastRefresh) > AGENT_POLL_INTERVAL) {
            refresh();
        }
    }

    /**
     * Re-reads the config file when it changed, and checks that the agent keeps touching it.
     * A config that was pushed is kept until the file brings another one.
     * @return true while the file is younger than {@link #AGENT_TOUCH_INTERVAL} and its text
     *         loads; false otherwise.
     */
    public synchronized boolean refresh() {
        final long now = System.currentTimeMillis();
        // Stamped before anything can fail, so a missing or unreadable file is tried again only
        // after the poll interval.
        itsLastRefresh = now;
        final File file = CONFIG_FILE;
        final long modified = file.lastModified();
        // lastModified is 0 when the file does not exist.
        if (modified == 0L) {
            // A missing file only drops liveness; the config last loaded stays in use.
            itIsAlive = false;
            return false;
        }
        boolean isOK = true;
        // Only a new modification time leads to a read. The time is recorded before reading, so a
        // text that fails to load is not retried until the file is written again.
        if (modified != itsFileModified) {
            itsFileModified = modified;
            try {
                final String text = readFile(file);
                // A touch alone leaves the text as it is, and the config is not parsed again.
                if (!text.equals(itsFileText)) {
                    load(new StringReader(text));
                    // Set only after load succeeds. A pushed config goes through load() without
                    // touching this field, so the file text still matches and the pushed config
                    // survives touches.
                    itsFileText = text;
                }
            } catch (Throwable t) {
                Log.WARNING.log("Unable to load the uplink config file " + file, t);
                isOK = false;
            }
        }
        // Liveness follows the modification time alone, even when the text failed to load: a file
        // touched 20 s ago is alive, one touched 31 s ago is not.
        itIsAlive = Math.abs(now - modified) < AGENT_TOUCH_INTERVAL;
        return isOK && itIsAlive;
    }

    /**
     * Loads the config text, from the file or as pushed by the agent. The current configuration
     * stays as it is when the text fails to parse.
     * @param reader the config text.
     */
    public void load(final Reader reader) throws Exception {
        final LineNumberReader lines = new LineNumberReader(reader);
        final Map settings = readSettings(lines);
        final MsgFieldAssignment[] msgFieldAssignments = readMsgFieldAssignments(lines);
        // Sections missing from the end of the text count as empty: only the config primitives,
        // and no filters.
        final Map functions = hasMoreLines(lines)
                ? ILPrimitiveFactory.parseFunctions(ILInteractionConfigCtx.PRIMITIVES, lines)
                : ILInteractionConfigCtx.PRIMITIVES;
        final ProviderFilters providerFilters = hasMoreLines(lines)
                ? ILInteractionPrimitiveFactory.parseProviderFilters(lines) : null;
        final ConsumerFilters consumerFilters = hasMoreLines(lines)
                ? ILInteractionPrimitiveFactory.parseConsumerFilters(lines) : null;

        final IXPathEngine soapHeaderXPathEngine = createSoapHeaderXPathEngine(msgFieldAssignments);
        // Built only when filters are present, so getConfig skips provider filtering on null.
        final ProviderFilterInfo providerFilterInfo =
            (providerFilters == null || providerFilters.itsProviderFilters == null)
                ? null : new ProviderFilterInfo(providerFilters);

        // Everything is parsed into locals first, so a text that throws leaves the current config
        // whole. This block then swaps all fields under one lock. getConfig reads the non-volatile
        // ones under the same lock, so it never mixes two loads.
        synchronized (this) {
            itsKey = getInt(settings, "key", 0);
            itsHost = getString(settings, "host");
            itsPort = getInt(settings, "port", 0);
            itsAnalyzerURL = getString(settings, "analyzerURL");
            itChecksTrust = getBoolean(settings, "checksTrust");
            // Unset or empty means 300 seconds. A value set with _setTrustInterval lasts only
            // until this line runs again.
            itsTrustInterval = getInt(settings, "trustInterval", DEFAULT_TRUST_INTERVAL);
            itAssertsTrust = getBoolean(settings, "assertsTrust");
            itChecksCallerAddress = getBoolean(settings, "checksCallerAddress");
            itsTrustKeyHash = getString(settings, "trustKeyHash");
            itIsInTrustZone = getBoolean(settings, "inTrustZone");
            itsOperationParams = getList(settings, "operationParams");
            itsTransportHeaders = getTransportHeaders(settings);
            final String[] flowFieldNames = getList(settings, "flowFieldNames");
            itsFlowFieldNames = flowFieldNames == null
                ? null : Collections.unmodifiableList(Arrays.asList(flowFieldNames));
            itsNodeRealNames = getNodeRealNames(settings);
            itsServerConfigFunction = getString(settings, "serverConfig");
            itsClientConfigFunction = getString(settings, "clientConfig");
            itsMsgFieldAssignments = msgFieldAssignments;
            itsILFunctions = functions;
            itsProviderFilterInfo = providerFilterInfo;
            itsConsumerFilters = consumerFilters;
            itsSoapHeaderXPathEngine = soapHeaderXPathEngine;
            // Each load starts with empty global variables; values set by IL evaluations under the
            // previous config are dropped.
            itsGlobalVars = Collections.synchronizedMap(new HashMap());
            itIsLoaded = true;
        }
        if (Settings.isUplinkConfigDebugOn()) {
            Log.DEBUG.log("Uplink config loaded: key " + itsKey + ", host " + itsHost + ", port " + itsPort
                    + ", " + GeneralUtil.length(msgFieldAssignments) + " message field assignment(s), "
                    + (providerFilters == null ? 0 : providerFilters.itsProviderFilters.length)
                    + " provider filter(s).");
        }
    }

    //
    // Getters
    //

    /**
     * @return true while the agent keeps touching the config file.
     */
    public boolean getAlive() {
        refreshIfNeeded();
        return itIsAlive;
    }

    /**
     * @return the key that identifies this node's events to the agent (0 when unset).
     */
    public int getKey() {
        refreshIfNeeded();
        return itsKey;
    }

    /**
     * @return the agent's host, or null for the local host.
     */
    public String getHost() {
        refreshIfNeeded();
        return itsHost;
    }

    /**
     * @return the agent's port (0 when unset).
     */
    public int getPort() {
        refreshIfNeeded();
        return itsPort;
    }

    /**
     * @return true for a socket uplink to an agent on another host.
     */
    public boolean isRemoteSocketUplink() {
        return itsType == SOCKET_UPLINK && !GeneralUtil.isLocalHost(getHost());
    }

    /**
     * @return true for a socket uplink to an agent on this host.
     */
    public boolean isLocalSocketUplink() {
        return itsType == SOCKET_UPLINK && GeneralUtil.isLocalHost(getHost());
    }

    /**
     * @return true for an uplink to an agent object in this VM.
     */
    public boolean isLocalObjectUplink() {
        return itsType == LOCAL_OBJECT_UPLINK;
    }

    /**
     * @return true for an uplink posting XML to the analyzer URL.
     */
    public boolean isXmlUplink() {
        return itsType == XML_UPLINK;
    }

    /**
     * @return the analyzer URL, or null when unset.
     */
    public String getAnalyzerURL() {
        refreshIfNeeded();
        return itsAnalyzerURL;
    }

    /**
     * @return true if incoming trust signatures are checked.
     */
    public boolean checksTrust() {
        refreshIfNeeded();
        return itChecksTrust;
    }

    /**
     * @return the time, in seconds, a trust signature stays valid.
     */
    public int trustInterval() {
        refreshIfNeeded();
        return itsTrustInterval;
    }

    /**
     * Sets the trust interval, until the next config is loaded.
     * @param trustInterval the interval, in seconds.
     */
    public synchronized void _setTrustInterval(final int trustInterval) {
        itsTrustInterval = trustInterval;
    }

    /**
     * @return true if outgoing calls assert trust.
     */
    public boolean assertsTrust() {
        refreshIfNeeded();
        return itAssertsTrust;
    }

    /**
     * Sets whether outgoing calls assert trust, until the next config is loaded.
     */
    public synchronized void _setAssertsTrust(final boolean assertsTrust) {
        itAssertsTrust = assertsTrust;
    }

    /**
     * @return true if the caller's address is part of the trust signature.
     */
    public boolean checksCallerAddress() {
        refreshIfNeeded();
        return itChecksCallerAddress;
    }

    /**
     * Sets whether the caller's address is part of the trust signature, until the next config is
     * loaded.
     */
    public synchronized void _setChecksCallerAddress(final boolean checksCallerAddress) {
        itChecksCallerAddress = checksCallerAddress;
    }

    /**
     * @return the trust key hash, or null when unset.
     */
    public String trustKeyHash() {
        refreshIfNeeded();
        return itsTrustKeyHash;
    }

    /**
     * Sets the trust key hash, until the next config is loaded.
     */
    public synchronized void _setTrustKeyHash(final String trustKeyHash) {
        itsTrustKeyHash = trustKeyHash;
    }

    /**
     * @return true if this node is in the trust zone.
     */
    public boolean inTrustZone() {
        refreshIfNeeded();
        return itIsInTrustZone;
    }

    /**
     * @return the names of the request parameters that carry the operation name, or null.
     */
    public String[] getOperationParams() {
        refreshIfNeeded();
        return itsOperationParams;
    }

    /**
     * @return pairs of {message field name, transport header name}, or null.
     */
    public String[][] getTransportHeaders() {
        refreshIfNeeded();
        return itsTransportHeaders;
    }

    /**
     * @return the names of the message fields that travel with the flow, or null.
     */
    public List getFlowFieldNames() {
        refreshIfNeeded();
        return itsFlowFieldNames;
    }

    /**
     * @return the agent's real name for the node, else the name given; never null.
     */
    public String getNodeRealName(final String configName) {
        if (configName == null) return "";
        // Read once into a local, so a load that runs meanwhile cannot swap the map between the
        // null check and the lookup.
        final Map nodeRealNames = itsNodeRealNames;
        final String realName = nodeRealNames == null
            ? null : (String)nodeRealNames.get(configName.toLowerCase());
        return realName == null ? configName : realName;
    }

    /**
     * @return the agent's real name for the node in the given domain (node type), else its real
     *         name in any domain, else the name given; never null.
     */
    public String getNodeRealName(final String configName, final short domain) {
        if (configName == null) return "";
        final Map nodeRealNames = itsNodeRealNames;
        if (nodeRealNames != null) {
            // The domain is appended as a decimal number: "Orders" in domain 3 looks up
            // "orders/3". A miss falls back to the name without a domain.
            final String realName = (String)nodeRealNames.get(configName.toLowerCase() + '/' + domain);
            if (realName != null) return realName;
        }
        return getNodeRealName(configName);
    }

    /**
     * @return the IL functions of the config, with the config primitives.
     */
    public Map getILFunctions() {
        // There is no refresh here. This returns the functions of the last load, or the primitives
        // alone before any load.
        return itsILFunctions;
    }

    /**
     * @return the global variables shared by the IL evaluations of this config.
     */
    public Map getGlobalVars() {
        return itsGlobalVars;
    }

    /**
     * Before the interaction's Entry is loaded, the engine over every SOAP header XPath
     * assignment, whose results are keyed by {@link XpathMsgFieldAssignment#getUniqueID()};
     * once it is loaded, the Entry's own engine, whose results are keyed by field name.
     * @return the engine, or null when there is none.
     */
    public IXPathEngine getSoapHeaderXPathEngine(final ServerInteraction interaction, final boolean loaded) {
        if (loaded) {
            // This map is filled only by getServerConfig. An interaction it never saw, or saw
            // without a config, gives null.
            final Entry entry = (Entry)itsServerEntries.get(interaction);
            return entry == null ? null : entry.getSoapHeaderXPathEngine(interaction);
        }
        refreshIfNeeded();
        return itsSoapHeaderXPathEngine;
    }

    /**
     * Applies the provider and consumer filters to the server interaction, then evaluates the
     * server config function.
     * @return the interaction's Entry, or null when there is no config.
     */
    public Entry getServerConfig(final ServerInteraction interaction) {
        final Entry entry = getConfig(interaction, false);
        // The map holds interactions weakly, so an entry goes once its interaction is no longer
        // reachable elsewhere. Only server interactions that got a config are stored.
        if (entry != null) itsServerEntries.put(interaction, entry);
        return entry;
    }

    /**
     * Applies the provider filters to the client interaction, then evaluates the client config
     * function.
     * @return the interaction's Entry, or null when there is no config.
     */
    public Entry getClientConfig(final ClientInteraction interaction) {
        return getConfig(interaction, true);
    }

    /*
     * Implementation
     */

    private Entry getConfig(final Interaction interaction, final boolean isClient) {
        // Refreshed outside the lock. The block below snapshots the filters, the table and the
        // function from one load, and they are evaluated without holding the lock.
        refreshIfNeeded();
        final ProviderFilterInfo providerFilterInfo;
        final ConsumerFilters consumerFilters;
        final MsgFieldAssignment[] msgFieldAssignments;
        final String configFunction;
        synchronized (this) {
            // Before any text has loaded, no filter runs and the caller gets null.
            if (!itIsLoaded) return null;
            providerFilterInfo = itsProviderFilterInfo;
            // Client interactions skip the consumer filters.
            consumerFilters = isClient ? null : itsConsumerFilters;
            msgFieldAssignments = itsMsgFieldAssignments;
            configFunction = isClient ? itsClientConfigFunction : itsServerConfigFunction;
        }
        try {
            if (providerFilterInfo != null) {
                final ILProviderFilterCtx filterCtx = new ILProviderFilterCtx(this,
                        providerFilterInfo.itsProviderFilters.itsPrimitives, interaction, isClient);
                filterCtx.applyFilters(providerFilterInfo.itsProviderFilterCache,
                        providerFilterInfo.itsProviderFilters.itsProviderFilters);
            }
            if (consumerFilters != null && consumerFilters.itsConsumerFilters != null) {
                // Consumer filters classify the consumer; the matched provider filter ID stays.
                final ILReadWriteInteractionEvalCtx consumerCtx = new ILReadWriteInteractionEvalCtx(this,
                        consumerFilters.itsPrimitives, interaction, false) {
                    public void setMatchedFilterID(final String filterID) {
                    }
                };
                consumerCtx.applyFilters(null, consumerFilters.itsConsumerFilters);
            }
            final ILInteractionConfigCtx ctx = new ILInteractionConfigCtx(this, interaction, msgFieldAssignments,
                    interaction.getGroupID(), ((IAgentEventSource)interaction).getServiceID(),
                    interaction._getOpID());
            if (configFunction != null) {
                ctx.eval(configFunction, new Object[0]);
            }
            final Entry entry = new Entry(ctx.getL2ID(), ctx.getL3ID(), ctx.getL4ID(), ctx.getCheckpoints(),
                    ctx.mustCapturePayload(), ctx.mustCaptureLogEvents(), ctx.mustStartPath());
            entry.scanMsgFieldAssignments(ctx.getMatchingAssignments());
            return entry;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("Unable to configure the interaction: " + e, e);
        }
    }

    private static File createConfigFile() {
        final File file = new File(CONFIG_FILENAME);
        // An absolute name ignores the directory: "/etc/uplink.cfg" is used as is, while
        // "uplink.cfg" resolves inside the config directory.
        if (file.isAbsolute()) return file;
        return new File(CONFIG_DIRECTORY, CONFIG_FILENAME);
    }

    private static String readFile(final File file) throws Exception {
        // Read as UTF-8, whatever the platform's default encoding.
        final Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
        try {
            // The byte length is only a starting capacity. UTF-8 never yields more chars than
            // bytes, and the buffer grows anyway.
            final StringBuffer text = new StringBuffer((int)file.length());
            final char[] buffer = new char[4096];
            int count;
            while ((count = reader.read(buffer)) >= 0) {
                text.append(buffer, 0, count);
            }
            return text.toString();
        } finally {
            reader.close();
        }
    }

    /**
     * @return true unless the reader is at the end of the text.
     */
    private static boolean hasMoreLines(final LineNumberReader lines) throws Exception {
        // Peeks one character and steps back, so the next section's parser still sees its first
        // character. At the end of the text, read returns -1.
        lines.mark(1);
        final int c = lines.read();
        lines.reset();
        return c >= 0;
    }

    /**
     * Reads the <code>name=value</code> lines up to a blank line or the end of the text.
     */
    private static Map readSettings(final LineNumberReader lines) throws Exception {
        final Map settings = new HashMap();
        String line;
        while ((line = lines.readLine()) != null) {
            line = line.trim();
            // trim() makes a whitespace-only line blank, so it too ends the settings.
            if (line.length() == 0) break;
            // Comment lines are skipped before the '=' check, so they need no '='.
            if (line.charAt(0) == '#') continue;
            final int index = line.indexOf('=');
            if (index < 0) {
                throw new Exception("[" + lines.getLineNumber() + "] Setting without '=': " + line);
            }
            // Split at the first '=', so "a=b=c" gives name "a" and value "b=c". A later line with
            // the same name replaces the earlier one.
            settings.put(line.substring(0, index).trim(), line.substring(index + 1).trim());
        }
        return settings;
    }

    /**
     * Reads the count line and the assignment lines that follow.
     * @return the assignments, or null when there are none.
     */
    private static MsgFieldAssignment[] readMsgFieldAssignments(final LineNumberReader lines) throws Exception {
        final String countLine = lines.readLine();
        if (countLine == null) return null;
        // Surrounding spaces are allowed. A non-number throws NumberFormatException and fails the
        // whole load. A count of zero reads no further lines.
        final int count = Integer.parseInt(countLine.trim());
        if (count == 0) return null;
        final MsgFieldAssignment[] msgFieldAssignments = new MsgFieldAssignment[count];
        for (int i = 0; i < count; i++) {
            final String line = lines.readLine();
            if (line == null) {
                throw new Exception("[" + lines.getLineNumber() + "] Missing message field assignment " + i
                        + " of " + count + ".");
            }
            // After readLine, the line number is that of the line just read, counted from 1, so
            // errors point at the assignment itself.
            msgFieldAssignments[i] = parseMsgFieldAssignment(split(line), lines.getLineNumber());
        }
        return msgFieldAssignments;
    }

    private static MsgFieldAssignment parseMsgFieldAssignment(final String[] fields, final int lineNumber)
            throws Exception {
        final String kind = fields[0];
        // The kind fixes the field count: xpath 8, transport 6, unknown 5. That count also selects
        // the class built below.
        final int expected = "xpath".equals(kind) ? 8 : "transport".equals(kind) ? 6 : "unknown".equals(kind) ? 5 : -1;
        if (expected < 0) {
            throw new Exception("[" + lineNumber + "] Unknown message field assignment kind: " + kind);
        }
        if (fields.length != expected) {
            throw new Exception("[" + lineNumber + "] A " + kind + " message field assignment has " + expected
                    + " fields, not " + fields.length + ".");
        }
        final String name = fields[1];
        final MsgType msgType = parseMsgType(fields[2], lineNumber);
        final Fallback fallback = parseFallback(fields[3], lineNumber);
        // An empty gso field gives null, not an empty array.
        final String[] gso = parseList(fields[4]);
        if (expected == 8) {
            // Boolean.valueOf gives true only for "true" in any case; anything else, an empty
            // field included, is false.
            return new XpathMsgFieldAssignment(name, gso, msgType, fallback, fields[5], parseXmlns(fields[6]),
                    Boolean.valueOf(fields[7]).booleanValue());
        } else if (expected == 6) {
            return new TransportMsgFieldAssignment(name, gso, msgType, fallback, fields[5]);
        } else {
            return new UnknownMsgFieldAssignment(name, gso, msgType, fallback);
        }
    }

    private static MsgType parseMsgType(final String value, final int lineNumber) throws Exception {
        if ("REQUEST".equalsIgnoreCase(value)) return MsgType.REQUEST;
        if ("REPLY".equalsIgnoreCase(value)) return MsgType.REPLY;
        if ("FAULT".equalsIgnoreCase(value)) return MsgType.FAULT;
        throw new Exception("[" + lineNumber + "] Unknown message type: " + value);
    }

    private static Fallback parseFallback(final String value, final int lineNumber) throws Exception {
        // An empty fallback field means NONE.
        if (value.length() == 0 || "NONE".equalsIgnoreCase(value)) return Fallback.NONE;
        if ("CAPTURE_PAYLOAD".equalsIgnoreCase(value)) return Fallback.CAPTURE_PAYLOAD;
        throw new Exception("[" + lineNumber + "] Unknown fallback: " + value);
    }

    /**
     * Parses space separated <code>prefix=uri</code> pairs.
     * @return the map of prefixes to URIs, or null when there are none.
     */
    private static Map parseXmlns(final String value) throws Exception {
        final StringTokenizer tokens = new StringTokenizer(value, " ");
        // An empty or all-space field gives null rather than an empty map.
        if (!tokens.hasMoreTokens()) return null;
        final Map xmlns = new HashMap();
        while (tokens.hasMoreTokens()) {
            final String token = tokens.nextToken();
            final int index = token.indexOf('=');
            // Rejects a token without '=' or with an empty prefix. The URI is split at the first
            // '=' and may be empty.
            if (index <= 0) throw new Exception("Namespace without 'prefix=': " + token);
            xmlns.put(token.substring(0, index), token.substring(index + 1));
        }
        return xmlns;
    }

    /**
     * Splits a line on {@link #FIELD_SEPARATOR}, keeping empty fields.
     */
    private static String[] split(final String line) {
        final ArrayList fields = new ArrayList();
        int start = 0;
        int index;
        // Empty fields are kept, unlike with StringTokenizer: "a||b" gives "a", "", "b". A
        // trailing '|' adds an empty last field that counts against the expected number.
        while ((index = line.indexOf(FIELD_SEPARATOR, start)) >= 0) {
            fields.add(line.substring(start, index).trim());
            start = index + 1;
        }
        fields.add(line.substring(start).trim());
        final String[] result = new String[fields.size()];
        fields.toArray(result);
        return result;
    }

    /**
     * @return the comma separated items of the value, or null when there are none.
     */
    private static String[] parseList(final String value) {
        if (value == null) return null;
        final ArrayList items = new ArrayList();
        // StringTokenizer drops empty items and blank ones are skipped below, so "a, ,b," gives
        // "a" and "b".
        final StringTokenizer tokens = new StringTokenizer(value, LIST_SEPARATOR);
        while (tokens.hasMoreTokens()) {
            final String item = tokens.nextToken().trim();
            if (item.length() > 0) items.add(item);
        }
        // A list with no items is null, never an empty array.
        if (items.isEmpty()) return null;
        final String[] result = new String[items.size()];
        items.toArray(result);
        return result;
    }

    /**
     * An empty value counts as unset.
     */
    private static String getString(final Map settings, final String name) {
        final String value = (String)settings.get(name);
        // An empty value is the same as a missing one, for every typed getter below.
        return (value == null || value.length() == 0) ? null : value;
    }

    private static int getInt(final Map settings, final String name, final int defaultValue) throws Exception {
        final String value = getString(settings, name);
        if (value == null) return defaultValue;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            // Turned into a checked exception that names the setting; load then fails and the
            // current config stays.
            throw new Exception("Setting " + name + " is not an integer: " + value);
        }
    }

    private static boolean getBoolean(final Map settings, final String name) {
        // Missing or empty gives false, since Boolean.valueOf(null) is false.
        return Boolean.valueOf(getString(settings, name)).booleanValue();
    }

    private static String[] getList(final Map settings, final String name) {
        return parseList(getString(settings, name));
    }

    /**
     * Parses <code>transportHeaders=field:header,...</code>.
     */
    private static String[][] getTransportHeaders(final Map settings) throws Exception {
        final String[] items = getList(settings, "transportHeaders");
        if (items == null) return null;
        final String[][] pairs = new String[items.length][];
        for (int i = 0; i < items.length; i++) {
            // Split at the last ':', so "a:b:c" gives field "a:b" and header "c". The field may
            // not be empty; the header may.
            final int index = items[i].lastIndexOf(':');
            if (index <= 0) throw new Exception("Transport header without 'field:': " + items[i]);
            pairs[i] = new String[] { items[i].substring(0, index).trim(), items[i].substring(index + 1).trim() };
        }
        return pairs;
    }

    /**
     * Parses <code>nodeRealNames=name=real,name/domain=real,...</code>; names are matched
     * ignoring case.
     */
    private static Map getNodeRealNames(final Map settings) throws Exception {
        final String[] items = getList(settings, "nodeRealNames");
        if (items == null) return null;
        final Map nodeRealNames = new HashMap();
        for (int i = 0; i < items.length; i++) {
            // Split at the first '=', so a real name may contain '=' but no ',', since the list
            // was split on commas first. "Orders/3=Shop" stores "orders/3" mapped to "Shop".
            final int index = items[i].indexOf('=');
            if (index <= 0) throw new Exception("Node real name without 'name=': " + items[i]);
            nodeRealNames.put(items[i].substring(0, index).trim().toLowerCase(), items[i].substring(index + 1).trim());
        }
        return nodeRealNames;
    }

    /**
     * Builds one engine over every SOAP header XPath assignment, keyed by unique ID.
     * @return the engine, or null when there is no such assignment.
     */
    private static IXPathEngine createSoapHeaderXPathEngine(final MsgFieldAssignment[] msgFieldAssignments) {
        IXPathCompiler compiler = null;
        final Set uniqueIDs = new HashSet();
        final int length = GeneralUtil.length(msgFieldAssignments);
        for (int i = 0; i < length; i++) {
            if (!(msgFieldAssignments[i] instanceof XpathMsgFieldAssignment)) continue;
            final XpathMsgFieldAssignment xpa = (XpathMsgFieldAssignment)msgFieldAssignments[i];
            if (!xpa.isSoapHeaderXpath()) continue;
            final String uniqueID = xpa.getUniqueID();
            // The same XPath for several fields is evaluated once.
            if (!uniqueIDs.add(uniqueID)) continue;
            // The compiler is made only once a SOAP header XPath turns up, so a table without one
            // yields a null engine.
            if (compiler == null) compiler = XPathCompilerFactory.create();
            try {
                compiler.compile(uniqueID, xpa.getXpathExpr(), xpa.getXmlns());
            } catch (Exception e) {
                // A bad expression is logged and left out; the other XPaths still compile and the
                // load goes on.
                Log.WARNING.log(e);
            }
        }
        return compiler == null ? null : compiler.createEngine();
    }

    /** The uplink kind. */
    private final int itsType;

    /** Time of the last refresh, in ms. */
    private long itsLastRefresh;

    /** Last modification time of the config file when it was last read. */
    private long itsFileModified;

    /** The text last loaded from the config file. */
    private String itsFileText;

    /** True while the agent keeps touching the config file. */
    private volatile boolean itIsAlive;

    /** True once a config text has been loaded. */
    private boolean itIsLoaded;

    private volatile int itsKey;
    private volatile String itsHost;
    private volatile int itsPort;
    private volatile String itsAnalyzerURL;

    private volatile boolean itChecksTrust;
    /**
     * Starts at the same 300 seconds that a load gives when the setting is unset.
     */
    private volatile int itsTrustInterval = DEFAULT_TRUST_INTERVAL;
    private volatile boolean itAssertsTrust;
    private volatile boolean itChecksCallerAddress;
    private volatile String itsTrustKeyHash;
    private volatile boolean itIsInTrustZone;

    private volatile String[] itsOperationParams;
    private volatile String[][] itsTransportHeaders;
    private volatile List itsFlowFieldNames;

    /** Real names keyed by lower case node name, or by name and domain as "name/domain". */
    private volatile Map itsNodeRealNames;

    /** Names of the config functions of server and client interactions. */
    private String itsServerConfigFunction;
    private String itsClientConfigFunction;

    /** The message field assignment table, indexed as the config functions refer to it. */
    private MsgFieldAssignment[] itsMsgFieldAssignments;

    /**
     * Before any load, the functions are the config primitives alone.
     */
    private volatile Map itsILFunctions = ILInteractionConfigCtx.PRIMITIVES;
    private volatile Map itsGlobalVars = Collections.synchronizedMap(new HashMap());

    /**
     * Written only in load and read only in getConfig, both under the lock, so it needs no
     * volatile.
     */
    private ProviderFilterInfo itsProviderFilterInfo;
    private ConsumerFilters itsConsumerFilters;

    /** Engine over every SOAP header XPath assignment, keyed by unique ID. */
    private volatile IXPathEngine itsSoapHeaderXPathEngine;

    /** The Entry of each server interaction, for its SOAP header engine once loaded. */
    private final Map itsServerEntries = Collections.synchronizedMap(new WeakHashMap());

}
