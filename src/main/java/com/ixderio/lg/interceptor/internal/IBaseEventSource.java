/*
 * Accessors for an event's identifiers, names, peer and coarse type codes and checkpoints, plus
 * hooks for loading, debug notes, uplink data and dumping the interaction into a buffer.
 */
package com.ixderio.lg.interceptor.internal;

import java.io.Serializable;
import java.util.Iterator;

public interface IBaseEventSource
{
    // Identifiers
    String getFlowID();
    String getInteractionID();
    long   getTime();
    String getChainID();
    String getNativeID();
    String getServiceID();
    String getGroupID();
    String getOpID();
    String getSelfAddr();
    String getSecurityID();
    String getUrl();
    
    // Names
    String getGroupName();
	String getOpName();
	String getServiceName();
	
	// Peer
	String getPeerAddr();
    short getPeerType();

	// Coarse
    short getPlatformType();
    short getGroupType();
    short getOpType();
    short getServiceType();

    String getSubnode();
	String getProviderFilterID();
	long   getAge();

	/**
	 * Checkpoints are exposed as an array of new names, an iterator over incoming ones and a
	 * separate total count.
	 */
	String[] getNewCheckpoints();
	Iterator getIncomingCheckpoints();
	int getTotalCheckpointCount();

	// Hooks
    void ensureLoaded();
    void addDebugInfo(String note, boolean collectStack, boolean forceIt);
    Serializable getUplinkData();
    void         setUplinkData(Serializable data);
    boolean       isFinishedWithEventQueue();
    void dumpInteraction(StringBuffer buf);
}
