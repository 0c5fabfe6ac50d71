package com.ixderio.lg.interceptor.internal.config;

/**
 * A message field assignment is not refined yet.
 */
class UnknownMsgFieldAssignment extends MsgFieldAssignment {

    /**
     * Constructor.
     */
    UnknownMsgFieldAssignment(String name, String[] gso, MsgType msgType, Fallback fallback) {
        // Neither XPath nor transport, so Entry only looks at its fallback.
        super(name, gso, msgType, fallback);
    }

}
