package com.ixderio.lg.interceptor.sdk.helpers.jms;

import com.ixderio.lg.interceptor.sdk.ClientInteraction;

/**
 * Callbacks for a broker delivering a message to a client, each given the broker adapter and the
 * outgoing ClientInteraction, plus the thrown object for onthrow.
 */
public interface IJmsBrokerSendsToClient {
    public void before(JmsBrokerInteraction interceptor, ClientInteraction interaction) throws Exception;
    public void onthrow(JmsBrokerInteraction interceptor, ClientInteraction interaction, Object t) throws Exception;
    public void after(JmsBrokerInteraction interceptor, ClientInteraction interaction) throws Exception;
}
