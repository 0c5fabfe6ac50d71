/*
 * Base holder for one message-field assignment: a field name, a string array, the message type it
 * applies to and its fallback action, all set once at construction; subclasses add the details of
 * where the value comes from.
 */
package com.ixderio.lg.interceptor.sdk;

class MsgFieldAssignment {

    private String itsMsgFieldName;
    private String [] itsGSO;
    private MsgType itsMsgType;
    private Fallback itsFallback;

    MsgFieldAssignment(final String msgFieldName, final String [] gso,
	    final MsgType msgType, final Fallback fallback) {
	itsMsgFieldName = msgFieldName;
	itsGSO = gso;
	itsMsgType = msgType;
	itsFallback = fallback;
    }

    public String getMsgFieldName() {
	return itsMsgFieldName;
    }

    /**
     * Returns the stored array itself, not a copy, so a caller's edits change this assignment.
     */
    public String [] getGSO() {
	return itsGSO;
    }

    public MsgType getMsgType() {
	return itsMsgType;
    }

    public Fallback getFallbackAction() {
	return itsFallback;
    }
}
