/*
 * Holder that pairs an array of consumer filter primitives with a raw map of primitives; it has no
 * behaviour of its own.
 */
package com.ixderio.lg.interceptor.internal;

import java.util.Map;

public class ConsumerFilters {
    public ConsumerFilterPrimitive[] itsConsumerFilters;
    public Map itsPrimitives;
}
