package com.ixderio.lg.interceptor.sdk;

/**
 * Correlation mechanism. See {@link #getForBegin(Object, boolean, int)}.
 */
public interface IIntCorrelator extends IIntSubCorrelator
{
    /**
     * Get either the desired or the "current" interaction.
     */
    public Interaction getForBegin(Object pInteractionKey, boolean pIsServer, int pResults);
}
