package com.ixderio.lg.interceptor.sdk.helpers.jms;

import com.ixderio.GeneralUtil;
import com.ixderio.lg.interceptor.internal.IAgentEventSource;
import com.ixderio.lg.interceptor.sdk.ClientInteraction;
import com.ixderio.lg.interceptor.sdk.SiteStub;
import com.ixderio.lg.interceptor.sdk.helpers.InterHelpBase;

/*
 * Holds per-interaction state, so an instance must not be shared between threads.
 */
final class JmsProducer extends JmsClient implements IJmsClientSendsToBroker {

    /*
     * The client interaction in progress, whether this helper began it,
     * and the reply-to name recorded for request/reply correlation.
     */
    private ClientInteraction itsCI;
    /**
     * True only when before() began the interaction.
     */
    private boolean           itMustCallEnd;
    /**
     * Set by computeReplyToHint; addCorrelationHeaders saves correlation data only if this or a
     * JMS correlation ID exists.
     */
    private String            itsReplyToDestName;


    /* =====================================================================
     * (instance method)
     * before
     * ===================================================================== */
    public final void before(JmsClientInteraction in_jmsCI, ClientInteraction in_itsCI) throws Exception {

        // ---- Starting/continuing client interaction ----
        if (in_itsCI == null) {
            // Starting client interaction
            itsCI = in_itsCI = ClientInteraction.begin();
            itMustCallEnd = true;
        } else {
            // Continuing client interaction
            itsCI = in_itsCI;
        }

        // ---- Check interceptor type ----
        int interceptorType = getInterceptorType(in_jmsCI);
        // Same type check as the consumer: proceed only if this type is higher than the one
        // recorded.
        Integer currentInterceptorType = (Integer) in_itsCI.getContextData(JmsConstants.JMS_INTERCEPTOR_TYPE_KEY);
        final int recordedType = (currentInterceptorType == null) ? 0 : currentInterceptorType.intValue();
        if (interceptorType <= recordedType) return;

        extractTransportHeaders(in_jmsCI, in_itsCI);

        // always one way
        in_itsCI.setOneWay(true);

        // Runs before addCorrelationHeaders, which depends on itsReplyToDestName set during
        // computePeer.
        computePeer(in_jmsCI, in_itsCI);
        
        if (in_itsCI.getPayload() == null) {
            byte[] bytes = in_jmsCI.getMessageBytes();
            if (bytes != null)
                in_itsCI.setPayload( bytes );
        }
        
        //  
        // Cache Message Size
        //  
        long size = in_jmsCI.getMessageSize();
        // Zero is a valid size; only negative values mean unknown.
        if (size >= 0)    // negative value interpreted as null/unset    
            in_itsCI.setSize(size);
        
        // Headers are written after peer, IDs and payload are set, so they carry the final values.
        addCorrelationHeaders(in_jmsCI, in_itsCI);

        // Recorded only when every earlier step succeeded.
        setInterceptorType(in_itsCI, interceptorType);

    } // before


    /* =====================================================================
     * (instance method)
     * onthrow
     * ===================================================================== */
    public final void onthrow(JmsClientInteraction in_jmsCI,
                              ClientInteraction    in_itsCI,
                              Object               t) throws Exception {

        // A null interaction falls back to the one stored in before().
        if (in_itsCI == null)
            in_itsCI = itsCI;

        if (t instanceof Throwable) {
            in_itsCI.setFailure((Throwable)t);
        } else {
            in_itsCI.setFailure(t.toString());
        }

    } // onthrow


    /* =====================================================================
     * (instance method)
     * after
     * ===================================================================== */
    public final void after(JmsClientInteraction in_jmsCI, ClientInteraction in_itsCI) throws Exception {

        if (in_itsCI == null)
            in_itsCI = itsCI;

        // Only end the interaction if this helper began it
        if (itMustCallEnd) {
            // Mark the request as analyzed when a payload is present
            if (in_itsCI.getPayload() != null)
                in_itsCI.requestAnalyzed();
            
            in_itsCI.end();
        }

    } // after


    /* =====================================================================
     * (private helper method)
     * computePeer
     * ===================================================================== */
    private void computePeer(JmsClientInteraction in_jmsCI, ClientInteraction in_itsCI) throws Exception {

        String addr;
        short  type;

        String brokerName = in_jmsCI.getBrokerMachineName();
        String destName = in_jmsCI.getDestName();
        short destType = getDestType(in_jmsCI);
        // Without a broker the peer is the destination itself, unless this send goes to the
        // reply-to destination of the message being consumed.
        if (brokerName == null) {
            //
            // Message is just going from client to target without any intermediary
            //
            addr = destName;
            type = destType;

            // See whether we are a "client" to our own "reply-to" destination...
            String replyToDestName = ( String ) in_itsCI.getServerContextData(JmsConstants.SI_REPLY_TO_DEST_NAME);
            String destID = in_jmsCI.getDestID();
            // Matches the current destination ID against the reply-to ID the consumer cached in
            // server context data.
            if (replyToDestName == null || replyToDestName.equals(destID) == false) {
                // ...it looks like we aren't the "reply" consumer
            } else {
                String peerAddr = retrieveReplyToPeerAddress(in_itsCI);
                if (peerAddr != null)
                    addr = peerAddr;
            }
            
            // IDs and names must be computed and cannot be set to null
            in_itsCI.setGroupID( "genericJmsGroupID=====" );
            ((IAgentEventSource)in_itsCI).setServiceID( "genericJmsServiceID===" );

            // The hint is the final address, so a temporary reply-to address is derived from the
            // destination or from the reused reply address.
            computeReplyToHint(in_jmsCI, in_itsCI, addr);
        } else {
            //
            // Message is just going from client to target by going thru a broker
            //

            // Address is the broker machine
            addr = brokerName;

            // IDs and names must be computed and cannot be set to null
            in_itsCI.setGroupName( in_jmsCI.getBrokerName() );

            in_itsCI.setServiceName( destName );

            in_itsCI.setOpName( null );

            // A fixed application type for broker-routed sends; this code does not say what it
            // stands for.
            in_itsCI.setAppType( (short) 123 );
            in_itsCI.setSvcType( destType );

            //
            // Compute or retrieve ids
            //
            JmsBase.computeIDs(in_itsCI);

            // Type is just set to the broker type
            type = in_jmsCI.getBrokerType();

            // set either ReplyTo or nothing
            computeReplyToHint(in_jmsCI, in_itsCI, addr);
        }

        in_itsCI.setPeerType( type );
        in_itsCI.setPeerAddr( addr );

        //
        // Pass the producer peer info to the consumer via message properties
        //
        in_jmsCI.setStringProperty( JmsConstants.PRODUCER_PEER_ADDRESS, addr );
        // A negative short is sent as its unsigned 16-bit value, e.g. -1 becomes 65535, so the
        // text is never negative.
        in_jmsCI.setStringProperty( JmsConstants.PRODUCER_PEER_TYPE,
                                 Integer.toString( type < 0 ? type + 0x10000 : type ) );

    } // computePeer


    /**
     * If the message has a reply-to destination, record it and pass a
     * reply-to peer address hint to the consumer.
     * 
     * @param in_jmsCI
     * @param in_itsCI
     * @param hint peer address used to build the reply-to address of a temporary destination
     * @throws Exception
     */
    private void computeReplyToHint( JmsClientInteraction in_jmsCI, ClientInteraction in_itsCI, String hint) throws Exception {
        
        // was there a dest.
        String replyToDestName = in_jmsCI.getReplyToDestName();
        final String broadcastPeerAddr;
        // No reply-to destination leaves itsReplyToDestName unchanged and adds no property.
        if (replyToDestName == null) {
            return;
        }
        
        if ( in_jmsCI.isReplyToTempDest() ) {
            // It's a temporary destination: derive a reply-to peer address from the hint.
            String  peerAddr = JmsBase.createReplyToPeerAddress(hint);

            // Stored locally for the saved correlation data, and also sent to the consumer as the
            // reply-to peer address.
            itsReplyToDestName = peerAddr;  // Local
            broadcastPeerAddr = peerAddr;      // Broadcast
            
        } else {
            // Otherwise, mark the address as not to be replaced.
            broadcastPeerAddr = JmsConstants.DO_NOT_REPLACE;
            itsReplyToDestName = replyToDestName;  // Local
        }

        in_jmsCI.setStringProperty( JmsConstants.REPLY_TO_PEER_ADDRESS, broadcastPeerAddr );
    }


    /**
     * Retrieve the cached reply-to peer address from the server context data.
     * 
     * @param in_itsCI
     * @return the reply-to peer address, or null if none applies
     * @throws Exception
     */
    private String retrieveReplyToPeerAddress(ClientInteraction in_itsCI) throws Exception {
        
        // Null when the consumer cached no address; the DO_NOT_REPLACE marker also yields null.
        String destNameAddr = ( String ) in_itsCI.getServerContextData(JmsConstants.SI_REPLY_TO_PEER_ADDRESS);
        if (destNameAddr == null)
            return null;

        // the reply-to destination was not temporary
        if (JmsConstants.DO_NOT_REPLACE.equals( destNameAddr ))
            return null;

        return destNameAddr;
    }


    /**
     * Add the correlation headers to the message. Attach them to the interaction
     * for Send+Reply correlation if there is a JMSCorrelationID or a Reply-To
     * destination.
     */
    private void addCorrelationHeaders(JmsClientInteraction in_jmsCI, ClientInteraction in_itsCI) throws Exception {
        
        // Headers are always put on the message; saving them for reply correlation is optional.
        String headers = InterHelpBase.writeHeader(in_itsCI);
        
        // Add the headers to the outgoing message...
        in_jmsCI.setStringProperty( JmsConstants.LG_HEADER, headers );

        //Skip if neither ReplyToDestName or JMSCorrID is available
        if (in_jmsCI.getJMSCorrelationID() == null &&
            itsReplyToDestName == null) return;
        
        // and save them for the reply.
        ReqRespCorr corr = new ReqRespCorr();
        corr.itsCorrelationHeaders = headers;
        corr.itsReplyToDestName    = itsReplyToDestName;

        SiteStub senderDesc = in_jmsCI.getSenderDescription();
        if (senderDesc != null) {
            // Error checks...
            if (false == GeneralUtil.equals(in_itsCI.getParentID(), senderDesc.getOpID()))
                throw new Exception("Response interaction is being connected to the wrong site");

            corr.copyFrom(senderDesc);
        }

        in_jmsCI.setReqRespCorr( corr );

    } // addCorrelationHeaders


    
} // class JmsProducer
