/*
 * Turns a line-based IL script into a map from function name to factory, and defines the factory
 * kinds that build ILPrimitive trees. parseFunctions copies the caller's map, reads an entry
 * count, then reads each function_decl or function_def entry, checking argument counts against
 * whatever is already registered under that name. Function bodies are read by parsePrimitive in
 * prefix order: one line per node, then its arguments, each name looked up in the map built so
 * far. Declaration factories let a body call a function whose definition comes later.
 */
package com.ixderio.il;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Base class for creating instances of ILPrimitive.
 **/
public abstract class ILPrimitiveFactory
{
	protected ILPrimitiveFactory()
	{
	}

	/**
	 * @return the number of arguments taken by the primitives created by this factory.
	 */
	protected abstract int numArgs();

	/**
	 * Builds a node from argument primitives already parsed; parsePrimitive passes exactly
	 * numArgs() of them, or the count read from the script when numArgs() is negative.
	 */
	abstract ILPrimitive create(ILPrimitive[] args)
		throws InvocationTargetException, IllegalAccessException, InstantiationException;

	/**
	 * Build a map of name -> factories from the text contained in the reader and extending the functions in
	 * the specified context.
	 * 
	 * @param reader The reader of the IL Script to parse.
	 */
	public static Map parseFunctions(Map functions, Reader reader)
		throws IOException,
		InvocationTargetException,
		IllegalAccessException,
		InstantiationException
	{
		return parseFunctions(functions, new LineNumberReader(reader));
	}

	/**
	 * Build a map of name -> factories from the text contained in the reader and extending the functions in
	 * the specified context.
	 * 
	 * @param reader The reader of the IL Script to parse.
	 */
	public static Map parseFunctions(Map functions,
																	LineNumberReader reader)
		throws IOException,
		InvocationTargetException,
		IllegalAccessException,
		InstantiationException
	{
		// The first line is the number of entries that follow, read without the sign check that
		// parseInt below applies to later counts.
		String s = reader.readLine();
		int nfunctions = Integer.parseInt(s);
		// Entries are added to a copy, so the caller's map is not changed; the copy is returned
		// read-only.
		Map actualFunctions = new HashMap(functions);
		for (int i = 0; i < nfunctions; i++)
		{
			String defType = reader.readLine();
			if (defType.equals("function_decl"))
			{
				String name = reader.readLine();
				int nargs = parseInt(reader);
				FunctionDeclFactory fdecl = new FunctionDeclFactory(name, nargs);
				Object fexisting = actualFunctions.put(name, fdecl);
				if (fexisting != null)
				{
					// We already had something registered as a function, according to the behavior of this code,
					// we will not override it, but we need to test it (in every case) in order to be able to
					// detect
					// conflicting definitions.
					actualFunctions.put(name, fexisting);
					// Any existing entry, native or not, must agree on arity; for example, a
					// declaration with 2 arguments against a native primitive taking 3 throws with
					// the reader's current line number.
					int existingNArgs = ((ILPrimitiveFactory)fexisting).numArgs();
					if (existingNArgs != nargs)
					{
						String type;
						if (fexisting instanceof FunctionDefFactory)
						{
							type = "function definition";
						}
						else if (fexisting instanceof FunctionDeclFactory)
						{
							type = "function declaration";
						}
						else
						{
							type = "native primitive";
						}

						throw new IOException("[" + reader.getLineNumber() + "] Encountered "
							+ "a function declaration that does not have the same number "
							+ " of arguments (" + nargs + ") as the already existing " + type + " ("
							+ existingNArgs + ").");
					}
				}
			}
			else if (defType.equals("function_def"))
			{
				String name = reader.readLine();
				int nargs = parseInt(reader);
				int nvars = parseInt(reader);
				// The body is parsed before this name is registered, so a recursive call resolves
				// only if a function_decl for the same name came earlier.
				ILPrimitive primitive = parsePrimitive(reader, actualFunctions);
				FunctionDefFactory fdef = new FunctionDefFactory(name, nargs, nvars, primitive);
				Object fexisting = actualFunctions.put(name, fdef);
				// Unlike a declaration, a definition stays in the map over an earlier declaration;
				// linking it through setFunctionDef lets calls already built from that declaration
				// reach this body.
				if (fexisting instanceof FunctionDeclFactory)
				{
					FunctionDeclFactory fdecl = (FunctionDeclFactory)fexisting;
					if (fdecl.numArgs() != nargs)
					{
						throw new IOException("[" + reader.getLineNumber() + "] Number of "
							+ "arguments not matching between the declaration (" + fdecl.numArgs()
							+ " and the definition (" + nargs + ").");
					}

					fdecl.setFunctionDef(fdef);
				}
				else if (fexisting instanceof FunctionDefFactory)
				{
					throw new IOException("[" + reader.getLineNumber() + "] Existing function being redefined: "
						+ name);
				}
				else if (fexisting != null)
				{
					ILPrimitiveFactory fnative = (ILPrimitiveFactory)fexisting;
					if (fnative.numArgs() != nargs)
					{
						throw new IOException("[" + reader.getLineNumber()
							+ "] Number of "
							+ "arguments not matching between the native primitive ("
							+ fnative.numArgs()
							+ " and the definition (" + nargs + ").");
					}
					else
					{
						// A native primitive with the same arity keeps its place, and the parsed
						// definition is dropped from the map.
						actualFunctions.put(name, fexisting);
					}
				}
			}
			else
			{
				throw new IOException("[" + reader.getLineNumber() + "] Unknown definition: " + defType);
			}
		}
		return Collections.unmodifiableMap(actualFunctions);
	}

	/**
	 * Counts must carry an explicit sign: "+3" gives 3, "-1" gives -1, and "3" throws with the
	 * line number; an empty line fails in charAt instead.
	 */
	private static int parseInt(LineNumberReader reader) throws IOException
	{
		String s = reader.readLine();
		char sign = s.charAt(0);
		if (sign == '+')
			return Integer.parseInt(s.substring(1));
		if (sign == '-')
			return Integer.parseInt(s);
		throw new IOException("[" + reader.getLineNumber() + "] not an integer: " + s);
	}

	/**
	 * Drops the first and last characters, so a line holding ab between double quotes yields ab;
	 * nothing inside is unescaped.
	 */
	private static String parseString(String quotedString) throws IOException
	{
		return quotedString.substring(1, quotedString.length() - 1);
	}

	/**
	 * Reads one node per line, then its arguments recursively, depth-first. A line starting with a
	 * sign is an integer constant, one wrapped in double quotes is a string constant, and any
	 * other is a name looked up in context. For example the lines f, +1 and "x", with f taking 2
	 * arguments, build f(1, "x").
	 */
	protected static ILPrimitive parsePrimitive(LineNumberReader reader, Map context)
		throws IOException,
		InvocationTargetException,
		IllegalAccessException,
		InstantiationException
	{
		String sid = reader.readLine();
		char sign = sid.charAt(0);
		if (sign == '+')
			return new ILCorePrimitive.IntConstant(new Integer(sid.substring(1)));
		if (sign == '-')
			return new ILCorePrimitive.IntConstant(new Integer(sid));
		if (sign == '"' && sid.charAt(sid.length() - 1) == '"')
			return new ILCorePrimitive.StringConstant(parseString(sid));

		ILPrimitiveFactory factory = (ILPrimitiveFactory)context.get(sid);

		if (factory == null)
			throw new IOException("[" + reader.getLineNumber() + "] Unknown primitive: " + sid);

		int nargs = factory.numArgs();
		// A negative arity marks a primitive whose argument count is given on the next line,
		// before its arguments.
		if (nargs < 0)
			nargs = parseInt(reader);

		ILPrimitive[] args = new ILPrimitive[nargs];
		for (int i = 0; i < nargs; i++)
		{
			args[i] = parsePrimitive(reader, context);
		}

		return factory.create(args);
	}

	/**
	 * Function factories expose the ILFunctionDef they call, which is how ILScriptOutputCtx.dump
	 * and ILTextOutput reach the definitions.
	 */
	public static abstract class FunctionFactory extends ILPrimitiveFactory
	{
		public abstract ILFunctionDef getFunctionDef();
	}

	/**
	 * Stands for a function declared before its body is known; every call it creates points at the
	 * same FunctionDecl, which setFunctionDef later links to the definition.
	 */
	static class FunctionDeclFactory extends FunctionFactory
	{
		private final ILCorePrimitive.FunctionDecl itsFunction;

		FunctionDeclFactory(String name, int nargs)
		{
			itsFunction = new ILCorePrimitive.FunctionDecl(name, nargs);
		}

		void setFunctionDef(FunctionDefFactory fdef)
		{
			itsFunction.setFunctionDef(fdef.getFunctionDef());
		}

		public ILFunctionDef getFunctionDef()
		{
			return (itsFunction.getFunctionDef());
		}

		public ILPrimitive create(ILPrimitive[] args)
		{
			return new ILCorePrimitive.FunctionCall(itsFunction, args);
		}

		public int numArgs()
		{
			return itsFunction.getNumArgs();
		}
	}

	public static class FunctionDefFactory extends FunctionFactory
	{
		private final ILFunctionDef itsFunction;

		FunctionDefFactory(String name, int nargs, int nvars, ILPrimitive primitive)
		{
			itsFunction = new ILFunctionDef(name, nargs, nvars, primitive);
		}

		public ILFunctionDef getFunctionDef()
		{
			return itsFunction;
		}

		public ILPrimitive create(ILPrimitive[] args)
		{
			return new ILCorePrimitive.FunctionCall(itsFunction, args);
		}

		public int numArgs()
		{
			return itsFunction.getNumArgs();
		}

		public String toString()
		{
			StringBuffer buf = new StringBuffer();
			buf.append("[Factory] ");
			buf.append(itsFunction.toString());
			return buf.toString();
		}
	}

	/**
	 * Builds primitives reflectively through a public constructor of the given class taking
	 * ILPrimitive[]; the arity is supplied by the caller, not read from the class.
	 */
	public static class FactoryImpl extends ILPrimitiveFactory
	{
		private Constructor itsCtor;

		/** Why no constructor was found; create() throws it as the cause. */
		private Exception itsCtorFailure;

		private final int itsNumArgs;
		/**
		 * Class of ILPrimitive[], looked up on the first construction and reused afterwards.
		 */
		static Class primitiveArrayClass;

		public FactoryImpl(Class pclass, int nargs)
		{
			itsNumArgs = nargs;
			try
			{
				itsCtor =
					pclass.getConstructor(primitiveArrayClass == null ? primitiveArrayClass = classForName("[Lcom.ixderio.il.ILPrimitive;")
																										: primitiveArrayClass);
			}
			catch (Exception e)
			{
				// On failure itsCtor stays null, and create() fails with this error as the cause.
				itsCtorFailure = e;
				e.printStackTrace();
			}
		}

		public ILPrimitive create(ILPrimitive[] args)
			throws InvocationTargetException,
			IllegalAccessException,
			InstantiationException
		{
			if (itsCtor == null)
				throw (InstantiationException)new InstantiationException("No public constructor taking ILPrimitive[]").initCause(itsCtorFailure);
			// The args array is wrapped in an Object[] so it is passed as the one constructor
			// argument rather than spread as separate arguments; exceptions thrown by the
			// constructor arrive wrapped in InvocationTargetException.
			return (ILPrimitive)itsCtor.newInstance(new Object[]
			{ args });
		}

		public int numArgs()
		{
			return itsNumArgs;
		}

		static Class classForName(String className)
		{
			try
			{
				return Class.forName(className);
			}
			catch (ClassNotFoundException e)
			{
				// Rethrown as an Error, which the constructor's catch of Exception does not
				// intercept, so a missing array class escapes construction.
				throw new NoClassDefFoundError(e.getMessage());
			}
		}
	}

	/**
	 * Hands out one shared instance on every call and ignores args.
	 */
	public static class SingletonFactory extends ILPrimitiveFactory
	{
		private final ILPrimitive itsSingleton;

		public SingletonFactory(ILPrimitive singleton)
		{
			itsSingleton = singleton;
		}

		public ILPrimitive create(ILPrimitive[] args)
		{
			return itsSingleton;
		}

		public int numArgs()
		{
			return 0;
		}

		public String toString()
		{
			StringBuffer buf = new StringBuffer();
			buf.append("[SingletonFactory] ");
			buf.append(itsSingleton.toString());
			return buf.toString();
		}
	}

}
