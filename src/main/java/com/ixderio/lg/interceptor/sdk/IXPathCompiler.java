package com.ixderio.lg.interceptor.sdk;

import java.util.Map;

/**
 * Compiles XPath expressions once and hands them to engines it creates.
 */
public interface IXPathCompiler {
	/**
	 * Source the compiler with an expression that will be reused by the engines it creates.
	 *
	 * @param pName a label for this compilation.
	 * @param pXpath XPath expression to compile.
	 * @param pNamespaces Namespaces for XPath expression.
	 * @throws Exception if the expression cannot be compiled.
	 */
	public void compile(String pName, String pXpath, Map pNamespaces) throws Exception;

	/**
	 * Each engine uses the expressions compiled so far.
	 */
	public IXPathEngine createEngine();
}
