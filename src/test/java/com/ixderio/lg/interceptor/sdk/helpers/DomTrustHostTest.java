/*
 * Tests InterHelpDom and InterHelpTrust with trust assertion switched on through UplinkConfig. A
 * client interaction's Manifest is built into a DOM SOAP header, serialized to text, parsed again
 * and read into a server interaction whose signature is then checked. A fresh assertion passes,
 * while one with a replaced interaction ID, or one read after its interval has run out, sets the
 * trust violation failure and a security fault. UplinkConfig is static, so each test's settings
 * are saved first and put back afterwards.
 */
package com.ixderio.lg.interceptor.sdk.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixderio.lg.interceptor.sdk.ClientInteraction;
import com.ixderio.lg.interceptor.sdk.ServerInteraction;
import com.ixderio.lg.interceptor.sdk.UplinkConfig;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * The DOM helper carries a signed trust assertion in its Manifest; the receiving side reads it
 * back and checks it with the uplink's trust key.
 */
public class DomTrustHostTest {
	private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	/**
	 * These hold UplinkConfig's settings as found before each test, so restoreTrustSettings can
	 * put them back for other test classes.
	 */
	private String itsKeyHash;
	private boolean itAssertsTrust;
	private int itsInterval;
	private boolean itChecksCallerAddress;

	@Before
	public void assertTrustWithAKey() {
		itsKeyHash = UplinkConfig.trustKeyHash();
		itAssertsTrust = UplinkConfig.assertsTrust();
		itsInterval = UplinkConfig.trustInterval();
		itChecksCallerAddress = UplinkConfig.checksCallerAddress();
		UplinkConfig._setTrustKeyHash("5f2b8e0c4d1a");
		UplinkConfig._setAssertsTrust(true);
		UplinkConfig._setTrustInterval(60);
		// the default: CallerAddress goes out empty, and is read back as an empty field
		UplinkConfig._setChecksCallerAddress(false);
	}

	@After
	public void restoreTrustSettings() {
		UplinkConfig._setTrustKeyHash(itsKeyHash);
		UplinkConfig._setAssertsTrust(itAssertsTrust);
		UplinkConfig._setTrustInterval(itsInterval);
		UplinkConfig._setChecksCallerAddress(itChecksCallerAddress);
	}

	@Test
	public void freshAssertionInADomManifestIsTrusted() throws Exception {
		ClientInteraction ci = ClientInteraction.begin();
		String sent = headerWithManifest(ci);
		// The header text is complete before the client interaction ends, so the server side reads
		// only what was sent.
		ci.end();

		ServerInteraction si = ServerInteraction.begin();
		try {
			InterHelpDom.readRootHeader(si, parse(sent));
			assertTrue(si.getHasHeaders());
			assertEquals(ci.getInteractionID(), si.getUpstreamInteractionID());
			assertEquals(ci.getFlowID(), si.getFlowID());
			assertNotNull(si.getTrustSignature());
			// On a good signature, checkTrust returns true and leaves no failure and no security
			// fault.
			assertTrue(InterHelpTrust.checkTrust(si));
			assertNull(si.getFailure());
			assertFalse(si.getHasSecurityFault());
		} finally {
			si.end();
		}
	}

	@Test
	public void tamperedAssertionIsRefused() throws Exception {
		ClientInteraction ci = ClientInteraction.begin();
		// another caller's id put in place of the one that was signed
		String sent = headerWithManifest(ci).replace(ci.getInteractionID(), "0123456789abcdef0123456789abcdef");
		ci.end();

		assertRefused(sent);
	}

	@Test
	public void expiredAssertionIsRefused() throws Exception {
		// With an interval of 1 and a sleep of 1500 ms before reading, the assertion is expected
		// to have expired.
		UplinkConfig._setTrustInterval(1);
		ClientInteraction ci = ClientInteraction.begin();
		String sent = headerWithManifest(ci);
		ci.end();
		Thread.sleep(1500);

		assertRefused(sent);
	}

	/**
	 * The refused case still reads a signature; checkTrust then returns false, stores
	 * TRUST_VIOLATION_MSG as the failure and flags a security fault.
	 */
	private static void assertRefused(String sent) throws Exception {
		ServerInteraction si = ServerInteraction.begin();
		try {
			InterHelpDom.readRootHeader(si, parse(sent));
			assertNotNull(si.getTrustSignature());
			assertFalse(InterHelpTrust.checkTrust(si));
			assertEquals(InterHelpTrust.TRUST_VIOLATION_MSG, si.getFailure());
			assertTrue(si.getHasSecurityFault());
		} finally {
			si.end();
		}
	}

	/** A SOAP header holding the Manifest that InterHelpDom builds, as the text that is sent. */
	private static String headerWithManifest(ClientInteraction ci) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness keeps the SOAP-ENV prefix and the Manifest's namespace intact
		// through both building and parsing.
		factory.setNamespaceAware(true);
		Document doc = factory.newDocumentBuilder().newDocument();
		Element header = doc.createElementNS(SOAP_ENV, "SOAP-ENV:Header");
		doc.appendChild(header);
		Element manifest = InterHelpDom.buildHeaders(ci, doc);
		assertNotNull(manifest);
		header.appendChild(manifest);
		StringWriter out = new StringWriter();
		// A default Transformer copies the DOM to text unchanged, which is the text a receiver
		// would get.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		return out.toString();
	}

	private static Element parse(String text) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// The root element is the SOAP-ENV:Header itself, and that element is what readRootHeader
		// is given.
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(text))).getDocumentElement();
	}
}
