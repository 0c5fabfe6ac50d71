/*
 * Builds a shared tree of element and attribute nodes from simple slash-separated paths, each
 * registered under a unique key. compile walks all but the last step through addElement, which
 * reuses an existing child with the same resolved name, so paths with a common prefix share nodes.
 * The last step is marked as either an attribute or the element's inner text, and the key is
 * attached to it. resolve turns prefix:local steps into namespace-qualified names through the
 * supplied prefix map.
 */
package com.ixderio.lg.interceptor.sdk;

import com.ixderio.lg.interceptor.sdk.XmlInfoSetVisitor.XAttribute;
import com.ixderio.lg.interceptor.sdk.XmlInfoSetVisitor.XElement;
import com.ixderio.lg.interceptor.sdk.XmlInfoSetVisitor.XName;
import com.ixderio.lg.interceptor.sdk.XmlInfoSetVisitor.XNode;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class XPathCompiler implements IXPathCompiler
{
	private static final String TEXT_FUNCTION = "text()";
	private static final char ATTRIBUTE_MARKER = '@';
	
	private XElement itsRoot = new XElement(null);
	private HashMap itsNames = new HashMap();
	private int itsCount;

    public void compile(String key, String xpath, Map namespaces) throws Exception 
    {
    	// put returns the earlier value, so a second compile with the same key is rejected before
    	// the tree is touched.
    	if (itsNames.put(key, key) != null)
    		throw new IllegalArgumentException(key + ": same name used for multiple message fields.");
    	
    	// The tokenizer drops empty steps, so a leading '/' is optional; "/p:Order/p:Id/text()"
    	// yields the tokens p:Order, p:Id and text().
    	StringTokenizer tokens = new StringTokenizer(xpath, "/");
    	if (tokens.countTokens() == 0) throw new IllegalArgumentException(xpath);
    	XElement parent = itsRoot; 
    	// count stops one short of the total, leaving the last token for the attribute or text()
    	// check below.
    	for (int i = 0, count = tokens.countTokens() - 1; i < count; i++)
    	{
    		String token = tokens.nextToken();
    		if (token.length() == 0 ) throw new IllegalArgumentException(xpath + ": unsupported syntax.");
    		if (token.charAt(0) == ATTRIBUTE_MARKER) throw new IllegalArgumentException(xpath + ": attribute symbol '" + ATTRIBUTE_MARKER + "' can only be specified on the last element of the path.");
    		if (token.indexOf(TEXT_FUNCTION) >= 0) throw new IllegalArgumentException(xpath + ": " + TEXT_FUNCTION + " can only be specified as the last element of the path.");
        	
    		parent = addElement(token, namespaces, parent);
    	}
    	
    	XNode node;
    	String token = tokens.nextToken();
    	// With a single token, parent is still the root, so the attribute or text mark lands on
    	// the root itself.
    	if (token.charAt(0) == ATTRIBUTE_MARKER)
    	{
    		XName name = resolve(token.substring(1), namespaces);
    		XAttribute attribute = parent.lookupAttribute(name);
    		if (attribute == null)
    		{
    			attribute = new XAttribute(name);
    			parent.addAttribute(attribute);
    		}
    		node = attribute;
    	}
    	else if (token.equals(TEXT_FUNCTION))
    	{
    		parent.setRefersToInnerText(true);
    		node = parent;
    	}
    	else throw new IllegalArgumentException(xpath + ": unsupported syntax.");
    	
    	node.addXPathName(key);
    	// itsCount becomes the number of values the engine waits for before it stops.
    	itsCount++;
    }
    	
    private XElement addElement(String token, Map namespaces, XElement parent) throws Exception
    {
		XName name = resolve(token, namespaces);
		XElement child = parent.lookupChild(name);
		if (child == null)
		{
			child = new XElement(name);
			parent.addChild(child);
		}
		return child;
    }
    
    private XName resolve(String name, Map namespaces) throws Exception
    {
    	int prefixIdx = name.indexOf(':');
    	// An unprefixed step becomes an unqualified name with an empty namespace.
    	if (prefixIdx < 0) return XName.create(name);
    	
    	String localName = name.substring(prefixIdx + 1);
    	if (localName.indexOf(':') >= 0) throw new IllegalArgumentException("Illegal path name component containing multiple ':' characters: " + name);
    	
    	// The prefix maps to a namespace URI; with {p -> urn:a}, "p:Id" becomes the name
    	// "urn:a:Id".
    	String namespace = (String)namespaces.get(name.substring(0, prefixIdx)); 
    	if (namespace == null) throw new IllegalArgumentException("Illegal path name component contains undefined prefix: " + name);
    		
    	return XName.create(localName, namespace);
    }
    
    public IXPathEngine createEngine()
    {
    	// The engine shares this tree but copies the count, so all paths should be compiled before
    	// this call.
    	return new XPathEngine(itsRoot, itsCount);
    }    
}
