/*
 * Adds to JmsBase the classification of a client-side interceptor as generic or broker aware, and
 * records that choice in an interaction's context data.
 */
package com.ixderio.lg.interceptor.sdk.helpers.jms;

import com.ixderio.lg.interceptor.sdk.Interaction;

abstract class JmsClient extends JmsBase {
    
    private static final Integer GENERIC_INTERCEPTOR_INTEGER =          new Integer(1);
    private static final Integer BROKER_AWARE_INTERCEPTOR_INTEGER =     new Integer(2);
    
    // 1 = generic interceptor, 2 = broker aware interceptor
    protected final int getInterceptorType(JmsClientInteraction interaction) throws Exception {
        // Any non-null broker machine name, even an empty one, counts as broker aware.
        return interaction.getBrokerMachineName() == null ?
            GENERIC_INTERCEPTOR : BROKER_AWARE_INTERCEPTOR;
    }

    protected static void setInterceptorType(Interaction interaction, int type) {
        // Any type other than the two constants leaves the context data unchanged; the stored
        // Integer objects are shared across all calls.
        switch (type) {
            case GENERIC_INTERCEPTOR:
                interaction.setContextData("com.ixderio.jms.interceptorType",GENERIC_INTERCEPTOR_INTEGER);
                break;
            case BROKER_AWARE_INTERCEPTOR:
                interaction.setContextData("com.ixderio.jms.interceptorType",BROKER_AWARE_INTERCEPTOR_INTEGER);
                break;
            default:
                // ignore 
        }
    }
}
