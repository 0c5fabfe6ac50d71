package com.ixderio.lg.interceptor.sdk;

import java.io.Serializable;

/**
 * A <code>Checkpoint</code> keeps track of a single checkpoint's value.
 * <p>
 * A <code>Checkpoint</code> contains a checkpoint name and its value.
 * Checkpoints are ordered by name.
 */
public class Checkpoint implements Comparable, Serializable  {
    private static final long serialVersionUID = -2566467905862378282L;
    private String itsName;
	private long itsValue;
	
	/**
	 * Package-private; outside code builds instances only through createForDeserializationOnly.
	 */
	Checkpoint(String name, long value)  {
		itsName = name;
		itsValue = value;
	}
    /**
     * Used by the serialization code. Not for public consumption.
     */
    public static Checkpoint createForDeserializationOnly(String name, long value) {
        return new Checkpoint(name, value);
    }

	/**
	 * Checkpoint name.
	 */
	public String getName() {
		return itsName;
	}
	/**
	 * Checkpoint value.
	 */
	public long getValue() {
		return itsValue;
	}
	/**
	 * Orders by name only, so a TreeSet treats two checkpoints with the same name as duplicates
	 * whatever their values; a null name throws NullPointerException.
	 */
	public int compareTo(Object obj) {
	    Checkpoint cp = (Checkpoint) obj;
	    return itsName.compareTo(cp.itsName);
	}
}
