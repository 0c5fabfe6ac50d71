/*
 * Writes functions back out as readable script text with tab indentation; print, println and
 * functionCall share one pending-indent flag so tabs are emitted only at the start of a line. dump
 * writes only function factories that have a definition and skips the rest.
 */
package com.ixderio.il;

import java.io.Writer;
import java.util.Collection;
import java.util.Iterator;

public class ILScriptOutputCtx
{
	private final Writer itsWriter;

	private int itsIndent;

	private boolean itNeedsIndent;

	public ILScriptOutputCtx(Writer writer)
	{
		itsWriter = writer;
		itNeedsIndent = true;
	}

	public void dump(Collection primitives) throws Exception
	{
		for (Iterator it = primitives.iterator(); it.hasNext();)
		{
			ILPrimitiveFactory pf = (ILPrimitiveFactory)it.next();
			if (pf instanceof ILPrimitiveFactory.FunctionFactory)
			{
				ILFunctionDef fdef = ((ILPrimitiveFactory.FunctionFactory)pf).getFunctionDef();
				if (fdef != null)
					fdef.writeAsScript(this);
			}
		}
	}

	public void print(String s) throws Exception
	{
		if (itNeedsIndent)
		{
			for (int i = 0; i < itsIndent; i++)
			{
				itsWriter.write('\t');
			}
			itNeedsIndent = false;
		}
		itsWriter.write(s);
	}

	/**
	 * On a line already started only the text and newline are written; on a fresh line the tabs
	 * are written and the flag stays set, since the next line is fresh too.
	 */
	public void println(String s) throws Exception
	{
		if (itNeedsIndent)
			for (int i = 0; i < itsIndent; i++)
				itsWriter.write('\t');
		else
			itNeedsIndent = true;

		itsWriter.write(s);
		itsWriter.write('\n');
	}

	public void functionCall(String fname, ILPrimitive arg1) throws Exception
	{
		if (arg1 == null)
		{
			functionCall(fname, (ILPrimitive[])null);
		}
		else
		{
			functionCall(fname, new ILPrimitive[]
			{ arg1 });
		}
	}

	public void functionCall(String fname, ILPrimitive[] args) throws Exception
	{
		print(fname);
		itsWriter.write('(');
		if (args != null && args.length > 0)
		{
			args[0].writeAsScript(this);
			// Arguments write themselves through this same context, so nested calls come out as
			// f(g(1), 2).
			for (int i = 1, ubound = args.length; i < ubound; i++)
			{
				itsWriter.write(", ");
				args[i].writeAsScript(this);
			}
		}
		itsWriter.write(')');
	}

	public void indent() throws Exception
	{
		itsIndent++;
	}

	public void unindent() throws Exception
	{
		itsIndent--;
	}
}
