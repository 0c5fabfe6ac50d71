package com.ixderio.lg.interceptor.internal.config;

/**
 * A message field assignment that is extracted from the transport headers.
 */
class TransportMsgFieldAssignment extends MsgFieldAssignment {

    public String getTransportHeaderName() {
        return itsTransportHeaderName;
    }

    /**
     * Constructor.
     */
    TransportMsgFieldAssignment(String name, String[] gso, MsgType msgType, Fallback fallback, String transportHeaderName) {
        super(name, gso, msgType, fallback);
        // Header name is stored as given; Entry pairs it with the field name.
        itsTransportHeaderName = transportHeaderName;
    }

    private final String itsTransportHeaderName;

}
