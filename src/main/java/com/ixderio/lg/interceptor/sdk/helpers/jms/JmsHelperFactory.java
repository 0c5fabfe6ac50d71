/*
 * Hands out JMS interception helpers: the client-sends and client-receives methods return a new
 * producer or consumer helper on each call, while the four broker-side methods return null, so
 * callers must check for null.
 */
package com.ixderio.lg.interceptor.sdk.helpers.jms;

public final class JmsHelperFactory {
    /**
     * The name of the message property into which the producer
     * writes its peer address.
     */
    public static final String PRODUCER_PEER_ADDRESS    = "LG_Header_Producer_PeerAddress";
    
    /**
     * A fresh instance per call matters because the producer keeps per-interaction state and must
     * not be shared between threads.
     */
    public static IJmsClientSendsToBroker createClientSendsToBroker() {
        return new JmsProducer();
    }
    
    public static IJmsBrokerReceivesFromClient createBrokerReceivesFromClient() {
        return null;
    }
    
    public static IJmsBrokerSendsToBroker createBrokerSendsToBroker() {
        return null;
    }
    
    public static IJmsBrokerReceivesFromBroker createBrokerReceivesFromBroker() {
        return null;
    }
    
    public static IJmsBrokerSendsToClient createBrokerSendsToClient() {
        return null;
    }
    
    public static IJmsClientReceivesFromBroker createClientReceivesFromBroker() {
        return new JmsConsumer();
    }
} // class JmsHelperFactory
