/*
 * An assignment whose value comes from an XPath expression with namespace bindings, possibly aimed
 * at the SOAP header; getUniqueID builds a key from both, which Entry uses to look up SOAP header
 * values.
 */
package com.ixderio.lg.interceptor.internal.config;

import com.ixderio.GeneralUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * A message field assignment that is extracted from the message XML through an XPath expression.
 */
class XpathMsgFieldAssignment extends MsgFieldAssignment {

    public String getXpathExpr() {
        return itsXpathExpr;
    }

    public Map getXmlns() {
        return itsXmlns;
    }

    public boolean isSoapHeaderXpath() {
        return itIsSoapHeaderXpath;
    }

    /**
     * Computed once and cached; the same expression and bindings give equal IDs whatever the map's
     * order.
     */
    public String getUniqueID() {
        if (itsUniqueID != null)
            return itsUniqueID; 
        final int xmlnsSize = GeneralUtil.size(itsXmlns);
        // With no bindings the ID is just the expression, e.g. "/a/b".
        if (xmlnsSize == 0)
            return itsUniqueID = itsXpathExpr;
        final StringBuffer buffer = new StringBuffer(128);
        buffer.append(itsXpathExpr);
        // need to sort the xmlns map in order to get a reliable unique ID
        final Map sortedXmlns = new TreeMap(itsXmlns);
        for (Iterator i = sortedXmlns.entrySet().iterator(); i.hasNext();) {
            final Map.Entry entry = (Map.Entry)i.next();
            buffer.append('\n').append(entry.getKey());
            buffer.append('\n').append(entry.getValue());
        }
        // Interning makes equal IDs share one String instance.
        itsUniqueID = buffer.toString().intern();
        return itsUniqueID;
    }

    /**
     * Constructor.
     */
    XpathMsgFieldAssignment(String name, String[] gso, MsgType msgType, Fallback fallback, String xpathExpr, Map xmlns, boolean isSoapHeaderXpath) {
        super(name, gso, msgType, fallback);
        itsXpathExpr = xpathExpr;
        itsXmlns = xmlns;
        itIsSoapHeaderXpath = isSoapHeaderXpath;
    }

    private final String itsXpathExpr;
    private final Map itsXmlns;

    private final boolean itIsSoapHeaderXpath;

    private String itsUniqueID;
}
