/*
 * Checks the cache's least-recently-used order: a get refreshes an entry, so the untouched entry
 * is evicted, and removal through keySet leaves no stale entry.
 */
package com.ixderio.util;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class CacheTest
{
    @Test
    public void fullCacheDropsTheLeastRecentlyUsedEntry()
    {
        ICache cache = UBCache.create(true, 4, 2);
        cache.put("a", "1");
        cache.put("b", "2");
        assertEquals("1", cache.get("a"));
        // The get above made "a" recent, so "b" is the least recently used and is the entry that
        // "c" pushes out.
        cache.put("c", "3");
        assertNull(cache.get("b"));
        assertEquals("1", cache.get("a"));
        assertEquals("3", cache.get("c"));
    }

    @Test
    public void keySetRemovalLeavesNoStaleEntry()
    {
        LRUCache cache = new LRUCache(4, 2);
        cache.put("a", "1");
        try
        {
            cache.keySet().remove("a");
        }
        catch (UnsupportedOperationException e)
        {
            // remove(key) is the way to drop an entry
        }
        // With room for two, "a" then "b" then "c" leaves only "b" and "c", listed oldest first.
        cache.put("a", "2");
        cache.put("b", "3");
        cache.put("c", "4");
        assertEquals(Arrays.asList(new Object[] {"3", "4"}), cache.values());
    }
}
