package com.ixderio.lg.interceptor.sdk.helpers.jms;

import com.ixderio.lg.interceptor.sdk.ClientInteraction;

/**
 * Callbacks that JmsClientInteraction.clientSendsToBroker runs around its send hook: before first,
 * onthrow with whatever the hook threw, and after from a finally block.
 */
public interface IJmsClientSendsToBroker {

    public abstract void before(JmsClientInteraction interceptor, ClientInteraction interaction) throws Exception;
    public abstract void onthrow(JmsClientInteraction interceptor, ClientInteraction interaction, Object t) throws Exception;
    public abstract void after(JmsClientInteraction interceptor, ClientInteraction interaction) throws Exception;
    
}
