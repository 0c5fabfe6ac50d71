package com.ixderio.il;

import java.util.Map;

/**
 * Thrown when we attempt to call an undefined function.
 */
public class ILUndefinedFunctionException extends ILException
{
	ILUndefinedFunctionException(String fname)
	{
		super("ILFunctionUndefined", fname);
	}

	/**
	 * The message is the undefined function's name, as passed to the constructor.
	 */
	protected void addCustomProperties(Map props)
	{
		props.put("undefined_function_name", getMessage());
	}
}
