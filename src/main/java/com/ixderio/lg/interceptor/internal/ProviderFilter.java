/*
 * A filter primitive that passes an interaction on to base-class matching only when the filter
 * covers that interaction's side: consumer side for client interactions, provider side for the
 * others. It writes itself as text as a literal, its ID, a side-flag bitmask, quoted real names,
 * the local-variable count and its body.
 */
package com.ixderio.lg.interceptor.internal;

import com.ixderio.il.IILTextCtx;
import com.ixderio.il.ILPrimitive;

public class ProviderFilter extends BaseFilterPrimitive {

  /**
   * Bit flags for writeAsText, set in the static block by shifting: PROVIDER_MASK is 1 and
   * CONSUMER_MASK is 2.
   */
  static int PROVIDER_MASK,CONSUMER_MASK;

  static {
    int mask = 1;

    PROVIDER_MASK = mask;
    mask <<= 1;
    CONSUMER_MASK = mask;
  }

  private final boolean itIsProviderSide;
  private final boolean itIsConsumerSide;

  public ProviderFilter(String filterID, boolean isProviderSide, boolean isConsumerSide, String[] providerRealNames, int numLocalVars, ILPrimitive body) {
    super(filterID,providerRealNames,numLocalVars,body);

    itIsProviderSide = isProviderSide;
    itIsConsumerSide = isConsumerSide;
  }

  public boolean matches(ILInteractionEvalCtx ctx)
  {
    // Example: a filter built with isProviderSide true and isConsumerSide false returns false for
    // every client interaction, without running the base match.
    if (ctx.isClientInteraction())
    {
      if (!itIsConsumerSide)
      {
        return false;
      }
    }
    else
    {
      if (!itIsProviderSide)
      {
        return false;
      }
    }
    return super.matches(ctx);
  }

  /**
   * The count is five fixed arguments plus one per real name; as in writeAsText, a null array
   * counts as no names.
   */
  public int numArguments() {
    return 5 + (itsNodeRealNames != null ? itsNodeRealNames.length : 0);
  }

  public void writeAsText(IILTextCtx ctx) throws Exception {
    // A filter for both sides writes 3, provider only writes 1, and consumer only writes 2.
    int sideFlags = 0;
    if (itIsProviderSide) {
      sideFlags |= PROVIDER_MASK;
    }
    if (itIsConsumerSide) {
      sideFlags |= CONSUMER_MASK;
    }

    // literal, filter id, side flags, real name count, quoted real names, local variable count, body
    ctx.writeln("provider_filter");
    ctx.writeln(itsFilterID);
    ctx.writeln(Integer.toString(sideFlags));
    int count = itsNodeRealNames != null ? itsNodeRealNames.length : 0;
    ctx.writeln(Integer.toString(count));
    for (int i=0; i<count; i++) {
      // Each real name is written on its own line between double quotes.
      ctx.writeln(new StringBuffer().append('"').append(itsNodeRealNames[i]).append('"').toString());
    }
    ctx.writeln(Integer.toString(itsNumLocalVars));
    itsBody.writeAsText(ctx);
  }

  public String toString() {
    return new StringBuffer()
      .append("itIsConsumerSide=")
      .append(itIsConsumerSide)
      .append(" itIsProviderSide=")
      .append(itIsProviderSide)
      .append(super.toString())
      .toString();
  }
}
