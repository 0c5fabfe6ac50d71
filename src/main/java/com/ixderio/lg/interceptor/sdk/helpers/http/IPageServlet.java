package com.ixderio.lg.interceptor.sdk.helpers.http;

/**
 * You should implement this interface if the servlet processed HTML-based interaction rather than XML or SOAP.
 */
public interface IPageServlet {

}
