package com.ixderio.lg.interceptor.sdk.helpers.jms;

import com.ixderio.GeneralUtil;
import com.ixderio.lg.interceptor.sdk.ServerInteraction;
import com.ixderio.lg.interceptor.sdk.helpers.InterHelpBase;

/*
 * Holds per-interaction state, so an instance must not be shared between threads.
 */
final class JmsConsumer extends JmsClient implements IJmsClientReceivesFromBroker {

    /*
     * The server interaction in progress, and whether this helper began it.
     */
    private ServerInteraction itsSI;
    /**
     * Set only when before() began the interaction itself, so after() ends only what this helper
     * started.
     */
    private boolean           itMustCallEnd;

    /* =====================================================================
     * (instance method)
     * before
     * ===================================================================== */
    public final void before(JmsClientInteraction in_jmsCI, ServerInteraction in_itsSI) throws Exception {

        // ---- Starting/continuing server interaction ----
        if (in_itsSI == null) {
            // Starting server interaction
            itsSI = in_itsSI = ServerInteraction.begin();
            // A fresh interaction is begun here, so it must be ended here too.
            itMustCallEnd = true;
        } else {
            itsSI = in_itsSI;
            // Continuing server interaction
        }

        // ---- Check interceptor type ----
        int interceptorType = getInterceptorType(in_jmsCI);
        // A higher type already recorded means another interceptor handled this message; equal
        // means this type already did, so only a strictly higher type proceeds. Absent counts as
        // 0.
        Integer currentInterceptorType = (Integer) in_itsSI.getContextData(JmsConstants.JMS_INTERCEPTOR_TYPE_KEY);
        final int recordedType = (currentInterceptorType == null) ? 0 : currentInterceptorType.intValue();
        if (interceptorType <= recordedType) return;

        // ---- Client side ----
        extractTransportHeaders(in_jmsCI, itsSI);

        // correlation headers
        String headers = getCorrelationHeaders();
        final ReqRespCorr reqRespCorr = (ReqRespCorr)in_jmsCI.getReqRespCorr();
        // Headers carried on the message take priority; the ones saved with the request are the
        // fallback for replies.
        if ( InterHelpBase.readHeader(headers, in_itsSI) == false
          && reqRespCorr != null)
            InterHelpBase.readHeader(reqRespCorr.itsCorrelationHeaders, in_itsSI);

        // always one way
        in_itsSI.setOneWay(true);

        // Sets the peer address that cacheReplyToPeerAddress reads below.
        computePeer(in_jmsCI, in_itsSI);

        cacheReplyToPeerAddress(in_jmsCI, in_itsSI);  // must be after computePeer()

        //
        // Connect server interaction to client side
        //
        if (reqRespCorr != null) {
            // It is a Reply
            reqRespCorr.copyTo(in_itsSI);
        } else {
            // A "normal" Request/Publish/Send
            JmsTarget jmsTarget = new JmsTarget(in_itsSI);
            // The outcome is not acted on; IDs are computed from whatever the target set.
            if (in_jmsCI.computeTarget(jmsTarget) == false) {
            }

            JmsBase.computeIDs(in_itsSI);
        }

        //
        // Message payload
        //
        if (in_itsSI.getPayload() == null) {
            // A payload already set by an earlier step is kept.
            byte[] bytes = in_jmsCI.getMessageBytes();
            if (bytes != null)
                in_itsSI.setPayload( bytes );
        }

        //  
        // Cache Message Size
        //  
        long size = in_jmsCI.getMessageSize();
        // Zero is a valid size; only negative values mean unknown.
        if (size >= 0)    // negative value interpreted as null/unset    
            in_itsSI.setSize(size);

        // Recorded last, so an exception earlier leaves the higher type unrecorded.
        setInterceptorType(in_itsSI, interceptorType);

    } // before


    /* =====================================================================
     * (instance method)
     * onthrow
     * ===================================================================== */
    public final void onthrow(JmsClientInteraction in_jmsCI,
                              ServerInteraction    in_itsSI,
                              Object               t ) throws Exception {

        // A null interaction falls back to the one this helper stored in before().
        if (in_itsSI == null)
            in_itsSI = itsSI;

        // A non-Throwable failure is recorded by its string form; a null t would throw here.
        if (t instanceof Throwable) {
            in_itsSI.setFailure((Throwable)t);
        } else {
            in_itsSI.setFailure(t.toString());
        }

    } // onthrow


    /* =====================================================================
     * (instance method)
     * after
     * ===================================================================== */
    public final void after(JmsClientInteraction in_jmsCI,
                            ServerInteraction    in_itsSI) throws Exception {

        if (in_itsSI == null)
            in_itsSI = itsSI;

        // Only end the interaction if this helper began it
        if (itMustCallEnd) {
            // Mark the request as analyzed when a payload is present
            if (in_itsSI.getPayload() != null)
                in_itsSI.requestAnalyzed();
            
            // Ends only interactions that this helper began.
            in_itsSI.end();
        }

    } // after


    /* =====================================================================
     * (private helper method)
     * computePeer
     * ===================================================================== */
    private void computePeer(JmsClientInteraction in_jmsCI, ServerInteraction in_itsSI) throws Exception {

        String  addr;
        int     type;
    
        // If the producer itself knows how to get its identity
        addr = getProducerPeerAddr();
        // A producer-supplied address takes priority; otherwise the reply-to name saved with the
        // request, then the destination name.
        if (addr == null) {
            ReqRespCorr reqRespCorr = (ReqRespCorr)in_jmsCI.getReqRespCorr();

            // If it's a reply, there may be enough info to identify the producer of this reply
            type = -1;
            if (reqRespCorr != null) {
                addr = reqRespCorr.itsReplyToDestName;
                    if (addr != null)
                        type = getProducerPeerType();
                
            }

            // If it isn't a reply, or the reply carried no reply-to name,
            // use the destination name
            if (addr == null)
                addr = in_jmsCI.getDestName();

        } else {
            // The producer itself knows how to get its identity
            type = getProducerPeerType();

        }
    
        String brokerName = in_jmsCI.getBrokerMachineName();
        // With a broker the peer is the broker machine, and the producer address becomes the
        // callee address unless one is already set.
        if (brokerName != null) {
            //
            // Message is getting from producer thru broker.  It should appear
            // to come from the messaging system, not the peer itself.
            //
            if (in_itsSI.getCalleeAddress() == null)
                in_itsSI.setCalleeAddress(addr);

            in_itsSI.setPeerAddr( brokerName );

        } else {
            // Message is just getting from producer without any intermediary
            in_itsSI.setPeerAddr( addr );
    
            // Only in the direct case is the peer type set; through a broker it is left as is.
            if (type < 0)
                 in_itsSI.setPeerType( getDestType(in_jmsCI) );
            else in_itsSI.setPeerType( (short) type );

        }

    } // computePeer


    /**
     * Caches the reply-to destination and its peer address in the
     * server interaction's context data.
     * @throws Exception
     */
    private void cacheReplyToPeerAddress(JmsClientInteraction in_jmsCI, ServerInteraction in_itsSI) throws Exception {
        
        // See if there was a reply-to dest...
        String addr = in_jmsCI.getReplyToDestName();
        // No reply-to destination means nothing is cached at all.
        if (addr == null)
            return;
        
        // Remember the Reply-To dest ID
        in_itsSI.setContextData(JmsConstants.SI_REPLY_TO_DEST_NAME, in_jmsCI.getReplyToDestID());

        // The producer itself may know how to get its identity
        addr = getReplyToPeerAddr();
        // A non-blank producer-supplied address wins over any derived one.
        if (GeneralUtil.isBlank( addr ) == false) {
            in_itsSI.setContextData(JmsConstants.SI_REPLY_TO_PEER_ADDRESS, addr);            
            return;
        }
        
        // If it isn't a temp-dest, only the dest ID is remembered.
        if (in_jmsCI.isReplyToTempDest() == false)
            return;
        
        in_itsSI.getPeerType();
        // Relies on computePeer having already set the peer address.
        addr = in_itsSI.getPeerAddr();
        if (GeneralUtil.isBlank( addr ))
            return;
    
        if ( in_jmsCI.isReplyToTempDest() )
            in_itsSI.setContextData(JmsConstants.SI_REPLY_TO_PEER_ADDRESS, JmsBase.createReplyToPeerAddress(addr));        

    } // cacheReplyToPeerAddress

    
} // class JmsConsumer
