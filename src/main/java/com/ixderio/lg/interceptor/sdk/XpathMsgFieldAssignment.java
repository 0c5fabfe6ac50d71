/*
 * Assignment whose value is located by an XPath expression, with a namespace map and a flag
 * marking whether the expression targets the SOAP header.
 */
package com.ixderio.lg.interceptor.sdk;

import java.util.Map;

class XpathMsgFieldAssignment extends MsgFieldAssignment {

    private String itsXpathExpr;
    private Map itsXmlns;

    private boolean itIsSoapHeaderXpath;

    XpathMsgFieldAssignment(final String msgFieldName, final String [] gso,
	    final MsgType msgType, final Fallback fallback,
	    final String xpathExpr, final Map xmlns,
	    final boolean isSoapHeaderXpath) {
	super(msgFieldName, gso, msgType, fallback);
	itsXpathExpr = xpathExpr;
	// Keeps the caller's map reference, so later changes to that map are seen through getXmlns.
	itsXmlns = xmlns;
	itIsSoapHeaderXpath = isSoapHeaderXpath;
    }

    public String getXpathExpr() {
	return itsXpathExpr;
    }

    public Map getXmlns() {
	return itsXmlns;
    }

    public boolean isSoapHeaderXpath() {
	return itIsSoapHeaderXpath;
    }

}
