package com.ixderio.lg.interceptor.internal;

import java.util.List;
import java.util.Map;

/**
 * A read view of a single interaction, used to build the agent event.
 */
public interface IAgentEventSource extends IBaseEventSource
{
/*
 * attributes
 */
    boolean			getIsClient();
    boolean 		getIsOneWay();
    boolean 		getIsCombined();
    boolean         getIsRequest();
    boolean         getIsReply();
    boolean 		getIsLowPriority();
    boolean 		getIsLeafClient();
    boolean 		getIsCallback();
    /**
     * Controls whether the message content is included.
     */
    boolean         getIncludeMsg();
    boolean         getIncludesLogMsgs();
    boolean         getItHasSecurityFault();

    String 			getUpstreamInteractionID();

    long 			getSize();
    long 			getReqSize();
    long 			getLogicalSize();
    long 			getLogicalReqSize();

    String 			getDetails();

    int 			getElapsed();
    String 			getParentID();
    int 			getSeqNum();

    String			getUrlQuery();
    String 			getFullSecurityID();
    String			getUpstreamOpID();
    String			_getPathID();
    String 			getPPathID();

    String			getConversationID();
    int				getCoTime();
    String			getFailure();
    byte[]			getLogicalPayload();
    String 			getParentGroupID();
    String 			getParentServiceID();


    String          getServiceID();

    void            setServiceID(String serviceID);

    String			getCalleeAddress();
    String 			getCallerAddress();

    /**
     * Return the message field values posted for the interaction.
     */
    Map 			getMsgFieldValues();

    /**
     * Get and clear the buffers that represents the request part.
     * The requester is responsible of releasing each buffer.
     */
    List            takeOwnershipOfRequestParts();
    /**
     * Get and clear the buffers that represents the reply part.
     * The requester is responsible of releasing each buffer.
     */
    List            takeOwnershipOfReplyParts();
}
