package com.ixderio.lg.interceptor.internal.config;

/**
 * Message type reference.
 */
class MsgType implements Comparable {

    /** Request message type. */
    public static final MsgType REQUEST = new MsgType("REQUEST", 0);

    /** Reply message type. */
    public static final MsgType REPLY = new MsgType("REPLY", 1);

    /** Fault message type. */
    public static final MsgType FAULT = new MsgType("FAULT", 2);

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return itsName;
    }

    /**
     * @see Comparable#compareTo(java.lang.Object)
     */
    public int compareTo(Object where) {
        final int other = ((MsgType) where).itsIndex;
        // Orders REQUEST before REPLY before FAULT; comparing with a non-MsgType throws
        // ClassCastException, so equals calls this only for message types.
        return itsIndex - other ;
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        return (obj instanceof MsgType) && (compareTo(obj) == 0);
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        // Uses name and index, consistent with equals since each index has one name.
        return 31 * (itsName.hashCode() + itsIndex);
    }

    /**
     * Constructor.
     */
    private MsgType(String name, int index) {
        itsName = name;
        itsIndex = index;
    }

    private final String itsName;
    private final int itsIndex;

}
