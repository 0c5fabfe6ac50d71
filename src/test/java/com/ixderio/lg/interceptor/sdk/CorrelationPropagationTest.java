/*
 * Checks how interactions are tied to request keys and threads, and how they travel between
 * threads and processes. An interaction can be detached to an InteractionStub and attached
 * elsewhere, split to a SiteStub that starts a clone, or passed on as a client's FlowStub that a
 * callee joins. Every body runs through onOwnThread on a fresh thread, so no test inherits an
 * interaction left by another. Where two sides take part, the first thread returns a stub or its
 * bytes and the second rebuilds from them. Stub bytes are also altered directly to check that a
 * bad version or class id is refused.
 */
package com.ixderio.lg.interceptor.sdk;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.junit.Test;

import com.ixderio.lg.interceptor.internal.IAgentEventSource;

/**
 * Job 7: correlation on one thread, and propagation of an interaction to another thread or
 * process through its stubs. Each side runs on a thread of its own, as a request would.
 */
public class CorrelationPropagationTest
{
    @Test
    public void interactionBegunUnderAKeyIsFoundByTheKeyAndByTheThread() throws Exception
    {
        // A fresh thread makes both get() lookups below depend only on this body's own begin.
        onOwnThread(new Callable<Object>() {
            public Object call()
            {
                Object key = new Object();
                ServerInteraction si = ServerInteraction.begin(key);
                assertSame(si, ServerInteraction.get(key));
                assertSame(si, ServerInteraction.get());
                // A key that was never given to begin finds nothing.
                assertNull(ServerInteraction.get(new Object()));

                // A second begin for the same request joins the interaction instead of starting one.
                assertSame(si, ServerInteraction.begin(key));
                // The interaction was begun twice, so after this single end its stage is 0, yet
                // get() still returns it from the thread.
                si.end();
                assertEquals(0, si.getStage());
                assertSame(si, ServerInteraction.get());
                return null;
            }
        });
    }

    @Test
    public void detachedInteractionIsAttachedOnAnotherThreadWithItsKeys() throws Exception
    {
        final Object key = new Object();
        final Object alias = new Object();
        // A one-element array carries the interaction out of the anonymous class to the second
        // thread's assertions.
        final ServerInteraction[] origin = new ServerInteraction[1];
        final InteractionStub stub = (InteractionStub) onOwnThread(new Callable<Object>() {
            public Object call()
            {
                ServerInteraction si = ServerInteraction.begin(key);
                si.setOpName("checkout");
                // Adds a second key, so that detach and attach can be shown to handle more than
                // the key given to begin.
                si.storeLocalKey(alias);
                origin[0] = si;
                InteractionStub result = si.detach();
                // Detaching removes both keys from lookup on this side.
                assertNull(ServerInteraction.get(key));
                assertNull(ServerInteraction.get(alias));
                return result;
            }
        });

        onOwnThread(new Callable<Object>() {
            public Object call()
            {
                // Attaching builds a new object that keeps the same interaction ID and op name,
                // and registers it under the thread and both keys again.
                Interaction attached = Interaction.attach(stub);
                assertTrue(attached instanceof ServerInteraction);
                assertNotSame(origin[0], attached);
                assertEquals(origin[0].getInteractionID(), attached.getInteractionID());
                assertEquals("checkout", attached.getOpName());
                assertEquals(0, attached.getStage());
                assertSame(attached, ServerInteraction.get());
                assertSame(attached, ServerInteraction.get(alias));
                return null;
            }
        });
    }

    @Test
    public void interactionPutMoreThanOnceIsGoneFromTheThreadAfterEndOrDetach() throws Exception
    {
        final InteractionStub stub = (InteractionStub) onOwnThread(new Callable<Object>() {
            public Object call()
            {
                // Nesting: after the inner interaction ends, the outer one is current again.
                ServerInteraction outer = ServerInteraction.begin(new Object());
                // The extra key and requestAnalyzed put the outer interaction in a state that the
                // nested begin must not disturb.
                outer.storeLocalKey(new Object());
                outer.requestAnalyzed();
                ServerInteraction inner = ServerInteraction.begin();
                assertNotSame(outer, inner);
                inner.storeLocalKey(new Object());
                inner.end();
                // Because the inner begin had no key, it started a new interaction, and ending it
                // leaves the outer one current again.
                assertSame(outer, ServerInteraction.get());
                outer.end();
                assertNoLongerCurrent(outer);

                // A keyed begin that falls back to the thread's interaction stores its key on it.
                ServerInteraction si = ServerInteraction.begin();
                assertSame(si, ServerInteraction.begin(new Object()));
                // Two begins need two ends before the thread lets go of it, as in the first test.
                si.end();
                si.end();
                assertNoLongerCurrent(si);

                ServerInteraction detached = ServerInteraction.begin();
                detached.storeLocalKey(new Object());
                // Two extra keys in addition to the thread's hold; detach must drop all of them at
                // once.
                detached.storeLocalKey(new Object());
                InteractionStub result = detached.detach();
                assertNoLongerCurrent(detached);
                return result;
            }
        });

        onOwnThread(new Callable<Object>() {
            public Object call()
            {
                ServerInteraction attached = (ServerInteraction) Interaction.attach(stub);
                assertSame(attached, ServerInteraction.get());
                // An attached interaction was put on the thread once, so a single end clears it.
                attached.end();
                assertNoLongerCurrent(attached);
                return null;
            }
        });
    }

    /** No interaction is current on the thread, and a client created now starts a flow of its own. */
    private static void assertNoLongerCurrent(ServerInteraction si)
    {
        assertNull(ServerInteraction.get());
        ClientInteraction ci = ClientInteraction.create();
        // A client created while a server interaction is current takes that server's ID as its
        // chain ID, as the flow stub test shows. A null chain ID therefore confirms that nothing
        // is current.
        assertNull(ci.getChainID());
        assertFalse(si.getFlowID().equals(ci.getFlowID()));
        // Ended so the probe client does not stay on the thread.
        ci.end();
    }

    @Test
    public void siteStubSplitFromAnInteractionStartsACloneInTheSameFlowOnTheFarSide() throws Exception
    {
        // 3000 NUL chars replaced by x, giving a 3000-char value.
        final String bigValue = new String(new char[3000]).replace('\0', 'x');
        final ServerInteraction[] origin = new ServerInteraction[1];
        final byte[] bytes = (byte[]) onOwnThread(new Callable<Object>() {
            public Object call() throws Exception
            {
                ServerInteraction si = ServerInteraction.begin();
                si.setPeerAddr("127.0.0.1");
                si.setUrl("http://127.0.0.1:8080/shop/cart");
                si.setOpName("checkout");
                // Larger than the first chunk of the serialization buffer.
                si.setContextData("basket", bigValue);
                origin[0] = si;
                // Splitting leaves the original current here; only the stub crosses to the other
                // side.
                SiteStub stub = si.split();
                assertSame(si, ServerInteraction.get());
                return stub.serializeSiteStubAsBytes();
            }
        });

        onOwnThread(new Callable<Object>() {
            public Object call() throws Exception
            {
                // Beginning from a site stub makes the clone current on the new thread and gives
                // it the original's IDs, op name, URL and context data.
                ServerInteraction clone = ServerInteraction.begin((SiteStub) FlowStub.deserialize(bytes));
                assertSame(clone, ServerInteraction.get());
                assertTrue(clone.getIsClone());
                assertEquals(origin[0].getInteractionID(), clone.getInteractionID());
                assertEquals(origin[0].getFlowID(), clone.getFlowID());
                assertEquals("checkout", clone.getOpName());
                assertEquals("http://127.0.0.1:8080/shop/cart", clone.getUrl());
                // The full 3000-char value survives, so a value that spans the serialization
                // buffer's chunks is written and read whole.
                assertEquals(bigValue, clone.getContextData("basket"));
                return null;
            }
        });
    }

    @Test
    public void flowStubOfAClientCallJoinsTheServerOnTheFarSideToTheSameFlow() throws Exception
    {
        final ClientInteraction[] caller = new ClientInteraction[1];
        final byte[] bytes = (byte[]) onOwnThread(new Callable<Object>() {
            public Object call() throws Exception
            {
                ServerInteraction si = ServerInteraction.begin();
                si.setPeerAddr("127.0.0.1");
                si.setConversationID("conversation-7");
                ClientInteraction ci = ClientInteraction.create();
                assertEquals(si.getFlowID(), ci.getFlowID());
                // A client created under a current server shares its flow ID, and its chain ID is
                // that server's interaction ID.
                assertEquals(si.getInteractionID(), ci.getChainID());
                caller[0] = ci;
                return ci.serializeFlowStubAsBytes();
            }
        });

        onOwnThread(new Callable<Object>() {
            public Object call() throws Exception
            {
                FlowStub received = (FlowStub) FlowStub.deserialize(bytes);
                // The bytes rebuild exactly a FlowStub, not one of its subclasses.
                assertEquals(FlowStub.class, received.getClass());
                ServerInteraction callee = ServerInteraction.begin();
                // Joining takes the flow ID and conversation ID from the stub, but not the
                // caller's chain.
                callee.join(received);
                assertNotNull(callee.getFlowID());
                assertEquals(caller[0].getFlowID(), callee.getFlowID());
                assertEquals("conversation-7", callee.getConversationID());
                // The callee keeps a chain of its own.
                assertNull(callee.getChainID());
                return null;
            }
        });
    }

    @Test
    public void stubKeepsItsContextDataAfterAValueOfAnUnknownType() throws Exception
    {
        InteractionStub stub = new InteractionStub();
        stub.setContextData("a", new java.util.Date(0));
        stub.setContextData("b", "text");
        // The Date is of a type the stub cannot serialize.
        InteractionStub copy = (InteractionStub) FlowStub.deserialize(stub.serializeAsBytes());
        // The unsupported value is lost, while the entry written after it still reads back intact.
        assertNull(copy.getContextData("a"));
        assertEquals("text", copy.getContextData("b"));
    }

    @Test
    public void startServerWithNoOpIDGivesTheAgentAndItsCallsAPath() throws Exception
    {
        onOwnThread(new Callable<Object>() {
            public Object call()
            {
                ServerInteraction si = ServerInteraction.begin();
                si.setPeerAddr("127.0.0.1");
                si.setUrl("http://127.0.0.1/shop/orders");
                si.setStartsPath(true);
                // The agent's accessor computes it too.
                String pathID = ((IAgentEventSource) si)._getPathID();
                assertNotNull(pathID);
                // The agent's accessor and _getPathID(false) agree on the same path ID.
                assertEquals(pathID, si._getPathID(false));
                // A call made from it, with no op ID of its own, gets a path under it.
                ClientInteraction ci = ClientInteraction.create();
                ci.setUrl("http://127.0.0.1/stock");
                assertNotNull(ci._getPathID(false));
                ci.end();
                return null;
            }
        });
    }

    @Test
    public void stubWithAWrongVersionOrClassIdIsRefused() throws Exception
    {
        FlowStub stub = new FlowStub();
        stub.setFlowID("flow-1");
        byte[] bytes = stub.serializeAsBytes();

        byte[] wrongVersion = bytes.clone();
        // The version is the first byte, and 2 is not a version that deserialize accepts.
        wrongVersion[0] = 2;
        try {
            FlowStub.deserialize(wrongVersion);
            fail("version 2 accepted");
        } catch (IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().startsWith("Incorrect version"));
        }

        // The class id follows the version byte and the three 8-byte bit fields.
        byte[] wrongClass = bytes.clone();
        // 1 version byte plus three 8-byte bit fields puts the class id at offset 1 + 24 = 25,
        // where a FlowStub stores 1.
        assertEquals(1, wrongClass[25]);
        wrongClass[25] = 4;
        try {
            FlowStub.deserialize(wrongClass);
            fail("class id 4 accepted");
        } catch (IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().startsWith("Incorrect class ID"));
        }
    }

    /**
     * Runs the body on a new thread, so it starts with no interaction on the thread, and hands
     * back its result or its failure.
     */
    static Object onOwnThread(final Callable<Object> body) throws Exception
    {
        // One-element arrays let the anonymous Runnable hand its result and failure back to the
        // caller.
        final Object[] result = new Object[1];
        final Throwable[] failure = new Throwable[1];
        Thread thread = new Thread(new Runnable() {
            public void run()
            {
                try {
                    result[0] = body.call();
                } catch (Throwable t) {
                    failure[0] = t;
                }
            }
        });
        // A daemon thread that hangs cannot keep the VM alive after the tests finish.
        thread.setDaemon(true);
        thread.start();
        // join waits at most 30 s; when the thread has ended, join also makes its writes to the
        // arrays visible to this thread.
        thread.join(30000);
        if (thread.isAlive())
            fail("still running after 30 s");
        // Exceptions are rethrown unchanged; anything else caught is cast to Error, which covers
        // failed assertions.
        if (failure[0] instanceof Exception)
            throw (Exception) failure[0];
        if (failure[0] != null)
            throw (Error) failure[0];
        return result[0];
    }
}
