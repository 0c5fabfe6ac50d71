/*
 * Matches a stream of element, attribute and text callbacks against the compiled path tree and
 * gathers values by key. XName holds a qualified name as one namespace:local string, XNode and its
 * subclasses form the tree, and XStore indexes children or attributes by that string. During a
 * walk, itsCurrent follows the matching tree node, and itsVirtualDepth counts unmatched elements
 * nested inside text being collected. itsTexts holds one open buffer per text() key, and
 * itsCollectedValues receives the finished values.
 */
package com.ixderio.lg.interceptor.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class XmlInfoSetVisitor implements IXmlInfoSetVisitor
{
	static final class XName
	{
		private String itsLocalName;
		private String itsNamespace;
		private final String itsName;
	
		private XName(String name)
		{
			itsName = name;
			// Splitting at the last colon lets a URI that contains colons still parse: "urn:a:Id"
			// gives namespace "urn:a" and local name "Id"; a colon at index 0 leaves the whole
			// string as the local name.
			int colon = itsName.lastIndexOf(":");
			if (colon > 0)
			{
				itsLocalName = itsName.substring(colon + 1);
				itsNamespace = itsName.substring(0, colon);
			}
			else
			{
				itsLocalName = itsName;
				itsNamespace = "";
			}
		}
	
		public static XName create(String name) throws IllegalArgumentException
		{
			if (name == null) throw new IllegalArgumentException("null");
			return new XName(name);
		}

		public static XName create(String localName, String namespace) throws IllegalArgumentException
		{
			if (localName == null) throw new IllegalArgumentException("null");
			// A null or empty namespace yields an unqualified name, the same form compile produces
			// for steps without a prefix.
			if (namespace  == null || namespace.length() == 0) return new XName(localName);
			StringBuffer buffer = new StringBuffer(namespace);
			synchronized (buffer)
			{
				buffer.append(":");
				buffer.append(localName);
			}
			return new XName(buffer.toString());
		}
		
		public String getLocalName()
		{
			return itsLocalName;
		}

		public String getNamespace()
		{
			return itsNamespace;
		}

		public String toString()
		{
			return itsName;
		}
		
		/**
		 * Both overloads compare the full joined string; they do not override Object.equals, so
		 * XStore keys its map on toString instead.
		 */
		public boolean equals(XName that)
		{
			return itsName.equals(that.toString());
		}

		public boolean equals(String that)
		{
			return itsName.equals(that);
		}
	}

	static class XNode
	{
		private final XName itsName;
		/**
		 * Stays null until a key ends at this node; on an element only text() keys land here,
		 * since attribute keys are held by the XAttribute.
		 */
		private ArrayList itsXPathNames;
		private XElement itsParent;
		
		protected XNode(XName name)
		{
			itsName = name;
		}

		public XName getName()
		{
			return itsName;
		}
		
		public ArrayList getXPathNames()
		{
			return itsXPathNames;
		}

		public void addXPathName(String name)
		{
			if (itsXPathNames == null) itsXPathNames = new ArrayList();
			itsXPathNames.add(name);
		}

		public XElement getParent()
		{
			return itsParent;
		}

		protected void setParent(XElement parent)
		{
			itsParent = parent;
		}
	}
	
	static final class XAttribute extends XNode
	{
		public XAttribute(XName name)
		{
			super(name);
		}
	}
	
	static final class XElement extends XNode
	{
		private XStore itsAttributes;
		private XStore itsChildren;
		
		/**
		 * Set when some path ends in text() at this element, so startElement opens buffers for its
		 * keys.
		 */
		private boolean itRefersToInnerText;
	
		public XElement(XName name)
		{
			super(name);
		}

		public void setRefersToInnerText(boolean value)
		{
			itRefersToInnerText = value;
		}
		
		public boolean getRefersToInnerText()
		{
			return itRefersToInnerText;
		}

		public void addChild(XElement child)
		{
			if (itsChildren == null) itsChildren = new XStore();
			itsChildren.add(child);
			child.setParent(this);
		}
		
		public void addAttribute(XAttribute attribute)
		{
			if (itsAttributes == null) itsAttributes = new XStore();
			itsAttributes.add(attribute);
			attribute.setParent(this);
		}
		
		public XElement lookupChild(XName name)
		{
			if (itsChildren != null) return (XElement)itsChildren.lookup(name);
			return null;
		}
	
		public XAttribute lookupAttribute(XName name)
		{
			if (itsAttributes != null) return (XAttribute)itsAttributes.lookup(name);
			return null;
		}
		
		public boolean hasAttributes()
		{
			return itsAttributes != null;
		}
		
		public boolean hasChildren()
		{
			return itsChildren != null;
		}
	}
	
	private static class XStore
	{
		/**
		 * Up to this many nodes live in the array and are found by a linear scan; adding the 13th
		 * moves all of them into a HashMap keyed by the full name and drops the array.
		 */
		private static final int NODES_HIGH_WM = 12;
		
		private XNode[] itsNodes = new XNode[NODES_HIGH_WM];
		private int itsNextIndex;
		
		private HashMap itsManyNodes;
		
		public XStore()
		{				
		}
	
		public void add(XNode node)
		{
			if (itsNodes != null && itsNextIndex < NODES_HIGH_WM)
			{
				itsNodes[itsNextIndex++] = node; 
				return;
			}
			
			if (itsManyNodes == null)
			{
				itsManyNodes = new HashMap(NODES_HIGH_WM + 3); //typically there shouldn't be too many of these
				for (int i = 0; i < NODES_HIGH_WM; i++)
					itsManyNodes.put(itsNodes[i].getName().toString(), itsNodes[i]);
				itsNodes = null;
			}
			
			itsManyNodes.put(node.getName().toString(), node);
		}

		public XNode lookup(XName name)
		{
			if (name == null) return null;
			// A null array means the map has taken over.
			if (itsNodes == null) return (XNode)itsManyNodes.get(name.toString());
			
			for (int i = 0; i < itsNextIndex; i++) 
				if (itsNodes[i].getName().equals(name)) return itsNodes[i];
			
			return null;
		}
	}
	
	private XElement itsCurrent;
	private final HashMap itsCollectedValues;
	private final HashMap itsTexts;
	private int itsVirtualDepth;
	
	public XmlInfoSetVisitor(XElement root)
	{
		itsCurrent = root;
		itsCollectedValues = new HashMap();
		itsTexts = new HashMap();
	}
	
	public Map getValues()
	{
		return itsCollectedValues;
	}
	
	public boolean startElement(String localName, String namespaceURI)
	{
		XName name = XName.create(localName, namespaceURI);

		// Inside an unmatched element no tree child can match, so the lookup is skipped.
		XElement child = (itsVirtualDepth > 0) ? null : itsCurrent.lookupChild(name);
		if (child == null)
		{
			// An unknown element outside any collected text returns false; nothing is pushed, so
			// itsCurrent stays where it is.
			if (itsTexts.isEmpty()) return false;
			
			++itsVirtualDepth; //inside collected text - track the unknown tag's depth without leaving the current node
			return true;
		}
		itsCurrent = child;
		
		if (itsCurrent.getRefersToInnerText())
		{
			ArrayList names = itsCurrent.getXPathNames();
			for (int i = 0, count = names.size(); i <count; i++)
			{
				String xpath = (String)names.get(i);
				
				// A new buffer replaces any earlier one for the key, so a repeated element
				// restarts its text and its later end overwrites the stored value.
				itsTexts.put(xpath, new StringBuffer());
			}
		}
				
		return true;
	}
	
	public boolean attribute(String localName, String namespaceURI, String value)
	{
		// Unmatched elements and elements with no compiled attributes return false, while a known
		// element with an uncompiled attribute returns true.
		if (itsVirtualDepth > 0 || !itsCurrent.hasAttributes()) return false;
		
		XName name = XName.create(localName, namespaceURI);
		XAttribute attribute = itsCurrent.lookupAttribute(name);
		if (attribute == null) return true;
		
		ArrayList names = attribute.getXPathNames();
		for (int i = 0, count = names.size(); i < count; i++)
		{
			String xpath = (String)names.get(i);
			// Several keys may name the same attribute, and each one receives the value.
			itsCollectedValues.put(xpath, value);
		}

		return true;
	}
	
	public void cdata(String text)
	{
		if (itsTexts.isEmpty() || text == null) return;
	
		// Text goes to every open buffer, so with the paths a/text() and a/b/text() the text
		// inside b is appended to both.
		for (Iterator i = itsTexts.values().iterator(); i.hasNext(); )
		{
			StringBuffer builder = (StringBuffer)i.next();
			builder.append(text);
		}
	}
	
	public void endElement()
	{
		// Closing an unmatched element only unwinds the virtual depth and leaves itsCurrent on the
		// collecting node.
		if (itsVirtualDepth > 0) 
		{
			itsVirtualDepth--;
			return;
		}
		
		// The root is the only node without a parent, so reaching it means more ends than matched
		// starts.
		if (itsCurrent.getParent() == null) throw new IllegalStateException("IXmlInfoSetVisitor.endElement() called too many times.");
		
		ArrayList names = itsCurrent.getXPathNames();
		itsCurrent = itsCurrent.getParent();
		
		if (names == null) return;
		for (int i = 0, count = names.size(); i < count; i++)
		{
			String xpath = (String)names.get(i);
			
			// Removing the buffer stops later text from reaching it once its element has closed.
			StringBuffer text = (StringBuffer)itsTexts.remove(xpath);
			if (text != null) itsCollectedValues.put(xpath, text.toString());
		}
	}
}
