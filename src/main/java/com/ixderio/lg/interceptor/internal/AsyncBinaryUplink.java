/*
 * Sends serialized agent events and log events to an agent process over sockets, and keeps a
 * separate watchdog connection open to receive configuration and the set of stabilizer keys. The
 * agent address is resolved once through a chain of bootstrap sources. Every connection starts
 * with the same handshake, which can authenticate with a digest salted by the agent's session ID.
 * meetsAllRequirements must run first: it starts the watchdog and blocks until the first
 * configuration arrives or the first connection attempt ends. itsAgentIsAlive and itsUplinkCfg are
 * inherited state shared between the watchdog and the sender threads.
 */
package com.ixderio.lg.interceptor.internal;

import com.ixderio.GeneralUtil;
import com.ixderio.lg.interceptor.sdk.IAnalyzer;
import com.ixderio.lg.interceptor.sdk.Part;
import com.ixderio.sdk.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class AsyncBinaryUplink extends AsyncBinaryUplinkBase implements IAnalyzer {
    //~ Static fields/initializers ---------------------------------------------
    private static class ProtocolHandshaking {
        /**
         * Fixed byte sequence, ending in a zero byte, that opens every handshake.
         */
        private static final byte [] V2_STRING = { 65, 99, 116, 105, 111, 110, 97, 108, 45, 118, 50, 0 };
        /**
         * Computed once when the nested class is first used. A failure here surfaces as a
         * RuntimeException during class initialization.
         */
        private static final byte [] BYTES = computeBytes();

        /**
         * Copies V2_STRING through a stream so the handshake prefix is held as one byte array that
         * doHandshaking writes in a single call.
         */
        private static byte [] computeBytes() {
            try {
                ByteArrayOutputStream theBaos = new ByteArrayOutputStream();
                DataOutputStream theDos = new DataOutputStream(theBaos);
                theDos.write(V2_STRING);
                theDos.flush();
                return theBaos.toByteArray();
            } catch (IOException e) {
                Log.ERROR.log(e);
                throw new RuntimeException(e.getMessage());
            }
        }

        /**
         * Returns the UTF-8 encoding of the value. On any Throwable it logs the error and returns
         * a fixed fallback byte sequence instead of failing.
         */
        private static byte [] utf8(String pVal) {
            try {
                return pVal.getBytes("UTF-8");
            } catch (Throwable t) {
                Log.ERROR.log(t);
                return new byte [] { 60, 60, 60, 32, 99, 97, 110, 110, 111, 116, 32, 99, 111, 110, 118, 101, 114, 116, 32, 116, 111, 32, 85, 84, 70, 45, 56, 32, 62, 62, 62 };
            }
        }

        static Class interactionClass;
        /**
         * Finds the implementation version from the package metadata of the lazily loaded
         * Interaction class. It returns a placeholder text when no version is declared, or when
         * loading or lookup throws anything.
         */
        private static String computeSdkVersion() {
            try {
                if (interactionClass == null) {
                    interactionClass = loadClass("com.ixderio.lg.interceptor.sdk.Interaction");   
                }
                String theVersion = interactionClass.getPackage().getImplementationVersion();
                if (theVersion == null) {
                    theVersion = "<< not found >>"; 
                }
                return theVersion;
            } catch (Throwable pError) {
                return "<< error while computing >>"; 
            }
        }
        
        /**
         * Rethrows ClassNotFoundException as NoClassDefFoundError, an Error, so callers need not
         * declare it; computeSdkVersion still maps it to its error placeholder.
         */
        static Class loadClass(String pClassName) {
            try {
                return Class.forName(pClassName);
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        }
    }

    /**
     * Message type codes, written as the first byte of each frame. Events write 1 and 2, watchdog
     * registration writes 5, and the watchdog reads 4, 6 and 7 from the agent.
     */
    public static final int MSGTYPE_AGENT_EVENT = 1;
    public static final int MSGTYPE_LOG_EVENT = 2;
    public static final int MSGTYPE_REGISTER_UPLINK_CFG = 3;
    public static final int MSGTYPE_UPDATE_UPLINK_CFG = 4;
    public static final int MSGTYPE_REGISTER_STABILIZER = 5;
    public static final int MSGTYPE_RESET_STABILIZERS = 6;
    public static final int MSGTYPE_UPDATE_STABILIZERS = 7;

    /**
     * Guards the first assignment of itsSessionID, since sender threads and the watchdog can
     * handshake concurrently.
     */
    private static final Object itsSessionIDMonitor = new Object();
    /**
     * Session ID from the first handshake in this process. It is kept for the rest of the run and
     * echoed back on every later handshake.
     */
    private static byte[] itsSessionID;

    /**
     * Assigned in meetsAllRequirements; isAgentAlive dereferences it, so that method must have
     * returned true first.
     */
    private AgentAliveWatcher itsAgentWatcher;

    /**
     * Volatile because resetStabilizers replaces the whole map, and readers on other threads must
     * see the new reference. The synchronized wrapper covers per-key puts and removes.
     */
    private static volatile Map itsStabilizers =
            Collections.synchronizedMap(new HashMap ());

    //~ Methods ----------------------------------------------------------------

    public boolean meetsAllRequirements() {
        // When the base requirements fail, no watchdog is started and the uplink reports itself
        // unusable.
        if (!super.meetsAllRequirements()) return false;

        itsAgentWatcher =  new AgentAliveWatcher ();
        itsAgentWatcher.start();
        // Blocks until the watchdog has received its first configuration or its first connection
        // attempt has ended, so senders start from a loaded configuration whenever the agent is
        // reachable.
        itsAgentWatcher.waitForInitialConfig();
        return true;
    }

    /**
     * Waits for the same initial signal, then reads the flag the watchdog sets after a successful
     * handshake and clears after each connection cycle.
     */
    public boolean isAgentAlive() {
        itsAgentWatcher.waitForInitialConfig();
        return itsAgentIsAlive;
    }

    /**
     * Both writers store Boolean.TRUE, so this returns TRUE for a registered key and null for any
     * other.
     */
    public Object getStabilizerValue(String pId) throws Exception {
        return itsStabilizers.get(pId);
    }

    /**
     * Factory hook through which the base class creates the protocol-specific sender threads.
     */
    protected SenderThread newSenderThread(int pId) {
        return new SenderThreadV2 (pId);
    }

    protected static final class SenderThreadV2 extends SenderThread {
        SenderThreadV2(int pIndex) {
            super(pIndex);
        }

        /**
         * Serializes the event with the key from the current uplink configuration. Parts collected
         * during serialization travel with the bytes in one queued event.
         */
        void queueInteractionEvent(IAgentEventSource pEvent) {
            BinarySerializer.MultiParts theSerializer = new BinarySerializer.MultiParts ();
            byte [] theBytes = theSerializer.serialize(pEvent,
                    itsUplinkCfg.getKey());
            Parts theMultiParts = theSerializer.getMultiParts();
            queueEvent(new AgentEventV2 (theBytes, theMultiParts));
        }

        Event createLogEvent (byte [] pBytes) {
            return new LogEventV2 (pBytes);
        }

        /**
         * A rejected handshake becomes an IOException, so the connection attempt fails rather than
         * sending events unauthenticated.
         */
        protected void connectionHandshaking(Socket pSocket) throws Exception {
            if (! doConnectionHandshaking(pSocket,
                        new DataOutputStream (pSocket.getOutputStream()),
                        new DataInputStream (pSocket.getInputStream()))) {
                throw new IOException ("Access denied by agent.");
            }
        }

        /**
         * Every sender socket targets the single bootstrap address and port.
         */
        protected Socket newSocket() throws Exception {
            return BootstrapConfig.SINGLETON.newSocket();
        }
    }

    /**
     * Handshake order: prefix, read session ID, credentials or a 0 byte, stored session ID, a 0
     * byte, flush, then read one status byte. Only status 1 means accepted. Any other value,
     * including -1 at end of stream, returns false.
     */
    private static boolean doConnectionHandshaking(Socket pSocket,
            DataOutputStream pDos,
            DataInputStream pDis) throws Exception {
        pDos.write(ProtocolHandshaking.BYTES);
        pDos.flush();

        // The session ID the agent sends on this connection. The credential digest below uses this
        // value, not the stored one.
        byte [] theSessionID = pDis.readBytes();
        // Only the first ID ever read is stored; later handshakes leave it unchanged.
        synchronized (itsSessionIDMonitor) {
            if (itsSessionID == null) {
                itsSessionID = theSessionID;
            }
        }

        // The username is null for URL and default configs, and for files without a password, so
        // those send a single 0 byte meaning no credentials.
        if (BootstrapConfig.SINGLETON.itsUsername == null) {
            pDos.write(0);
        } else {
            // "SHA" selects SHA-1 in standard providers. update followed by digest hashes the
            // session ID followed by the UTF-8 password, giving a 20-byte salted digest.
            MessageDigest md = MessageDigest.getInstance("SHA");
            md.update(theSessionID);
            byte [] theDigestExpected =
                md.digest(BootstrapConfig.SINGLETON.itsPassword.getBytes("UTF-8"));

            pDos.writeUTF(BootstrapConfig.SINGLETON.itsUsername);
            // The 1 byte marks that credentials follow, before the digest itself.
            pDos.write(1);
            pDos.writeBytes(theDigestExpected);
        }

        // Writes the stored first session ID, which can differ from the one read on this
        // connection after an agent restart.
        pDos.writeBytes(itsSessionID);
        pDos.write(0); // No data.
        pDos.flush();

        // A single status byte decides the result.
        int theCode = pDis.read();
        if (theCode == 1) return true;

        if (debugOn()) {
            Log.DEBUG.log(new StringBuffer ( "Authentication failed when connecting to agent listening at ").append(pSocket.getInetAddress()).append(" on port ").append(pSocket.getPort()).append( '.' ).toString());
        }

        return false;
    }

    //~ Inner Classes ----------------------------------------------------------

    private static class LogEventV2 extends Event {
        private final byte [] itsBytes;
        private LogEventV2(byte [] pBytes) {
            super();
            itsBytes = pBytes;
        }

        /**
         * Size estimate used by the base queue: just the payload length.
         */
        protected int getApproximativeTotalSize() {
            return itsBytes.length;
        }

        /**
         * Frame: type 2, the payload, then a 0 byte meaning no parts.
         */
        protected void send(DataOutputStream pDos) throws Exception {
            pDos.write(MSGTYPE_LOG_EVENT);
            pDos.writeBytes(itsBytes);
            pDos.write(0); // No multipart.
        }
    }

    private static class AgentEventV2 extends Event {
        private final byte [] itsBytes;
        private final Parts itsParts;
        private AgentEventV2(byte [] pBytes, Parts pParts) {
            super();
            itsBytes = pBytes;
            itsParts = pParts;
        }

        /**
         * Adds the content size of each part to the payload length, skipping negative sizes. For
         * example, 100 bytes with parts of 50 and -1 gives 150. Each long size is cast to int.
         */
        protected int getApproximativeTotalSize() {
            if (itsParts == null) {
                return itsBytes.length;
            } else {
                int theTotalSize = itsBytes.length;
                int theSize = itsParts.size();
                for (int i = 0; i < theSize; i++) {
                    int theContentSize = (int) ((Part) itsParts.get(i)).getContentSize();
                    if (theContentSize >= 0) {
                        theTotalSize += theContentSize;
                    }
                }
                return theTotalSize;
            }
        }

        /**
         * Frame: type 1, the payload, the parts if any, then an unsigned int count of logs, always
         * 0 here.
         */
        protected void send(DataOutputStream pDos) throws Exception {
            pDos.write(MSGTYPE_AGENT_EVENT);
            pDos.writeBytes(itsBytes);
            if (itsParts != null) {
                Parts.send(pDos, itsParts);

                int theSize = itsParts.size();
                for (int i = 0; i < theSize; i++) {
                    Part p = (Part) itsParts.get(i);
                    // Each part is released right after Parts.send has written all of them.
                    p.release();
                }
            }

            pDos.writeUnsignedInt(0); // No logs.
        }
    }

    private static class BootstrapConfig {
        /**
         * Port used when a URL has no port, a file has no port key, or no source is configured.
         */
        private static final int DEFAULT_AGENT_PORT = 4848;

        private final InetAddress itsAddress;
        private final int itsPort;
        private final String itsUsername;
        private final String itsPassword;

        private Socket newSocket() throws Exception {
            return new Socket (itsAddress, itsPort);
        }

        /**
         * Resolved once at class initialization. Later changes to properties, environment or files
         * have no effect until the JVM restarts.
         */
        private static final BootstrapConfig SINGLETON = BootstrapConfig.create();

        /**
         * The first source that yields a config wins. A source that is set but invalid logs an
         * error and returns null, so resolution falls through to the next one. The last step never
         * returns null, so SINGLETON is always set.
         */
        private static BootstrapConfig create() {
            // #1: check the system Prop for the agent url.
            BootstrapConfig theSysUrlCfg = bootstrapSysPropFromUrl();
            if (theSysUrlCfg != null) return theSysUrlCfg;

            // #2: check the system Prop for the agent cfg.
            BootstrapConfig theSysFileCfg = bootstrapSysPropFromFile();
            if (theSysFileCfg != null) return theSysFileCfg;

            // #3: check the env var for the agent url.
            BootstrapConfig theEnvUrlCfg = bootstrapEnvVarFromUrl();
            if (theEnvUrlCfg != null) return theEnvUrlCfg;

            // #4: check the env var for the agent cfg.
            BootstrapConfig theEnvFileCfg = bootstrapEnvVarFromFile();
            if (theEnvFileCfg != null) return theEnvFileCfg;

            // #5: check ~/.ixderio.conf for the agent cfg.
            BootstrapConfig theUserHomeCfg = bootstrapFromUserHomeFile();
            if (theUserHomeCfg != null) return theUserHomeCfg;

            // #6: try to connect on default localhost:4848.
            return  bootstrapFromDefaultLocalPort();
        }

        private BootstrapConfig(InetAddress pAddress, int pPort,
                String pUsername, String pPassword) {
            itsAddress = pAddress;
            itsPort = pPort;
            itsUsername = pUsername;
            itsPassword = pPassword;
        }

        private static BootstrapConfig bootstrapSysPropFromUrl() {
            String theUrl = System.getProperty("com.ixderio.bootstrap.url");
            return bootstrapFromUrl(theUrl);
        }

        private static BootstrapConfig bootstrapEnvVarFromUrl() {
            String theUrl = SdkUtil.getEnv("IXDERIO_BOOTSTRAP_URL");
            return bootstrapFromUrl(theUrl);
        }

        private static BootstrapConfig bootstrapFromUrl(String pUrl) {
            String theUrl = pUrl;
            if (theUrl == null) return null;

            if (! theUrl.startsWith("tcp://")) {
                int p = theUrl.indexOf("://");
                if (p < 0) {
                    Log.ERROR.log("Invalid bootstrap url.");
                } else {
                    Log.ERROR.log(new StringBuffer ( "Invalid protocol: ").append(theUrl.substring(0,p)).toString());
                }

                return null;
            }

            // Searches for a path slash only after the scheme, so the slashes in the scheme are
            // not taken as the end of the endpoint.
            int theEnd = theUrl.indexOf('/', "tcp://".length());
            String theEndpoint;
            String thePortText;
            int p;
            InetAddress theAddress;
            if (theEnd < 0) theEndpoint = theUrl.substring("tcp://".length());
            else theEndpoint =
                theUrl.substring("tcp://".length(), theEnd);

            // Only the text after the last colon is taken as the port. Its range is not checked
            // here.
            p = theEndpoint.lastIndexOf(':');
            int thePort;
            if (p < 0) {
                thePort = DEFAULT_AGENT_PORT;
            } else {
                thePortText = theEndpoint.substring(p + 1);
                try {
                    thePort = Integer.parseInt(thePortText);
                } catch (NumberFormatException e) {
                    Log.ERROR.log(new StringBuffer ( "Invalid port: ").append(thePortText).toString());
                    return null;
                }
                theEndpoint = theEndpoint.substring(0, p);
            }

            // A local-host endpoint reuses the shared LOCAL_HOST address instead of resolving the
            // name.
            if (GeneralUtil.isLocalHost(theEndpoint)) {
                theAddress = SocketUplinkBase.LOCAL_HOST;
            } else {
                try {
                    // A name that cannot be resolved logs the error and returns null, moving
                    // resolution to the next source.
                    theAddress = InetAddress.getByName(theEndpoint);
                } catch (Throwable t) {
                    Log.ERROR.log(t);
                    return null;
                }
            }

            return new BootstrapConfig (theAddress, thePort, null, null);
        }

        private static BootstrapConfig bootstrapSysPropFromFile() {
            String theFilename = System.getProperty("com.ixderio.bootstrap.file");
            return bootstrapFromFilename(theFilename);
        }

        private static BootstrapConfig bootstrapEnvVarFromFile() {
            String theFilename = SdkUtil.getEnv("IXDERIO_BOOTSTRAP_FILE");
            return bootstrapFromFilename(theFilename);
        }

        /**
         * Unlike the home-directory file, a file named explicitly that does not exist is logged as
         * an error before falling through.
         */
        private static BootstrapConfig bootstrapFromFilename (String pFilename) {
            if (pFilename == null) return null;

            File f = new File(pFilename);
            if (!f.exists()) {
                Log.ERROR.log(new StringBuffer ().append(pFilename).append(" does not exist.").toString());
                return null;
            }

            return bootstrapFromFile(f);
        }

        /**
         * Looks for .ixderio.conf in the user's home directory. A missing file is silently
         * skipped.
         */
        private static BootstrapConfig bootstrapFromUserHomeFile() {
            String theUserHome = System.getProperty("user.home");
            if (theUserHome == null) return null;

            StringBuffer sb = new StringBuffer();
            sb.append(theUserHome).append(File.separatorChar).append(".ixderio.conf");
            String theFilename = sb.toString();
            File f = new File (theFilename);
            if (! f.exists()) return null;
            return bootstrapFromFile(f);
        }

        /**
         * Final fallback: local host on the default port, without credentials.
         */
        private static BootstrapConfig bootstrapFromDefaultLocalPort() {
            return new BootstrapConfig (SocketUplinkBase.LOCAL_HOST, DEFAULT_AGENT_PORT, null, null);
        }

        /**
         * Reads the properties addr, port, password and username, with local host and 4848 as
         * defaults. username is read only when password is present, so a username never appears
         * without a password. Any failure, including a bad port or an unknown host, logs and
         * returns null. The finally block closes the stream on every path.
         */
        private static BootstrapConfig bootstrapFromFile(File pFile) {
            try {
                FileInputStream fis = new FileInputStream (pFile);
                try {
                    Properties theProperties = new Properties ();
                    theProperties.load(fis);

                    String theAddr = theProperties.getProperty("addr");
                    InetAddress theAddress;
                    if (theAddr == null) theAddress = SocketUplinkBase.LOCAL_HOST;
                    else theAddress = InetAddress.getByName(theAddr);

                    String thePortText = theProperties.getProperty("port");
                    int thePort;
                    if (thePortText == null) thePort = DEFAULT_AGENT_PORT;
                    else thePort = Integer.parseInt(thePortText);

                    String theUsername = null;
                    String thePassword = theProperties.getProperty("password");
                    if (thePassword != null) theUsername = theProperties.getProperty("username");

                    return new BootstrapConfig (theAddress, thePort, theUsername,
                            thePassword);
                } finally {
                    fis.close();
                }
            } catch (Throwable t) {
                Log.ERROR.log(t);
                return null;
            }
        }
    }

    private static class AgentAliveWatcher extends Thread {
        /**
         * Set once after the first configuration or the first connection attempt. It releases
         * threads blocked in waitForInitialConfig.
         */
        private boolean itIsStarted;
        /**
         * Stops the "unable to contact" message from repeating on every retry until a socket is
         * created again.
         */
        private boolean itHasPrintedMessage;

        private final Object itsStartMonitor;

        AgentAliveWatcher() {
            super("Agent Watchdog");

            // Daemon, so this endless loop never keeps the JVM alive.
            setDaemon(true);
            itsStartMonitor = new Object ();
        }

        /**
         * Loops forever. A connection that was established and then lost gets one immediate retry
         * after 50 ms; every cycle then clears the alive flag and sleeps before retrying. All
         * Throwables, including interrupts during sleep, are logged and the loop continues.
         */
        public void run() {
            while (true) {
                try {
                    try {
                        boolean isOk = connectAndListen();
                        if (isOk) {
                            // Connection was lost, reissue a new connection
                            // immediately to ensure that we are not facing a
                            // stale configuration after a short agent failure.
                            Thread.sleep(50L);
                            connectAndListen();
                        }
                    } finally {
                        // Runs after every cycle, even on errors, so the agent is reported alive
                        // only while a listening connection is open.
                        itsAgentIsAlive = false;
                    }
                    // Wait for a while and then recheck.
                    Thread.sleep(AsyncBinaryUplinkBase.TEST_UPLINK_CFG_FREQUENCY);
                } catch (Throwable t) {
                    Log.WARNING.log(t);
                }
            }
        }

        /**
         * Returns at once after the first signal; otherwise waits on the monitor. An interrupt
         * ends the wait early and is logged only in debug mode.
         */
        void waitForInitialConfig() {
            synchronized (itsStartMonitor) {
                if (itIsStarted) return;
                try {
                    itsStartMonitor.wait();
                } catch (InterruptedException e) {
                    if (debugOn()) {
                        Log.DEBUG.log(e);
                    }
                }
            }
        }

        // Return 'true' if a connection was established but later lost.
        private boolean connectAndListen() {
            // Outcomes: false when no socket could be created or the handshake was rejected. true
            // when a socket existed and the connection later ended or failed, including handshake
            // I/O errors.
            Socket s = null;
            try {
                s = BootstrapConfig.SINGLETON.newSocket();

                // A socket was created, so a later failure to connect may log again.
                itHasPrintedMessage = false;

                DataOutputStream dos =
                    new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));

                DataInputStream dis =
                    new DataInputStream(new BufferedInputStream(s.getInputStream()));

                // The streams are buffered, so this relies on the handshake's explicit flushes.
                boolean ok = doConnectionHandshaking(s, dos, dis);

                if (! ok) {
                    s.close();
                    return false;
                }

                itsAgentIsAlive = true;
                if (debugOn()) {
                    Log.DEBUG.log(new StringBuffer ( "Found agent listening for events at ").append(s.getInetAddress()).append(" on port ").append(s.getPort()).toString());
                }

                // Blocks here for the life of the connection.
                listenAgentNotifications(dos, dis);
            } catch (Throwable e) {
                // Handled below: either no connection at all or a lost one.
            } finally {
                // Releases waiters after the first attempt whatever its outcome, so
                // meetsAllRequirements never blocks on an unreachable agent.
                if (! itIsStarted) {
                    synchronized (itsStartMonitor) {
                        itIsStarted = true;
                        itsStartMonitor.notifyAll();
                    }
                }
            }

            // s is null only when newSocket threw, meaning no connection was ever made.
            if (s == null) {
                if (debugOn() && ! itHasPrintedMessage) {
                    Log.DEBUG.log(new StringBuffer ()
                            .append("Unable to contact agent at ")
                            .append(BootstrapConfig.SINGLETON.itsAddress)
                            .append(" on port ")
                            .append(BootstrapConfig.SINGLETON.itsPort)
                            .toString());
                    itHasPrintedMessage = true;
                }

                return false;
            }

            if (debugOn()) {
                Log.DEBUG.log(new StringBuffer()
                        .append("Lost connection to agent at ")
                        .append(s.getInetAddress())
                        .append(" on port ")
                        .append(s.getPort())
                        .append('.').toString());
            }

            // Close errors are ignored because the connection is already treated as lost.
            try {
                s.close();
            } catch (Throwable t) {
                // Ignore.
            }
            return true;
        }

        /**
         * Registers with a type 5 frame followed by three fixed bytes, then dispatches incoming
         * frames until read returns -1 at end of stream. An unknown type ends the loop, and the
         * caller treats that as a lost connection.
         */
        private void listenAgentNotifications(DataOutputStream pDos,
                DataInputStream pDis) throws IOException {
            // Register for agent notifications.
            pDos.write(MSGTYPE_REGISTER_STABILIZER);
            pDos.write(3);
            pDos.write(0);
            pDos.write(0);
            pDos.flush();

            int theMsgType = pDis.read();
            while (theMsgType >= 0) {
                switch (theMsgType) {
                case MSGTYPE_UPDATE_UPLINK_CFG:
                    try {
                        // During the first connection this is what releases meetsAllRequirements,
                        // because connectAndListen's own finally runs only after listening ends.
                        newConfiguration(pDos, pDis);
                    } finally {
                        // In case an error occurs after we block the
                        // sender thread, we must unblock it.
                        if (! itIsStarted) {
                            synchronized (itsStartMonitor) {
                                itIsStarted = true;
                                itsStartMonitor.notifyAll();
                            }
                        }
                    }
                    break;
                case MSGTYPE_RESET_STABILIZERS:
                    resetStabilizers(pDos, pDis);
                    break;
                case MSGTYPE_UPDATE_STABILIZERS:
                    updateStabilizers(pDos, pDis);
                    break;
                default:
                    Log.ERROR.log(new StringBuffer ( "Unexpected message type: ").append(theMsgType).append(". Closing connection.").toString());
                    return;
                }
                theMsgType = pDis.read();
            }
        }

        /**
         * Reads a byte block, decodes it as UTF-8 and loads it into the shared uplink
         * configuration. Load errors are logged and the connection continues; read errors
         * propagate and end it.
         */
        private void newConfiguration(DataOutputStream pDos,
                DataInputStream pDis) throws IOException {
            byte [] theBytes = pDis.readBytes();
            ByteArrayInputStream theBais = new ByteArrayInputStream (theBytes);
            InputStreamReader theIsr = new InputStreamReader (theBais, "UTF-8");
            try {
                itsUplinkCfg.load(theIsr);
            } catch (Exception e) {
                Log.WARNING.log(e);
            }
        }

        /**
         * Reads an unsigned count, then that many UTF keys, into a new map. The map is published
         * with one assignment, so readers never see a partly filled set.
         */
        private void resetStabilizers(DataOutputStream pDos,
                DataInputStream pDis) throws IOException {
            Map theNewMap = Collections.synchronizedMap(new HashMap ());
            int theCount = pDis.readUnsignedInt();
            for (int i=0;i<theCount;i++) {
                String theKey = pDis.readUTF();
                theNewMap.put(theKey, Boolean.TRUE);
            }

            itsStabilizers = theNewMap;
        }

        /**
         * Applies an add list, then a remove list, to the current map in place, so a key in both
         * lists ends up removed. For example, adds {a, b} then removes {b} leaves a added.
         */
        private void updateStabilizers(DataOutputStream pDos,
                DataInputStream pDis) throws IOException {
            Map theMap = itsStabilizers;
            int theCount = pDis.readUnsignedInt();
            for (int i=0;i<theCount;i++) {
                String theKey = pDis.readUTF();
                theMap.put(theKey, true);
            }

            theCount = pDis.readUnsignedInt();
            for (int i=0;i<theCount;i++) {
                String theKey = pDis.readUTF();
                theMap.remove(theKey);
            }
        }
    }
}
