/*
 * Tests the SOAP helpers on SAAJ messages. Headers written by InterHelpJax through a JAX-RPC
 * message context, or by InterHelpJaxJIT on a woven message, are read back by the other helper
 * after the message has been written to bytes and parsed again, as a receiver would. Header text
 * from InterHelpBase.buildMergedHeaders is spliced into an envelope and read by the JAX, JIT and
 * DOM readers, including flow fields and checkpoints that contain & and <. Each reading must give
 * the server interaction the client's interaction and flow IDs, and where the test checks it,
 * leave no Manifest in the header.
 */
package com.ixderio.lg.interceptor.sdk.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixderio.lg.interceptor.sdk.ClientInteraction;
import com.ixderio.lg.interceptor.sdk.ServerInteraction;
import com.ixderio.lg.interceptor.sdk.helpers.InterHelpJaxJIT.ISOAPMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;

import org.junit.Before;
import org.junit.Test;

/**
 * The SOAP helpers on SAAJ messages: the Manifest header that a client side writes reaches the
 * server side's interaction, which takes it out of the message.
 */
public class SoapHostTest {
	private MessageFactory itsFactory;

	@Before
	public void createFactory() throws Exception {
		itsFactory = MessageFactory.newInstance();
	}

	@Test
	public void jaxHeaderWrittenThroughAContextIsReadAndDetachedByTheJitHelper() throws Exception {
		SOAPMessage request = order();
		ClientInteraction ci = ClientInteraction.begin();
		// The header is written through a proxy context whose only answered call is getMessage, so
		// it goes into request itself.
		InterHelpJax.writeHeaders(context(request), ci);
		ci.end();

		// Serializing and parsing again makes the server side read a fresh message, not the object
		// the client side wrote into.
		SOAPMessage received = overTheWire(request);
		ServerInteraction si = ServerInteraction.begin();
		try {
			InterHelpJaxJIT.extractHeaders((ISOAPMessage) Woven.weave(received), si);
			assertHolds(ci, si);
			// Reading also detaches the Manifest, so it no longer appears among the header's
			// children.
			assertFalse(hasManifest(received.getSOAPHeader()));
		} finally {
			si.end();
		}
	}

	@Test
	public void jitHeaderWrittenToAMessageIsReadAndDetachedThroughAJaxContext() throws Exception {
		SOAPMessage request = order();
		ClientInteraction ci = ClientInteraction.begin();
		InterHelpJaxJIT.writeHeaders((ISOAPMessage) Woven.weave(request), ci);
		ci.end();

		SOAPMessage received = overTheWire(request);
		ServerInteraction si = ServerInteraction.begin();
		try {
			InterHelpJax.extractHeaders(context(received), si);
			assertHolds(ci, si);
			assertFalse(hasManifest(received.getSOAPHeader()));
		} finally {
			si.end();
		}
	}

	@Test
	public void manifestWithWhitespaceBetweenItsFieldsIsRead() throws Exception {
		ClientInteraction ci = ClientInteraction.begin();
		// the header text that string-built SOAP clients merge in, one field a line
		String header = InterHelpBase.buildMergedHeaders(ci, null);
		ci.end();
		// The merged header text goes between the Envelope's start tag and the Body.
		String envelope = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ header + "<SOAP-ENV:Body><order xmlns=\"urn:shop\">7</order></SOAP-ENV:Body></SOAP-ENV:Envelope>";

		SOAPMessage forJax = parse(envelope);
		ServerInteraction si = ServerInteraction.begin();
		try {
			InterHelpJax.extractHeaders(forJax, si);
			assertHolds(ci, si);
			assertFalse(hasManifest(forJax.getSOAPHeader()));
		} finally {
			si.end();
		}

		// A second parse is needed because reading forJax detached its Manifest.
		SOAPMessage forJit = parse(envelope);
		si = ServerInteraction.begin();
		try {
			InterHelpJaxJIT.extractHeaders((ISOAPMessage) Woven.weave(forJit), si);
			assertHolds(ci, si);
			assertFalse(hasManifest(forJit.getSOAPHeader()));
		} finally {
			si.end();
		}
	}

	@Test
	public void flowFieldAndCheckpointWithAmpersandAndLessThanReadBackAsWritten() throws Exception {
		ClientInteraction ci = ClientInteraction.begin();
		Map fields = new HashMap();
		fields.put("customer", "Smith & Sons <UK>");
		ci.setFlowFieldsToPropagate(fields);
		ci.getCheckpoints(true).addIncomingCheckpoint("pick & pack <1>", 1500);
		String header = InterHelpBase.buildMergedHeaders(ci, null);
		ci.end();
		String envelope = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ header + "<SOAP-ENV:Body><order xmlns=\"urn:shop\">7</order></SOAP-ENV:Body></SOAP-ENV:Envelope>";

		// Reader 0 gives the message to InterHelpJax directly, reader 1 gives the woven message to
		// InterHelpJaxJIT, and reader 2 gives the SAAJ header to InterHelpDom as a DOM element;
		// each reader gets a fresh parse.
		for (int reader = 0; reader < 3; reader++) {
			SOAPMessage received = parse(envelope);
			ServerInteraction si = ServerInteraction.begin();
			try {
				if (reader == 0)
					InterHelpJax.extractHeaders(received, si);
				else if (reader == 1)
					InterHelpJaxJIT.extractHeaders((ISOAPMessage) Woven.weave(received), si);
				else
					InterHelpDom.readRootHeader(si, received.getSOAPHeader());
				assertHolds(ci, si);
				// The escaped & and < must come back as the characters that were written.
				assertEquals("Smith & Sons <UK>", si.getFlowFieldsToPropagate().get("customer"));
				// Only the first incoming checkpoint is read, and it must be the one the client
				// added.
				Map.Entry checkpoint = (Map.Entry) si.getCheckpoints(false).getIncomingCheckpoints().next();
				assertEquals("pick & pack <1>", checkpoint.getKey());
				assertEquals(Long.valueOf(1500), checkpoint.getValue());
			} finally {
				si.end();
			}
		}
	}

	@Test
	public void requestWithoutManifestStartsANewFlow() throws Exception {
		SOAPMessage received = overTheWire(order());
		ServerInteraction si = ServerInteraction.begin();
		try {
			InterHelpJax.extractHeaders(context(received), si);
			// Without a Manifest, the server interaction has no headers and no upstream ID but
			// still gets a flow ID.
			assertFalse(si.getHasHeaders());
			assertNull(si.getUpstreamInteractionID());
			assertNotNull(si.getFlowID());
		} finally {
			si.end();
		}
	}

	private static void assertHolds(ClientInteraction ci, ServerInteraction si) {
		assertTrue(si.getHasHeaders());
		assertEquals(ci.getInteractionID(), si.getUpstreamInteractionID());
		assertEquals(ci.getFlowID(), si.getFlowID());
	}

	private SOAPMessage order() throws Exception {
		SOAPMessage message = itsFactory.createMessage();
		message.getSOAPBody().addChildElement("order", "s", "urn:shop").addTextNode("7");
		return message;
	}

	private SOAPMessage overTheWire(SOAPMessage message) throws Exception {
		// saveChanges brings the MIME headers in line with the content before both are handed to
		// the new message.
		message.saveChanges();
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		message.writeTo(wire);
		return itsFactory.createMessage(message.getMimeHeaders(), new ByteArrayInputStream(wire.toByteArray()));
	}

	private SOAPMessage parse(String envelope) throws Exception {
		MimeHeaders headers = new MimeHeaders();
		headers.addHeader("Content-Type", "text/xml; charset=UTF-8");
		return itsFactory.createMessage(headers, new ByteArrayInputStream(envelope.getBytes("UTF-8")));
	}

	private static boolean hasManifest(SOAPHeader header) {
		// Text nodes among the children are skipped; only a SOAPElement named Manifest in
		// InterHelpBase.kNamespace counts.
		for (Iterator i = header.getChildElements(); i.hasNext();) {
			Object child = i.next();
			if (child instanceof SOAPElement
					&& "Manifest".equals(((SOAPElement) child).getElementName().getLocalName())
					&& InterHelpBase.kNamespace.equals(((SOAPElement) child).getElementName().getURI()))
				return true;
		}
		return false;
	}

	/** A JAX-RPC handler's message context: all a handler asks of it here is its message. */
	private static SOAPMessageContext context(final SOAPMessage message) {
		return (SOAPMessageContext) Proxy.newProxyInstance(SoapHostTest.class.getClassLoader(),
				new Class[] { SOAPMessageContext.class }, new InvocationHandler() {
					// getMessage returns the wrapped message and Object's methods go by identity;
					// any other call throws, so a helper that asks more of the context fails the
					// test.
					public Object invoke(Object proxy, Method method, Object[] args) {
						if ("getMessage".equals(method.getName()))
							return message;
						if ("hashCode".equals(method.getName()))
							return Integer.valueOf(System.identityHashCode(proxy));
						if ("equals".equals(method.getName()))
							return Boolean.valueOf(proxy == args[0]);
						if ("toString".equals(method.getName()))
							return "SOAPMessageContext";
						throw new UnsupportedOperationException(method.getName());
					}
				});
	}
}
