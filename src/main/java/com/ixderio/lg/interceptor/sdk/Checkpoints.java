/*
 * Holds one interaction's checkpoint data: a set of incoming Checkpoint objects, an array of new
 * checkpoint names, and a server interaction timestamp. Incoming checkpoints can be read as the
 * set itself or as an iterator of name-to-Long entries. Those entries are built from the set on
 * first use and cached in a transient map. The methods that add to or replace the set discard that
 * map, so the next read rebuilds it.
 */
package com.ixderio.lg.interceptor.sdk;

import com.ixderio.GeneralUtil;
import com.ixderio.lg.interceptor.internal.Settings;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Holds the checkpoint data for one Interaction.
 * These are set/accessed via the ServerInteraction/ClientInteraction code.
 */
public class Checkpoints implements Serializable
{
    private static final long serialVersionUID = -3143264583741130163L;
    private Set itsIncomingCheckpoints;
    private String[] itsNewCheckpoints;
    private long itsServerInteractionTimestamp;
    private transient Map itsIncomingCheckpointsMap;
    
    public int getTotalCheckpointsCount()
    {
        // Counts both kinds together: for example, three incoming checkpoints and two new names
        // give 5.
        return GeneralUtil.size(itsIncomingCheckpoints) + 
                   GeneralUtil.length(itsNewCheckpoints);
    }

    /**
     * Returns name-to-value entries; the map is cached until the incoming checkpoints change, not
     * serialized, and rebuilt after deserialization.
     */
    public Iterator getIncomingCheckpoints() {
        // A null or empty set gives an empty iterator without building the map.
        if (itsIncomingCheckpoints == null || itsIncomingCheckpoints.size() == 0) {
            return Collections.EMPTY_MAP.entrySet().iterator();
        }
        // addIncomingCheckpoint and setIncomingCheckpointsSet clear the cache.
        if (itsIncomingCheckpointsMap != null) {
            return itsIncomingCheckpointsMap.entrySet().iterator();
        }
        itsIncomingCheckpointsMap = new HashMap(itsIncomingCheckpoints.size());
        for (Iterator itr = itsIncomingCheckpoints.iterator(); itr.hasNext(); ) {
            Checkpoint checkpoint = (Checkpoint) itr.next();
            itsIncomingCheckpointsMap.put(checkpoint.getName(), new Long(checkpoint.getValue()));
        }
        return itsIncomingCheckpointsMap.entrySet().iterator();
    }
    
    public void addIncomingCheckpoint(String name, long value) {
        if (name == null) {
            // A null name throws only in debug mode; otherwise the call is silently ignored.
            if (Settings.isDebugOn()) throw new java.lang.IllegalArgumentException("A checkpoint must have a name.");
            return;
        }
        // A TreeSet keeps the checkpoints sorted by name.
        if (itsIncomingCheckpoints == null) {
            itsIncomingCheckpoints = new java.util.TreeSet();
        }
        // Checkpoint compares by name only, so adding a name that is already present leaves the
        // earlier value in place.
        itsIncomingCheckpoints.add(new Checkpoint(name, value));
        itsIncomingCheckpointsMap = null;
    }
    public String[] getNewCheckpoints() {
        return itsNewCheckpoints;
    }
    public void setNewCheckpoints(String[] newCheckpoints) {
        itsNewCheckpoints = newCheckpoints;
    }
    public long getServerInteractionTimestamp() {
        return itsServerInteractionTimestamp;
    }
    public void setServerInteractionTimestamp(long timestamp) {
        itsServerInteractionTimestamp = timestamp;
    }
    public Set getIncomingCheckpointsSet() {
        return getIncomingCheckpointsSet(false);
    }
    public Set getIncomingCheckpointsSet(boolean create) {
        // With create false this returns null when no checkpoint has been added or set.
        if (itsIncomingCheckpoints == null && create) itsIncomingCheckpoints = new java.util.TreeSet();
        return itsIncomingCheckpoints;
    }
    public void setIncomingCheckpointsSet(Set incomingCheckpoints) {
        // The given set is stored by reference, not copied.
        itsIncomingCheckpoints = incomingCheckpoints;
        itsIncomingCheckpointsMap = null;
    }
}
