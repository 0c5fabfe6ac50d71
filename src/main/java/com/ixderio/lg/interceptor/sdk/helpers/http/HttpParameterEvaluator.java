package com.ixderio.lg.interceptor.sdk.helpers.http;

import com.ixderio.lg.interceptor.sdk.IMsgFieldEvaluator;

import java.util.Enumeration;

/**
 * A base class for classes which wish to provide HTTP specific evaluators for field expressions.
 */
public abstract class HttpParameterEvaluator implements IMsgFieldEvaluator {

	private static final String PREFIX = "{param}";
	private static final String CASELESS_PREFIX = "{~param}";

	private static final String HTTP_PREFIX = "{http-param}";
	private static final String CASELESS_HTTP_PREFIX = "{~http-param}";

	private static final String HTTP_GET_PREFIX = "{http-get-param}";
	private static final String CASELESS_HTTP_GET_PREFIX = "{~http-get-param}";

	protected HttpParameterEvaluator() {
	}

	/**
	 * Returns null when pExpr has none of the six prefixes or the named parameter is not found.
	 * The {http-get-param} forms match only when getMethod() returns "GET"; for any other method
	 * they fall through to the final branch and yield null.
	 */
	public String eval(String pName, String pExpr) {
		final String name;
		if (pExpr.startsWith(PREFIX)) {
			name = pExpr.substring(PREFIX.length());
		} else if (pExpr.startsWith(HTTP_PREFIX)) {
			name = pExpr.substring(HTTP_PREFIX.length());
		} else if (pExpr.startsWith(HTTP_GET_PREFIX) && "GET".equals(getMethod())) {
			name = pExpr.substring(HTTP_GET_PREFIX.length());
		} else if (pExpr.startsWith(CASELESS_PREFIX)) {
			name = pExpr.substring(CASELESS_PREFIX.length());
		} else if (pExpr.startsWith(CASELESS_HTTP_PREFIX)) {
			name = pExpr.substring(CASELESS_HTTP_PREFIX.length());
		} else if (pExpr.startsWith(CASELESS_HTTP_GET_PREFIX) && "GET".equals(getMethod())) {
			name = pExpr.substring(CASELESS_HTTP_GET_PREFIX.length());
		} else {
			// The expr does not start with a prefix that we support.
			return null;
		}
		String value;
		if ((value = getParameter(name)) != null) {
			return value;
		}
		// An exact-case match found above always wins. Only the {~...} forms go on to the caseless
		// search.
		if (!pExpr.startsWith("{~")) {
			// Not a caseless expression.
			return null;
		}
		//
		// Having performed a ordinary (case-dependent) lookup and
		// not found it, do a caseless search.
		//
		Enumeration e = getParameterNames();
		if (e == null) {
			return null;
		}
		String paramName = null;
		// The first name in enumeration order that matches ignoring case and has a non-null value
		// wins. Matches with null values are skipped.
		while (e.hasMoreElements()) {
			paramName = (String)e.nextElement();
			if (name.equalsIgnoreCase(paramName)) {
				if ((value = getParameter(paramName)) != null) {
					return value;
				}
			}
		}
		return null;
	}

	/**
	 * @param pName the name of the parameter
	 * @return Null if the named parameter is unknown to this object.
	 */
	protected abstract String getParameter(String pName);

	/**
	 * @return Null if the parameter names could not be retrieved.  Otherwise
	 * a enumeration of the parameter names.
	 */
	protected abstract Enumeration getParameterNames();

	/**
	 * The <code>{http-get-param}</code> prefixes are only evaluated when this returns
	 * <code>GET</code>.  Note that a method of <code>null</code> will not
	 * be accepted as a substitute for a <code>GET</code>.
	 * @return the HTTP method, or null if not known.
	 */
	protected abstract String getMethod();
}
