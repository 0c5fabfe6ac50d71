/*
 * Holds a filter ID, an optional list of node real names, a local-variable count and a body
 * primitive, and decides for an interaction context whether the filter fires. Callers check
 * matches first, which looks only at the provider real name, and then apply, which runs the body
 * in a fresh stack frame and records the filter ID when the result is TRUE. eval always throws,
 * and writeAsScript prints the filter as a function header followed by its body.
 */
package com.ixderio.lg.interceptor.internal;

import com.ixderio.il.ILCorePrimitive;
import com.ixderio.il.ILPrimitive;
import com.ixderio.il.ILScriptOutputCtx;

public abstract 
class BaseFilterPrimitive
extends ILInteractionPrimitive
{
    public
    BaseFilterPrimitive( String filterID, String[] nodeRealNames, int numLocalVars, ILPrimitive body )
    {
        itsFilterID = filterID;
        itsNodeRealNames = nodeRealNames;
        itsNumLocalVars = numLocalVars;
        itsBody = body;
    }

    /**
     * Returns a array of the FRN's of the nodes for which
     * the filter should be applied.
     */
    public
    String[]
    getNodeRealNames()
    {
        return itsNodeRealNames;
    }

    public
    boolean
    matches( ILInteractionEvalCtx ctx )
    {
        return matchesNodeRealName( ctx.fetchProviderRealName() );
    }
    
    private
    boolean
    matchesNodeRealName( String s )
    {
        // A null list matches every provider name, while an empty array matches none.
        if( itsNodeRealNames==null ) {
            return true;
        }
        int n = itsNodeRealNames.length;
        for( int i=0 ; i<n ; i++ ) {
            String each = itsNodeRealNames[i];
            // The comparison uses String.equals, so names must match exactly, including case.
            if( s.equals( each) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Evaluates the filter body; returns true and records the
     * filter ID if the body evaluates to Boolean.TRUE.
     */
    public
    boolean
    apply( ILInteractionEvalCtx ctx )
        throws Exception
    {
        // The frame is sized to itsNumLocalVars and popped in the finally block, so the stack
        // stays balanced even when the body throws.
        ctx.pushStack( null, itsNumLocalVars );
        try {
            Object o = itsBody.eval( ctx );
            // A ReturnValue is unwrapped, so an explicit return in the body counts the same as a
            // plain result.
            if( o instanceof ILCorePrimitive.ReturnValue ) {
                o = ((ILCorePrimitive.ReturnValue) o).getObject();
            }
            if( o==null ) {
                return false;
            }
            // Only Boolean.TRUE passes; any other non-null object gives false.
            if( !Boolean.TRUE.equals( o ) ) {
                return false;
            }
            ctx.setMatchedFilterID( itsFilterID );
            return true;
        } finally {
            ctx.popStack();
        }
    }
    
    public
    Object
    eval( ILInteractionEvalCtx ctx )
        throws Exception
    {
        throw new Exception( "Never supposed to be called." );
    }
    
	public
    void
    writeAsScript( ILScriptOutputCtx ctx )
        throws Exception
    {
        ctx.print( "function ");
        ctx.print( itsFilterID );
        int n = itsNumLocalVars;
        // A negative count prints as "(...)"; for example, 3 prints "(3 args)".
        if( n<0 ) {
            ctx.println( "(...)" );
        } else if( n==0 ) {
            ctx.println( "()" );
        } else if( n==1 ) {
            ctx.println( "(1 arg)" );
        } else {
            ctx.println( "("+n+" args)" );
        }
        // A Block body prints its own braces, so braces are added only around other kinds of body.
        if( itsBody instanceof ILCorePrimitive.Block ) {
            itsBody.writeAsScript( ctx );
        } else {
            ctx.println( "{" );
            ctx.indent();
            itsBody.writeAsScript( ctx );
            ctx.unindent();
            ctx.println( "}" );
        }
    }

    public
    String
    toString()
    {
        // The node-name array is concatenated directly, so the string shows the array reference,
        // not its elements.
        return
            "itsFilterID="+itsFilterID+
            " itsNumLocalVars="+itsNumLocalVars+
            " itsNodeRealNames="+itsNodeRealNames+
            " itsBody="+itsBody;
    }

    //
    // Member variables
    //
    
    protected String itsFilterID;
    protected int itsNumLocalVars;
    protected String[] itsNodeRealNames;
    protected ILPrimitive itsBody;

}
