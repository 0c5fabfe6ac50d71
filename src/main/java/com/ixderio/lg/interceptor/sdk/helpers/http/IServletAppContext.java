/*
 * Supplies the application name of a servlet context through one accessor.
 */
package com.ixderio.lg.interceptor.sdk.helpers.http;

public interface IServletAppContext {
	public String ixderio_getApplicationName();
}
