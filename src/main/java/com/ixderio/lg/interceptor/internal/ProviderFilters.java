/*
 * Holds filters and a map of primitives and dumps them as script: the primitives first, then each
 * filter followed by a blank line. If there are no filters, nothing is written, not even the
 * primitives.
 */
package com.ixderio.lg.interceptor.internal;

import com.ixderio.il.ILScriptOutputCtx;

public class ProviderFilters {

  public ProviderFilter[] itsProviderFilters;
  public java.util.Map itsPrimitives;

  public void dump(ILScriptOutputCtx ctx) throws Exception {
    if ((itsProviderFilters == null) || (itsProviderFilters.length == 0)) {
      return;
    }

    if (itsPrimitives != null) {
      ctx.dump(itsPrimitives.values());
    }

    int count = itsProviderFilters.length;
    for (int i=0; i<count; i++) {
      itsProviderFilters[i].writeAsScript(ctx);
      ctx.println("");
    }
  }
}
