package com.ixderio.lg.interceptor.sdk.helpers.http;

import java.io.InputStream;

/**
 * Only the context name and resource reading are exposed here.
 */
public interface IServletContext {
	public String ixderio_getServletContextName();
	
	/**
	 * Return the content of a resource as a <code>InputStream</code>.
	 * @param pName The name (pathname) of the resource.
	 * @return A <code>InputStream</code> for the content of the resource.
	 */
	public InputStream ixderio_getResourceAsStream(String pName);
}
