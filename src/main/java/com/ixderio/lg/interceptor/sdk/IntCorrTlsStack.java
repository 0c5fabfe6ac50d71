package com.ixderio.lg.interceptor.sdk;

import com.ixderio.lg.interceptor.internal.Settings;
import com.ixderio.sdk.Log;

import java.util.ArrayList;

/**
 * A correlator which ignores keys, and which keeps per-thread stacks of server and client interactions.
 * See also {@link IntCorrTls}.
 * <p>
 * The <code>itsThreadLocal</code> TLS value holds the stacks, so nested (recursive) interactions
 * on the same thread are handled: the most recently put interaction is the one returned.
 */
public class IntCorrTlsStack implements IIntSubCorrelator, IntSDK2Constants {
    /**
     * Each thread lazily gets its own pair of stacks.
     */
    private static ThreadLocal itsThreadLocal = new ThreadLocal(){
        protected Object initialValue()
        { return new TlsData(); }
    };

    public ServerInteraction getServer()
    { return (ServerInteraction) peek(current().itsServerInteractions); }

    /**
     * Keyed operations are unsupported and throw RuntimeException.
     */
    public ServerInteraction getServer(Object key)
    { throw new RuntimeException("Not supposed to be called."); }

    public ClientInteraction getClient()
    { return (ClientInteraction) peek(current().itsClientInteractions); }

    public ClientInteraction getClient(Object key)
    { throw new RuntimeException("Not supposed to be called."); }


    public void putServer(Interaction i)
    { push(current().itsServerInteractions, i); }

    public void putClient(Interaction i)
    { push(current().itsClientInteractions, i); }

    public void putServer(Object key, Interaction i)
    { throw new RuntimeException("Not supposed to be called."); }

    public void putClient(Object key, Interaction i)
    { throw new RuntimeException("Not supposed to be called."); }


    public void dropValue(Interaction i, boolean is_server)
    {
        // Chosen by the runtime type of i, not by is_server. Any other type throws.
        if (i instanceof ServerInteraction)
            pop(current().itsServerInteractions, i);
        else if (i instanceof ClientInteraction)
            pop(current().itsClientInteractions, i);
        else
            throw new RuntimeException("Unexpected type of interaction.");
    }

    public void dropKey(Object key)
    { throw new RuntimeException("Not supposed to be called."); }


    /**
     * Returns the top of the stack, or null when it is empty.
     */
    private Object peek(ArrayList list)
    {
        int i = list.size();

        if (i == 0)
            return null;

        return list.get(i - 1);
    }


    private void push(ArrayList list, Object obj)
    {
        list.add(obj);

        // A null is still pushed; it is only reported in debug mode.
        if (Settings.isDebugOn() && obj == null)
            Log.WARNING.log(new Throwable("Correlator received a null pointer."));
    }


    /**
     * Removes every occurrence of obj, not necessarily the top, so out-of-order drops are
     * tolerated and an interaction put more than once is gone. An absent obj leaves the stack
     * unchanged.
     */
    private void pop(ArrayList list, Object obj)
    {
        if (list.size() == 0) {
            if (Settings.isDebugOn())
                Log.WARNING.log(new Throwable("Stack is empty."));

            return;
        }

        int i;

        while ((i = list.lastIndexOf(obj)) >= 0)
            list.remove(i);

        if (!Settings.isDebugOn())
            return;

        if (obj == null)
            Log.WARNING.log(new Throwable("Correlator received a null pointer."));
    }


    private static TlsData current()
    { return (TlsData) itsThreadLocal.get(); }


    private static class TlsData
    {
        ArrayList  itsServerInteractions = new ArrayList();
        ArrayList  itsClientInteractions = new ArrayList();
    }

}
