/*
 * Abstract adapter that a broker-side JMS interceptor extends to describe one message passing
 * through a broker. It covers the machines on either side, the broker, destination and reply-to
 * identity, the standard JMS header values, and string properties it can read, set, remove or copy
 * out. Broker type, destination and reply-to IDs and the payload have defaults a subclass may
 * override, and each do* hook is empty unless overridden.
 */
package com.ixderio.lg.interceptor.sdk.helpers.jms;

import com.ixderio.lg.interceptor.sdk.ClientInteraction;
import com.ixderio.lg.interceptor.sdk.ServerInteraction;

public abstract class JmsBrokerInteraction {
    
    protected abstract String getFromBrokerMachineName() throws Exception;
    protected abstract String getToBrokerMachineName() throws Exception;
    protected abstract String getBrokerName() throws Exception;
    /**
     * Fixed default that a subclass overrides for a different broker; JmsClientInteraction returns
     * the same default.
     */
    protected short getBrokerType() throws Exception { return 133; }

    protected abstract String getDestName() throws Exception;
    /**
     * Defaults to the destination name, so a subclass whose IDs differ from its names overrides
     * only this; getReplyToDestID follows the same rule.
     */
    protected String getDestID() throws Exception { return getDestName(); }
    protected abstract boolean isDestQueue() throws Exception;

    protected abstract String getJMSType() throws Exception;
    protected abstract String getJMSMessageID() throws Exception;
    protected abstract String getJMSCorrelationID() throws Exception;

    protected abstract String getReplyToDestName() throws Exception;
    protected String getReplyToDestID() throws Exception { return getReplyToDestName(); }
    protected abstract boolean isReplyToTempDest() throws Exception;

    protected abstract boolean getJMSRedelivered() throws Exception;
    protected abstract int getJMSDeliveryMode() throws Exception;
    protected abstract int getJMSPriority() throws Exception;
    protected abstract long getJMSExpiration() throws Exception;
    protected abstract long getJMSTimestamp() throws Exception;

    protected abstract String getStringProperty(String name) throws Exception;
    protected abstract void setStringProperty(String name, String value) throws Exception;
    protected abstract void removeStringProperties(String[] names) throws Exception;
    protected abstract void extractJmsUserProperties(IJmsUserPropertyMap map) throws Exception;

    /**
     * Null unless a subclass supplies the raw message bytes.
     */
    protected byte[] getMessageBytes() throws Exception { return null; }

    public final void brokerReceivesFromClient(ServerInteraction interaction) throws Exception {
        throw new Exception("Sorry, not implement yet.");
    }
    protected void doBrokerReceivesFromClient() throws Exception {}

    public final String brokerSendsToBroker(ClientInteraction interaction) throws Exception {
        throw new Exception("Sorry, not implement yet.");
    }
    protected void doBrokerSendsToBroker() throws Exception {}

    public final void brokerReceivesFromBroker(ServerInteraction interaction, String corrUBI) throws Exception {
        throw new Exception("Sorry, not implement yet.");
    }
    protected void doBrokerReceivesFromBroker() throws Exception {}

    public final void brokerSendsToClient(ClientInteraction interaction) throws Exception {
        throw new Exception("Sorry, not implement yet.");
    }
    protected void doBrokerSendsToClient() throws Exception {}
}
