/*
 * Gets from a servlet's configuration to its context through one accessor.
 */
package com.ixderio.lg.interceptor.sdk.helpers.http;

public interface IServletConfig {
	public IServletContext ixderio_getServletContext();
}
