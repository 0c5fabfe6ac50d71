package com.ixderio.util;

import java.io.Serializable;

/**
 * Class used to encapsulate two arbitrary objects to be used as a two part key in a hash.
 * <p />
 * As a general rule, do not place this within another class that is itself a hash key.
 */
public class HashKey2 implements Serializable
{
    //------------------------------------------------------------------------
    // Member variables
    //------------------------------------------------------------------------

    private Object itsKey1;
    private Object itsKey2;

    /**
     * Stores the hash code to avoid the cost of calculating it each time after
     * it is created once.
     */
    private int itsHashKey;

    //------------------------------------------------------------------------
    // Class methods
    //------------------------------------------------------------------------

    /**
     * Create a new HashKey object with both components set to the passed values.
     * @param aValue1 The first component of the compound key, may be null.
     * @param aValue2 The second component of the compound key, may be null.
     */
    public HashKey2(Object aValue1, Object aValue2)
    {
        itsKey1 = aValue1;
        itsKey2 = aValue2;
    }

    /**
     * This method returns the first component of the compound key.  It may be
     * null.
     * @return The first component of the compound key, may be null.
     */
    public Object getKey1()
    {
        return itsKey1;
    }

    /**
     * This method returns the second component of the compound key.  It may be null.
     * @return the second component of the compound key, may be null.
     */
    public Object getKey2()
    {
        return itsKey2;
    }


    /**
     * Compares the two HashKey objects.  If the hash code does not match, then
     * the objects are not the same.  If it does match then equals will be called
     * for both the first and second key components.  If they are both true, then
     * the object are considered equal.
     * @return True if the two keys are equal.
     *
     */
    public boolean equals(Object aHashKey)
    {
        // Returns false for null, a different hash, or a different runtime class, checked in that
        // order.
        boolean isEqual = false;

        if (aHashKey == null) {
            // do nothing since this scnenario can only return false.

        }else if (hashCode() != aHashKey.hashCode()) {
            // since this can only return false, there is no point to continuing.

        } else if (this.getClass() != aHashKey.getClass()) {
            // also false if the two objects don't have the same class.

        } else {

            HashKey2 key = (HashKey2) aHashKey;
            isEqual = (   equals(itsKey1, key.itsKey1) && equals(itsKey2, key.itsKey2) );
        }

        return  isEqual;
    }

    /**
     * Return the hash code for this object, calculated from the first and
     * second components.
     */
    public int hashCode()
    {
        // A computed hash of zero is never cached and is recomputed on every call.
        if (itsHashKey != 0) {
            return  itsHashKey;
        }

        int value = 0;
        final int uniqueness = 31;

        if (itsKey1 != null) {
            value = itsKey1.hashCode();
        }
        if (itsKey2 != null) {
            // Order matters: (a, b) and (b, a) hash differently; with hashes 1 and 2 the value is
            // 31*1+2 = 33, and reversed it is 31*2+1 = 63.
            value = uniqueness * value + itsKey2.hashCode();
        }

        // The cache assumes the components do not change; if a mutable component changes, the
        // stored hash goes stale and the key is lost inside a hash map.
        itsHashKey = value;

        return  value;
    }

    //------------------------------
    // INTERNALS
    //------------------------------

    private boolean equals(Object aKey1, Object aKey2)
    {
        boolean isEqual = false;

        // Two nulls compare equal, so null is a valid component.
        if (aKey1 == aKey2) {
            isEqual = true;

        } else if (aKey1 == null) {
            // do nothing since this scnenario can only return false.

        } else if (aKey2 == null) {
            // do nothing since this scnenario can only return false.

        } else {
            // only get to this limb both keys are not null
            isEqual = aKey1.equals(aKey2);
        }

        return  isEqual;
    }


    public String toString()
    {
        StringBuffer b = new StringBuffer(64);

        // The buffer is local, so this lock never contends.
        synchronized (b) {
            b.append('[');

            if (itsKey1 != null) {
                b.append(itsKey1);

            } else {
                // Null components are shown as a marker, so a null is told apart from an object
                // whose text is empty.
                b.append("<<null>>");
            }
            b.append(", ");

            if (itsKey2 != null) {
                b.append(itsKey2);

            } else {
                b.append("<<null>>");
            }
            b.append(']');
        }

        return b.toString();
    }
}
