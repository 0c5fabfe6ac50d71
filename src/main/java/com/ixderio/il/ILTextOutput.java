/*
 * Serializes function definitions into the line-based text that ILPrimitiveFactory.parseFunctions
 * reads: a count line, one function_decl entry per declared primitive, then the text the
 * definitions wrote themselves. While writing, definitions call back into declare, define, writeln
 * and writeInt, and any function they reference is queued and written in a later round of write
 * until no new ones appear. Each instance gathers one output and is used through the static
 * writeAsText methods.
 */
package com.ixderio.il;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ILTextOutput implements IILTextCtx
{
	protected StringBuffer itsStringBuffer;

	protected final Map itsPrimitiveDecls;

	protected final Map itsFunctionDefs;

	protected ArrayList itsDiscoveredFunctionDefs;

	protected int itsNbOfLines;

	public static String writeAsText(ILFunctionDef fdef) throws Exception
	{
		return writeAsText(new ILFunctionDef[]
		{ fdef });
	}

	public static String writeAsText(ILFunctionDef[] fdefs) throws Exception
	{
		// Null input yields only a zero count, which parses back to no entries.
		if (fdefs == null)
			return "0\n";

		ILTextOutput out = new ILTextOutput(1024);

		return out.write(fdefs);
	}

	protected ILTextOutput(int initialStringBufSize)
	{
		itsStringBuffer = new StringBuffer(initialStringBufSize);
		itsPrimitiveDecls = new HashMap();
		itsFunctionDefs = new HashMap();
		itsDiscoveredFunctionDefs = new ArrayList();
	}

	public void writeln(String s)
	{
		itsStringBuffer.append(s);
		itsStringBuffer.append('\n');
		itsNbOfLines++;
	}

	/**
	 * Non-negative values get an explicit '+', so 5 becomes +5 and -2 stays -2, the form that
	 * parseInt in ILPrimitiveFactory requires.
	 */
	public void writeInt(int n)
	{
		if (n >= 0)
			itsStringBuffer.append('+');
		itsStringBuffer.append(n);
		itsStringBuffer.append('\n');
		itsNbOfLines++;
	}

	/**
	 * Declare the given primitive.
	 */
	public void declare(String sid, ILPrimitive p)
	{
		// Only the first declaration of an id checks for a replacement definition, so each
		// replacement is queued once.
		if (null == itsPrimitiveDecls.put(sid, p))
		{
			ILFunctionDef fdefReplacement = p.getPrimitiveReplacement(sid);
			if (fdefReplacement != null)
			{
				// the primitive has a replacement definition,
				// which has to be written out as well
				itsDiscoveredFunctionDefs.add(fdefReplacement);
			}
		}
	}

	/**
	 * Define the given function.
	 */
	public void define(ILCorePrimitive.FunctionSignature fsig)
	{
		String fid = fsig.getName();
		ILCorePrimitive.FunctionSignature fdef;
		if (fsig instanceof ILCorePrimitive.FunctionDecl)
		{
			fdef = ((ILCorePrimitive.FunctionDecl)fsig).getFunctionDef();
			if (fdef == null)
				throw new RuntimeException("Function \"" + fid + "\" declared but not defined.");
		}
		else
		{
			fdef = fsig;
		}

		Object existing = itsFunctionDefs.get(fid);
		if (existing != null)
		{
			// The same function reached twice is accepted; a different object under the same name
			// is accepted only if it serializes to identical text, checked with a fresh
			// ILTextOutput.
			if (existing == fdef)
				return;

			// Compare textual representations; failures during
			// the comparison are ignored.
			try
			{
				String fdefStr = writeAsText((ILFunctionDef)fdef);
				String existingStr = writeAsText((ILFunctionDef)existing);
				if (fdefStr == existingStr || (fdefStr != null && fdefStr.equals(existingStr)))
				{
					return;
				}
			}
			catch (Throwable ex)
			{
			}

			throw new RuntimeException("Function \"" + fid + "\" defined more than once.");
		}
		itsFunctionDefs.put(fid, fdef);

		itsDiscoveredFunctionDefs.add(fdef);
	}

	/**
	 * Write the given function definitions, and those they depend on, as text.
	 */
	String write(ILFunctionDef[] fdefs) throws Exception
	{
		synchronized (itsStringBuffer)
		{
			int nbOfFunctionDefs = 0;

			// Initial definitions from what was given
			//
			for (int i = 0; i < fdefs.length; i++)
			{
				define(fdefs[i]);
			}

			// Writing a definition can queue more, so the list is swapped for a new one before
			// each round; definitions found during a round are written in the next, and the loop
			// ends on a round that finds none.
			for (;;)
			{
				ArrayList discoveredFunctionDefs = itsDiscoveredFunctionDefs;
				int count = discoveredFunctionDefs.size();

				itsDiscoveredFunctionDefs = new ArrayList();

				if (count == 0)
					break;

				for (int i = 0; i < count; i++)
				{
					ILFunctionDef fdef = (ILFunctionDef)discoveredFunctionDefs.get(i);
					fdef.writeAsText(this);
				}

				nbOfFunctionDefs += count;
			}

			// The header counts each definition written plus one function_decl per declared
			// primitive, matching the entry count that parseFunctions reads first.
			int nbOfDeclarations = nbOfFunctionDefs + itsPrimitiveDecls.size();

			String sdecls = writeDeclarations(itsPrimitiveDecls);

			StringBuffer sbuf = new StringBuffer(15 + sdecls.length() + itsStringBuffer.length());

			sbuf.append(nbOfDeclarations).append('\n');
			sbuf.append(sdecls);
			sbuf.append(itsStringBuffer);

			return sbuf.toString();
		}
	}

	/**
	 * Write out the declarations.
	 */
	protected String writeDeclarations(Map declarations)
	{
		StringBuffer sbuf = new StringBuffer(1024);

		synchronized (sbuf)
		{
			for (Iterator ite = declarations.entrySet().iterator(); ite.hasNext();)
			{
				Map.Entry entry = (Map.Entry)ite.next();
				Object sid = entry.getKey();

				ILPrimitive p = (ILPrimitive)entry.getValue();

				sbuf.append("function_decl").append('\n');
				sbuf.append(sid).append('\n');

				int nargs = p.numArguments();
				if (nargs >= 0)
					sbuf.append('+');

				sbuf.append(nargs).append('\n');
			}

			return sbuf.toString();
		}
	}
}
