/*
 * Abstract node of the IL: each primitive evaluates against an ILEvalCtx, writes itself as text
 * through IILTextCtx or as readable script, and reports its argument count. Static helpers let
 * subclasses write arrays of child primitives and render infix strings. getPrimitiveReplacement
 * turns a subclass-supplied body into an ILFunctionDef taking numArguments arguments.
 */
package com.ixderio.il;

public abstract class ILPrimitive {

    /**
     * Feature levels; featureSet returns FEATURE_CORE_V1 unless a subclass overrides it.
     */
    public static final int FEATURE_CORE_V1 = 1;
    public static final int FEATURE_EVAL    = 2;
    public static final int FEATURE_CORE_V2 = 3;

    public abstract Object eval(ILEvalCtx ctx) throws Exception;

    public abstract void writeAsText(IILTextCtx ctx) throws Exception;

    public abstract void writeAsScript(ILScriptOutputCtx ctx) throws Exception;

    public abstract int numArguments();

    protected int featureSet() {
        return FEATURE_CORE_V1;
    }

    /**
     * Returns null unless a subclass supplies a body; the resulting function has numArguments
     * arguments and no local variables.
     */
    public ILFunctionDef getPrimitiveReplacement(String functionname) {
        ILPrimitive body = getPrimitiveReplacementFunctionBody();
        if (body == null) {
            return null;
        } else {
            return new ILFunctionDef(functionname, numArguments(), 0, body);
        }
    }

    protected ILPrimitive getPrimitiveReplacementFunctionBody() {
        return null;
    }

    /**
     * Builds argument readers 0 to numargs-1, e.g. 2 gives [GetArg(0), GetArg(1)].
     */
    protected static ILPrimitive[] createArguments(int numargs) {
        ILPrimitive[] args = new ILPrimitive[numargs];
        for (int i = 0; i < numargs; i++) {
            args[i] = new ILCorePrimitive.GetArg(i);
        }
        return args;
    }

    /**
     * For [a, b, c] with " + " this gives "(a + b + c)"; a single argument is returned bare,
     * without parentheses or operator.
     */
    protected static String toString(ILPrimitive[] args, String operator) {
        if (args == null) {
            return operator+" <<null>>";
        } else if (args.length == 0) {
            return operator+" <<empty>>";
        } else if (args.length == 1) {
            return args[0].toString();
        } else {
            StringBuffer buf = new StringBuffer();
            buf.append('(');
            buf.append(args[0]);
            for (int i = 1, n = args.length; i < n; i++) {
                buf.append(operator).append(args[i]);
            }
            buf.append(')');
            return buf.toString();
        }
    }

    /**
     * Writes the count before the elements so a reader knows how many follow.
     */
    protected static void writeArrayAsText(IILTextCtx out, ILPrimitive[] body) throws Exception {
        out.writeInt(body.length);
        writeArrayBodyAsText(out, body);
    }

    protected static void writeArrayBodyAsText(IILTextCtx out, ILPrimitive[] body) throws Exception {
        for (int i = 0; i < body.length; i++) {
            body[i].writeAsText(out);
        }
    }

    /**
     * Expects at least one element, since body[0] is always written; [x, y] with ", " prints x, y.
     */
    protected static void writeArrayBodyAsScript(ILScriptOutputCtx out, ILPrimitive[] body, String operator) throws Exception {
        if (body.length == 1) {
            body[0].writeAsScript(out);
        } else {
            body[0].writeAsScript(out);
            for (int i = 1, n = body.length; i < n; i++) {
                out.print(operator);
                body[i].writeAsScript(out);
            }
        }
    }

}
