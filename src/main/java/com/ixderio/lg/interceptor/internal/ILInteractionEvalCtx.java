package com.ixderio.lg.interceptor.internal;

import com.ixderio.il.ILEvalCtx;
import com.ixderio.util.HashKey2;
import com.ixderio.util.ICache;

import java.util.ArrayList;
import java.util.Map;

/**
 * Runs provider filters against a single interaction.
 */
public abstract class ILInteractionEvalCtx extends ILEvalCtx
{
    private static final ProviderFilter[] NO_FILTERS = new ProviderFilter[0];

    protected ILInteractionEvalCtx(Map strings, Map floats)
    {
        super(strings, floats);
    }

    public void applyFilters(ICache cache, BaseFilterPrimitive[] filters)
        throws Exception
    {
        // The matched ID is reset before anything else, so a null or empty filter set leaves it
        // empty rather than stale.
        setMatchedFilterID(""); // Immutable empty string
        if (filters == null)
            return;
        boolean clientInteraction = isClientInteraction();
        String providerName = fetchProviderRealName();
        // Only the filters that match this interaction are tried, in order. Where there is a
        // cache, the matches are kept by provider name plus client or server side. They are
        // assumed valid for every interaction with that key, so matches() must depend only on
        // those two values.
        HashKey2 cacheKey =
            new HashKey2(providerName, clientInteraction ? Boolean.TRUE : Boolean.FALSE);
        BaseFilterPrimitive[] fastPrimitives =
            cache == null ? null : (BaseFilterPrimitive[])cache.get(cacheKey);
        if (fastPrimitives == null)
        {
            ArrayList matchingFilters = null;
            int count = filters.length;
            for (int i = 0; i < count; i++)
            {
                BaseFilterPrimitive primitive = filters[i];
                if (primitive.matches(this))
                {
                    if (matchingFilters == null)
                        matchingFilters = new ArrayList(count - i);
                    matchingFilters.add(primitive);
                }
            }
            if (matchingFilters == null)
                fastPrimitives = NO_FILTERS;
            else
            {
                fastPrimitives = new BaseFilterPrimitive[matchingFilters.size()];
                matchingFilters.toArray(fastPrimitives);
            }
            if (cache != null)
                cache.put(cacheKey, fastPrimitives);
        }
        apply(fastPrimitives);
    }

    private void apply(BaseFilterPrimitive[] filters)
        throws Exception
    {
        // Filters run in order and stop at the first one whose apply returns true.
        for (int i = 0, ii = filters.length; i < ii; i++)
        {
            BaseFilterPrimitive filter = filters[i];
            try
            {
                if (filter.apply(this))
                    break;
            }
            catch (Throwable e)
            {
                handleFilterException(filter, e);
            }
        }
    }

    protected abstract void
        handleFilterException(BaseFilterPrimitive filter, Throwable e);

    public abstract boolean isClientInteraction();
    public abstract String fetchUrlPath();
    public abstract String fetchProviderRealName();
    public abstract String fetchProviderAddr();
    public abstract short fetchProviderType();
    public abstract void updateProviderType(short type);
    public abstract short fetchConsumerType();
    public abstract void updateConsumerType(short type);
    public abstract void setMsgField(String fieldname, String value, boolean overwrite);
    public abstract Object getMsgField(String fieldName);
    public abstract void setMatchedFilterID(String filterID);
    public abstract String  getProviderFilterID();
    public abstract void setL2Name(String name);
    public abstract void setL2Type(short l2Type);
    public abstract void setL2ID(String l2ID);
    public abstract void setL3Name(String name);
    public abstract void setL3Type(short l3Type);
    public abstract void setL3ID(String l3ID);
    public abstract void setL4Name(String name);
    public abstract void setL4Type(short l4Type);
    public abstract void setL4ID(String l4ID);
    public abstract String getL2Name();
    public abstract short getL2Type();
    public abstract String getL2ID();
    public abstract String getL3Name();
    public abstract short getL3Type();
    public abstract String getL3ID();
    public abstract String getL4Name();
    public abstract short getL4Type();
    public abstract String getL4ID();
	/**
	 * Returns the URL if the interaction has one, null otherwise.
	 */
    public abstract String getUrl();
	/**
	 * Sets the current URL to the given new URL. This method can be called
	 * only if the interaction has a URL to start with.
	 */
    public abstract void setUrlPath(String newUrl);

    public abstract String getPeerAddr();
    public abstract void setPeerAddr(String newAddr);

    public abstract String getSelfAddr();
    public abstract void setSelfAddr(String newAddr);

    /** Set the "Internal" flag to the client/consumer site. */
    public abstract void setInternal(boolean internal);
}
