/*
 * Evaluation context for provider filter scripts: it runs the filters through the read-write
 * parent and remembers whether any filter threw, so an empty provider filter ID left after a
 * failure becomes null.
 */
package com.ixderio.lg.interceptor.internal.config;

import com.ixderio.GeneralUtil;
import com.ixderio.lg.interceptor.internal.BaseFilterPrimitive;
import com.ixderio.lg.interceptor.internal.ILReadWriteInteractionEvalCtx;
import com.ixderio.lg.interceptor.internal.Settings;
import com.ixderio.lg.interceptor.sdk.Interaction;
import com.ixderio.util.ICache;

import java.util.Map;

/**
 * A createIL script evaluation context for configuring providers.
 */
class ILProviderFilterCtx extends ILReadWriteInteractionEvalCtx {

    /**
     * Constructor.
     */
    ILProviderFilterCtx(UplinkCfg sharedConfig, Map functions, Interaction interaction,
            boolean isClientInteraction) {
        super(sharedConfig, functions, interaction, isClientInteraction);
    }

    public void applyFilters(ICache cache, BaseFilterPrimitive[] filters) throws Exception {
        super.applyFilters(cache, filters);
        // An empty ID becomes null only when some filter failed; a run without failures keeps the
        // empty string.
        if (itHasFaultyFilter && itsInteraction.getProviderFilterID().length() == 0) {
            // Replace empty strings with null's
            itsInteraction.setProviderFilterID(null);
        }
    }

    /**
     * Marks this context as faulty for the rest of its life; the stack trace goes into the debug
     * info only when debug is on.
     */
    protected void handleFilterException(BaseFilterPrimitive filter, Throwable t) {
        itHasFaultyFilter = true;
        if (Settings.isDebugOn()) {
            itsInteraction.addDebugInfo(
                "An exception occurred while processing the provilder filter " + filter + GeneralUtil.stackTrace(t),
                false, true);
        }
    }

    private boolean itHasFaultyFilter;

}
