package com.ixderio.il;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The core IL primitives: constants, function signatures and calls, statement blocks, control
 * flow, the n-ary compare, logic and arithmetic operators, arguments, local and global variables,
 * exceptions and calls by name.
 * <p>
 * Each primitive writes itself as text in the prefix form that ILPrimitiveFactory.parsePrimitive
 * reads: its registered name on one line, then its arguments; a variadic primitive (arity -1)
 * writes its argument count first. Named primitives declare themselves through
 * IILTextCtx.declare, so the written text starts with a function_decl of every primitive it uses
 * and parses back, against CORE_PRIMITIVES, to the same program.
 */
public abstract class ILCorePrimitive extends ILPrimitive {

    /**
     * Only Boolean.TRUE counts as true; null and any other value count as false.
     */
    static boolean isTrue(Object value) {
        // equals compares values, so any Boolean holding true passes; an Integer 1 or the string
        // "true" does not.
        return Boolean.TRUE.equals(value);
    }

    /**
     * Returns the value of an integer constant argument, used where an index is fixed in the
     * text, such as the argument or local slot of get_arg, get_local and set_local.
     */
    static int intConstant(ILPrimitive arg) {
        // Only a literal IntConstant is accepted, so the index is known when the primitive is
        // built; an expression that would yield an int, or an ILObject wrapping one, is rejected.
        if (!(arg instanceof IntConstant)) {
            throw new IllegalArgumentException("An integer constant is expected, not: " + arg);
        }
        return ((IntConstant) arg).itsValue.intValue();
    }

    // ------------------------------------------------------------
    // Constants.
    // ------------------------------------------------------------

    /**
     * An integer constant; its text form is the signed number, for example "+3" or "-1".
     */
    public static class IntConstant extends ILCorePrimitive {

        private final Integer itsValue;

        /**
         * @param value the constant's value, not null.
         */
        public IntConstant(Integer value) {
            if (value == null) {
                throw new IllegalArgumentException("An integer constant cannot be null.");
            }
            itsValue = value;
        }

        /**
         * @param value the constant's value.
         */
        public IntConstant(int value) {
            this(Integer.valueOf(value));
        }

        public Object eval(ILEvalCtx ctx) {
            return itsValue;
        }

        public void writeAsText(IILTextCtx ctx) {
            ctx.writeInt(itsValue.intValue());
        }

        public void writeAsScript(ILScriptOutputCtx ctx) throws Exception {
            ctx.print(itsValue.toString());
        }

        public int numArguments() {
            return 0;
        }

        public String toString() {
            return itsValue.toString();
        }
    }

    /**
     * A string constant; its text form is the string in double quotes on one line, without
     * escapes, so the string must not hold a line break.
     */
    public static class StringConstant extends ILCorePrimitive {

        private final String itsValue;

        /**
         * @param value the constant's value, not null.
         */
        public StringConstant(String value) {
            if (value == null) {
                throw new IllegalArgumentException("A string constant cannot be null.");
            }
            itsValue = value;
        }

        public Object eval(ILEvalCtx ctx) {
            return itsValue;
        }

        public void writeAsText(IILTextCtx ctx) {
            // The text form has one value per line and no escapes, so a CR or LF in the string
            // would split it; writing fails instead.
            if ((itsValue.indexOf('\n') >= 0) || (itsValue.indexOf('\r') >= 0)) {
                throw new IllegalStateException("A string with a line break cannot be written as text: " + itsValue);
            }
            ctx.writeln('"' + itsValue + '"');
        }

        public void writeAsScript(ILScriptOutputCtx ctx) throws Exception {
            ctx.print(toString());
        }

        public int numArguments() {
            return 0;
        }

        public String toString() {
            return '"' + itsValue + '"';
        }
    }

    /**
     * Wraps a plain Java value given as an argument from Java, see ILEvalCtx.eval. As text it is
     * written as the constant of its value: an Integer, a String, a Boolean or null; any other
     * value cannot be written.
     */
    public static class ILObject extends ILCorePrimitive {

        private final Object itsObject;

        /**
         * @param object the value this primitive evaluates to, possibly null.
         */
        public ILObject(Object object) {
            itsObject = object;
        }

        public Object eval(ILEvalCtx ctx) {
            return itsObject;
        }

        public void writeAsText(IILTextCtx ctx) throws Exception {
            asConstant().writeAsText(ctx);
        }

        public void writeAsScript(ILScriptOutputCtx ctx) throws Exception {
            ctx.print(toString());
        }

        private ILPrimitive asConstant() {
            if (itsObject == null) {
                // null maps to the shared Null keyword, written as the word null.
                return Null;
            } else if (itsObject instanceof Integer) {
                return new IntConstant((Integer) itsObject);
            } else if (itsObject instanceof String) {
                return new StringConstant((String) itsObject);
            } else if (itsObject instanceof Boolean) {
                // A Boolean maps to the shared True or False instance, so the text names the
                // keyword rather than a new constant.
                return isTrue(itsObject) ? True : False;
            }
            // Other types, a Long or a Map for example, have no text form.
            throw new IllegalStateException("A " + itsObject.getClass().getName() + " cannot be written as text.");
        }

        public int numArguments() {
            return 0;
        }

        public String toString() {
            // Strings are quoted without escapes, matching StringConstant.toString.
            return (itsObject instanceof String) ? '"' + (String) itsObject + '"' : String.valueOf(itsObject);
        }
    }

    /**
     * A named primitive without arguments whose value is fixed: null, true, false, or, for break
     * and continue, the primitive itself, which the enclosing loop recognises.
     */
    static class Keyword extends ILCorePrimitive {

        private final String itsName;
        private final Object itsValue;
        private final boolean itIsMarker;

        Keyword(String name, Object value, boolean marker) {
            itsName = name;
            itsValue = value;
            itIsMarker = marker;
        }

        public Object eval(ILEvalCtx ctx) {
            // break and continue evaluate to their own instance, so loops and blocks tell them
            // apart from ordinary values by identity; Null, True and False give their fixed value.
            return itIsMarker ? this : itsValue;
        }

        public void writeAsText(IILTextCtx ctx) {
            ctx.declare(itsName, this);
            ctx.writeln(itsName);
        }

        public void writeAsScript(ILScriptOutputCtx ctx) throws Exception {
            ctx.print(itsName);
        }

        public int numArguments() {
            return 0;
        }

        public String toString() {
            return itsName;
        }
    }

    /** "null": evaluates to null; also the empty statement. */
    public static final ILPrimitive Null = new Keyword("null", null, false);

    /** "true": evaluates to Boolean.TRUE. */
    public static final ILPrimitive True = new Keyword("true", Boolean.TRUE, false);

    /** "false": evaluates to Boolean.FALSE. */
    public static final ILPrimitive False = new Keyword("false", Boolean.FALSE, false);

    /** "break": leaves the enclosing loop; blocks stop at it and pass it on. */
    public static final ILPrimitive Break = new Keyword("break", null, true);

    /** "continue": goes on with the enclosing loop's next round; blocks stop at it and pass it on. */
    public static final ILPrimitive Continue = new Keyword("continue", null, true);

    // ------------------------------------------------------------
    // Functions.
    // ------------------------------------------------------------

    /**
     * A function's name and argument count; a negative count marks a variadic function.
     */
    public static abstract class FunctionSignature extends ILCorePrimitive {

        private final String itsName;
        private final int itsNumArgs;

        /**
         * @param name the function's name.
         * @param numArgs the number of arguments, negative for a variadic function.
         */
        protected FunctionSignature(String name, int numArgs) {
            itsName = name;
            itsNumArgs = numArgs;
        }

        /**
         * @return the function's name.
         */
        public String getName() {
            return itsName;
        }

        /**
         * @return the number of arguments, negative for a variadic function.
         */
        public int getNumArgs() {
            return itsNumArgs;
        }

        public int numArguments() {
            return itsNumArgs;
        }

        /**
         * @return the definition with the body, or null while there is none.
         */
        public abstract ILFunctionDef getFunctionDef();
    }

    /**
     * A declared function, whose definition is given later through setFunctionDef; calls built
     * through the declaration reach that definition.
     */
    public static class FunctionDecl extends FunctionSignature {

        private ILFunctionDef itsFunctionDef;

        /**
         * @param name the function's name.
         * @param numArgs the number of arguments, negative for a variadic function.
         */
        public FunctionDecl(String name, int numArgs) {
            super(name, numArgs);
        }

        public ILFunctionDef getFunctionDef() {
            return itsFunctionDef;
        }

        /**
         * @param fdef the definition of the declared function.
         */
        public void setFunctionDef(ILFunctionDef fdef) {
            itsFunctionDef = fdef;
        }

        /**
         * Evaluates the definition's body in the current frame.
         *
         * @throws ILUndefinedFunctionException if the function was never defined.
         */
        public Object eval(ILEvalCtx ctx) throws Exception {
            return defined().eval(ctx);
        }

        private ILFunctionDef defined() {
            if (itsFunctionDef == null) {
                throw new ILUndefinedFunctionException(getName());
            }
            return itsFunctionDef;
        }

        /**
         * Text form: function_decl, the name, then the argument count, as parseFunctions reads
         * it.
         */
        public void writeAsText(IILTextCtx ctx) {
            ctx.writeln("function_decl");
            ctx.writeln(getName());
            ctx.writeInt(getNumArgs());
        }

        public void writeAsScript(ILScriptOutputCtx ctx) throws Exception {
            int n = getNumArgs();
            // For example "function f(2 args);", "function g(1 arg);" or, for a variadic one,
            // "function h(...);".
            ctx.println("function " + getName() + (n < 0 ? "(...)" : n == 1 ? "(1 arg)" : "(" + n + " args)") + ";");
        }

        public String toString() {
            return "declare function " + getName();
        }
    }

    /**
     * A call of a declared or defined function: the arguments are evaluated in the caller's
     * frame, then the body runs in a new frame holding them and the definition's locals.
     */
    public static class FunctionCall extends ILCorePrimitive {

        private final FunctionSignature itsFunction;
        private final ILPrimitive[] itsArgs;

        /**
         * @param function the called function.
         * @param args the argument expressions; null stands for none.
         */
        public FunctionCall(FunctionSignature function, ILPrimitive[] args) {
            itsFunction = function;
            // Null arguments become an empty array, which only a function of arity 0 or a variadic
            // one accepts.
            itsArgs = (args == null) ? new ILPrimitive[0] : args;
            // The count is checked only for fixed arity; a variadic function takes any number,
            // including none.
            int n = function.getNumArgs();
            if ((n >= 0) && (itsArgs.length != n)) {
                throw new IllegalArgumentException("Function " + function.getName() + " takes " + n + " arguments, not " + itsArgs.length + ".");
            }
        }

        /**
         * @throws ILUndefinedFunctionException if the function was declared but never defined.
         */
        public Object eval(ILEvalCtx ctx) throws Exception {
            ILFunctionDef fdef = itsFunction.getFunctionDef();
            // Checked at call time, not construction, because a declaration may be defined after
            // calls to it are built.
            if (fdef == null) {
                throw new ILUndefinedFunctionException(itsFunction.getName());
            }
            // All arguments are evaluated in the caller's frame, left to right, before the new
            // frame is pushed, so a get_arg among them reads the caller's arguments.
            Object[] values = new Object[itsArgs.length];
            for (int i = 0; i < itsArgs.length; i++) {
                values[i] = itsArgs[i].eval(ctx);
            }
            ctx.pushStack(values, fdef.getNumLocalVars());
            // The frame is popped in finally, so an exception leaves the caller's frame current
            // for an enclosing try.
            try {
                return fdef.eval(ctx);
            } finally {
                ctx.popStack();
            }
        }

        /**
         * Text form: the function's name, then the arguments; a variadic function's argument
         * count comes first. The definition is handed to the context to be written as well.
         */
        public void writeAsText(IILTextCtx ctx) throws Exception {
            ctx.define(itsFunction);
            ctx.writeln(itsFunction.getName());
            // A fixed-arity call's count is known from its function_decl, so only a variadic call
            // writes it.
            if (itsFunction.getNumArgs() < 0) {
                writeArrayAsText(ctx, itsArgs);
            } else {
                writeArrayBodyAsText(ctx, itsArgs);
            }
        }

        public void writeAsScript(ILScriptOutputCtx ctx) throws Exception {
            ctx.functionCall(itsFunction.getName(), itsArgs);
        }

        public int numArguments() {
            return itsFunction.getNumArgs();
        }

        public String toString() {
            return itsFunction.getName() + "(" + toString(itsArgs, ", ") + ")";
        }
    }

    /**
     * The value of a "return": blocks and loops stop at it and pass it on, and the function
     * unwraps it.
     */
    public static class ReturnValue {

        private final Object itsObject;

        ReturnValue(Object object) {
            itsObject = object;
        }

        /**
         * @return the returned value.
         */
        public Object getObject() {
            return itsObject;
        }

        public String toString() {
            return "return " + itsObject;
        }
    }

    // ------------------------------------------------------------
    // Named primitives with arguments.
    // ------------------------------------------------------------

    /**
     * A primitive registered under a name, with a fixed number of arguments or, when the arity
     * is -1, any number of them.
     */
    static abstract class Named extends ILCorePrimitive {

        final String itsName;
        final int itsArity;
        final ILPrimitive[] itsArgs;

        Named(String name, int arity, ILPrimitive[] args) {
            itsName = name;
            itsArity = arity;
            itsArgs = (args == null) ? new ILPrimitive[0] : args;
            // A fixed arity must match exactly; arity -1 takes any count, including none.
            if ((arity >= 0) && (itsArgs.length != arity)) {
                throw new IllegalArgumentException("'" + name + "' takes " + arity + " arguments, not " + itsArgs.length + ".");
            }
        }

        public int numArguments() {
            return itsArity;
        }

        public void writeAsText(IILTextCtx ctx) throws Exception {
            ctx.declare(itsName, this);
            ctx.writeln(itsName);
            if (itsArity < 0) {
                writeArrayAsText(ctx, itsArgs);
            } else {
                writeArrayBodyAsText(ctx, itsArgs);
            }
        }

        public void writeAsScript(ILScriptOutputCtx ctx) throws Exception {
            ctx.functionCall(itsName, itsArgs);
        }

        public String toString() {
            return itsName + "(" + toString(itsArgs, ", ") + ")";
        }
    }

    /**
     * "block": evaluates its statements in order and gives the last one's value; it stops at a
     * Break, Continue or ReturnValue and gives that.
     */
    public static class Block extends Named {

        /**
         * @param args the statements.
         */
        public Block(ILPrimitive[] args) {
            this("block", -1, args);
        }

        Block(String name, int arity, ILPrimitive[] args) {
            super(name, arity, args);
        }

        public Object eval(ILEvalCtx ctx) throws Exception {
            // An empty block gives null.
            Object res = null;
            for (int i = 0; i < itsArgs.length; i++) {
                res = itsArgs[i].eval(ctx);
                // Break and Continue are compared by identity, so a block must see the shared
                // instances, not copies.
                if ((res == Break) || (res == Continue) || (res instanceof ReturnValue)) {
                    // The marker is passed on unchanged for the enclosing loop or function to
                    // handle; the statements after it are not evaluated.
                    break;
                }
            }
            return res;
        }

        public void writeAsScript(ILScriptOutputCtx ctx) throws Exception {
            ctx.println("{");
            ctx.indent();
            for (int i = 0; i < itsArgs.length; i++) {
                itsArgs[i].writeAsScript(ctx);
                ctx.println("");
            }
            ctx.unindent();
            ctx.println("}");
        }
    }

    /**
     * "block2": a block of exactly two statements.
     */
    public static class Block2 extends Block {

        /**
         * @param args the two statements.
         */
        public Block2(ILPrimitive[] args) {
            // Block2 shares Block's evaluation; only the name and the fixed count of two differ.
            super("block2", 2, args);
        }
    }

    /** "return" value: makes the ReturnValue that ends the function. */
    static class Return extends Named {

        public Return(ILPrimitive[] args) {
            super("return", 1, args);
        }

        public Object eval(ILEvalCtx ctx) throws Exception {
            return new ReturnValue(itsArgs[0].eval(ctx));
        }

        public void writeAsScript(ILScriptOutputCtx ctx) throws Exception {
            ctx.print("return ");
            itsArgs[0].writeAsScript(ctx);
        }
    }

    /** "if" condition then else: evaluates then when the condition is true, else otherwise. */
    static class If extends Named {

        public If(ILPrimitive[] args) {
            super("if", 3, args);
        }

        public Object eval(ILEvalCtx ctx) throws Exception {
            if (isTrue(itsArgs[0].eval(ctx))) {
                return itsArgs[1].eval(ctx);
            } else {
                return itsArgs[2].eval(ctx);
            }
        }

        public void writeAsScript(ILScriptOutputCtx ctx) throws Exception {
            ctx.print("if (");
            itsArgs[0].writeAsScript(ctx);
            ctx.println(")");
            writeStatementAsScript(ctx, itsArgs[1]);
            // An else that is the Null keyword is left out of the script; evaluating it gives
            // null.
            if (itsArgs[2] != Null) {
                ctx.println("else");
                writeStatementAsScript(ctx, itsArgs[2]);
            }
        }
    }

    /** "while" condition body: a loop that stops at break and at a return. */
    static class While extends Named {

        public While(ILPrimitive[] args) {
            super("while", 2, args);
        }

        public Object eval(ILEvalCtx ctx) throws Exception {
            while (isTrue(itsArgs[0].eval(ctx))) {
                Object res = itsArgs[1].eval(ctx);
                // Continue needs no case: the body stopped at it, and the loop goes on with the
                // next condition test.
                if (res == Break) {
                    break;
                } else if (res instanceof ReturnValue) {
                    // A ReturnValue leaves the loop as it is so the function can unwrap it; break
                    // and a false condition give null.
                    return res;
                }
            }
            return null;
        }

        public void writeAsScript(ILScriptOutputCtx ctx) throws Exception {
            ctx.print("while (");
            itsArgs[0].writeAsScript(ctx);
            ctx.println(")");
            writeStatementAsScript(ctx, itsArgs[1]);
        }
    }

    /**
     * A block prints its own braces; any other statement is put in them.
     */
    static void writeStatementAsScript(ILScriptOutputCtx ctx, ILPrimitive statement) throws Exception {
        if (statement instanceof Block) {
            statement.writeAsScript(ctx);
        } else {
            ctx.println("{");
            ctx.indent();
            statement.writeAsScript(ctx);
            ctx.println("");
            ctx.unindent();
            ctx.println("}");
        }
    }

    // ------------------------------------------------------------
    // N-ary compare, logic and arithmetic operators.
    // ------------------------------------------------------------

    private static final int EQ = 0, NE = 1, LT = 2, LE = 3, GT = 4, GE = 5;
    private static final int AND = 6, OR = 7;
    /**
     * The arithmetic constants must stay the highest, since eval tells them apart with itsOp >=
     * ADD.
     */
    private static final int ADD = 8, SUB = 9, MUL = 10, DIV = 11, MOD = 12;

    /**
     * The operator constants index OP_NAMES and OP_SYMBOLS, so the order of both arrays must match
     * them.
     */
    private static final String[] OP_NAMES = {
        "eq", "ne", "lt", "le", "gt", "ge", "and", "or", "add", "sub", "mul", "div", "mod"
    };

    private static final String[] OP_SYMBOLS = {
        " == ", " != ", " < ", " <= ", " > ", " >= ", " && ", " || ", " + ", " - ", " * ", " / ", " % "
    };

    /**
     * An n-ary operator over one or more arguments, evaluated left to right. A compare holds when
     * it holds between each argument and the next; and, or stop at the first false or true
     * argument; the arithmetic operators fold Integers from the left.
     */
    static class NAry extends Named {

        private final int itsOp;

        NAry(int op, ILPrimitive[] args) {
            super(OP_NAMES[op], -1, args);
            // Zero arguments are rejected here, since the compare and arithmetic forms start from
            // the first argument.
            if (itsArgs.length == 0) {
                throw new IllegalArgumentException("'" + itsName + "' needs at least one argument.");
            }
            itsOp = op;
        }

        public Object eval(ILEvalCtx ctx) throws Exception {
            if ((itsOp == AND) || (itsOp == OR)) {
                // For and, stopAt is false: the first false argument gives FALSE and later ones
                // are not evaluated; for or, the first true gives TRUE. With no stop the result is
                // the opposite, e.g. and(true, true) gives TRUE.
                boolean stopAt = (itsOp == OR);
                for (int i = 0; i < itsArgs.length; i++) {
                    if (isTrue(itsArgs[i].eval(ctx)) == stopAt) {
                        return Boolean.valueOf(stopAt);
                    }
                }
                return Boolean.valueOf(!stopAt);
            }
            Object prev = itsArgs[0].eval(ctx);
            // The arithmetic operators fold from the first argument, e.g. sub(10, 3, 2) is 5; a
            // single argument gives its own value.
            if (itsOp >= ADD) {
                // Every argument must be an Integer, or the cast fails with ClassCastException.
                int acc = ((Integer) prev).intValue();
                for (int i = 1; i < itsArgs.length; i++) {
                    int v = ((Integer) itsArgs[i].eval(ctx)).intValue();
                    switch (itsOp) {
                    // int arithmetic wraps on overflow, e.g. add(2147483647, 1) gives -2147483648.
                    case ADD: acc += v; break;
                    case SUB: acc -= v; break;
                    case MUL: acc *= v; break;
                    // Division truncates toward zero and mod takes the dividend's sign: div(-7, 2)
                    // is -3, mod(-7, 2) is -1; a zero divisor throws ArithmeticException.
                    case DIV: acc /= v; break;
                    default:  acc %= v; break;
                    }
                }
                return Integer.valueOf(acc);
            }
            // Each argument is compared only with its neighbour, so ne(1, 2, 1) is true although
            // the first and last are equal; lt(1, 2, 3) is true, and a single argument always
            // gives TRUE.
            for (int i = 1; i < itsArgs.length; i++) {
                Object next = itsArgs[i].eval(ctx);
                if (!compare(prev, next)) {
                    return Boolean.FALSE;
                }
                prev = next;
            }
            return Boolean.TRUE;
        }

        private boolean compare(Object a, Object b) {
            if ((itsOp == EQ) || (itsOp == NE)) {
                // eq and ne use equals, with null equal only to null; an Integer 1 and the string
                // "1" are not equal.
                boolean equal = (a == null) ? (b == null) : a.equals(b);
                return equal == (itsOp == EQ);
            }
            // The ordering compares need Comparable values of compatible types; with Integers or
            // Strings a null operand throws NullPointerException, and mixed types throw
            // ClassCastException.
            int c = ((Comparable) a).compareTo(b);
            switch (itsOp) {
            case LT: return c < 0;
            case LE: return c <= 0;
            case GT: return c > 0;
            default: return c >= 0;
            }
        }

        public void writeAsScript(ILScriptOutputCtx ctx) throws Exception {
            ctx.print("(");
            // OP_SYMBOLS carry their own spaces, so operands are joined as "(a + b + c)".
            writeArrayBodyAsScript(ctx, itsArgs, OP_SYMBOLS[itsOp]);
            ctx.print(")");
        }

        public String toString() {
            return toString(itsArgs, OP_SYMBOLS[itsOp].trim());
        }
    }

    /**
     * Creates the NAry primitives of one operator.
     */
    static class NAryFactory extends ILPrimitiveFactory {

        private final int itsOp;

        NAryFactory(int op) {
            itsOp = op;
        }

        protected int numArgs() {
            return -1;
        }

        ILPrimitive create(ILPrimitive[] args) {
            return new NAry(itsOp, args);
        }
    }

    // ------------------------------------------------------------
    // Arguments and variables.
    // ------------------------------------------------------------

    /**
     * "get_arg" index: the value of the current function's argument at a fixed index.
     */
    public static class GetArg extends Named {

        private final int itsIndex;

        /**
         * @param args one integer constant, the argument's index.
         */
        public GetArg(ILPrimitive[] args) {
            super("get_arg", 1, args);
            // A non-constant index fails here, when the primitive is built, not at evaluation.
            itsIndex = intConstant(itsArgs[0]);
        }

        /**
         * @param index the argument's index, from 0.
         */
        public GetArg(int index) {
            // The index is wrapped in an IntConstant so this primitive is the same as a parsed
            // get_arg.
            this(new ILPrimitive[] { new IntConstant(index) });
        }

        public Object eval(ILEvalCtx ctx) {
            return ctx.getArg(itsIndex);
        }

        public void writeAsScript(ILScriptOutputCtx ctx) throws Exception {
            ctx.print("arg" + itsIndex);
        }
    }

    /** "get_local" index: the value of the current frame's local slot at a fixed index. */
    static class GetLocal extends Named {

        private final int itsIndex;

        public GetLocal(ILPrimitive[] args) {
            super("get_local", 1, args);
            itsIndex = intConstant(itsArgs[0]);
        }

        public Object eval(ILEvalCtx ctx) {
            return ctx.getLocalVar(itsIndex);
        }

        public void writeAsScript(ILScriptOutputCtx ctx) throws Exception {
            ctx.print("local" + itsIndex);
        }
    }

    /** "set_local" index value: stores the value in the current frame's local slot; gives null. */
    static class SetLocal extends Named {

        private final int itsIndex;

        public SetLocal(ILPrimitive[] args) {
            super("set_local", 2, args);
            // The slot index is fixed; only the value is an expression, evaluated before the
            // store.
            itsIndex = intConstant(itsArgs[0]);
        }

        public Object eval(ILEvalCtx ctx) throws Exception {
            ctx.setLocalVar(itsIndex, itsArgs[1].eval(ctx));
            // Gives null, so a set_local as a block's last statement leaves the block's value
            // null.
            return null;
        }

        public void writeAsScript(ILScriptOutputCtx ctx) throws Exception {
            ctx.print("local" + itsIndex + " = ");
            itsArgs[1].writeAsScript(ctx);
            ctx.print(";");
        }
    }

    /**
     * The context's global variables; an evaluation context made without them has none to use.
     */
    static Map globals(ILEvalCtx ctx) {
        Map globals = ctx.getGlobalVars();
        // Fails with a clear message rather than a NullPointerException when the context was made
        // without globals.
        if (globals == null) {
            throw new IllegalStateException("This evaluation context has no global variables.");
        }
        return globals;
    }

    /** "get_global" name: the value of the named global variable, null if unset. */
    static class GetGlobal extends Named {

        public GetGlobal(ILPrimitive[] args) {
            super("get_global", 1, args);
        }

        public Object eval(ILEvalCtx ctx) throws Exception {
            // The name is an evaluated expression and any value can be a key; an unset name and
            // one set to null both give null.
            Object name = itsArgs[0].eval(ctx);
            return globals(ctx).get(name);
        }
    }

    /** "set_global" name value: stores the value in the named global variable; gives null. */
    static class SetGlobal extends Named {

        public SetGlobal(ILPrimitive[] args) {
            super("set_global", 2, args);
        }

        public Object eval(ILEvalCtx ctx) throws Exception {
            // The name is evaluated before the value.
            Object name = itsArgs[0].eval(ctx);
            Object value = itsArgs[1].eval(ctx);
            globals(ctx).put(name, value);
            return null;
        }
    }

    // ------------------------------------------------------------
    // Exceptions and calls by name.
    // ------------------------------------------------------------

    /**
     * "try" body handler: gives the body's value; if the body throws, the handler runs with the
     * exception available through "exception", and gives its value.
     */
    static class Try extends Named {

        public Try(ILPrimitive[] args) {
            super("try", 2, args);
        }

        public Object eval(ILEvalCtx ctx) throws Exception {
            // Break, Continue and ReturnValue are values, not exceptions, so they pass through the
            // try untouched.
            try {
                return itsArgs[0].eval(ctx);
            } catch (Exception e) {
                ctx.pushException(e);
                try {
                    return itsArgs[1].eval(ctx);
                } finally {
                    // The exception is popped in finally, so after the handler, even one that
                    // throws, "exception" refers to the enclosing handler's exception again.
                    ctx.popException();
                }
            }
        }

        public void writeAsScript(ILScriptOutputCtx ctx) throws Exception {
            ctx.println("try");
            writeStatementAsScript(ctx, itsArgs[0]);
            ctx.println("catch");
            writeStatementAsScript(ctx, itsArgs[1]);
        }
    }

    /**
     * "exception": the ILException being handled by the innermost try handler, a read-only Map of
     * its properties.
     */
    static class GetException extends ILCorePrimitive {

        public Object eval(ILEvalCtx ctx) {
            return ctx.getException();
        }

        public void writeAsText(IILTextCtx ctx) {
            ctx.declare("exception", this);
            ctx.writeln("exception");
        }

        public void writeAsScript(ILScriptOutputCtx ctx) throws Exception {
            ctx.print("exception");
        }

        public int numArguments() {
            return 0;
        }

        public String toString() {
            return "exception";
        }
    }

    /**
     * "throw" exception: throws its argument's value, which must be a Map; an ILException, such
     * as the one from "exception", is thrown again as it is, any other Map becomes the
     * properties of a new ILException.
     */
    static class Throw extends Named {

        public Throw(ILPrimitive[] args) {
            super("throw", 1, args);
        }

        public Object eval(ILEvalCtx ctx) throws Exception {
            Object value = itsArgs[0].eval(ctx);
            // The ILException check comes first, so a caught exception is thrown again as it is
            // rather than copied into a new one.
            if (value instanceof ILException) {
                throw (ILException) value;
            } else if (value instanceof Map) {
                // The map is copied, so later changes to it do not reach the thrown exception.
                throw new ILException(new HashMap((Map) value));
            }
            throw new IllegalArgumentException("'throw' needs a map, not: " + value);
        }
    }

    /**
     * "call" name args...: calls the function of that name, looked up in the evaluation context,
     * with the remaining arguments.
     */
    static class Call extends Named {

        public Call(ILPrimitive[] args) {
            super("call", -1, args);
            if (itsArgs.length == 0) {
                throw new IllegalArgumentException("'call' needs the function name.");
            }
        }

        public Object eval(ILEvalCtx ctx) throws Exception {
            // The first argument must evaluate to a String, or the cast fails.
            String name = (String) itsArgs[0].eval(ctx);
            ILPrimitive[] args = new ILPrimitive[itsArgs.length - 1];
            // The remaining arguments are handed over in order as unevaluated expressions.
            System.arraycopy(itsArgs, 1, args, 0, args.length);
            return ctx.eval(name, args);
        }
    }

    // ------------------------------------------------------------
    // The table.
    // ------------------------------------------------------------

    /**
     * The core primitives' factories by name; read-only.
     */
    public static final Map CORE_PRIMITIVES = createCorePrimitives();

    private static Map createCorePrimitives() {
        Map map = new HashMap();
        // Keywords are registered with their shared instances, on which the identity checks for
        // Break and Continue rely.
        map.put("null", new ILPrimitiveFactory.SingletonFactory(Null));
        map.put("true", new ILPrimitiveFactory.SingletonFactory(True));
        map.put("false", new ILPrimitiveFactory.SingletonFactory(False));
        map.put("break", new ILPrimitiveFactory.SingletonFactory(Break));
        map.put("continue", new ILPrimitiveFactory.SingletonFactory(Continue));
        map.put("exception", new ILPrimitiveFactory.SingletonFactory(new GetException()));

        // Each arity here must match the one the class passes to Named.
        map.put("block", new ILPrimitiveFactory.FactoryImpl(Block.class, -1));
        map.put("block2", new ILPrimitiveFactory.FactoryImpl(Block2.class, 2));
        map.put("return", new ILPrimitiveFactory.FactoryImpl(Return.class, 1));
        map.put("if", new ILPrimitiveFactory.FactoryImpl(If.class, 3));
        map.put("while", new ILPrimitiveFactory.FactoryImpl(While.class, 2));

        // Operator names come from OP_NAMES, so each name's factory gets the constant at the same
        // index.
        for (int op = 0; op < OP_NAMES.length; op++) {
            map.put(OP_NAMES[op], new NAryFactory(op));
        }

        map.put("get_arg", new ILPrimitiveFactory.FactoryImpl(GetArg.class, 1));
        map.put("get_local", new ILPrimitiveFactory.FactoryImpl(GetLocal.class, 1));
        map.put("set_local", new ILPrimitiveFactory.FactoryImpl(SetLocal.class, 2));
        map.put("get_global", new ILPrimitiveFactory.FactoryImpl(GetGlobal.class, 1));
        map.put("set_global", new ILPrimitiveFactory.FactoryImpl(SetGlobal.class, 2));

        map.put("try", new ILPrimitiveFactory.FactoryImpl(Try.class, 2));
        map.put("throw", new ILPrimitiveFactory.FactoryImpl(Throw.class, 1));
        map.put("call", new ILPrimitiveFactory.FactoryImpl(Call.class, -1));
        // The table is read-only; primitives cannot be added to it at run time.
        return Collections.unmodifiableMap(map);
    }
}
