/*
 * Adapts a server interaction to the level-based setter interface used when computing a message's
 * target: level 2 fills the group ID, name and app type, level 3 the service fields, and level 4
 * the operation fields. The consumer wraps its server interaction in one for non-reply messages.
 */
package com.ixderio.lg.interceptor.sdk.helpers.jms;

import com.ixderio.lg.interceptor.internal.IAgentEventSource;
import com.ixderio.lg.interceptor.sdk.ServerInteraction;

class JmsTarget implements IJmsConsumer {

    private ServerInteraction itsSI;

    /* =====================================================================
     * (constructor)
     * 
     * @param in_itsSI
     * ===================================================================== */
    JmsTarget(ServerInteraction in_itsSI) {
        itsSI = in_itsSI;
    }

    public void setL2ID(String in_id) {
        itsSI.setGroupID( in_id );
    }

    public void setL2Name(String in_name) {
        itsSI.setGroupName( in_name );
    }

    public void setL2Type(short in_type) {
        itsSI.setAppType( in_type );
    }

    /**
     * Service ID is set through the internal event-source interface, so a wrapped interaction that
     * does not implement it throws ClassCastException here.
     */
    public void setL3ID(String in_id) {
        ((IAgentEventSource)itsSI).setServiceID( in_id );
        
    }

    public void setL3Name(String in_name) {
        itsSI.setServiceName( in_name );
    }

    public void setL3Type(short in_type) {
        itsSI.setSvcType( in_type );
    }

    public void setL4ID(String in_id) {
        itsSI.setOpID( in_id );
    }

    public void setL4Name(String in_name) {
        itsSI.setOpName( in_name );
    }

    public void setL4Type(short in_type) {
        itsSI.setOpType( in_type );
    }

} // class JmsTarget
