/*
 * Assignment tied to a named transport header; it adds only that header name and passes every
 * other value to the superclass.
 */
package com.ixderio.lg.interceptor.sdk;

class TransportMsgFieldAssignment extends MsgFieldAssignment {

    private String itsTransportHeaderName;

    TransportMsgFieldAssignment(final String msgFieldName, final String [] gso,
	    final MsgType msgType, final Fallback fallback,
	    final String transportHeaderName) {
	super(msgFieldName, gso, msgType, fallback);
	itsTransportHeaderName = transportHeaderName;
    }

    public String getTransportHeaderName() {
	return itsTransportHeaderName;
    }
}
