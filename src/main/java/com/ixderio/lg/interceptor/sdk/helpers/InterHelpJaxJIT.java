package com.ixderio.lg.interceptor.sdk.helpers;

import com.ixderio.lg.interceptor.internal.Settings;
import com.ixderio.lg.interceptor.sdk.ClientInteraction;
import com.ixderio.lg.interceptor.sdk.IXmlInfoSet;
import com.ixderio.lg.interceptor.sdk.IXmlInfoSetVisitor;
import com.ixderio.lg.interceptor.sdk.ServerInteraction;
import com.ixderio.sdk.Log;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Class that handles the reading and writing of LG headers by the various types of JAXRPC JIT insertion.
 */
public class InterHelpJaxJIT extends InterHelpBase {

	// AOP Aspect for this code
	public static final String JAXJIT_AOP = "com/ixderio/lg/interceptor/sdk/helpers/InterHelpJaxJIT.aal";
	
	
	// ---------------- Methods for The Server --------------------

	/**
	 *  Call from the JAXRPC handler to process the Manifest header. Detach/recycle the
	 * header node if it exists and treatAsSOAPRequest is set.
	 *
	 * @param sInt ServerInteraction instance to be populated
	 * @param oHeader SOAP Header node
	 */
	public static void readHeaders(ServerInteraction sInt, ISOAPHeader oHeader, boolean treatAsSOAPRequest) {
		// Children of the Manifest are matched only in the Manifest namespace unless useAnyNS is
		// passed.
		readHeaders(sInt, oHeader, treatAsSOAPRequest, false);
	}
	
	/**
	 * Reads the first Manifest header into sInt. useAnyNS relaxes the namespace test for the
	 * Manifest's children only; the Manifest element itself must always carry the Manifest
	 * namespace. A null header, a null iterator or no Manifest returns before any HeaderReader is
	 * made.
	 */
	public static void readHeaders(ServerInteraction sInt, ISOAPHeader oHeader, boolean treatAsSOAPRequest,
			boolean useAnyNS) {

		if (oHeader == null) {
			return;
		}
		// find the first Manifest child element.
		Iterator iChildren = oHeader.getChildElements();
		if (iChildren == null)
			return;
		ISOAPHeaderElement lgHdr = null;
		while (iChildren.hasNext()) {
			Object oChild = iChildren.next();
			if (oChild instanceof ISOAPHeaderElement) {
				ISOAPHeaderElement hdrE = (ISOAPHeaderElement) oChild;
				IName manifestName = hdrE.ixderio_getElementName();
				if (manifestName != null 
						&& "Manifest".equals(manifestName.getLocalName())
						&& "http://lg.ixderio.com/2003".equals(manifestName.getURI())) {
					lgHdr = hdrE;
					// Later Manifest elements are ignored; only this one is read and later
					// detached.
					break;
				}
			}
		}

		if (lgHdr == null)
			return;

		// Get the children
		Iterator iHdrChildren = lgHdr.getChildElements();
		if (iHdrChildren == null)
			return;

		try {	
			InterHelpBase.HeaderReader r = new InterHelpBase.HeaderReader(sInt);
			while (iHdrChildren.hasNext()) {
				Object oHdrChild = iHdrChildren.next();
				// Text and other non-element nodes between the fields are skipped.
				if (!(oHdrChild instanceof ISOAPElement))
					continue;
				ISOAPElement childE = (ISOAPElement) oHdrChild;
				IName childName = childE.ixderio_getElementName();
				String childNS = childName.getURI();
				String childLN = childName.getLocalName();

				if (useAnyNS || "http://lg.ixderio.com/2003".equals(childNS)) {
					if ("Checkpoint".equals(childLN)) {
						String val = childE.getValue();
						// A Checkpoint needs both a text value and an unqualified name attribute;
						// otherwise it is dropped silently.
						if (val == null) {
							continue;
						}
						Iterator iAtts = childE.getAllAttributes();
						if (iAtts == null)
							continue;
						while (iAtts.hasNext()) {
							IName attName = (IName) iAtts.next();
							if (attName == null)
								continue;
							String attLN = attName.getLocalName();
							String attNS = attName.getURI();
							// Must match the attribute writeCheckpoint creates: local name "name",
							// empty namespace.
							if ("name".equals(attLN) && "".equals(attNS)) {
								// found the attribute
								String attVal = childE.ixderio_getAttributeValue(attName);
								// process it
								r.processCheckpoint(attVal, val);
								// Only the first matching name attribute counts.
								break;
							} // end if name attribute
						} // end while scan atts
					} else { // a simple lg header
						r.processHeader(childLN, childE.getValue());
					}
				}
			}
			
			// Reached only when every child was read; an exception skips complete() but still runs
			// the detach below.
			r.complete();
		} finally {
			// Detach comes before recycle, and it runs even when reading threw, so a read Manifest
			// never stays in the message.
			if (treatAsSOAPRequest && lgHdr != null) {
				lgHdr.detachNode();
				lgHdr.recycleNode();
			}
		}
	}


	/**
	 * Helper for the JAXRPC Handler
	 * @param msgCxt The SOAP Message Context
	 * @param cInt ClientInteraction instance being recorded
	 */
	public static ISOAPHeader writeHeaders(
		ISOAPMessageContext msgCxt,
		ClientInteraction cInt) throws Exception {

		// Defaults to the unprefixed namespace and, through the message overloads, to
		// includeAllHeaders true.
		return writeHeaders(msgCxt, cInt, true);
	}


	/**
	 * Helper for the JAXRPC Handler
	 * @param msgCxt The SOAP Message Context
	 * @param cInt ClientInteraction instance being recorded
	 * @param defaultNS If true use the default NS, otherwise use our own.
	 */
	public static ISOAPHeader writeHeaders(
		ISOAPMessageContext msgCxt,
		ClientInteraction cInt,
		boolean defaultNS) throws Exception {

		return writeHeaders(msgCxt.ixderio_getMessage(), cInt, defaultNS);
	}

	public static ISOAPHeader writeHeaders(ISOAPMessageContext msgCxt, ClientInteraction cInt, boolean defaultNS,
		boolean includeAllHeaders) throws Exception {
		
		return writeHeaders(msgCxt.ixderio_getMessage(), cInt, defaultNS, includeAllHeaders);	
	}
	
	/**
	 * Helper for the SAAJ
	 * @param msg The SOAP Message
	 * @param cInt ClientInteraction instance being recorded
	 */
	public static ISOAPHeader writeHeaders(
		ISOAPMessage msg,
		ClientInteraction cInt) throws Exception {

		return writeHeaders(msg, cInt, true);
	}
	
	/**
	 * Helper for the SAAJ
	 * @param msg The SOAP Message
	 * @param cInt ClientInteraction instance being recorded
	 * @param defaultNS If true use the default NS, otherwise use our own.
	 */
	public static ISOAPHeader writeHeaders(
		ISOAPMessage msg,
		ClientInteraction cInt,
		boolean defaultNS) throws Exception {
			
		return writeHeaders(msg, cInt, defaultNS, true);
	}

	/**
	 * Helper for the SAAJ
	 * @param msg The SOAP Message
	 * @param cInt ClientInteraction instance being recorded
	 * @param defaultNS If true use the default NS, otherwise use our own.
	 * @param includeAllHeaders If true include all of the header elements 
	 */
	public static ISOAPHeader writeHeaders(
			ISOAPMessage msg,
			ClientInteraction cInt,
			boolean defaultNS,
			boolean includeAllHeaders) throws Exception {

		// Get the header from the envelope
		ISOAPEnvelope env = msg.ixderio_getSOAPPart().ixderio_getEnvelope();
		
		ISOAPHeader hdr = env.ixderio_getHeader();
		// Creates a header when the envelope has none; if that also gives null, null is returned
		// and the warning is logged only in debug mode.
		if (hdr == null) hdr = env.ixderio_addHeader();
		if (hdr == null) {
			if (Settings.isDebugOn())
				Log.WARNING.log(new Throwable("Could not create SOAP header."));
			return null;
		}
		
		// Add the manifest and our namespace
		final String prefix = defaultNS ? "" : "act";
		IName n = env.ixderio_createName("Manifest", prefix, "http://lg.ixderio.com/2003");
		
		final ISOAPElement e = hdr.ixderio_addHeaderElement(n);
		// Declared on the Manifest so its children, prefixed or not, resolve to the same
		// namespace.
		e.ixderio_addNamespaceDeclaration(prefix, "http://lg.ixderio.com/2003");

		// now add the fields of the interaction
		InterHelpBase.writeHeaders(
			cInt,
			new InterHelpBase.IHeaderWriter() {
				public void begin() throws Exception {
				}
				public void writeHeader(String name, String value)
					throws Exception {
					// make a new element constructed from the prefix and the name
					ISOAPElement child = addChildElement(e, name, prefix);
					child.ixderio_addTextNode(value);
				}
				public void writeCheckpoint(String name, long ms)
					throws Exception {
					ISOAPElement child = addChildElement(e, "Checkpoint", prefix);
					// Milliseconds as decimal text, e.g. 250 becomes "250"; readHeaders hands the
					// text back as a string.
					child.ixderio_addTextNode(Long.toString(ms));
					// No prefix and empty namespace, the only form readHeaders accepts for the
					// name attribute.
					IName attName = env.ixderio_createName("name", "", "");
					child.ixderio_addAttribute(attName, name);
				}
				public void end() throws Exception {
				}
			},
			includeAllHeaders);		
		return hdr;
	}


	public static void writeMimeHeaders(
		ISOAPMessageContext msgC,
		ClientInteraction cInt,
		boolean trusted) throws Exception {

		// Each writeMimeHeaders overload returns silently on a null input.
		if (msgC == null)
			return;
		ISOAPMessage msg = msgC.ixderio_getMessage();
		writeMimeHeaders(msg, cInt, trusted);
	}
	

	public static void writeMimeHeaders(ISOAPMessage msg, ClientInteraction cInt, boolean trusted) throws Exception {
		if (msg == null)
			return;
		IMimeHeaders hdrs = msg.ixderio_getMimeHeaders();		
		writeMimeHeaders(hdrs, cInt, trusted);
	}


	public static void writeMimeHeaders(
		IMimeHeaders hdrs,
		ClientInteraction cInt,
		boolean trusted) throws Exception {

		if (hdrs == null)
			return;
		// All fields go into one LG_Header MIME header; trusted picks DEFAULT, otherwise NEVER is
		// asserted.
		hdrs.ixderio_addHeader(
			"LG_Header",
			InterHelpBase.writeHeader(
				cInt,
				trusted
					? TrustAssertionType.DEFAULT
					: TrustAssertionType.NEVER));

	}

	/**
	 * Extract the manifest header from a JAXRPCContext
	 * @param msgCtxt The message context
	 * @param serverInt The ServerInteraction being populated from the message interceptor
	 */
	public static void extractHeaders(
		ISOAPMessageContext msgCtxt,
		ServerInteraction serverInt) throws Exception {
		// Extraction always detaches the Manifest from the message after reading it.
		extractHeaders(msgCtxt, serverInt, false);
	}

	/**
	 * Extract the manifest header from a JAXRPCContext
	 * @param msgCtxt The message context
	 * @param serverInt The ServerInteraction being populated from the message interceptor
	 */
	public static void extractHeaders(
		ISOAPMessageContext msgCtxt,
		ServerInteraction serverInt, boolean useAnyNS) throws Exception {

		ISOAPMessage msg  = msgCtxt.ixderio_getMessage();
		extractHeaders(msg, serverInt, useAnyNS);
		
	}
	
	/**
	 * Extract the manifest header from a SOAP message
	 * @param msg The SOAP Message 
	 * @param serverInt The ServerInteraction being populated from the message interceptor
	 */
	public static void extractHeaders(
			ISOAPMessage msg,
			ServerInteraction serverInt) throws Exception {
				extractHeaders(msg, serverInt, false);
	}
	

	/**
	 * Extract the manifest header from a SOAP message
	 * @param msg The SOAP Message
	 * @param serverInt The ServerInteraction being populated from the message interceptor
	 */
	public static void extractHeaders(
			ISOAPMessage msg,
			ServerInteraction serverInt, boolean useAnyNS) throws Exception {

			// Any missing link from message to envelope ends extraction without reading; a null
			// header is handled by readHeaders.
			if (msg == null)
				return;
			ISOAPPart part = msg.ixderio_getSOAPPart();
			if (part == null)
				return;
			ISOAPEnvelope env = part.ixderio_getEnvelope();
			if (env == null)
				return;
			ISOAPHeader hdr = env.ixderio_getHeader();
			readHeaders(serverInt, hdr, true, useAnyNS);
	}
	
	/**
		 * Extract the manifest header from a SOAP header.
		 * 
		 * @param soapHeader The soapHeader
		 * @param serverInt The ServerInteraction being populated from the message interceptor
		 */


	public static void extractHeaders(
		ISOAPHeader soapHeader,
		ServerInteraction serverInt) throws Exception {

		readHeaders(serverInt, soapHeader, true);
	}

	public static void extractHeaders(
			ISOAPHeader soapHeader,
			ServerInteraction serverInt, boolean useAnyNS) throws Exception {

			readHeaders(serverInt, soapHeader, true, useAnyNS);
	}

	/**
	 * 
	 * @param e The SOAP Header Element
	 * @param name the name of the header
	 * @param prefix The prefix used, or null of none
	 * @return the Child element
	 */
	public static ISOAPElement addChildElement(
		ISOAPElement e,
		String name,
		String prefix) {

		// Only a nonempty prefix is passed on; an empty one adds the child unprefixed.
		if (length(prefix) == 0) {
			return e.ixderio_addChildElement(name);
		} else {
			return e.ixderio_addChildElement(name, prefix);
		}
	}

 
	public static interface ISOAPHeader extends ISOAPElement{

		public ISOAPElement ixderio_addHeaderElement(IName n);
	}
	
	/**
	 * readHeaders calls detachNode before recycleNode.
	 */
	public static interface ISOAPHeaderElement extends ISOAPElement {
		void detachNode();
		void recycleNode();
	}

	public static interface ISOAPMessage {
		ISOAPPart ixderio_getSOAPPart();
		IMimeHeaders ixderio_getMimeHeaders();
		void ixderio_writeTo(OutputStream os);
	}


	public static interface ISOAPBody {
		boolean ixderio_hasFault();
		ISOAPFault ixderio_getFault();
	}

	public static interface ISOAPFault {
		String ixderio_getFaultString();
	}

	public static interface IMimeHeaders {
		void ixderio_addHeader(String name, String value);
	}

	public static interface ISOAPMessageContext {
		ISOAPMessage ixderio_getMessage();
	}

	public static interface IName {
		public String getLocalName();
		public String getURI();
	}


	/**
	 * Wraps a leaf element; its toString gives the element's value, which XmlInfoSet reports as
	 * cdata.
	 */
	private static class Text {
		private final ISOAPElement itsElement;
		Text(ISOAPElement element) { itsElement = element; }
		
		public String toString() {
			return itsElement.getValue();
		}

	}

	/**
	 * Pull-style walk over a SOAP header: each process call gives the visitor one event and
	 * returns true, and false only once the walk is finished. itsStack holds one child iterator
	 * per open element.
	 */
	private static class XmlInfoSet implements IXmlInfoSet {
	

	    XmlInfoSet(ISOAPHeader source) {
	        Iterator headers = source.getChildElements();
	        // Bottom frame: the header's direct children.
	        itsStack.add(headers);		
	    }
		
		public boolean process(IXmlInfoSetVisitor vis) throws Exception {
		    int stack_sz = itsStack.size();
			if (stack_sz == 0) return false;
			// Attributes of the element just started are reported one per call before its
			// children; a false answer from the visitor drops the rest.
			if (itsAttributes != null && itsAttributes.hasNext()) {
				IName attr =  (IName) itsAttributes.next();
				if (!vis.attribute(attr.getLocalName(), attr.getURI(), itsLastElement.ixderio_getAttributeValue(attr))) {
					itsAttributes = null;
					itsLastElement = null;
				}
				
				return true;
			}
			Iterator current_frame = (Iterator) itsStack.get(stack_sz-1);
			if (!current_frame.hasNext()) {
				itsStack.remove(stack_sz-1);
				// Closing an element; popping the bottom frame emits nothing, since the header
				// itself never had a startElement.
				if (itsStack.size() > 0) vis.endElement();
				return true;
			}
			Object curr = current_frame.next();
			if (curr instanceof ISOAPElement) {
				ISOAPElement curr_e = (ISOAPElement) curr;
				IName elementName = curr_e.ixderio_getElementName();
				// A false answer skips the element entirely: no frame, no attributes and no
				// endElement.
				if (vis.startElement(elementName.getLocalName(), elementName.getURI())) {
				    Iterator children = curr_e.getChildElements();					
					// A leaf element gets a one-item frame so its value comes out as cdata before
					// its endElement.
					if (children.hasNext()) itsStack.add(children);
					else itsStack.add(Collections.singleton(new Text(curr_e)).iterator());
					itsAttributes = curr_e.getAllAttributes();
					itsLastElement = curr_e;
				}
				return true;
			}
			// Text nodes are reported by value; anything else by its toString.
			if (curr instanceof INode) {
				vis.cdata(((INode) curr).getValue());
				return true;
			}
			
			String o_str = curr.toString();
			if (o_str != null) vis.cdata(o_str);
			
			return true;
		}
		
		ArrayList itsStack = new ArrayList();
		ISOAPElement itsLastElement;
		Iterator itsAttributes;
	}
	
	public interface ISOAPElement {

		IName ixderio_getElementName();

		Iterator getChildElements();
		
		String getValue();

		Iterator getAllAttributes();
		
		String ixderio_getAttributeValue(IName attr);

		void ixderio_addAttribute(IName attName, String value);

		void ixderio_addNamespaceDeclaration(String prefix, String namespace);

		ISOAPElement ixderio_addChildElement(String name);

		ISOAPElement ixderio_addChildElement(String name, String prefix);

		void ixderio_addTextNode(String text);
	}

	public static interface ISOAPEnvelope extends ISOAPElement{

		ISOAPHeader ixderio_getHeader();

		ISOAPHeader ixderio_addHeader();

		IName ixderio_createName(String localName);

		IName ixderio_createName(String localName, String prefix, String ns);

		ISOAPBody ixderio_getBody();
	}

	public static interface ISOAPPart {
		public ISOAPEnvelope ixderio_getEnvelope();
	}
	
	public static interface ISOAPFaultException  {
		public abstract String ixderio_getFaultString();
	}
	
	public static interface INode {
		public abstract String getValue();
	}
	
	/**
	 * @param header
	 * @param interaction
	 */
	public static void readSoapHeadersMsgFields(ISOAPHeader header, ServerInteraction interaction) {
		// A null header is a no-op; unlike extractHeaders, nothing is detached.
		if (header == null) return;
		interaction.setMsgFieldsFromSoapHeader(new XmlInfoSet(header));
	}
	

}
