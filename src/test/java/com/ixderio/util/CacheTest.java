package com.ixderio.util;

import static org.junit.Assert.*;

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
        cache.put("c", "3");
        assertNull(cache.get("b"));
        assertEquals("1", cache.get("a"));
        assertEquals("3", cache.get("c"));
    }
}
