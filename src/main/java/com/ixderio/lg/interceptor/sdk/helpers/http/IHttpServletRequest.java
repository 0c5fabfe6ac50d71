/*
 * Declares the accessors that a servlet request exposes under prefixed names: the header lookup
 * and header names, server name and port, client address, parameters, method, scheme, query
 * string, content length, user principal, and the pieces of the request URL.
 */
package com.ixderio.lg.interceptor.sdk.helpers.http;

import java.security.Principal;
import java.util.Enumeration;

public interface IHttpServletRequest {
	public String ixderio_getHeader(String pName);
	public String ixderio_getServerName();
	public int ixderio_getServerPort();
	public String ixderio_getRemoteAddr();
	public String ixderio_getParameter(String pName);
	public Enumeration ixderio_getParameterNames();
	public String ixderio_getMethod();
	public String ixderio_getScheme();
	public String ixderio_getQueryString();
	public int ixderio_getContentLength();
	public Principal ixderio_getUserPrincipal();
	/**
	 * Pairing these names with ixderio_getHeader lets a caller read every request header.
	 */
	public Enumeration ixderio_getHeaderNames();

	/** 
	 * The string may contain jsessionid in the form :
	 * http://host.example/cgi-1/app.cgi;jsessionid=_8Yf4wAD-7fB1R3EY03
	 * 
	 * @return the request URL
	 */
	public StringBuffer ixderio_getRequestURL();
	public String ixderio_getRequestURI();
	public String ixderio_getPathInfo();
	public String ixderio_getServletPath();
	public String ixderio_getContextPath();
	
}
