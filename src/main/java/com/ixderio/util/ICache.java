package com.ixderio.util;

/**
 * Interface class for normal caches.  The ICache object is different from a Map in that
 * you can set the TTL settings for it.
 */
public interface ICache
{
    /**
     * Set the expiry based on the last time the object was accessed.
     *
     * @param anExpiry the time in milliseconds (0 or less for disabling).
     */
    void setLastAccessExpiry(long anExpiry);

    /**
     * Set the expiry based on the creation time of the object.
     *
     * @param anExpiry the time in milliseconds (0 or less for disabling).
     */
    void setCreationExpiry(long anExpiry);

    /**
     * Retrieve the value for the specified key.
     *
     * @param aKey The key for the value to be retrieved. May be <CODE>null</CODE>.
     *
     * @return The value associated with <code>aKey</code>, or <CODE>null</CODE>
     *         if there is no mapping for <code>aKey</code>.  It is possible for null
     *         to be mapped to <code>aKey</code>, so a <CODE>null</CODE> result does not
     *         determine whether <code>aKey</code> exists in this cache.
     */
    Object get(Object aKey);

    /**
     * Associate value with key.
     *
     * @param aKey The key for the value to be stored.  May be <CODE>null</CODE>.
     * @param aValue The value to be associated with <code>aKey</code>. May be <CODE>null</CODE>.
     */
    Object put(Object aKey, Object aValue);

    /**
     * Remove the entry for the given key.
     *
     * @param aKey The key for the value to be removed. May be <CODE>null</CODE>.
     *
     * @return The entry associated with <code>aKey</code>.  If there was no entry removed
     *         a <CODE>null</CODE> is returned.  Note that the fact that a <CODE>null</CODE>
     *         was returned, does not necessary mean that   null was mapped to <code>aKey</code>, so
     *         a <CODE>null</CODE> result does not determine whether <code>aKey</code> existed
     *         in this cache.
     */
    Object remove(Object aKey);

    /**
     * Discards every entry.
     */
    void clear();



    /**
     * Sweep up the objects that are over the expiry rates.  Normally, this is done
     * when the cache is accessed, but this can be called if something needs
     * to be swept up at necessary intervals.
     */
    void sweep();
}
