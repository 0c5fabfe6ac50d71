/*
 * Converts interaction headers to and from DOM nodes in a fixed namespace. buildHeaders renders an
 * interaction's headers and checkpoints as a Manifest element created from the given document; it
 * is not attached, so the caller must attach it. readHeader does the reverse, feeding each child
 * of a Manifest element to a HeaderReader. readSoapHeadersMsgFields wraps a SOAP header node in a
 * private IXmlInfoSet that replays the node's subtree one event per process call.
 */
package com.ixderio.lg.interceptor.sdk.helpers;

import com.ixderio.lg.interceptor.sdk.ClientInteraction;
import com.ixderio.lg.interceptor.sdk.IXmlInfoSet;
import com.ixderio.lg.interceptor.sdk.IXmlInfoSetVisitor;
import com.ixderio.lg.interceptor.sdk.Interaction;
import com.ixderio.lg.interceptor.sdk.ServerInteraction;

import java.util.ArrayList;

import javax.xml.XMLConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class InterHelpDom extends InterHelpBase {

	public static Element buildHeaders(ClientInteraction ce, Document doc) {
		return buildHeaders(ce, doc, true);
	}
	/**
	 * Each header becomes a child element named after the header, with the value as text. Each
	 * checkpoint becomes a Checkpoint element with the duration as text and the name as an
	 * attribute. A null interaction or any thrown failure yields null; a failure is also printed.
	 */
	public static Element buildHeaders(ClientInteraction ce, final Document doc, boolean checkpoints) {
		try {
			if (ce == null) { return null; }
			final Element manifest = doc.createElementNS("http://lg.ixderio.com/2003", "Manifest");
			// Declares the namespace as the default, so the child elements need no prefix when
			// serialized.
			manifest.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, XMLConstants.XMLNS_ATTRIBUTE, "http://lg.ixderio.com/2003");
			InterHelpBase.writeHeaders(ce, new InterHelpBase.IHeaderWriter() {
				public void begin() throws Exception {}
				public void writeHeader(String name, String value) throws Exception {
					Element e = doc.createElementNS("http://lg.ixderio.com/2003", name);
					e.appendChild(doc.createTextNode(value));
					manifest.appendChild(e);
				}
				public void writeCheckpoint(String name, long duration) throws Exception {
					Element e = doc.createElementNS("http://lg.ixderio.com/2003", "Checkpoint");
					e.appendChild(doc.createTextNode(Long.toString(duration)));
					e.setAttribute("name", name);
					manifest.appendChild(e);
				}
				public void end() throws Exception {}
			}, checkpoints);
			return manifest;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static void readRootHeader(Interaction interaction, Node rootHeader) {
		if (rootHeader == null) { return; }
		NodeList children = rootHeader.getChildNodes();
		if (children == null) { return; }
		for (int i = 0; i < children.getLength(); i++) {
			Node topNode = children.item(i);
			// Only the first child accepted as a Manifest is read; any later children are ignored.
			if (readHeader(interaction, topNode)) { return; }
		}
	}
	public static boolean readHeader(Interaction interaction, Node topNode) {
		String lName = topNode.getLocalName();
		String ns = topNode.getNamespaceURI();
		// Returns false for anything other than a Manifest element in the namespace, so callers
		// can probe nodes. Past this point the interaction is cast to ServerInteraction for the
		// HeaderReader.
		if (("Manifest".equals(lName) && "http://lg.ixderio.com/2003".equals(ns)) == false) { return false; }
		if (topNode.getNodeType() != Node.ELEMENT_NODE) { return false; }
		NodeList children = topNode.getChildNodes();
		if (children == null) { return false; }
		HeaderReader reader = new HeaderReader((ServerInteraction) interaction);
		for (int i = 0; i < children.getLength(); i++) {
			Node n = children.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE && "http://lg.ixderio.com/2003".equals(n.getNamespaceURI())) {
				String childName = n.getLocalName();
				if ("Checkpoint".equals(childName)) {
					// Checkpoints are skipped for callback interactions. Children that are not
					// elements in the namespace are ignored.
					if (interaction.getIsCallback() == false) {
						reader.processCheckpoint(((Element) n).getAttributeNS(null, "name"), n.getTextContent());
					}
				} else {
					reader.processHeader(childName, n.getTextContent());
				}
			}
		}
		// complete runs once after all children, even when the Manifest has none.
		reader.complete();
		return true;
	}
	
	public static void readSoapHeadersMsgFields(Node soapHeader, ServerInteraction interaction) {
		if (soapHeader == null) { return; }
		interaction.setMsgFieldsFromSoapHeader(new XmlInfoSet(soapHeader));
		}

	/**
	 * Keeps a stack of frame pairs: the NodeList being walked and an Integer holding the next
	 * child index. Each process call emits one event: a pending attribute, a start, text, or an
	 * end when a frame runs out. For example, a header holding <a x='1'>t</a> gives, on successive
	 * calls: start a, attribute x, cdata t, end a, a silent pop of the root frame, and then false.
	 */
	private static class XmlInfoSet implements IXmlInfoSet {
		/**
		 * A single shared instance is safe because Integer is immutable; a frame advances by
		 * replacing its index entry.
		 */
		private static Integer INTEGER_ZERO = new Integer(0);
		
		ArrayList itsStack;
		Node itsLastElement;
		NamedNodeMap itsAttributes;
		int itsAttributesIndex;
		XmlInfoSet(Node rootNode) {
			itsStack = new ArrayList();
			NodeList children = rootNode.getChildNodes();
			itsStack.add(children);
			itsStack.add(INTEGER_ZERO);
		}
		public boolean process(IXmlInfoSetVisitor visitor) throws Exception {
			int index = itsStack.size();
			// Fewer than two entries means every frame, including the root's, has been popped.
			if (index < 2) { return false; } // no data to read
			if (itsAttributes != null && itsAttributesIndex < itsAttributes.getLength()) {
				Node n = itsAttributes.item(itsAttributesIndex++);
				String localName = n.getLocalName();
				String namespaceURI = n.getNamespaceURI();
				String value = n.getNodeValue();
				if (localName == null) {
					localName = n.getNodeName();
				}
				if (visitor.attribute(localName, namespaceURI, value) == false) {
					// A visitor that returns false skips the element's remaining attributes.
					itsAttributes = null;
					itsLastElement = null;
				}
				return true;
			}
			NodeList children = (NodeList) itsStack.get(index - 2);
			int childIndex = ((Integer) itsStack.get(index - 1)).intValue();
			if (childIndex >= children.getLength()) { // no more children
				itsStack.remove(index - 1);
				index = index - 1;
				itsStack.remove(index - 1);
				// The root frame has no matching startElement, so popping it emits no end event.
				if (--index > 0) { // not the last node
					visitor.endElement();
				}
				return true;
			}
			Node child = children.item(childIndex++);
			itsStack.set(index - 1, new Integer(childIndex));
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				String localName = child.getLocalName();
				String namespaceURI = child.getNamespaceURI();
				if (localName == null) {
					localName = child.getNodeName();
				}
				// When startElement returns false, the element's attributes and children are
				// skipped and no endElement follows for it.
				if (visitor.startElement(localName, namespaceURI)) {
					itsStack.add(child.getChildNodes());
					itsStack.add(INTEGER_ZERO);
					itsAttributes = child.getAttributes();
					itsAttributesIndex = 0;
					itsLastElement = child;
				}
			} else {
				// Every non-element child, text or otherwise, is reported as character data using
				// its node value.
				visitor.cdata(child.getNodeValue());
			}
			return true;
		}
	}
}
