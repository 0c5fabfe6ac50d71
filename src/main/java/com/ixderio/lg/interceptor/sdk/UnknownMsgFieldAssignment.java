/*
 * Assignment variant that adds no state; its class alone sets it apart from the other assignment
 * kinds.
 */
package com.ixderio.lg.interceptor.sdk;

class UnknownMsgFieldAssignment extends MsgFieldAssignment {

    UnknownMsgFieldAssignment(final String msgFieldName, final String [] gso, final MsgType msgType, final Fallback fallback) {
	super(msgFieldName, gso, msgType, fallback);
    }
}
