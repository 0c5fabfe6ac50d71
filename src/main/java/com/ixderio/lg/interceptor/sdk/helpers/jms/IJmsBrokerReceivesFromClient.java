package com.ixderio.lg.interceptor.sdk.helpers.jms;

import com.ixderio.lg.interceptor.sdk.ServerInteraction;

/**
 * Callbacks for a broker receiving a message from a client: before, onthrow and after, each given
 * the broker adapter and the receiving ServerInteraction.
 */
public interface IJmsBrokerReceivesFromClient {
    public void before(JmsBrokerInteraction interceptor, ServerInteraction interaction) throws Exception;
    public void onthrow(JmsBrokerInteraction interceptor, ServerInteraction interaction, Object t) throws Exception;
    public void after(JmsBrokerInteraction interceptor, ServerInteraction interaction) throws Exception;
}
