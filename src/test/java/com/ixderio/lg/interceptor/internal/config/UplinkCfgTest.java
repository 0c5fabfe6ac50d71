/*
 * Exercises UplinkCfg: loading the sample config that ships beside it, rereading the config file
 * on disk, reporting function logic that refers past its message fields, and applying filters by
 * side and node name. A CapturingUplink built once from sample-uplink.cfg records what each
 * notification carries and is shared by every test. tearDown puts back the uplink that was
 * installed before and deletes the config file. Tests that need other settings build their own
 * UplinkCfg and load text straight into it, so the shared uplink's config is left as it was.
 */
package com.ixderio.lg.interceptor.internal.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixderio.il.ILCorePrimitive;
import com.ixderio.lg.interceptor.internal.ProviderFilter;
import com.ixderio.lg.interceptor.internal.Uplink;
import com.ixderio.lg.interceptor.sdk.CapturingUplink;
import com.ixderio.lg.interceptor.sdk.ClientInteraction;
import com.ixderio.lg.interceptor.sdk.Interaction;
import com.ixderio.lg.interceptor.sdk.ServerInteraction;
import com.ixderio.lg.interceptor.sdk.UplinkConfig;
import com.ixderio.lg.interceptor.sdk.helpers.InterHelpDom;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class UplinkCfgTest {

    /**
     * Set once in setUp; its fields hold only what the latest notification carried, so each
     * assertion reads the state left by the test that just ran.
     */
    private static CapturingUplink theUplink;
    private static Uplink thePreviousUplink;

    @BeforeClass
    public static void setUp() throws Exception {
        // Saved so that tearDown can reinstall whatever uplink was active before this class ran.
        thePreviousUplink = Interaction.getUplink();
        // The resource is looked up relative to UplinkCfg's package, so sample-uplink.cfg must sit
        // beside that class on the test classpath.
        Reader in = new InputStreamReader(UplinkCfg.class.getResourceAsStream("sample-uplink.cfg"), "UTF-8");
        StringBuffer text = new StringBuffer();
        // Reads one char at a time until read returns -1 at the end of the stream.
        for (int c; (c = in.read()) >= 0; )
            text.append((char) c);
        theUplink = CapturingUplink.install(text.toString());
    }

    @AfterClass
    public static void tearDown() {
        UplinkConfig.setUplink(thePreviousUplink);
        // The refresh test writes this file, so it is removed once all tests have run.
        UplinkCfg.getConfigFile().delete();
    }

    @Test
    public void filterAndConfigFunctionConfigureServerInteraction() throws Exception {
        // A SOAP envelope whose header carries an order element with id A-17 and whose body holds
        // a place element.
        String xml = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<s:Header><o:order xmlns:o=\"urn:example:orders\" id=\"A-17\"/></s:Header>"
                + "<s:Body><o:place xmlns:o=\"urn:example:orders\"/></s:Body></s:Envelope>";
        byte[] payload = xml.getBytes("UTF-8");

        ServerInteraction si = ServerInteraction.begin();
        // Plain names, never contacted: no host lookup either.
        si.setPeerAddr("192.0.2.10");
        si.setSelfAddr("shop-host");
        si.setPayload(payload);
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(payload));
        Node header = doc.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Header").item(0);
        // The header's values are put on the interaction before requestAnalyzed, and the
        // assertions below then expect orderId to be A-17 among the captured message fields.
        InterHelpDom.readSoapHeadersMsgFields(header, si);
        si.requestAnalyzed();

        // These values come from the sample config and are reported to the uplink by
        // requestAnalyzed, so they are checked before end.
        assertEquals("Shop", theUplink.groupName);
        assertEquals("Orders", theUplink.serviceName);
        assertEquals("placeOrder", theUplink.opName);
        assertEquals("PF-orders", theUplink.providerFilterID);
        assertArrayEquals(new String[] { "order-received" }, theUplink.checkpoints);
        assertTrue(theUplink.includesMsg);
        assertNotNull(theUplink.msgFields);
        assertEquals("A-17", theUplink.msgFields.get("orderId"));
        si.end();
    }

    @Test
    public void refreshRereadsChangedFileAndAliveFollowsTouches() throws Exception {
        File file = UplinkCfg.getConfigFile();
        long now = System.currentTimeMillis();
        // The first write is stamped 2 s in the past so that a later stamp 1 s in the past counts
        // as a newer file.
        write(file, "key=7\nhost=127.0.0.1\nport=1\n");
        file.setLastModified(now - 2000);
        UplinkCfg cfg = new UplinkCfg(UplinkCfg.SOCKET_UPLINK);
        assertEquals(7, cfg.getKey());
        assertTrue(cfg.getAlive());
        // The loopback host written to the file is expected to count as a local socket uplink.
        assertTrue(cfg.isLocalSocketUplink());

        write(file, "key=8\nhost=127.0.0.1\nport=1\n");
        file.setLastModified(now - 1000);
        // The stamp moved forward from now-2000 to now-1000, so refresh reports a change and
        // rereads the key as 8.
        assertTrue(cfg.refresh());
        assertEquals(8, cfg.getKey());

        // The stamp is set 1 s beyond AGENT_TOUCH_INTERVAL, so the agent no longer looks alive:
        // refresh returns false and the key stays at 8 because nothing is reread.
        file.setLastModified(now - UplinkCfg.AGENT_TOUCH_INTERVAL - 1000);
        assertFalse(cfg.refresh());
        assertFalse(cfg.getAlive());
        assertEquals(8, cfg.getKey());
    }

    @Test
    public void assignmentIndexOutOfRangeFails() throws Exception {
        UplinkCfg cfg = new UplinkCfg(UplinkCfg.SOCKET_UPLINK);
        // One message field is declared, while the config function's assignment refers to index 5.
        // Loading accepts this, and the mismatch only surfaces when the function runs.
        cfg.load(new StringReader("serverConfig=bad\n\n"
                + "1\nunknown|f|REQUEST|NONE|\n"
                + "1\nfunction_def\nbad\n+0\n+0\nset interaction config\n+2\n+5\n"
                + "0\n0\n"));
        try {
            cfg.getServerConfig(ServerInteraction.create());
            fail("index 5 is out of range");
        } catch (RuntimeException e) {
            // The message names the index used and the size of the list it was checked against,
            // here 5 against 1.
            assertEquals("List of message field assignments does not match filter logic"
                    + " (referencing index 5 out of 1).", e.getMessage());
        }
    }

    @Test
    public void filtersApplyOnlyWhereTheirSideFlagsAndNodeNamesMatch() throws Exception {
        // No provider filter names a node, so there is no filter cache.
        UplinkCfg cfg = new UplinkCfg(UplinkCfg.SOCKET_UPLINK);
        // PF-ORD matches by op name and PF-SUP by URL path, each with its own side flag. CF-TAGGED
        // names a node, NoSuchNode, and CF-ALL names none.
        cfg.load(new StringReader("\n0\n0\n"
                + "1\n2\n0\n"
                + "provider_filter\nPF-ORD\n1\n0\n0\neq\n+2\nget l4_name\n\"placeOrder\"\n"
                + "provider_filter\nPF-SUP\n2\n0\n0\neq\n+2\nget url_path\n\"/supplier/orders\"\n"
                + "1\n2\n0\n"
                + "consumer_filter\nCF-TAGGED\n1\n\"NoSuchNode\"\n0\nset l2_name\n\"Tagged\"\n"
                + "consumer_filter\nCF-ALL\n0\n0\nset l3_name\n\"Untagged\"\n"));

        ServerInteraction si = ServerInteraction.create();
        si.setSelfAddr("shop-host");
        si.setOpName("placeOrder");
        cfg.getServerConfig(si);
        assertEquals("PF-ORD", si.getProviderFilterID());
        // CF-TAGGED's node name does not match this host, so its group name is never applied. This
        // checks only that Tagged is absent, not what the group name holds.
        assertFalse("Tagged".equals(si.getGroupName()));
        // CF-ALL names no node, so it applies here.
        assertEquals("Untagged", si.getServiceName());

        ClientInteraction ci = ClientInteraction.create();
        ci.setOpName("placeOrder");
        ci.setUrl("http://supplier-host/supplier/orders");
        cfg.getClientConfig(ci);
        // The client interaction also has op name placeOrder, yet PF-SUP is the match, so PF-ORD's
        // side flag keeps it off the client side.
        assertEquals("PF-SUP", ci.getProviderFilterID());
    }

    @Test
    public void msgTypeIsNotEqualToNullOrAnotherType() {
        assertFalse(MsgType.REQUEST.equals(null));
        // A string that spells the same name is still not equal to the MsgType constant.
        assertFalse(MsgType.REQUEST.equals("REQUEST"));
    }

    @Test
    public void filtersWithNoNodeNamesCountTheirFixedArguments() {
        // With the node-name array null and a count of 0, the filter's argument count is its fixed
        // count of five.
        assertEquals(5, new ProviderFilter("PF", true, false, null, 0, ILCorePrimitive.True).numArguments());
    }

    /**
     * Overwrites the whole file with the text as UTF-8, and closes the stream even if the write
     * fails.
     */
    private static void write(File file, String text) throws Exception {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
