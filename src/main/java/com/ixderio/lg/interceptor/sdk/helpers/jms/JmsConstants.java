package com.ixderio.lg.interceptor.sdk.helpers.jms;

/**
 * Shared names for message properties, context-data keys and interceptor types used by the JMS
 * producer and consumer helpers.
 */
interface JmsConstants {
    
    public static final String SI_REPLY_TO_DEST_NAME           = "ReplyTo_DestName";
    
    /**
     * Same string as REPLY_TO_PEER_ADDRESS, so the consumer's context-data key and the producer's
     * message property share one name.
     */
    public static final String SI_REPLY_TO_PEER_ADDRESS        = 
                    "LG_Header_ReplyTo_PeerAddress";
    
    public static final String PRODUCER_PEER_ADDRESS           = 
                    "LG_Header_Producer_PeerAddress";
    /**
     * Lower-case forms match keys stored by JmsPropertyMap, which lower-cases every key it is
     * given.
     */
    public static final String PRODUCER_PEER_ADDRESS_LC        = PRODUCER_PEER_ADDRESS.toLowerCase();
    
    public static final String PRODUCER_PEER_TYPE              = 
                    "LG_Header_Producer_PeerType";
    public static final String PRODUCER_PEER_TYPE_LC           = PRODUCER_PEER_TYPE.toLowerCase();
    
    public static final String REPLY_TO_PEER_ADDRESS           = "LG_Header_ReplyTo_PeerAddress";
    public static final String REPLY_TO_PEER_ADDRESS_LC        = REPLY_TO_PEER_ADDRESS.toLowerCase();
    
    /**
     * Appended to a level name by ReqRespCorr.copyTo so a reply shows up as its own node.
     */
    public static final String REPLY_TO_ADDR_DEFAULT_ENDING    = " (Reply-To)";
    
    /**
     * Sent in place of a derived reply-to address when the reply-to destination is not temporary;
     * retrieveReplyToPeerAddress treats it as "no address".
     */
    public static final String DO_NOT_REPLACE                  = "LG_Header_ReplyTo_Not_Temporary";
    

    /**
     * The name of the "user property" property used to convey
     * correlation headers from client to server.
     */
    public static final String   LG_HEADER      = "LG_Header";
    
    public static final String   LG_HEADER_LC   = LG_HEADER.toLowerCase();

    /**
     * Interceptor type of the generic JMS interceptor.
     */
    public static final int   GENERIC_INTERCEPTOR      = 1;
    
    /**
     * Interceptor type of the broker-aware JMS interceptor.
     */
    public static final int   BROKER_AWARE_INTERCEPTOR = 2;
    
    /**
     * Key under which the interceptor type is stored in the
     * interaction's context data.
     */
    public static final String JMS_INTERCEPTOR_TYPE_KEY = "com.ixderio.jms.interceptorType"; 
}
