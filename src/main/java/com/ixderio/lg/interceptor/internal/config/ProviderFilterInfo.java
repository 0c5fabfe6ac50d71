/*
 * Pairs a set of provider filters with a thread-safe result cache that is built only when some
 * filter has node real names.
 */
package com.ixderio.lg.interceptor.internal.config;

import com.ixderio.GeneralUtil;
import com.ixderio.lg.interceptor.internal.ProviderFilter;
import com.ixderio.lg.interceptor.internal.ProviderFilters;
import com.ixderio.util.ICache;
import com.ixderio.util.UBCache;

class ProviderFilterInfo {

    ProviderFilters itsProviderFilters;

    /**
     * Stays null unless requiresCache found a filter that needs it.
     */
    ICache itsProviderFilterCache;

    ProviderFilterInfo(ProviderFilters providerFilters) {
        itsProviderFilters = providerFilters;
        
        // create the cache only if needed
        if (requiresCache(providerFilters.itsProviderFilters))
            itsProviderFilterCache = UBCache.create(
                true, // thread safe 
                32 * 8,
                GeneralUtil.CACHE_SIZE);
    }

    /**
     * @return true if cache is required, false otherwise  
     */
    static boolean requiresCache(final ProviderFilter[] pfs) {
        // Returns true at the first filter whose getNodeRealNames is non-null; an empty array
        // gives false, so no cache is built.
        for (int i = 0, len = pfs.length; i < len; i++) {
            final ProviderFilter providerFilter = pfs[i];
            if (providerFilter.getNodeRealNames() != null ) {
                return true;
            }
        }
        return false;
    }

}
