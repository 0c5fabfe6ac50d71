/*
 * Evaluates IL functions by name: the name is looked up in the function map to get an
 * ILPrimitiveFactory, plain Java arguments are wrapped as ILCorePrimitive.ILObject, and the
 * factory builds a primitive that is evaluated against this context. The context also holds a
 * linked stack of frames with argument and local-variable arrays, plus a stack of pending
 * ILExceptions. getArg, getLocalVar and setLocalVar only see the top frame, so each pushStack must
 * be matched by a popStack.
 */
package com.ixderio.il;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ILEvalCtx
{
    /**
     * Top of a singly linked frame list; null until the first pushStack.
     */
    private StackFrame itsStackTop;
    /**
     * Stack of exceptions with the most recent last; created on the first pushException.
     */
    private List itsExceptions;
    /**
     * Function name to ILPrimitiveFactory; when null, every lookup returns null and eval throws
     * ILUndefinedFunctionException.
     */
    private final Map itsFunctions;
    private final Map itsGlobalVars;

    public ILEvalCtx(Map functions) {
        // Without global variables, getGlobalVars returns null.
        this(functions, null);
    }

    public ILEvalCtx(Map functions, Map globalvars) {
        itsFunctions  = functions;
        itsGlobalVars = globalvars;
    }

    public Object eval(String functionname, Object[] arg) throws Exception {
        ILPrimitiveFactory lpf = lookupFunction(functionname);
        if (lpf != null) {
            return eval(lpf, arg);
        } else {
            throw new ILUndefinedFunctionException(functionname);
        }
    }

    /**
     * Unlike the Object[] overload, this one rejects a declared but undefined function (a
     * FunctionDeclFactory whose definition is null) before creating anything.
     */
    public Object eval(String functionname, ILPrimitive[] arg) throws Exception {
        ILPrimitiveFactory lpf = lookupFunction(functionname);
        if (lpf != null) {
            if (lpf instanceof ILPrimitiveFactory.FunctionDeclFactory) {
                ILPrimitiveFactory.FunctionDeclFactory fdf =
                    (ILPrimitiveFactory.FunctionDeclFactory) lpf;
                if (fdf.getFunctionDef() == null) {
                    throw new ILUndefinedFunctionException(functionname);
                }
            }
            return eval(lpf, arg);
        } else {
            throw new ILUndefinedFunctionException(functionname);
        }
    }

    /**
     * For example {"a", p}, where p is an ILPrimitive, becomes {ILObject("a"), p}; a null array is
     * passed on as null.
     */
    public Object eval(ILPrimitiveFactory lpf, Object[] arg) throws Exception {
        ILPrimitive[] p_arg;
        if (arg != null) {
            p_arg = new ILPrimitive[arg.length];
            for (int i = 0, n = arg.length; i < n; i++) {
                if (arg[i] instanceof ILPrimitive) {
                    p_arg[i] = (ILPrimitive) arg[i];
                } else {
                    p_arg[i] = new ILCorePrimitive.ILObject(arg[i]);
                }
            }
        } else {
            p_arg = null;
        }
        return eval(lpf, p_arg);
    }

    public Object eval(ILPrimitiveFactory lpf, ILPrimitive[] arg) throws Exception {
        // A new primitive is created from the arguments on every call and then evaluated with this
        // context.
        return lpf.create(arg).eval(this);
    }

    protected ILPrimitiveFactory lookupFunction(Object name) {
        if (itsFunctions != null) {
            return (ILPrimitiveFactory) itsFunctions.get(name);
        } else {
            return null;
        }
    }

    private static class StackFrame {
        StackFrame itsNext;
        Object[] itsArgs;
        Object[] itsLocalVars;

        StackFrame(StackFrame next) {
            itsNext = next;
        }
    }

    /**
     * The new frame links to the current top; with nlocals of zero no local array is allocated, so
     * local access on that frame fails with NullPointerException.
     */
    public final void pushStack(Object[] arg, int nlocals) {
        StackFrame sf = new StackFrame(itsStackTop);
        sf.itsArgs = arg;
        if (nlocals > 0) {
            sf.itsLocalVars = new Object[nlocals];
        }
        itsStackTop = sf;
    }

    /**
     * Index must lie within the top frame's argument array.
     */
    final Object getArg(int index) {
        return itsStackTop.itsArgs[index];
    }

    final void setLocalVar(int index, Object value) {
        itsStackTop.itsLocalVars[index] = value;
    }

    final Object getLocalVar(int index) {
        return itsStackTop.itsLocalVars[index];
    }

    /**
     * Restores the frame below the top; popping an empty stack throws NullPointerException.
     */
    public final void popStack() {
        itsStackTop = itsStackTop.itsNext;
    }

    /**
     * Non-IL throwables are wrapped so that getException can always cast the top element to
     * ILException.
     */
    final void pushException(Throwable thr) {
        if (itsExceptions == null) {
            itsExceptions = new ArrayList();
        }
        if (!(thr instanceof ILException)) {
            thr = new ILException(thr);
        }
        itsExceptions.add(thr);
    }

    /**
     * Returns the most recently pushed exception without removing it.
     */
    final ILException getException() {
        return (ILException) itsExceptions.get(itsExceptions.size() - 1);
    }

    final void popException() {
        itsExceptions.remove(itsExceptions.size() - 1);
    }

    final Map getGlobalVars() {
        return itsGlobalVars;
    }

}
