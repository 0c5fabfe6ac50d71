/*
 * Runs a loopback server that accepts the SDK's uplink connections and decodes what they send into
 * maps of field name to value, printed one line each and kept for records() and awaitRecords().
 * serve() tells a connection's kind from its first 12 bytes: one magic leads to a login handshake
 * and typed frames, another holds a watchdog connection open, and anything else is read as bare
 * records whose size is in their header. An HTTP server on the analyzerURL port takes XML posts
 * checked by basic auth, and analyzer polls answered from the stabilizer keys on the command line.
 * The constructor reads settings up to the config's first blank line and, unless the target is the
 * config itself, copies the text there; a daemon thread touches that copy every two seconds until
 * stop() closes the sockets and deletes it.
 */
package com.ixderio.stubs.agent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A STAND-IN for the agent, the server that the SDK's uplinks talk to and that this machine lacks.
 * It is written from the uplinks' side of the protocol as this tree holds it (AsyncBinaryUplink,
 * AsyncBinaryUplinkV1, SocketUplink, BinarySerializer, Parts, XMLUplink, RemoteAnalyzer). It decodes
 * what they really send and answers from its own state (its config file, its account, its
 * stabilizer keys); nothing is canned. It is not the real agent and knows only this side of it.
 * <ul>
 * <li>Binary, on loopback at PORT and at the port of the config file: the AsyncBinaryUplink
 * handshake and login check, the watchdog connection (config push <code>04</code>, stabilizer push
 * <code>06</code>), the <code>01</code> event and <code>02</code> log frames; the
 * AsyncBinaryUplinkV1 watchdog; the bare records of AsyncBinaryUplinkV1 and SocketUplink.</li>
 * <li>HTTP, on loopback at the port of the config's analyzerURL: <code>POST /interceptor/data</code>
 * (XMLUplink, basic auth checked) and <code>/interceptor/communication</code> (RemoteAnalyzer).</li>
 * <li>It writes the config text to the SDK's config file (system properties
 * <code>com.ixderio.lg.uplinkconfig.directory</code>/<code>.filename</code>, else
 * <i>tmpdir</i>/uplink.cfg) and keeps touching it, as the SDK expects of a live agent.</li>
 * </ul>
 * Each record is printed as one line. Usage:
 * <pre>StandInAgent PORT CONFIGFILE [--user NAME] [--password PWD] [KEY[=true|false] ...]</pre>
 */
public class StandInAgent {
    /** The magic that AsyncBinaryUplink writes first: 11 characters and a 0. */
    private static final byte[] V2_MAGIC = { 65, 99, 116, 105, 111, 110, 97, 108, 45, 118, 50, 0 };
    /** The magic that the AsyncBinaryUplinkV1 watchdog writes (then 1, 2, 3). */
    private static final byte[] V1_MAGIC = { 65, 99, 116, 105, 111, 110, 97, 108, 45, 118, 49, 0 };
    private static final int MAGIC = 0xcc339955;
    private static final long PAYLOAD = 1L << 19, FIELDS = 1L << 36, OLD_CPS = 1L << 39, NEW_CPS = 1L << 40,
            LOG_BIT = 1L << 47, CATEGORIES = 1L << 20;
    /** Agent event fields in BinarySerializer's write order: name, mask bit, type. */
    private static final Object[] EVENT_FIELDS = {
        "flow", 4L, "S", "c1", 1L << 43, "B", "c2", LOG_BIT, "B", "interaction", 32L, "S",
        "upstream", 1L << 46, "S", "time", 1L, "L", "size", 1L << 25, "L", "reqSize", 1L << 26, "L",
        "logicalSize", 1L << 27, "L", "logicalReqSize", 1L << 28, "L", "details", 1L << 20, "S",
        "elapsed", 2L, "I", "chain", 8L, "S", "native", 16L, "S", "parent", 64L, "S", "seqNum", 128L, "I",
        "url", 16384L, "S", "security", 256L, "S", "fullSecurity", 512L, "S", "group", 1024L, "S",
        "service", 2048L, "S", "op", 4096L, "S", "groupID", 8192L, "S", "serviceID", 1L << 44, "S",
        "urlQuery", 32768L, "S", "opID", 65536L, "S", "upstreamOpID", 1L << 42, "S",
        "selfAddr", 1L << 38, "S", "peerAddr", 131072L, "S", "callee", 1L << 48, "S", "caller", 1L << 49, "S",
        "peerType", 1L << 21, "H", "platformType", 1L << 45, "H", "groupType", 1L << 22, "H",
        "serviceType", 1L << 23, "H", "opType", 1L << 24, "H", "pathID", 1L << 32, "S",
        "ppathID", 1L << 41, "S", "conversation", 1L << 34, "S", "providerFilter", 1L << 50, "S",
        "coTime", 1L << 30, "I", "failure", 1L << 18, "S", "securityFault", 1L << 37, "B",
        "subnode", 1L << 33, "S", "fields", FIELDS, "F", "checkpoints", OLD_CPS, "C" };
    /** Log event fields in BinarySerializer's write order. */
    private static final Object[] LOG_FIELDS = {
        "flow", 4L, "S", "c1", 1L << 43, "B", "c2", LOG_BIT, "B", "interaction", 32L, "S", "time", 1L, "L",
        "chain", 8L, "S", "native", 16L, "S", "groupID", 8192L, "S", "serviceID", 1L << 44, "S",
        "opID", 65536L, "S", "security", 256L, "S", "url", 16384L, "S", "group", 1024L, "S",
        "service", 2048L, "S", "op", 4096L, "S", "platformType", 1L << 45, "H", "groupType", 1L << 22, "H",
        "serviceType", 1L << 23, "H", "opType", 1L << 24, "H", "selfAddr", 1L << 38, "S",
        "peerAddr", 131072L, "S", "peerType", 1L << 21, "H", "subnode", 1L << 33, "S",
        "providerFilter", 1L << 50, "S", "checkpoints", OLD_CPS, "C", "logger", 2L, "S",
        "severity", 64L, "I", "message", 1L << 25, "S", "threadID", 128L, "S", "threadName", 512L, "S",
        "logClass", 32768L, "S", "logMethod", 262144L, "S", "logTime", 524288L, "L",
        "categories", CATEGORIES, "G" };

    private final int itsPort;
    private final String itsConfigText;
    private final Map itsSettings;
    private final String itsUser;
    private final String itsPassword;
    private final Map itsStabilizers = new LinkedHashMap();
    private final long itsStabilizerStamp = System.currentTimeMillis();
    private final File itsConfigTarget;
    private boolean itWroteConfig;
    private final List itsRecords = new ArrayList();
    private final List itsSockets = new ArrayList();
    private final List itsV1Watchdogs = new ArrayList();
    private final List itsServerSockets = new ArrayList();
    private HttpServer itsHttp;
    private volatile boolean itIsStopped;
    private int itsXmlPosts;

    /**
     * @param aPort the port of the binary uplinks (0 picks a free one).
     * @param aConfig the config file the agent serves.
     * @param aTarget the SDK's config file, where the agent writes that config and keeps touching it.
     * @param aUser the login the binary handshake and the XML post must carry (null: no binary login,
     *        and the XML post checks the SDK's default account).
     * @param aPassword its password.
     * @param aStabilizers stabilizer keys as KEY or KEY=true|false.
     */
    public StandInAgent(int aPort, File aConfig, File aTarget, String aUser, String aPassword, String[] aStabilizers)
            throws IOException {
        itsPort = aPort;
        itsConfigText = new String(Files.readAllBytes(aConfig.toPath()), StandardCharsets.UTF_8);
        itsSettings = new LinkedHashMap();
        for (Iterator i = Arrays.asList(itsConfigText.split("\r?\n")).iterator(); i.hasNext();) {
            String theLine = ((String) i.next()).trim();
            if (theLine.length() == 0) break;
            int theEq = theLine.indexOf('=');
            if (!theLine.startsWith("#") && theEq > 0) {
                itsSettings.put(theLine.substring(0, theEq).trim(), theLine.substring(theEq + 1).trim());
            }
        }
        itsUser = aUser;
        itsPassword = aPassword;
        for (int i = 0; aStabilizers != null && i < aStabilizers.length; i++) {
            String[] theKv = aStabilizers[i].split("=", 2);
            itsStabilizers.put(theKv[0], Boolean.valueOf(theKv.length == 1 || Boolean.parseBoolean(theKv[1])));
        }
        itsConfigTarget = aTarget;
        if (!itsConfigTarget.getCanonicalFile().equals(aConfig.getCanonicalFile())) {
            Files.write(itsConfigTarget.toPath(), itsConfigText.getBytes(StandardCharsets.UTF_8));
            itWroteConfig = true;
        }
    }

    /** Starts the listeners and the thread that keeps touching the config file. */
    public synchronized StandInAgent start() throws IOException {
        InetAddress theLoopback = InetAddress.getLoopbackAddress();
        int theCfgPort = Integer.parseInt((String) setting("port", "0"));
        listen(new ServerSocket(itsPort, 50, theLoopback));
        if (theCfgPort > 0 && theCfgPort != port()) listen(new ServerSocket(theCfgPort, 50, theLoopback));
        String theUrl = (String) setting("analyzerURL", "");
        if (theUrl.length() > 0) {
            itsHttp = HttpServer.create(new InetSocketAddress(theLoopback, new URL(theUrl).getPort()), 50);
            itsHttp.setExecutor(Executors.newCachedThreadPool(r -> daemon(r, "agent http")));
            itsHttp.createContext("/interceptor/data", this::xmlPost);
            itsHttp.createContext("/interceptor/communication", this::communication);
            itsHttp.start();
        }
        daemon(() -> {
            while (!itIsStopped) {
                itsConfigTarget.setLastModified(System.currentTimeMillis());
                pause(2000);
            }
        }, "agent config toucher").start();
        System.out.println("stand-in agent: binary on " + theLoopback.getHostAddress() + ":" + port()
                + (theCfgPort > 0 && theCfgPort != port() ? " and :" + theCfgPort : "")
                + (itsHttp == null ? "" : ", HTTP on " + theUrl) + ", config " + itsConfigTarget
                + ", stabilizers " + itsStabilizers);
        return this;
    }

    /** Stops listening, tells V1 watchdogs that the agent leaves, and removes the config it wrote. */
    public void stop() {
        itIsStopped = true;
        if (itsHttp != null) itsHttp.stop(0);
        List theAll = new ArrayList();
        synchronized (this) {
            theAll.addAll(itsServerSockets);
            theAll.addAll(itsSockets);
        }
        for (Iterator i = theAll.iterator(); i.hasNext();) {
            Object o = i.next();
            try {
                if (itsV1Watchdogs.contains(o)) ((Socket) o).getOutputStream().write(0xFE);
                ((java.io.Closeable) o).close();
            } catch (IOException e) {
                // Closing anyway.
            }
        }
        if (itWroteConfig) itsConfigTarget.delete();
    }

    /** @return the binary port (the one given, or the one picked). */
    public synchronized int port() {
        return ((ServerSocket) itsServerSockets.get(0)).getLocalPort();
    }

    /** @return a copy of the records decoded so far, each a map of field name to value. */
    public synchronized List records() {
        return new ArrayList(itsRecords);
    }

    /** @return the number of XML posts the agent accepted. */
    public synchronized int xmlPosts() {
        return itsXmlPosts;
    }

    /**
     * Waits until at least aCount records arrived, or aMillis passed.
     * @return a copy of the records.
     */
    public synchronized List awaitRecords(int aCount, long aMillis) throws InterruptedException {
        long theEnd = System.currentTimeMillis() + aMillis;
        while (itsRecords.size() < aCount && System.currentTimeMillis() < theEnd) {
            wait(Math.max(1, theEnd - System.currentTimeMillis()));
        }
        return records();
    }

    private Object setting(String aName, String aDefault) {
        Object v = itsSettings.get(aName);
        return v == null ? aDefault : v;
    }

    private void listen(final ServerSocket aServer) {
        itsServerSockets.add(aServer);
        daemon(() -> {
            while (!itIsStopped) {
                try {
                    final Socket s = aServer.accept();
                    synchronized (this) {
                        itsSockets.add(s);
                    }
                    daemon(() -> serve(s), "agent connection").start();
                } catch (IOException e) {
                    if (!itIsStopped) System.out.println("stand-in agent: accept failed: " + e);
                    return;
                }
            }
        }, "agent accept :" + aServer.getLocalPort()).start();
    }

    /** Tells the kind of connection by its first bytes, then serves it. */
    private void serve(Socket aSocket) {
        String theVia = "port " + aSocket.getLocalPort();
        try {
            PushbackInputStream in = new PushbackInputStream(new BufferedInputStream(aSocket.getInputStream()), 16);
            OutputStream out = new BufferedOutputStream(aSocket.getOutputStream());
            byte[] theHead = new byte[12];
            int n = 0;
            for (int r; n < 12 && (r = in.read(theHead, n, 12 - n)) > 0;) n += r;
            if (n == 12 && Arrays.equals(theHead, V2_MAGIC)) {
                if (handshake(in, out)) v2(aSocket, in, out);
            } else if (n == 12 && Arrays.equals(theHead, V1_MAGIC)) {
                readFully(in, 3);
                synchronized (this) {
                    itsV1Watchdogs.add(aSocket);
                }
                while (in.read() >= 0) {
                    // Holds the watchdog's connection open: the V1 uplink counts the agent alive meanwhile.
                }
            } else if (n > 0) {
                in.unread(theHead, 0, n);
                for (byte[] theRec; (theRec = readRecord(in)) != null;) add(decode(theRec, null), "records on " + theVia);
            }
        } catch (Exception e) {
            if (!itIsStopped && !(e instanceof EOFException)) {
                System.out.println("stand-in agent: " + theVia + ": " + e);
            }
        } finally {
            synchronized (this) {
                itsSockets.remove(aSocket);
                itsV1Watchdogs.remove(aSocket);
            }
            try {
                aSocket.close();
            } catch (IOException e) {
                // Gone.
            }
        }
    }

    /** AsyncBinaryUplink's handshake, from the agent's side. */
    private boolean handshake(InputStream in, OutputStream out) throws Exception {
        byte[] theSession = new byte[16];
        new SecureRandom().nextBytes(theSession);
        writeBytes(out, theSession);
        out.flush();
        int theUserLen = varint(in);
        String theUser = null;
        byte[] theDigest = null;
        if (theUserLen > 0) {
            theUser = new String(readFully(in, theUserLen - 1), StandardCharsets.UTF_8);
            in.read(); // 1: a digest follows.
            theDigest = readBytes(in);
        }
        readBytes(in); // The client's first session id.
        readBytes(in); // No data.
        boolean isOk = itsUser == null;
        if (!isOk && itsUser.equals(theUser)) {
            MessageDigest md = MessageDigest.getInstance("SHA");
            md.update(theSession);
            isOk = Arrays.equals(theDigest, md.digest(itsPassword.getBytes(StandardCharsets.UTF_8)));
        }
        out.write(isOk ? 1 : 0);
        out.flush();
        if (!isOk) System.out.println("stand-in agent: refused the login of " + theUser);
        return isOk;
    }

    /** The frames on an AsyncBinaryUplink connection, after the handshake. */
    private void v2(Socket aSocket, InputStream in, OutputStream out) throws Exception {
        for (int theType; (theType = in.read()) >= 0;) {
            if (theType == 1) {
                byte[] theRec = readBytes(in);
                List theParts = new ArrayList();
                int theCount = varint(in);
                if (theCount > 0) {
                    for (int i = 0; i < theCount; i++) {
                        Map thePart = new LinkedHashMap();
                        int theFlags = varint(in);
                        thePart.put("type", readUTF(in));
                        thePart.put("encoding", readUTF(in));
                        thePart.put("id", readUTF(in));
                        for (int m = (theFlags & 1) != 0 ? varint(in) : 0; m > 0; m--) {
                            thePart.put(readUTF(in), readUTF(in));
                        }
                        thePart.put("content", readBytes(in));
                        theParts.add(thePart);
                    }
                    if (varint(in) != 0) throw new IOException("log entries inside an event frame are not known here");
                }
                add(decode(theRec, theParts), "default uplink");
            } else if (theType == 2) {
                byte[] theRec = readBytes(in);
                varint(in); // No multipart.
                add(decode(theRec, null), "default uplink");
            } else if (theType == 5) {
                readFully(in, 3);
                ByteArrayOutputStream theMsg = new ByteArrayOutputStream();
                theMsg.write(4);
                writeBytes(theMsg, itsConfigText.getBytes(StandardCharsets.UTF_8));
                theMsg.write(6);
                List theKeys = new ArrayList();
                synchronized (this) {
                    for (Iterator i = itsStabilizers.entrySet().iterator(); i.hasNext();) {
                        Map.Entry e = (Map.Entry) i.next();
                        if (Boolean.TRUE.equals(e.getValue())) theKeys.add(e.getKey());
                    }
                }
                writeKeys(theMsg, theKeys);
                out.write(theMsg.toByteArray());
                out.flush();
                System.out.println("stand-in agent: watchdog registered; pushed the config and stabilizers " + theKeys);
            } else if (theType != 0) {
                throw new IOException("unexpected message type " + theType);
            }
        }
    }

    /** Reads one bare record (header, then the rest of its total size); null at the end. */
    private static byte[] readRecord(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) return null;
        byte[] theHead = readFully(in, 20);
        int theSize = ((theHead[4] & 0xff) << 24) | ((theHead[5] & 0xff) << 16) | ((theHead[6] & 0xff) << 8)
                | (theHead[7] & 0xff);
        if (theSize < 21) throw new IOException("bad record size " + theSize);
        byte[] theRec = new byte[theSize];
        theRec[0] = (byte) b;
        System.arraycopy(theHead, 0, theRec, 1, 20);
        System.arraycopy(readFully(in, theSize - 21), 0, theRec, 21, theSize - 21);
        return theRec;
    }

    /** Decodes a record by BinarySerializer's layout. */
    static Map decode(byte[] aRec, List aParts) {
        Rd r = new Rd(aRec);
        int theFlags = r.u8();
        Map m = new LinkedHashMap();
        m.put("key", Integer.valueOf(r.i32()));
        int theSize = r.i32();
        int theOffset = r.i32();
        long theMask = r.i64();
        boolean isLog = (theMask & LOG_BIT) != 0;
        m.put("kind", isLog ? "log" : ((theFlags & 2) != 0 ? "client " : "server ")
                + ((theFlags & 0x80) != 0 ? "combined" : (theFlags & 1) != 0 ? "reply" : "request"));
        m.put("flags", "0x" + Integer.toHexString(theFlags));
        Object[] t = isLog ? LOG_FIELDS : EVENT_FIELDS;
        for (int i = 0; i < t.length; i += 3) {
            long theBit = ((Long) t[i + 1]).longValue();
            char theType = ((String) t[i + 2]).charAt(0);
            if (theType == 'C') {
                Map theCps = new LinkedHashMap();
                for (int n = (theMask & OLD_CPS) != 0 ? r.i32() : 0; n > 0; n--) theCps.put(r.str(), Long.valueOf(r.i64()));
                for (int n = (theMask & NEW_CPS) != 0 ? r.i32() : 0; n > 0; n--) theCps.put(r.str(), "new");
                if (!theCps.isEmpty()) m.put(t[i], theCps);
            } else if ((theMask & theBit) != 0) {
                Object v;
                if (theType == 'S') v = r.str();
                else if (theType == 'L') v = Long.valueOf(r.i64());
                else if (theType == 'I') v = Integer.valueOf(r.i32());
                else if (theType == 'H') v = Short.valueOf((short) ((r.u8() << 8) | r.u8()));
                else if (theType == 'B') v = Integer.valueOf(r.u8());
                else if (theType == 'F') {
                    Map theFields = new LinkedHashMap();
                    for (int n = r.i32(); n > 0; n--) theFields.put(r.str(), r.str());
                    v = theFields;
                } else {
                    List theCats = new ArrayList();
                    for (int n = r.i32(); n > 0; n--) theCats.add(r.str());
                    v = theCats;
                }
                if (!t[i].equals("c1") && !t[i].equals("c2")) m.put(t[i], v);
            }
        }
        if (!isLog && (theMask & PAYLOAD) != 0) {
            m.put("payload", Arrays.copyOfRange(aRec, theOffset, theSize));
        } else if (aParts != null && !aParts.isEmpty()) {
            m.put("payload", ((Map) aParts.get(0)).get("content"));
            m.put("parts", aParts);
        }
        if (r.itsPos != (isLog || (theMask & PAYLOAD) == 0 ? aRec.length : theOffset)) {
            m.put("decodeError", "record ends at " + r.itsPos + " of " + aRec.length);
        }
        return m;
    }

    private void add(Map aRecord, String aVia) {
        aRecord.put("via", aVia);
        StringBuffer sb = new StringBuffer("agent: ").append(aVia).append(": ");
        for (Iterator i = aRecord.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            if (e.getKey().equals("via")) continue;
            Object v = e.getValue();
            if (e.getKey().equals("parts")) {
                List theList = new ArrayList();
                for (Iterator p = ((List) v).iterator(); p.hasNext();) {
                    Map thePart = new LinkedHashMap((Map) p.next());
                    byte[] theContent = (byte[]) thePart.remove("content");
                    theList.add(thePart + " " + (theContent == null ? 0 : theContent.length) + " bytes");
                }
                v = theList;
            }
            sb.append(e.getKey()).append('=').append(v instanceof byte[] ? ((byte[]) v).length + " bytes" : v).append(' ');
        }
        System.out.println(sb.toString().trim());
        synchronized (this) {
            itsRecords.add(aRecord);
            notifyAll();
        }
    }

    /** XMLUplink's POST: basic auth, well-formed XML, one record per event element. */
    private void xmlPost(HttpExchange x) throws IOException {
        String theAuth = x.getRequestHeaders().getFirst("Authorization");
        String theAccount = (itsUser == null ? "admin" : itsUser) + ":" + (itsUser == null ? "changeme" : itsPassword);
        byte[] theBody = x.getRequestBody().readAllBytes();
        int theCode = 200;
        if (!"POST".equals(x.getRequestMethod())) {
            theCode = 405;
        } else if (theAuth == null || !theAuth.startsWith("Basic ")
                || !theAccount.equals(new String(Base64.getDecoder().decode(theAuth.substring(6).trim()), StandardCharsets.UTF_8))) {
            theCode = 401;
            System.out.println("stand-in agent: XML post refused: wrong or missing basic auth");
        } else {
            try {
                DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                f.setNamespaceAware(true);
                Element theRoot = f.newDocumentBuilder().parse(new ByteArrayInputStream(theBody)).getDocumentElement();
                synchronized (this) {
                    itsXmlPosts++;
                }
                String theKey = text(theRoot, "k");
                for (Node n = theRoot.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n instanceof Element && Arrays.asList(new String[] { "sr", "sp", "cr", "cp", "le" }).contains(n.getNodeName())) {
                        add(xmlEvent((Element) n, theKey), "XML post");
                    }
                }
            } catch (Exception e) {
                theCode = 400;
                System.out.println("stand-in agent: XML post is not well-formed: " + e.getMessage());
            }
        }
        x.sendResponseHeaders(theCode, -1);
        x.close();
    }

    private static Map xmlEvent(Element e, String aKey) {
        Map m = new LinkedHashMap();
        String theName = e.getNodeName();
        m.put("key", aKey);
        m.put("kind", theName.equals("le") ? "log" : (theName.charAt(0) == 'c' ? "client " : "server ")
                + (theName.charAt(1) == 'r' ? "request" : "reply"));
        put(m, "flow", e.getAttribute("f"));
        put(m, "interaction", e.getAttribute("i"));
        put(m, "upstream", e.getAttribute("ui"));
        Map theFields = new LinkedHashMap();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) continue;
            Element c = (Element) n;
            if (c.getNodeName().equals("m")) theFields.put(c.getAttribute("n"), c.getTextContent());
            if (c.getNodeName().equals("s")) {
                put(m, "group", c.getAttribute("gn"));
                put(m, "service", c.getAttribute("sn"));
                put(m, "op", c.getAttribute("on"));
                put(m, "url", text(c, "u"));
                put(m, "providerFilter", text(c, "pf"));
            }
            if (c.getNodeName().equals("b")) m.put("payload", Base64.getMimeDecoder().decode(c.getTextContent()));
            if (c.getNodeName().equals("f")) m.put("failure", c.getTextContent());
            if (c.getNodeName().equals("ln")) m.put("logger", c.getTextContent());
            if (c.getNodeName().equals("lb")) m.put("message", c.getTextContent());
        }
        if (!theFields.isEmpty()) m.put("fields", theFields);
        return m;
    }

    private static void put(Map m, String aName, String aValue) {
        if (aValue != null && aValue.length() > 0) m.put(aName, aValue);
    }

    private static String text(Element e, String aChild) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(aChild)) return n.getTextContent();
        }
        return null;
    }

    /** RemoteAnalyzer's exchange: its magic, key and last update in; the stabilizer entries out. */
    private void communication(HttpExchange x) throws IOException {
        java.io.DataInputStream in = new java.io.DataInputStream(new ByteArrayInputStream(x.getRequestBody().readAllBytes()));
        long theLastUpdate = 0;
        String theKey = null;
        int theCode = 200;
        try {
            if (in.readInt() != MAGIC) throw new IOException("bad magic");
            for (int n = in.readInt(); n > 0; n--) {
                short theType = in.readShort();
                byte[] theData = new byte[in.readInt()];
                in.readFully(theData);
                java.io.DataInputStream d = new java.io.DataInputStream(new ByteArrayInputStream(theData));
                if (theType == 0) theKey = d.readUTF();
                else if (theType == 1) theLastUpdate = d.readLong();
            }
        } catch (IOException e) {
            theCode = 400;
            System.out.println("stand-in agent: bad analyzer request: " + e);
        }
        ByteArrayOutputStream theReply = new ByteArrayOutputStream();
        java.io.DataOutputStream o = new java.io.DataOutputStream(theReply);
        synchronized (this) {
            // Holds the poll a while when the client already has the latest values.
            long theEnd = System.currentTimeMillis() + 2000;
            while (theCode == 200 && theLastUpdate >= itsStabilizerStamp && !itIsStopped && System.currentTimeMillis() < theEnd) {
                try {
                    wait(200);
                } catch (InterruptedException e) {
                    break;
                }
            }
            boolean isNew = theLastUpdate < itsStabilizerStamp;
            o.writeInt(MAGIC);
            o.writeInt(isNew ? itsStabilizers.size() : 0);
            for (Iterator i = itsStabilizers.entrySet().iterator(); isNew && i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                ByteArrayOutputStream theEntry = new ByteArrayOutputStream();
                java.io.DataOutputStream d = new java.io.DataOutputStream(theEntry);
                d.writeLong(itsStabilizerStamp);
                d.writeUTF((String) e.getKey());
                d.writeByte(Boolean.TRUE.equals(e.getValue()) ? 1 : 0);
                o.writeShort(0);
                o.writeInt(theEntry.size());
                theEntry.writeTo(o);
            }
            if (isNew) System.out.println("stand-in agent: analyzer poll from key " + theKey + ": sent " + itsStabilizers);
        }
        x.sendResponseHeaders(theCode, theReply.size());
        x.getResponseBody().write(theReply.toByteArray());
        x.close();
    }

    private static void writeKeys(OutputStream out, List aKeys) {
        try {
            writeVarint(out, aKeys.size());
            for (Iterator i = aKeys.iterator(); i.hasNext();) {
                byte[] b = ((String) i.next()).getBytes(StandardCharsets.UTF_8);
                writeVarint(out, b.length + 1);
                out.write(b);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static void writeVarint(OutputStream out, int v) throws IOException {
        while (v >= 0x80) {
            out.write((v & 0x7F) | 0x80);
            v >>>= 7;
        }
        out.write(v);
    }

    private static void writeBytes(OutputStream out, byte[] b) throws IOException {
        writeVarint(out, b.length + 1);
        out.write(b);
        out.write(0);
    }

    private static int varint(InputStream in) throws IOException {
        int v = 0;
        for (int theShift = 0;; theShift += 7) {
            int b = in.read();
            if (b < 0) throw new EOFException();
            v |= (b & 0x7F) << theShift;
            if ((b & 0x80) == 0) return v;
        }
    }

    /** Length+1 (0 is null), the bytes, then further chunks up to a 0 size. */
    private static byte[] readBytes(InputStream in) throws IOException {
        int n = varint(in);
        if (n == 0) return null;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(readFully(in, n - 1));
        for (int c = n == 1 ? 0 : varint(in); c > 0; c = varint(in)) b.write(readFully(in, c));
        return b.toByteArray();
    }

    private static String readUTF(InputStream in) throws IOException {
        int n = varint(in);
        return n == 0 ? null : new String(readFully(in, n - 1), StandardCharsets.UTF_8);
    }

    private static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        for (int o = 0, r; o < n; o += r) {
            if ((r = in.read(b, o, n - o)) < 0) throw new EOFException();
        }
        return b;
    }

    private static Thread daemon(Runnable r, String aName) {
        Thread t = new Thread(r, aName);
        t.setDaemon(true);
        return t;
    }

    private static void pause(long aMillis) {
        try {
            Thread.sleep(aMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Reads a record's big-endian numbers and its strings (a char count, then 1 to 3 bytes a char). */
    private static final class Rd {
        private final byte[] itsBytes;
        private int itsPos;

        Rd(byte[] aBytes) {
            itsBytes = aBytes;
        }

        int u8() {
            return itsBytes[itsPos++] & 0xff;
        }

        int i32() {
            return (u8() << 24) | (u8() << 16) | (u8() << 8) | u8();
        }

        long i64() {
            return ((long) i32() << 32) | (i32() & 0xffffffffL);
        }

        String str() {
            int n = i32();
            StringBuffer sb = new StringBuffer(n);
            for (int i = 0; i < n; i++) {
                int b = u8();
                if (b < 0x80) sb.append((char) b);
                else if ((b & 0xE0) == 0xC0) sb.append((char) (((b & 0x1F) << 6) | (u8() & 0x3F)));
                else sb.append((char) (((b & 0x0F) << 12) | ((u8() & 0x3F) << 6) | (u8() & 0x3F)));
            }
            return sb.toString();
        }
    }

    /** Starts the stand-in agent until the process is stopped (Ctrl-C). */
    public static void main(String[] args) throws Exception {
        String theUser = null, thePassword = null;
        List theKeys = new ArrayList();
        for (int i = 2; i < args.length; i++) {
            if (args[i].equals("--user") && i + 1 < args.length) theUser = args[++i];
            else if (args[i].equals("--password") && i + 1 < args.length) thePassword = args[++i];
            else theKeys.add(args[i]);
        }
        if (args.length < 2 || (theUser == null) != (thePassword == null)) {
            System.err.println("Usage: StandInAgent PORT CONFIGFILE [--user NAME --password PWD] [KEY[=true|false] ...]");
            System.exit(2);
        }
        File theTarget = new File(System.getProperty("com.ixderio.lg.uplinkconfig.directory",
                System.getProperty("java.io.tmpdir")),
                System.getProperty("com.ixderio.lg.uplinkconfig.filename", "uplink.cfg"));
        final StandInAgent theAgent = new StandInAgent(Integer.parseInt(args[0]), new File(args[1]), theTarget,
                theUser, thePassword, (String[]) theKeys.toArray(new String[0])).start();
        Runtime.getRuntime().addShutdownHook(new Thread(theAgent::stop));
        Thread.currentThread().join();
    }
}
