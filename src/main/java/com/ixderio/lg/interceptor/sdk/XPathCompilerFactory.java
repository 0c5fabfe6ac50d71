/*
 * Supplies a new compiler with its own empty tree on each call.
 */
package com.ixderio.lg.interceptor.sdk;

public class XPathCompilerFactory
{
	public static IXPathCompiler create()
	{
		return new XPathCompiler();
	}
}
