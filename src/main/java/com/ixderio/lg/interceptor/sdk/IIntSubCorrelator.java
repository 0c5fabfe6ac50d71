package com.ixderio.lg.interceptor.sdk;

/**
 * Sub-correlation mechanism. Note that all correlation mechanisms must
 * implement this interface.  But, some might ignore the "key" parameter.
 */
public interface IIntSubCorrelator
{
    /**
     * The no-key variants use an implementation-defined default slot; the keyed variants look up
     * by the given key.
     */
    public ServerInteraction getServer();
    public ServerInteraction getServer(Object k);
    public ClientInteraction getClient();
    public ClientInteraction getClient(Object k);

    public void putServer(Interaction i);
    public void putClient(Interaction i);
    public void putServer(Object key, Interaction i);
    public void putClient(Object key, Interaction i);

    // drop any mappings which "contain" interaction
    public void dropValue(Interaction i, boolean is_server);

    public void dropKey(Object key);
}
