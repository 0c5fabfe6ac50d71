/*
 * Declares a contract for serializing an event source with flags, then reading the output as bytes
 * or text, and wiping the buffer.
 */
package com.ixderio.lg.interceptor.internal;

public interface IAgentEventSerializer {
    public void serialize(IAgentEventSource iAgentEventSource, int flags);

    /**
     * Both getters declare UnsupportedOperationException, so an implementation may refuse either
     * output form.
     */
    public byte[] _getBytes() throws UnsupportedOperationException;

    public String _getString() throws UnsupportedOperationException;

    public void wipeBuffer();

}
