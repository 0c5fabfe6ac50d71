package com.ixderio.lg.interceptor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ixderio.examples.OrderExample;
import com.ixderio.lg.interceptor.sdk.Analyzer;
import com.ixderio.lg.interceptor.sdk.Interaction;
import com.ixderio.lg.interceptor.sdk.ServerInteraction;
import com.ixderio.lg.interceptor.sdk.StabilizerSwitch;
import com.ixderio.stubs.agent.StandInAgent;
import com.sun.management.UnixOperatingSystemMXBean;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Every uplink, end to end, against the stand-in agent (stubs/), which runs in this JVM on loopback.
 * The uplink is chosen once per JVM, so the SDK side runs in a child JVM each time: the example
 * (examples/), or this class's main for the stabilizer and login checks.
 */
public class UplinksEndToEndTest {
    /**
     * Each test appends a class name below the interceptor package, such as sdk.SocketUplink or
     * internal.XMLUplink.
     */
    private static final String UPLINK = "-Dcom.ixderio.lg.interceptor.sdk.Uplink=com.ixderio.lg.interceptor.";
    /**
     * The shop server record's payload must equal these UTF-8 bytes exactly.
     */
    private static final String ORDER = "<o:order xmlns:o=\"urn:example:orders\" id=\"42\"><o:item sku=\"A-7\" qty=\"2\"/></o:order>";

    /**
     * A fresh folder per test holds agent.cfg, the uplink.cfg path handed to the agent and any
     * bootstrap files; each child finds it through the uplinkconfig.directory property.
     */
    @Rule
    public TemporaryFolder itsDir = new TemporaryFolder();
    private StandInAgent itsAgent;
    /**
     * The port written into analyzerURL; the XMLUplink command tests post to it directly.
     */
    private int itsHttpPort;

    @After
    public void stopAgent() {
        // The null check covers a test that failed before the agent was created.
        if (itsAgent != null) itsAgent.stop();
    }

    /** The child side: "switch KEY..." prints each switch; "alive" prints whether the agent counts alive. */
    public static void main(String[] args) throws Exception {
        // In alive mode only the uplink's liveness is printed and no switches are read.
        if (args[0].equals("alive")) {
            System.out.println("alive=" + Interaction.getUplink().isAgentAlive());
            return;
        }
        // The analyzer's class name tells the tests which implementation the uplink property or
        // bootstrap chose.
        System.out.println("analyzer=" + Analyzer.singleton().getClass().getSimpleName());
        // The keys come with or shortly after the config: a bounded wait for the first, which is set.
        for (long theEnd = System.currentTimeMillis() + 5000; !StabilizerSwitch.getBooleanValue(args[1])
                && System.currentTimeMillis() < theEnd;) {
            // If the first key is never set, the loop gives up after 5 s and every key is printed
            // as it stands then.
            Thread.sleep(50);
        }
        // Starts at 1 to skip the mode word; each line reads KEY=true or KEY=false, which the
        // tests search for in the output.
        for (int i = 1; i < args.length; i++) {
            System.out.println(args[i] + "=" + StabilizerSwitch.getBooleanValue(args[i]));
        }
    }

    @Test(timeout = 60000)
    public void defaultUplinkDeliversServerClientAndLog() throws Exception {
        startAgent(null, null);
        run(OrderExample.class.getName(), props(bootstrapUrl()));
        // The shop request, its outgoing stock call, the stock server's request and the log line
        // are then picked from these records.
        List r = itsAgent.awaitRecords(7, 10000);
        Map theShop = find(r, "server request", "url", "http://127.0.0.1/shop/orders");
        Map theCall = find(r, "client request", "url", "http://127.0.0.1/stock/reserve");
        Map theStock = find(r, "server request", "url", "http://127.0.0.1/stock/reserve");
        Map theLog = find(r, "log", "logger", "shop.orders");
        // group, service and op together name the operation, seen from the provider side for the
        // shop and from the caller side for the stock call.
        assertEquals("Shop/Orders/placeOrder", theShop.get("group") + "/" + theShop.get("service") + "/" + theShop.get("op"));
        assertEquals("Stock/Inventory/reserve", theCall.get("group") + "/" + theCall.get("service") + "/" + theCall.get("op"));
        assertArrayEquals(ORDER.getBytes(StandardCharsets.UTF_8), (byte[]) theShop.get("payload"));
        // The shop request and its outgoing call share a flow, and the call's chain is the shop
        // interaction's id.
        assertEquals(theShop.get("flow"), theCall.get("flow"));
        assertEquals(theShop.get("interaction"), theCall.get("chain"));
        // The stock server's record joins the same flow, and its upstream is the id of the client
        // call that reached it.
        assertEquals(theShop.get("flow"), theStock.get("flow"));
        assertEquals(theCall.get("interaction"), theStock.get("upstream"));
        // The log line carries the id of the shop interaction.
        assertEquals(theShop.get("interaction"), theLog.get("interaction"));
        assertEquals("PF-orders", theShop.get("providerFilter"));
        // PF-orders is a provider-side filter: the client call does not match it.
        assertNotEquals("PF-orders", theCall.get("providerFilter"));
        // The accented name checks that the message text arrives unchanged.
        assertEquals("order 42 from Café Zoë: 2 x A-7 reserved", theLog.get("message"));
        // Replies are found by the interaction id of their request.
        find(r, "server reply", "interaction", theShop.get("interaction"));
        find(r, "client reply", "interaction", theCall.get("interaction"));
        assertClean(r);
    }

    @Test(timeout = 60000)
    public void socketUplinkDeliversAnInteraction() throws Exception {
        startAgent(null, null);
        // Only the uplink differs from the default test; assertShopDelivered checks the shop
        // request, its call and every record's cleanliness.
        run(OrderExample.class.getName(), props(UPLINK + "sdk.SocketUplink"));
        assertShopDelivered(itsAgent.awaitRecords(7, 10000));
    }

    @Test(timeout = 60000)
    public void asyncBinaryUplinkV1DeliversAnInteraction() throws Exception {
        startAgent(null, null);
        run(OrderExample.class.getName(), props(UPLINK + "internal.AsyncBinaryUplinkV1"));
        assertShopDelivered(itsAgent.awaitRecords(7, 10000));
    }

    /** The child side of the next test: records interactions from a hook while the SocketUplink shuts down. */
    public static class RecordAtShutdown {
        public static void main(String[] args) {
            // The uplink is requested before the hook is added, so the hook's interactions go
            // through the uplink already in use while shutdown is under way.
            Interaction.getUplink();
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    Thread.sleep(500); // The uplink's own hook has begun shutting it down by then.
                } catch (InterruptedException e) {
                    return;
                }
                // Six interactions, each with its own URL so the test can find every one of them.
                for (int i = 0; i < 6; i++) {
                    ServerInteraction s = ServerInteraction.begin();
                    s.setUrl("http://127.0.0.1/late/" + i);
                    s.end();
                }
            }));
        }
    }

    @Test(timeout = 60000)
    public void socketUplinkSendsEventsRecordedAtShutdownOnce() throws Exception {
        startAgent(null, null);
        // One small queue, so the events recorded while the uplink shuts down fill it.
        run(RecordAtShutdown.class.getName(), props(UPLINK + "sdk.SocketUplink", "-Dcom.ixderio.lg.interceptor.queues=1",
                "-Dcom.ixderio.lg.interceptor.buffer=1"));
        // The six late events must all arrive within 10 s.
        itsAgent.awaitRecords(6, 10000);
        // The extra pause gives any event sent twice time to arrive before the records are
        // counted.
        Thread.sleep(500);
        List r = itsAgent.records();
        // find matches the kind by prefix, so server covers any kind that begins with it.
        for (int i = 0; i < 6; i++) find(r, "server", "url", "http://127.0.0.1/late/" + i);
        // Exactly six records means each late event was sent once; the records' text is the
        // failure message.
        assertEquals(r.toString(), 6, r.size());
    }

    /** The child side of the next test: prints whether the agent counts alive, then the files opened in one second. */
    public static class CountOpenFiles {
        public static void main(String[] args) throws Exception {
            System.out.println("alive=" + Interaction.getUplink().isAgentAlive());
            // The cast works only on a Unix-like system; sockets count among the open file
            // descriptors.
            UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
            long theBefore = os.getOpenFileDescriptorCount();
            Thread.sleep(1000);
            // A rise in that second means descriptors were opened and not closed again.
            System.out.println("opened=" + (os.getOpenFileDescriptorCount() - theBefore));
        }
    }

    @Test(timeout = 60000)
    public void refusedLoginLeavesNoSocketOpen() throws Exception {
        startAgent("shop", "s3cret");
        // The default uplink tries the login again every 50 ms.
        String theOut = run(CountOpenFiles.class.getName(), props(bootstrapFile("wrong"), "-Dcom.ixderio.interceptor.sdk.asyncTestFreq=50"));
        // With the wrong password the agent must not count as alive.
        assertTrue(theOut, theOut.contains("alive=false"));
        // The regex takes the number after opened=; at one login every 50 ms there are about
        // twenty tries in that second, so a socket kept by each would push the rise near 20, far
        // above the limit of 3.
        assertTrue(theOut, Integer.parseInt(theOut.replaceAll("(?s).*opened=(-?\\d+).*", "$1")) < 3);
    }

    @Test(timeout = 60000)
    public void xmlUplinkPostsWellFormedXmlInUtf8() throws Exception {
        startAgent(null, null);
        // A platform charset other than UTF-8 must not change what is posted.
        run(OrderExample.class.getName(), props(UPLINK + "internal.XMLUplink", "-Dfile.encoding=ISO-8859-1"));
        List r = itsAgent.awaitRecords(7, 10000);
        // At least one post reaching the agent's HTTP endpoint shows that the XML uplink was used.
        assertTrue(itsAgent.xmlPosts() >= 1);
        assertShopDelivered(r);
        assertEquals("PF-orders", find(r, "server request", "url", "http://127.0.0.1/shop/orders").get("providerFilter"));
        assertEquals("order 42 from Café Zoë: 2 x A-7 reserved", find(r, "log", "logger", "shop.orders").get("message"));
    }

    @Test(timeout = 60000)
    public void xmlUplinkCommandPostsIterationsTimes() throws Exception {
        startAgent(null, null);
        // The file is read in UTF-8, as its declaration says, whatever the platform charset.
        String theOut = run("com.ixderio.lg.interceptor.internal.XMLUplink", props("-Dfile.encoding=ISO-8859-1"),
                "examples/order-events.xml", "http://127.0.0.1:" + itsHttpPort, "2", "100");
        // Two iterations must give two posts; the child's output is the failure message.
        assertEquals(theOut, 2, itsAgent.xmlPosts());
        List r = itsAgent.records();
        // The records from both posts total four, and the third carries interaction I-42.
        assertEquals(4, r.size());
        assertEquals("I-42", ((Map) r.get(2)).get("interaction"));
        // The customer's accents survive although the child's platform charset is ISO-8859-1.
        assertEquals("Café Zoë", ((Map) find(r, "server request", "interaction", "I-42").get("fields")).get("customer"));
    }

    @Test(timeout = 60000)
    public void xmlUplinkCommandKeepsTheFilesLineBreaks() throws Exception {
        startAgent(null, null);
        File f = itsDir.newFile("wrapped.xml");
        // Inserts a line break before the c attribute and another inside the customer name; the
        // name must arrive with its break kept.
        Files.write(f.toPath(), new String(Files.readAllBytes(new File("examples/order-events.xml").toPath()), StandardCharsets.UTF_8)
                .replace(" c=\"I-42\"", "\nc=\"I-42\"").replace("Café Zoë", "Café\nZoë").getBytes(StandardCharsets.UTF_8));
        run("com.ixderio.lg.interceptor.internal.XMLUplink", props(), f.getPath(), "http://127.0.0.1:" + itsHttpPort, "1", "100");
        assertEquals(1, itsAgent.xmlPosts());
        assertEquals("Café\nZoë", ((Map) find(itsAgent.records(), "server request", "interaction", "I-42").get("fields")).get("customer"));
    }

    @Test(timeout = 60000)
    public void xmlUplinkCommandFailsWhenTheAgentRefusesThePost() throws Exception {
        startAgent("shop", "s3cret");
        // The agent requires a login the command doesn't give, so the child fails and run's
        // exit-code assertion throws.
        AssertionError e = assertThrows(AssertionError.class, () -> run("com.ixderio.lg.interceptor.internal.XMLUplink", props(),
                "examples/order-events.xml", "http://127.0.0.1:" + itsHttpPort, "1", "100"));
        // The message shows the child exited with 255 rather than 0.
        assertTrue(e.getMessage(), e.getMessage().contains("expected:<0> but was:<255>"));
        // The refused post is not counted.
        assertEquals(0, itsAgent.xmlPosts());
    }

    @Test(timeout = 60000)
    public void remoteAnalyzerPollsOverOneConnection() throws Exception {
        startAgent(null, null);
        // A plain web server at the analyzer URL: each reply is read only up to its wrong magic.
        Set thePorts = Collections.synchronizedSet(new HashSet());
        HttpServer theWeb = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Reads the whole request body, then answers with an 11-byte text that isn't the analyzer
        // protocol.
        theWeb.createContext("/", x -> {
            x.getRequestBody().readAllBytes();
            thePorts.add(Integer.valueOf(x.getRemoteAddress().getPort()));
            x.sendResponseHeaders(200, 11);
            x.getResponseBody().write("ok, thanks\n".getBytes(StandardCharsets.UTF_8));
            x.close();
        });
        theWeb.start();
        try {
            File theCfg = new File(itsDir.getRoot(), "uplink.cfg");
            // Points analyzerURL in the test folder's uplink.cfg at this web server instead of the
            // agent.
            Files.write(theCfg.toPath(), new String(Files.readAllBytes(theCfg.toPath()), StandardCharsets.UTF_8).replaceFirst(
                    "(?m)^analyzerURL=.*$", "analyzerURL=http://127.0.0.1:" + theWeb.getAddress().getPort()).getBytes(StandardCharsets.UTF_8));
            // not.set is never set, so the child waits its full 5 s, giving the analyzer time to
            // poll more than once.
            run(getClass().getName(), props(UPLINK + "sdk.SocketUplink"), "switch", "not.set");
        } finally {
            theWeb.stop(0);
        }
        // More than one port would mean a new connection per poll.
        assertEquals(1, thePorts.size());
    }

    @Test(timeout = 60000)
    public void stabilizerKeyThroughDefaultUplink() throws Exception {
        // The agent is given the key cache.bypass, which it sends to the SDK as set.
        startAgent(null, null, "cache.bypass");
        String theOut = run(getClass().getName(), props(bootstrapUrl()), "switch", "cache.bypass", "not.set");
        // Through the tcp bootstrap URL the analyzer is AsyncBinaryUplink.
        assertTrue(theOut, theOut.contains("analyzer=AsyncBinaryUplink"));
        assertTrue(theOut, theOut.contains("cache.bypass=true"));
        // A key the agent never sent reads false.
        assertTrue(theOut, theOut.contains("not.set=false"));
    }

    @Test(timeout = 60000)
    public void stabilizerKeyThroughRemoteAnalyzer() throws Exception {
        // off.key is sent with the value false.
        startAgent(null, null, "cache.bypass", "off.key=false");
        String theOut = run(getClass().getName(), props(UPLINK + "sdk.SocketUplink"), "switch", "cache.bypass", "off.key");
        // Under SocketUplink the analyzer is RemoteAnalyzer instead.
        assertTrue(theOut, theOut.contains("analyzer=RemoteAnalyzer"));
        assertTrue(theOut, theOut.contains("cache.bypass=true"));
        // A key sent as false reads false, the same as an absent one.
        assertTrue(theOut, theOut.contains("off.key=false"));
    }

    @Test(timeout = 60000)
    public void wrongPasswordCountsTheAgentDown() throws Exception {
        startAgent("shop", "s3cret");
        // The same agent with user shop: the right password counts it alive and a wrong one counts
        // it down.
        assertTrue(run(getClass().getName(), props(bootstrapFile("s3cret")), "alive").contains("alive=true"));
        assertTrue(run(getClass().getName(), props(bootstrapFile("wrong")), "alive").contains("alive=false"));
    }

    private void startAgent(String aUser, String aPassword, String... aKeys) throws Exception {
        // freePort closes its socket before returning, so each port is only likely to still be
        // free when the agent binds it.
        int thePort = freePort();
        itsHttpPort = freePort();
        // (?m) makes ^ and $ match at each line, so only the port and analyzerURL lines are
        // replaced.
        String theCfg = new String(Files.readAllBytes(new File("examples/order-agent.cfg").toPath()), StandardCharsets.UTF_8)
                .replaceFirst("(?m)^port=.*$", "port=" + thePort)
                .replaceFirst("(?m)^analyzerURL=.*$", "analyzerURL=http://127.0.0.1:" + itsHttpPort);
        File theConfig = itsDir.newFile("agent.cfg");
        Files.write(theConfig.toPath(), theCfg.getBytes(StandardCharsets.UTF_8));
        itsAgent = new StandInAgent(thePort, theConfig, new File(itsDir.getRoot(), "uplink.cfg"), aUser, aPassword, aKeys).start();
    }

    private String bootstrapUrl() {
        // A tcp bootstrap URL to the agent's port, as used by the default-uplink tests.
        return "-Dcom.ixderio.bootstrap.url=tcp://127.0.0.1:" + itsAgent.port();
    }

    private String bootstrapFile(String aPassword) throws Exception {
        // One file per password, so the two runs in wrongPasswordCountsTheAgentDown don't
        // overwrite each other.
        File f = new File(itsDir.getRoot(), "bootstrap-" + aPassword + ".properties");
        Files.write(f.toPath(), ("addr=127.0.0.1\nport=" + itsAgent.port() + "\nusername=shop\npassword=" + aPassword + "\n")
                .getBytes(StandardCharsets.UTF_8));
        return "-Dcom.ixderio.bootstrap.file=" + f.getPath();
    }

    /** Runs aMain in a child JVM pointed at the agent's config file, with aProps; returns its output. */
    private String run(String aMain, String[] aProps, String... args) throws Exception {
        String theCp = System.getProperty("java.class.path");
        // Without test-classes on this JVM's class path, the build's target directories are used
        // instead.
        if (!theCp.contains("test-classes")) theCp = "target/classes" + File.pathSeparator + "target/test-classes";
        // Runs the same java as this JVM, exporting jdk.internal.perf to the child's unnamed
        // module.
        List theCmd = new ArrayList(Arrays.asList(new String[] {
            new File(System.getProperty("java.home"), "bin/java").getPath(), "--add-exports", "java.base/jdk.internal.perf=ALL-UNNAMED",
            "-cp", theCp, "-Dcom.ixderio.lg.uplinkconfig.directory=" + itsDir.getRoot() }));
        theCmd.addAll(Arrays.asList(aProps));
        theCmd.add(aMain);
        theCmd.addAll(Arrays.asList(args));
        // stderr is merged into stdout, so the returned text holds both.
        Process p = new ProcessBuilder(theCmd).redirectErrorStream(true).start();
        ByteArrayOutputStream theOut = new ByteArrayOutputStream();
        // A separate thread drains the output while waitFor blocks, since a full pipe could
        // otherwise stall the child.
        Thread thePump = new Thread(() -> {
            try (InputStream in = p.getInputStream()) {
                in.transferTo(theOut);
            } catch (Exception e) {
                // The child is gone.
            }
        });
        thePump.start();
        boolean isDone = p.waitFor(30, TimeUnit.SECONDS);
        // A child still running after 30 s is killed, and the assertion below then fails with its
        // output.
        if (!isDone) p.destroyForcibly().waitFor(5, TimeUnit.SECONDS);
        // The pump finishes once the child's output closes; the join is bounded at 5 s in case it
        // doesn't.
        thePump.join(5000);
        String s = theOut.toString(StandardCharsets.UTF_8);
        // Echoes the child's output into the test log.
        System.out.println(s);
        assertTrue("the child ran past 30 s:\n" + s, isDone);
        // exitValue is read only after the child has ended, and the output becomes the failure
        // message.
        assertEquals(s, 0, p.exitValue());
        return s;
    }

    /**
     * Lets call sites list a child's properties inline as an array.
     */
    private static String[] props(String... aProps) {
        return aProps;
    }

    private static void assertShopDelivered(List r) {
        Map theShop = find(r, "server", "url", "http://127.0.0.1/shop/orders");
        assertEquals("placeOrder", theShop.get("op"));
        assertNotNull(theShop.get("flow"));
        assertArrayEquals(ORDER.getBytes(StandardCharsets.UTF_8), (byte[]) theShop.get("payload"));
        Map theCall = find(r, "client", "url", "http://127.0.0.1/stock/reserve");
        assertEquals(theShop.get("flow"), theCall.get("flow"));
        assertClean(r);
    }

    private static void assertClean(List r) {
        for (Iterator i = r.iterator(); i.hasNext();) {
            Map m = (Map) i.next();
            assertEquals(m.toString(), null, m.get("decodeError"));
            // String.valueOf turns a missing key into the text null, which fails against 1.
            assertEquals(m.toString(), "1", String.valueOf(m.get("key")));
        }
    }

    private static Map find(List aRecords, String aKind, String aField, Object aValue) {
        for (Iterator i = aRecords.iterator(); i.hasNext();) {
            Map m = (Map) i.next();
            // The first record whose kind starts with aKind and whose field equals aValue is
            // returned.
            if (((String) m.get("kind")).startsWith(aKind) && aValue.equals(m.get(aField))) return m;
        }
        // Every record goes into the message, so a failure shows what did arrive.
        throw new AssertionError("no " + aKind + " with " + aField + "=" + aValue + " among " + aRecords);
    }

    private static int freePort() throws Exception {
        // Port 0 asks the system for any free port; the socket closes on return, so another
        // process could take the port before it is used.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
