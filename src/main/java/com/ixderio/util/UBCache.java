package com.ixderio.util;

/**
 * Creates the bounded caches that the SDK uses.
 */
public final class UBCache
{
    private UBCache() {}

    /**
     * @param threadSafe whether the cache is shared between threads; LRUCache.get reorders its
     *        lists, so a shared cache is synchronized on every call.
     * @param initialSize the initial capacity.
     * @param maxSize the most entries kept; the least recently used is dropped beyond it.
     * @return a least-recently-used cache.
     */
    public static ICache create(boolean threadSafe, int initialSize, int maxSize)
    {
        // The same LRU cache is used either way.
        ICache cache = LRUCache.create(initialSize, maxSize);
        // The wrapper only adds locking; an unshared cache skips the cost of synchronizing.
        return threadSafe ? new SynchronizedCache(cache) : cache;
    }
}
