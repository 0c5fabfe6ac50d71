package com.ixderio.il;

/**
 * A function signature with a body and a count of local slots.
 */
public class ILFunctionDef extends ILCorePrimitive.FunctionSignature
{

    private final int itsNumLocalVars;
    private final ILPrimitive itsBody;

    public ILFunctionDef(String name, int numargs, int numlocalvars, ILPrimitive body)
    {
        super(name, numargs);

        itsNumLocalVars = numlocalvars;
        itsBody         = body;
    }

    public int getNumLocalVars()
    {
        return itsNumLocalVars;
    }

    public Object eval(ILEvalCtx ctx) throws Exception
    {
        if (itsBody == null) {
            throw new Exception("Undefined function: " + getName());
        }
        Object res = itsBody.eval(ctx);
        // Break and Continue reaching the function level mean they were used outside any loop.
        if ((res == ILCorePrimitive.Break) || (res == ILCorePrimitive.Continue)) {
            throw new IllegalStateException("'" + res + "' cannot be used outside of a loop.");
        }
        else if (res instanceof ILCorePrimitive.ReturnValue) {
            // A Return result is unwrapped so callers get the plain value.
            return ((ILCorePrimitive.ReturnValue) res).getObject();
        }
        else {
            return res;
        }
    }

    public ILFunctionDef getFunctionDef()
    {
        return this;
    }

    /**
     * Text form: function_def, the name, the argument count, the local count, then the body;
     * declare comes first so references to the name can resolve. A function with no body is
     * written as a function_decl alone, which parses back as undefined.
     */
    public void writeAsText(IILTextCtx ctx) throws Exception
    {
        ctx.declare(getName(), this);
        ctx.writeln(itsBody == null ? "function_decl" : "function_def");
        ctx.writeln(getName());
        ctx.writeInt(getNumArgs());
        if (itsBody != null) {
            ctx.writeInt(itsNumLocalVars);
            itsBody.writeAsText(ctx);
        }
    }

    public void writeAsScript(ILScriptOutputCtx ctx) throws Exception
    {
        ctx.println("");
        ctx.print("function ");
        ctx.print(getName());

        int n = getNumArgs();
        // A negative argument count marks a variadic function, printed as "(...)".
        if (n < 0) {
            ctx.println("(...)");
        } else if (n == 0) {
            ctx.println("()");
        } else if (n == 1) {
            ctx.println("(1 arg)");
        } else {
            ctx.println("("+n+" args)");
        }

        // Block bodies print their own braces; a Null or missing body prints nothing after the header.
        if ((itsBody instanceof ILCorePrimitive.Block) ||
            (itsBody instanceof ILCorePrimitive.Block2)) {
            itsBody.writeAsScript(ctx);
        } else {
            if ((itsBody != null) && (itsBody != ILCorePrimitive.Null)) {
                ctx.println("{");
                ctx.indent();
                itsBody.writeAsScript(ctx);
                ctx.println("");
                ctx.unindent();
                ctx.println("}");
            }
        }
    }
    
    public String toString() {
      return "def function "+getName();
    }
}
