package com.ixderio.lg.interceptor.sdk.helpers.http;

//
// The following interface is a declaration of what information is available from a generic servlet object.
//
public interface IServlet {
	/**
	 * Lets callers reach the servlet context through the config.
	 */
	public IServletConfig ixderio_getServletConfig();
}
