package com.ixderio.lg.interceptor.sdk;

import java.util.Map;

/**
 * Msg Field value evaluator for value storing in a transport properties map.
 */
public class MsgFieldTransportEvaluator implements IMsgFieldEvaluator {
    protected Map itsTransportProperties;

    /**
     * The map is held by reference, not copied, so later changes to it are seen by eval().
     */
    public MsgFieldTransportEvaluator(Map transportProperties) {
        itsTransportProperties = transportProperties;
    }

    // The second argument is the key looked up in the transport properties
    public String eval(String fieldName, String propertyName) {
        // A null map makes this throw; a missing key or a null value both return null.
        Object value = itsTransportProperties.get(propertyName);
        if (value == null) return null;

        // not null: get string value
        return value.toString();
    }
}
