package com.ixderio.util;

import java.io.Serializable;

/**
 * Class used to encapsulate three arbitrary objects to be used as a three
 * part key in a hash.
 * <p />
 * As a general rule, do not place this within another class that is itself a hash key.
 */
public class HashKey3 implements Serializable
{
    /** the first part. */
    private Object itsKey1;

    /** the second part */
    private Object itsKey2;

    /** the third part */
    private Object itsKey3;

    /**
     * Stores the hash code to avoid the cost of calculating it each time after
     * it is created once.
     */
    private int itsHashKey;

    /**
     * Create a new HashKey object with all components set to the passed values.
     */
    public HashKey3(Object aValue1, Object aValue2, Object aValue3)
    {
        itsKey1 = aValue1;
        itsKey2 = aValue2;
        itsKey3 = aValue3;
    }

    /**
     * This method returns the first component of the key. It may be
     * <code>null</code>.
     * @return  The first component of the compound key, may be
     *          <code>null</code>.
     */
    public Object getKey1()
    {
        return itsKey1;
    }

    /**
     * This method returns the second component of the key.  It may be
     * <code>null</code>.
     * @return  The second component of the compound key, may be
     *          <code>null</code>.
     */
    public Object getKey2()
    {
        return itsKey2;
    }

   /**
     * This method returns the third component of the key.  It may be
     * <code>null</code>.
     * @return  The third component of the compound key, may be
     *          <code>null</code>.
     */
    public Object getKey3()
    {
        return itsKey3;
    }

    /**
     * Compares the two HashKey objects.  If the hash code does not match, then
     * the objects are not the same.  If it does match then equals will be called
     * for all three key components.  If they are all true, then
     * the objects are considered equal.
     * @return <code>true</code> if the two keys are equal.
     */
    public boolean equals(Object aHashKey)
    {
        boolean isEqual = false;

        // Same order of checks as the two-part key: null, hash, then exact class.
        if (aHashKey == null) {
            // do nothing since this scnenario can only return false.

        } else if (hashCode() != aHashKey.hashCode()) {
            // since this can only return false, there is no point to continuing.

        } else if (this.getClass() != aHashKey.getClass()) {
            // also false if the two objects don't have the same class.

        } else {
            HashKey3 key = (HashKey3) aHashKey;
            // The components are compared position by position, so the same objects in a different
            // order are a different key.
            isEqual = (  equals(itsKey1, key.itsKey1)
                      && equals(itsKey2, key.itsKey2)
                      && equals(itsKey3, key.itsKey3)
                     );
        }
        return  isEqual;
    }

    /**
     * Return the hash code for this object.
     */
    public int hashCode()
    {
        // A hash of zero is recomputed each time because zero marks the value as not yet computed.
        if (itsHashKey != 0) {
            return  itsHashKey;
        }

        int value = 0;
        final int uniqueness = 31;

        if (itsKey1 != null) {
            value = itsKey1.hashCode();
        }
        if (itsKey2 != null) {
            // A null component is skipped, not multiplied, so (null, x, y) and (x, y, null) can
            // hash alike; equals still separates them.
            value = uniqueness * value + itsKey2.hashCode();
        }
        if (itsKey3 != null) {
            value = uniqueness * value + itsKey3.hashCode();
        }

        // The cached hash assumes the three components stay unchanged while the key is in use.
        itsHashKey = value;
        return  value;
    }

 //------------------------------
    // INTERNALS
    //------------------------------

    private boolean equals(Object aKey1, Object aKey2)
    {
        boolean isEqual = false;

        // Two nulls count as equal components.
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
        StringBuffer b = new StringBuffer(128);

        // The lock is on a local buffer and never contends.
        synchronized (b) {
            b.append('[');

            if (itsKey1 != null) {
                b.append(itsKey1);

            } else {
                b.append("<<null>>");
            }
            b.append(", ");

            if (itsKey2 != null) {
                b.append(itsKey2);

            } else {
                b.append("<<null>>");
            }
            b.append(", ");

            if (itsKey3 != null) {
                b.append(itsKey3);

            } else {
                b.append("<<null>>");
            }
            b.append(']');
        }
        return b.toString();
    }
}
