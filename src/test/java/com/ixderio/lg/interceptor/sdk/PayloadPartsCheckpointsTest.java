/*
 * Tests that bytes passing through CaptureInputStream and CaptureOutputStream become request parts
 * of a server and a client interaction, are serialized into their stubs and read back unchanged.
 * It also tests that a server interaction's checkpoints reach the flow stub of a client call made
 * under it. Each interaction is begun inside a Callable run through
 * CorrelationPropagationTest.onOwnThread, which hands back the serialized bytes, and the
 * assertions then work only on what deserializes from them. A last test checks that equal
 * PartBytes meet in a HashSet.
 */
package com.ixderio.lg.interceptor.sdk;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Job 11: bytes captured from the streams of a call become payload parts of its interactions,
 * and checkpoints set on an interaction travel in its stub.
 */
public class PayloadPartsCheckpointsTest
{
    @Test
    public void bytesReadAndWrittenThroughCaptureStreamsArePayloadPartsOnce() throws Exception
    {
        final byte[] request = "<order><item sku='42'/></order>".getBytes("UTF-8");
        final byte[] forwarded = "POST /pay HTTP/1.0\r\n\r\namount=10".getBytes("US-ASCII");
        final byte[][] stubs = (byte[][]) CorrelationPropagationTest.onOwnThread(new Callable<Object>() {
            public Object call() throws Exception
            {
                ServerInteraction si = ServerInteraction.begin();
                si.setPeerAddr("127.0.0.1");

                // The server peeks at the start of the request, then reads it all.
                CaptureInputStream in = new CaptureInputStream(new ByteArrayInputStream(request));
                // Peeking at 7 of the 31 request bytes and then resetting makes the stream deliver
                // the first 7 bytes twice, yet the part must still hold each byte once.
                in.mark(64);
                assertEquals(7, in.read(new byte[7], 0, 7));
                in.reset();
                ByteArrayOutputStream read = new ByteArrayOutputStream();
                // After the reset, one byte comes through read(), then six reads of 5 take the
                // other 30; the loop stops when read returns -1.
                read.write(in.read());
                byte[] buffer = new byte[5];
                int count;
                while ((count = in.read(buffer)) > 0)
                    read.write(buffer, 0, count);
                assertArrayEquals(request, read.toByteArray());
                // The captured data becomes the part, not the copy in read, so the part's content
                // shows exactly what the capture kept.
                si.addRequestPart(new PartBytes(in.getCapturedData(), "text/xml", "UTF-8", "order"));
                byte[] serverStub = si.serializeAsBytes();

                // It then calls another service, writing the request in three pieces.
                ClientInteraction ci = ClientInteraction.create();
                ByteArrayOutputStream wire = new ByteArrayOutputStream();
                CaptureOutputStream out = new CaptureOutputStream(wire);
                // Each write overload gets a piece: 1 byte, then bytes 1 to 10, then the remaining
                // 20 of the 31, and the capture must join them in order.
                out.write(forwarded[0]);
                out.write(forwarded, 1, 10);
                out.write(Arrays.copyOfRange(forwarded, 11, forwarded.length));
                out.flush();
                assertArrayEquals(forwarded, wire.toByteArray());
                // This constructor takes no content ID, and the null encoding must read back as
                // null.
                ci.addRequestPart(new PartBytes(out.getCapturedData(), "application/x-www-form-urlencoded", null));
                return new byte[][] { serverStub, ci.serializeAsBytes() };
            }
        });

        // stubs[0] is the server stub and stubs[1] the client stub, in the order the callable
        // returned them.
        List parts = requestParts(stubs[0]);
        assertEquals(1, parts.size());
        Part part = (Part) parts.get(0);
        assertEquals("text/xml", part.getContentType());
        assertEquals("UTF-8", part.getContentEncoding());
        assertEquals("order", part.getContentID());
        assertArrayEquals(request, content(part));

        parts = requestParts(stubs[1]);
        assertEquals(1, parts.size());
        part = (Part) parts.get(0);
        assertEquals("application/x-www-form-urlencoded", part.getContentType());
        assertNull(part.getContentEncoding());
        assertArrayEquals(forwarded, content(part));
    }

    @Test
    public void checkpointsOfTheServerInteractionAreCarriedInTheStubOfItsCall() throws Exception
    {
        // A one-element array lets the anonymous Callable pass the server interaction's time out,
        // since the Callable can only read final locals.
        final long[] start = new long[1];
        final byte[] bytes = (byte[]) CorrelationPropagationTest.onOwnThread(new Callable<Object>() {
            public Object call() throws Exception
            {
                ServerInteraction si = ServerInteraction.begin();
                si.setPeerAddr("127.0.0.1");
                start[0] = si.getTime();
                // As received from an upstream call, and as named by the configuration.
                si.getCheckpoints(true).addIncomingCheckpoint("login", 42);
                si.getCheckpoints(true).setNewCheckpoints(new String[] { "basket", "pay" });
                // The client interaction is created while the server interaction is still begun,
                // and its flow stub is expected to carry that interaction's checkpoints.
                return ClientInteraction.create().serializeFlowStubAsBytes();
            }
        });

        Checkpoints received = ((FlowStub) FlowStub.deserialize(bytes)).getCheckpoints(false);
        assertNotNull(received);
        // One incoming checkpoint plus two new names make the count of 3.
        assertEquals(3, received.getTotalCheckpointsCount());
        Iterator incoming = received.getIncomingCheckpoints();
        Map.Entry login = (Map.Entry) incoming.next();
        assertEquals("login", login.getKey());
        assertEquals(Long.valueOf(42), login.getValue());
        assertFalse(incoming.hasNext());
        assertArrayEquals(new String[] { "basket", "pay" }, received.getNewCheckpoints());
        // The stub's server interaction timestamp must equal the getTime value read inside the
        // callable.
        assertEquals(start[0], received.getServerInteractionTimestamp());
    }

    @Test
    public void equalPartsAreFoundInAHashSet()
    {
        // Two PartBytes built from distinct but equal byte arrays must agree on equals and
        // hashCode for the lookup to succeed.
        HashSet parts = new HashSet();
        parts.add(new PartBytes("<order/>".getBytes(), "text/xml", "UTF-8", "order"));
        assertTrue(parts.contains(new PartBytes("<order/>".getBytes(), "text/xml", "UTF-8", "order")));
    }

    /**
     * Deserializes a stub as an InteractionStub and takes its request parts, failing the test if
     * it has none.
     */
    private static List requestParts(byte[] stub) throws Exception
    {
        InteractionStub received = (InteractionStub) FlowStub.deserialize(stub);
        List parts = received.takeOwnershipOfRequestParts();
        assertNotNull(parts);
        return parts;
    }

    private static byte[] content(Part part) throws Exception
    {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Collects the part's content whichever way writeContentTo hands it over: mutable bytes,
        // immutable bytes and the stream from getOutputStream all go into the same buffer, while
        // an XML info set fails the test.
        part.writeContentTo(new IPartContent() {
            public void giveMutableBytes(byte[] b) { bytes.write(b, 0, b.length); }
            public void giveMutableBytes(byte[] b, int off, int len) { bytes.write(b, off, len); }
            public void giveImmutableBytes(byte[] b) { bytes.write(b, 0, b.length); }
            public void giveImmutableBytes(byte[] b, int off, int len) { bytes.write(b, off, len); }
            public void giveXmlInfoSet(IXmlInfoSet infoSet, boolean mutable) { fail("not bytes"); }
            public OutputStream getOutputStream(boolean large, int size) { return bytes; }
        });
        return bytes.toByteArray();
    }
}
