/*
 * Abstract description of a JMS message on the client side, which a subclass fills in with broker,
 * destination, reply-to and JMS header accessors and with custom-property handling. The public
 * final methods clientSendsToBroker and clientReceivesFromBroker wrap the subclass's do* hook with
 * callbacks from a helper made by JmsHelperFactory. The order is before first, onthrow if the hook
 * throws, and after in a finally block. An optional IReqRespCorr travels with the instance so that
 * request and response messages can be correlated.
 */
package com.ixderio.lg.interceptor.sdk.helpers.jms;

import com.ixderio.lg.interceptor.sdk.ClientInteraction;
import com.ixderio.lg.interceptor.sdk.ServerInteraction;
import com.ixderio.lg.interceptor.sdk.SiteStub;

/**
 * Container class for JMS related properties, to support correlation and dependency tracing.
 */
public abstract class JmsClientInteraction {

    /**
     * Null when built with the no-argument constructor; code in this package may replace it
     * through setReqRespCorr.
     */
    private IReqRespCorr itsReqRespCorr = null;


    public JmsClientInteraction() {}

    /**
     * @param reqRespCorr used to correlate Request messages to Response messages.
     */
    public JmsClientInteraction(IReqRespCorr reqRespCorr) {
        itsReqRespCorr = reqRespCorr;
    }

    /**
     * Null if we're not sure we have a Broker aware interceptor built-in.
     */
    protected abstract String getBrokerMachineName() throws Exception;
    protected abstract String getBrokerName() throws Exception;
    protected short getBrokerType() throws Exception { return 133; }

    protected abstract String getDestName() throws Exception;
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

    // handle custom properties
    protected abstract void setStringProperty(String name, String value) throws Exception;
	protected abstract void removeStringProperties(String[] names) throws Exception;
    protected abstract void extractJmsUserProperties(IJmsUserPropertyMap map) throws Exception;

    // message payload
    protected byte[] getMessageBytes() throws Exception { return null; }
    /**
     * Returns -1 unless a subclass reports the message size.
     */
    protected long getMessageSize() throws Exception { return -1; }

    public IReqRespCorr getReqRespCorr() {
        return itsReqRespCorr;
    }

    void setReqRespCorr(IReqRespCorr theReqRespCorr) {
        itsReqRespCorr = theReqRespCorr;
    }

    /**
     * @return the current server interaction as the sender's description
     */
    protected SiteStub getSenderDescription() {
        return ServerInteraction.get();
    }

    /**
     * @return true if consumer is tagged for use as ClientInteraction target, false otherwise
     */
    protected boolean computeTarget(IJmsConsumer consumer) {
        return false;
    }

    public final void clientSendsToBroker(ClientInteraction interaction) throws Exception {
        IJmsClientSendsToBroker jms = JmsHelperFactory.createClientSendsToBroker();
        // If before throws, neither the hook nor after runs, because the try block has not yet
        // been entered.
        jms.before(this, interaction);
        try {
            doClientSendsToBroker();
        }
        catch (Error e) {
            jms.onthrow(this, interaction, e);
            throw e;
        }
        catch (Throwable e) {
            jms.onthrow(this, interaction, e);
            if (e instanceof Exception) {
                throw (Exception) e;
            }
            throw new RuntimeException(e.toString());
        }
        finally {
            // after runs on success and failure alike; an exception from it replaces any exception
            // already propagating.
            jms.after(this, interaction);
        }
    }
    protected void doClientSendsToBroker() throws Exception {}

    /**
     * Same callback order and exception handling as clientSendsToBroker, but with a
     * ServerInteraction and the receive helper.
     */
    public final void clientReceivesFromBroker(ServerInteraction interaction) throws Exception {
        IJmsClientReceivesFromBroker jms = JmsHelperFactory.createClientReceivesFromBroker();
        jms.before(this, interaction);
        try {
            doClientReceivesFromBroker();
        }
        catch (Error e) {
            jms.onthrow(this, interaction, e);
            throw e;
        }
        catch (Throwable e) {
            jms.onthrow(this, interaction, e);
            if (e instanceof Exception) {
                throw (Exception) e;
            }
            throw new RuntimeException(e.toString());
        }
        finally {
            jms.after(this, interaction);
        }
    }
    protected void doClientReceivesFromBroker() throws Exception {}
}
