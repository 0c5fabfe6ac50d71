package com.ixderio.lg.interceptor.sdk.helpers.jms;

/**
 * Receives a name, an ID and a short type for each of the levels L2, L3 and L4;
 * JmsClientInteraction.computeTarget takes one as its argument.
 */
public interface IJmsConsumer {
    public void setL2Name(String name);
    public void setL2ID(String id);
    public void setL2Type(short type);
    
    public void setL3Name(String name);
    public void setL3ID(String id);
    public void setL3Type(short type);
    
    public void setL4Name(String name);
    public void setL4ID(String id);
    public void setL4Type(short type);
}
