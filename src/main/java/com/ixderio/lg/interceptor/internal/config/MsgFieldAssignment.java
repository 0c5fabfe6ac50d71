/*
 * Holds, in final fields, a message field name, a string array, the message type and a fallback
 * action; subclasses add where the value comes from.
 */
package com.ixderio.lg.interceptor.internal.config;

/**
 * A message field assignment.
 */
class MsgFieldAssignment {

    public String getMsgFieldName() {
        return itsMsgFieldName;
    }

    public String[] getGSO() {
        return itsGSO;
    }

    public MsgType getMsgType() {
        return itsMsgType;
    }

    public Fallback getFallbackAction() {
        return itsFallback;
    }

    /**
     * Constructor.
     */
    MsgFieldAssignment(String name, String[] gso, MsgType msgType, Fallback fallback) {
        itsMsgFieldName = name;
        itsGSO = gso;
        itsMsgType = msgType;
        itsFallback = fallback;
    }

    /**
     * Entry keys on this name together with the message type to skip later duplicate assignments.
     */
    private final String itsMsgFieldName;

    private final String[] itsGSO;
    private final MsgType itsMsgType;

    private final Fallback itsFallback;

}
