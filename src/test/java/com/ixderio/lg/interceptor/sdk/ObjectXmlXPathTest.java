/*
 * Turns a call's reply into XML in two ways and checks that each output parses as XML with the
 * expected names and values. One way runs the internal DumpXmlVisitor.generateXmlPayload over an
 * ObjectXmlInfoSet built from a Customer graph and the call's arguments. The other runs the helper
 * DumpXmlVisitor.dump over hand-written IXmlInfoSet visitors. The same reply feeds an XPath engine
 * from XPathCompilerFactory, whose result is compared as a map from name to value. Inputs stress
 * escaping and references: ampersands, angle brackets, an apostrophe, a null attribute value and
 * an object that refers to itself.
 */
package com.ixderio.lg.interceptor.sdk;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.ixderio.lg.interceptor.internal.DumpXmlVisitor;

/**
 * Job 12: the arguments and result of a call as XML, and XPaths over them.
 */
public class ObjectXmlXPathTest
{
    /**
     * Its getters line up with the element names that the assertions look for: name, referrer, and
     * one item per tag.
     */
    public static class Customer implements Serializable
    {
        private final String itsName;
        private final List itsTags = new ArrayList();
        private Customer itsReferrer;

        public Customer(String name)
        {
            itsName = name;
        }

        public String getName() { return itsName; }
        public List getTags() { return itsTags; }
        public Customer getReferrer() { return itsReferrer; }
    }

    private static ObjectXmlInfoSet reply()
    {
        // The name holds an ampersand and angle brackets, so it can only survive a parse if it is
        // escaped.
        Customer customer = new Customer("Ann & <Bob>");
        customer.itsTags.add("gold");
        // The customer is its own referrer, so dumping it must stop at the second visit instead of
        // recursing.
        customer.itsReferrer = customer;
        // A LinkedHashMap keeps the single entry's order fixed in the output.
        Map options = new LinkedHashMap();
        options.put("note", "a note longer than sixty-four characters, which is written as <CDATA>");
        // Takes the service name, the operation signature, the return value and the argument
        // array; these turn into the root's service and op attributes, a return element and arg
        // elements.
        return ObjectXmlInfoSet.createFieldsReply("com.example.Shop", "find(java.lang.String,java.util.Map)",
                customer, new Object[] { "ann", options });
    }

    @Test
    public void objectGraphDumpedByGenerateXmlPayloadIsWellFormedXml() throws Exception
    {
        byte[] xml = DumpXmlVisitor.generateXmlPayload(reply(), -1);

        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml));
        Element root = doc.getDocumentElement();
        assertEquals("reply", root.getTagName());
        assertEquals("find(java.lang.String,java.util.Map)", root.getAttribute("op"));
        assertEquals("com.example.Shop", root.getAttribute("service"));
        Element customer = (Element) root.getElementsByTagName("return").item(0);
        // The first object written gets id 0, and the self-reference below points back to it.
        assertEquals("0", customer.getAttribute("id"));
        assertEquals("Ann & <Bob>", customer.getElementsByTagName("name").item(0).getTextContent());
        // The customer refers to itself, so it is written once and then referred to by id.
        assertEquals("0", ((Element) customer.getElementsByTagName("referrer").item(0)).getAttribute("ref"));
        assertEquals("gold", customer.getElementsByTagName("item").item(0).getTextContent());
        // One arg element for each of the two arguments.
        assertEquals(2, root.getElementsByTagName("arg").getLength());
        assertEquals("a note longer than sixty-four characters, which is written as <CDATA>",
                root.getElementsByTagName("val").item(0).getTextContent());
    }

    @Test
    public void namespacedElementDumpedByTheSdkVisitorIsWellFormedXml() throws Exception
    {
        // The visitor is driven by hand: an order element in urn:shop with an id attribute and a
        // nested item holding character data.
        IXmlInfoSet order = new IXmlInfoSet()
        {
            public boolean process(IXmlInfoSetVisitor visitor) throws Exception
            {
                visitor.startElement("order", "urn:shop");
                visitor.attribute("id", null, "42");
                visitor.startElement("item", null);
                visitor.cdata("A-7 & B-9");
                visitor.endElement();
                visitor.endElement();
                return false;
            }
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        com.ixderio.lg.interceptor.sdk.helpers.DumpXmlVisitor.dump(out, order);

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed so that getLocalName and getNamespaceURI report the
        // element's own parts.
        factory.setNamespaceAware(true);
        Element root = factory.newDocumentBuilder()
                .parse(new ByteArrayInputStream(out.toByteArray())).getDocumentElement();
        assertEquals("order", root.getLocalName());
        assertEquals("urn:shop", root.getNamespaceURI());
        assertEquals("42", root.getAttribute("id"));
        assertEquals("A-7 & B-9", root.getElementsByTagName("item").item(0).getTextContent());
    }

    /**
     * Holds an apostrophe, an ampersand and a less-than, each of which must be escaped inside an
     * attribute value.
     */
    private static final String SUPPLIER = "O'Brien & Sons <UK>, wholesale suppliers of teas and coffees since 1921";

    /** An element whose attributes hold a long name with an apostrophe, an ampersand and a less-than, and no value. */
    private static IXmlInfoSet supplier()
    {
        return new IXmlInfoSet()
        {
            public boolean process(IXmlInfoSetVisitor visitor) throws Exception
            {
                visitor.startElement("supplier", null);
                visitor.attribute("name", null, SUPPLIER);
                // A null attribute value must not break the output.
                visitor.attribute("note", null, null);
                visitor.endElement();
                return false;
            }
        };
    }

    @Test
    public void attributeValuesAreEscapedByGenerateXmlPayload() throws Exception
    {
        byte[] xml = DumpXmlVisitor.generateXmlPayload(supplier(), -1);

        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml)).getDocumentElement();
        assertEquals(SUPPLIER, root.getAttribute("name"));
        // getAttribute returns the empty string for a missing attribute as well, so this shows
        // only that a null value left no text behind.
        assertEquals("", root.getAttribute("note"));
    }

    @Test
    public void attributeValuesAreEscapedByTheSdkVisitor() throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        com.ixderio.lg.interceptor.sdk.helpers.DumpXmlVisitor.dump(out, supplier());

        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(out.toByteArray())).getDocumentElement();
        assertEquals(SUPPLIER, root.getAttribute("name"));
        assertEquals("", root.getAttribute("note"));
    }

    @Test
    public void xpathsCompiledWithNamespacesPickTextAndAttributes() throws Exception
    {
        Map namespaces = new HashMap();
        // The prefix o is bound to the empty namespace URI so that it matches the reply's
        // elements, which are in no namespace.
        namespaces.put("o", "");
        namespaces.put("s", "urn:shop");
        IXPathCompiler compiler = XPathCompilerFactory.create();
        compiler.compile("customer", "/o:reply/o:return/o:name/text()", namespaces);
        compiler.compile("operation", "/o:reply/@op", namespaces);
        compiler.compile("referrer", "/o:reply/o:return/o:referrer/@ref", namespaces);
        // The call's elements are in no namespace, so this one finds nothing.
        compiler.compile("service", "/s:reply/@service", namespaces);

        // The compiled paths are run over the same reply object that the dump tests use.
        Map values = compiler.createEngine().execute(reply());

        Map expected = new HashMap();
        expected.put("customer", "Ann & <Bob>");
        expected.put("operation", "find(java.lang.String,java.util.Map)");
        expected.put("referrer", "0");
        // The expected map has three entries and no service key, so a path that matches nothing
        // adds no entry at all.
        assertEquals(expected, values);
    }

    @Test(expected = IllegalArgumentException.class)
    public void xpathThatEndsOnAnElementIsRefused() throws Exception
    {
        // A path that ends on an element instead of text() or an attribute is refused when it is
        // compiled, even with no namespace map.
        XPathCompilerFactory.create().compile("customer", "/reply/return/name", null);
    }
}
