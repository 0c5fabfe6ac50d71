/*
 * Filter primitive that refuses every client interaction before deferring to the base class's
 * matching, and writes itself out as lines of text. The text is a "consumer_filter" tag, the
 * filter ID, a node-name count, each name in quotes, the local-variable count, and then the body's
 * own text.
 */
package com.ixderio.lg.interceptor.internal;

import com.ixderio.il.IILTextCtx;
import com.ixderio.il.ILPrimitive;

public class ConsumerFilterPrimitive extends BaseFilterPrimitive {
    public ConsumerFilterPrimitive(String filterID, String[] nodeRealNames, int numLocalVars, ILPrimitive body) {
        super(filterID, nodeRealNames, numLocalVars, body);
    }
    
    public boolean matches(ILInteractionEvalCtx ctx) {
        // Client interactions are rejected here without consulting the base matcher.
        if (ctx.isClientInteraction()) {
            return false;
        }
        
        return super.matches(ctx);
    }
    
    public int numArguments() {
        // A null name array counts as zero names, the same way writeAsText treats it, so the
        // argument count and the written name count agree.
        return 4 + (itsNodeRealNames != null ? itsNodeRealNames.length : 0);
    }
    
    public void writeAsText(IILTextCtx ctx) throws Exception {
        ctx.writeln("consumer_filter");
        ctx.writeln(itsFilterID);
        final int length = itsNodeRealNames != null ? itsNodeRealNames.length : 0;
        ctx.writeln(Integer.toString(length));
        for (int i = 0; i < length; i++) {
            ctx.writeln("\"" + itsNodeRealNames[i] + '"');
        }
        ctx.writeln(Integer.toString(itsNumLocalVars));
        itsBody.writeAsText(ctx);
    }
}
