package com.ixderio.lg.interceptor.sdk.helpers.jms;

import com.ixderio.lg.interceptor.sdk.ServerInteraction;

/**
 * Callbacks that JmsClientInteraction.clientReceivesFromBroker runs around its receive hook:
 * before first, onthrow with the thrown Error or Exception, and after from a finally block.
 */
public interface IJmsClientReceivesFromBroker {

    public abstract void before(JmsClientInteraction interceptor, ServerInteraction interaction) throws Exception;
    public abstract void onthrow(JmsClientInteraction interceptor, ServerInteraction interaction, Object t) throws Exception;
    public abstract void after(JmsClientInteraction interceptor, ServerInteraction interaction)  throws Exception;
    
}
