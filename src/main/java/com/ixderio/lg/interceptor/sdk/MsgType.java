/*
 * Typesafe enumeration of message kinds ordered by a fixed index, REQUEST before REPLY before
 * FAULT; both ordering and equality come from that index.
 */
package com.ixderio.lg.interceptor.sdk;

class MsgType implements Comparable {
    public static final MsgType REQUEST = new MsgType("REQUEST", 0);
    public static final MsgType REPLY = new MsgType("REPLY", 1);
    public static final MsgType FAULT = new MsgType("FAULT", 2);

    private String itsName;
    private int itsIndex;

    private MsgType(String name, int index) {
	itsName = name;
	itsIndex = index;
    }

    public String toString() {
	return itsName;
    }

    /**
     * Subtracts the indices, so REQUEST.compareTo(FAULT) gives 0 - 2 = -2; an argument that is not
     * a MsgType fails the cast with ClassCastException.
     */
    public int compareTo(Object obj) {
	return itsIndex - ((MsgType) obj).itsIndex;
    }

    /**
     * Equality follows ordering; null or a non-MsgType argument is not equal.
     */
    public boolean equals(Object obj) {
	return (obj instanceof MsgType) && (compareTo(obj) == 0);
    }

}
