package com.ixderio.lg.interceptor.sdk.helpers.jms;

/**
 * Receives string key-value pairs; extractJmsUserProperties writes a message's user properties
 * into one.
 */
public interface IJmsUserPropertyMap {
    public void put(String key, String value);
}
