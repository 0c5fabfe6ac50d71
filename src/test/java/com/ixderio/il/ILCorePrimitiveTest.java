/*
 * Round-trips a small IL program through the text parser, the evaluator and the text writer, using
 * a recursive factorial as the sample. FACT shows the text format: one token per line, a leading
 * function count, then declarations and definitions whose numbers carry a plus sign. The other
 * tests check that a function with no definition still parses and writes out, and throws
 * ILUndefinedFunctionException only when it is called.
 */
package com.ixderio.il;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;

import org.junit.Test;

public class ILCorePrimitiveTest {

    /** fact(n): a local copy of n; if n <= 1 return 1, else return n * fact(n - 1). */
    private static final String FACT =
        "2\n"
        + "function_decl\nfact\n+1\n"
        + "function_def\nfact\n+1\n+1\n"
        + "block\n+3\n"
        + "set_local\n+0\nget_arg\n+0\n"
        + "if\nle\n+2\nget_local\n+0\n+1\nreturn\n+1\nnull\n"
        + "return\nmul\n+2\nget_local\n+0\nfact\nsub\n+2\nget_local\n+0\n+1\n";

    /**
     * Parses with only the core primitives and returns the function table keyed by name, the form
     * that ILEvalCtx takes.
     */
    private static Map parse(String text) throws Exception {
        return ILPrimitiveFactory.parseFunctions(ILCorePrimitive.CORE_PRIMITIVES, new StringReader(text));
    }

    private static Object fact(Map functions, int n) throws Exception {
        return new ILEvalCtx(functions).eval("fact", new Object[] { Integer.valueOf(n) });
    }

    private static String write(Map functions) throws Exception {
        // The table's entries are FunctionFactory objects, and it is their function definition
        // that ILTextOutput writes back as text.
        return ILTextOutput.writeAsText(((ILPrimitiveFactory.FunctionFactory) functions.get("fact")).getFunctionDef());
    }

    @Test
    public void parsesEvaluatesWritesAndParsesBack() throws Exception {
        Map functions = parse(FACT);
        assertEquals(Integer.valueOf(120), fact(functions, 5));
        // 0 goes down the n <= 1 branch and returns 1 without recursing.
        assertEquals(Integer.valueOf(1), fact(functions, 0));

        String text = write(functions);
        Map again = parse(text);
        assertEquals(Integer.valueOf(120), fact(again, 5));
        // Writing the reparsed program must reproduce the same text, so the format is stable after
        // one round trip.
        assertEquals(text, write(again));
    }

    @Test(expected = ILUndefinedFunctionException.class)
    public void callOfDeclaredButUndefinedFunctionThrows() throws Exception {
        // g is declared but never defined, and f's body only calls it, so parsing succeeds and the
        // failure appears only at evaluation.
        Map functions = parse("2\nfunction_decl\ng\n+0\nfunction_def\nf\n+0\n+0\ng\n");
        new ILEvalCtx(functions).eval("f", new Object[0]);
    }

    @Test
    public void undefinedFunctionWritesAsTextAndScript() throws Exception {
        // With a null body the function has no definition; its text form must still parse, and the
        // parsed function must throw when called.
        ILFunctionDef undefined = new ILFunctionDef("u", 1, 0, null);
        Map functions = parse(ILTextOutput.writeAsText(undefined));
        try {
            new ILEvalCtx(functions).eval("u", new ILPrimitive[] { new ILCorePrimitive.IntConstant(Integer.valueOf(1)) });
            fail("undefined function evaluated");
        } catch (ILUndefinedFunctionException expected) {
        }
        StringWriter script = new StringWriter();
        undefined.writeAsScript(new ILScriptOutputCtx(script));
        // The script form of a function with no definition is just its name and its argument
        // count.
        assertEquals("\nfunction u(1 arg)\n", script.toString());
    }
}
