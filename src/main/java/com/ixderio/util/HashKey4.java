package com.ixderio.util;

import java.io.Serializable;

/**
 * Class used to encapsulate four arbitrary objects to be used as a four
 * part key in a hash.
 * <p />
 * As a general rule, do not place this within another class that is itself a hash key.
 */
public class HashKey4 implements Serializable
{
    /** the Aleph part. */
    private Object itsKey1;

    /** the Beth Part */
    private Object itsKey2;

    /** the Gimmel part */
    private Object itsKey3;

    /** the Daleth part */
    private Object itsKey4;

    /**
     * Stores the hash code to avoid the cost of calculating it each time after
     * it is created once.
     */
    private int itsHashKey;

    /**
     * Create a new HashKey object with all components set to the passed values.
     */
    public HashKey4(Object anAleph, Object aBeth, Object aGimmel, Object aDaleth)
    {
        itsKey1 = anAleph;
        itsKey2 = aBeth;
        itsKey3 = aGimmel;
        itsKey4 = aDaleth;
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
     * This method returns the fourth component of the key.  It may be
     * <code>null</code>.
     * @return  The fourth component of the compound key, may be
     *          <code>null</code>.
     */
    public Object getKey4()
    {
        return itsKey4;
    }
    /**
     * Compares the two HashKey objects.  If the hash code does not match, then
     * the objects are not the same.  If it does match then equals will be called
     * for all four key components.  If they are all true, then
     * the objects are considered equal.
     * @return <code>true</code> if the two keys are equal.
     */
    public boolean equals(Object aHashKey)
    {
        boolean isEqual = false;

        // Same order of checks as the other keys: null, hash, then exact class.
        if (aHashKey == null) {
            // do nothing since this scnenario can only return false.

        } else if (hashCode() != aHashKey.hashCode()) {
            // since this can only return false, there is no point to continuing.

        } else if (this.getClass() != aHashKey.getClass()) {
            // also false if the two objects don't have the same class.

        } else {
            HashKey4 key = (HashKey4) aHashKey;
            // Four-part positional comparison, stopping at the first component that differs.
            isEqual = (  equals(itsKey1, key.itsKey1)
                      && equals(itsKey2, key.itsKey2)
                      && equals(itsKey3, key.itsKey3)
                      && equals(itsKey4, key.itsKey4)
                    );
        }
        return  isEqual;
    }

    /**
     * Return the hash code for this object.
     */
    public int hashCode()
    {
        // Zero marks the hash as not computed, so keys that really hash to zero are recomputed
        // every time.
        if (itsHashKey != 0) {
            return  itsHashKey;
        }

        int value = 0;
        final int uniqueness = 31;

        if (itsKey1 != null) {
            value = itsKey1.hashCode();
        }
        if (itsKey2 != null) {
            value = uniqueness * value + itsKey2.hashCode();
        }
        if (itsKey3 != null) {
            value = uniqueness * value + itsKey3.hashCode();
        }
        if (itsKey4 != null) {
            // Nulls are skipped, so keys that differ only in where a null sits can collide on
            // hash; equals still separates them.
            value = uniqueness * value + itsKey4.hashCode();
        }

        // The cached hash goes stale if any component changes after the first call.
        itsHashKey = value;
        return  value;
    }

 //------------------------------
    // INTERNALS
    //------------------------------

    private boolean equals(Object aKey1, Object aKey2)
    {
        boolean isEqual = false;

        // Same component rule as the other keys: identical or both null counts as equal.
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

        // Synchronizing on a local buffer has no effect on other threads.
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
            b.append(", ");

            if (itsKey4 != null) {
                b.append(itsKey4);

            } else {
                b.append("<<null>>");
            }
            b.append(']');
        }

        return b.toString();
    }
}
