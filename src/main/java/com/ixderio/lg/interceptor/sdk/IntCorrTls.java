package com.ixderio.lg.interceptor.sdk;

/**
 * A correlator which ignores keys, and which stores server and client interactions in ThreadLocal values.
 * This might be convenient, but can produce memory leaks if interactions are not dropped.
 */
public class IntCorrTls implements IIntSubCorrelator, IntSDK2Constants
{
    /**
     * Static, so all instances share the same per-thread slots.
     */
    protected static ThreadLocal tlServer = new ThreadLocal();
    protected static ThreadLocal tlClient = new ThreadLocal();

    public ServerInteraction getServer()
    { return (ServerInteraction) tlServer.get(); }

    /**
     * Keys are ignored: keyed gets return null, and keyed puts and dropKey do nothing.
     */
    public ServerInteraction getServer(Object k)
    { return null; }


    public ClientInteraction getClient()
    { return (ClientInteraction) tlClient.get(); }

    public ClientInteraction getClient(Object k)
    { return null; }


    public void putServer(Interaction i)
    { tlServer.set(i); }

    public void putClient(Interaction i)
    { tlClient.set(i); }

    public void putServer(Object key, Interaction i)
    {}

    public void putClient(Object key, Interaction i)
    {}


    /**
     * Clears the thread's slot even if it holds a different interaction than i. is_server is
     * ignored.
     */
    public void dropValue(Interaction i, boolean is_server)
    {
        if (i instanceof ServerInteraction)
            tlServer.set(null);
        else if (i instanceof ClientInteraction)
            tlClient.set(null);
    }

    public void dropKey(Object key)
    {}
}
