package com.ixderio.lg.interceptor.sdk.helpers.http;

import com.ixderio.lg.interceptor.sdk.ServerInteraction;

import java.util.Enumeration;
import java.util.Map;

/** 
 * This class provides methods to capture an inbound HTTP interaction (both the HTTP request 
 * and the HTTP response).  An invocation of the actual servlet is bracketed by calls to
 * <code>before</code>, <code>onthrow</code> and <code>after</code>.
 * A subclass provides the necessary implementation of abstract methods.
 */
public abstract class HttpServerInteraction {
	
	/**
	 * This holds the state for one interaction (monitor flag, page flag, thrown exception) between
	 * the hooks. The hooks for one request must therefore go through the same instance.
	 */
	private final InboundHttp itsInboundHttp = new InboundHttp();
	
	/** 
	 * Handle the before-hook.  This is a convenience method which records the request into
	 * the server interaction and enables a default group name.  
	 * 
	 * @param pServerInteraction the server interaction
	 */
	public void before(ServerInteraction pServerInteraction) throws Exception {
		// If mustMonitor() returns false here, onthrow and after do nothing for this interaction.
		itsInboundHttp.before(this, pServerInteraction);
	}
	
	/** 
	 * Handle on-throw.  This is a convenience method which records the thrown exception
	 * so that it is reported as a failure of the server interaction.
	 * 
	 * @param pServerInteraction the server interaction
	 * @param pThrowable the exception eventually thrown during request handling.
	 */
	public void onthrow(ServerInteraction pServerInteraction, Throwable pThrowable) throws Exception {
		// Only stores the throwable. It is turned into failure text in after, and only if no
		// failure has been set by then.
		itsInboundHttp.onthrow(this, pServerInteraction, pThrowable);
	}
	
	/** 
	 * Handle the after-hook.  This is a convenience method which passes the response 
	 * information into the server interaction.
	 * 
	 * @param pServerInteraction the server interaction
	 */
	public void after(ServerInteraction pServerInteraction) throws Exception {
		// A status of 400 or more, a status message with status 0, or a stored throwable produces
		// a failure. Reply size and payload are applied only where the server interaction has none
		// yet.
		itsInboundHttp.after(this, pServerInteraction);
	}
	
	/**
	 * By default, return true.
	 * @return true if this servlet will be monitored, false otherwise.
	 */
	public boolean mustMonitor() { return true; }
	
	/**
	 * Determines whether this HTTP interaction represents the viewing of a page.  The default
	 * implementation returns null (meaning we don't know).
	 * @return true if this is a viewing a page, false if this isn't, and null if we don't know.
	 */
	public Boolean isPage() { return null; }

	/**
	 * By default, return null.
	 * @return the application name of the HTTP interaction or null if default classification
	 * rules should be applied.
	 */
	public String getApplicationName() { return null; }

	/**
	 * By default, return null.
	 * @return the username to associate with the HTTP interaction or null if one doesn't exist
	 */
	public String getUserName() { return null; }

	/**
	 * @return the HTTP Request Method (e.g. GET, POST).
	 */
	public abstract String getMethod();

	/**
	 * @return the HTTP Request URI (e.g. "/foo/bar")
	 */
	public abstract String getUrl();

	/**
	 * @return the URL scheme (e.g. "http", "https").
	 */
	public abstract String getScheme();

	/**
	 * @return the port to which this HTTP request was sent.  A value of 0 or less
	 * will be interpreted to mean "unavailable/unknown".
	 */
	public abstract int getServerPort();

	/**
	 * @return the HTTP Query String (e.g. "other=bar")
	 */
	public abstract String getQueryString();

	/**
	 * @return the HTTP server host (e.g. "www.google.com").
	 */
	public abstract String getServerHost();

	/**
	 * @return the IP address of the client which initiated this HTTP request.
	 */
	public abstract String getRemoteAddr();

	/**
	 * @param pParameterName
	 * @return the value of the request parameter with the given name which was passed
	 * into this HTTP request, or null if it wasn't passed in.
	 */
	public abstract String getParameter(String pParameterName);

	/**
	 * By default, return null.
	 * @return the names of the request parameters, or null if unavailable.  Returning non-null
	 * enables caseless <code>{~http-param}</code> message field evaluation, which calls
	 * <code>getParameter</code> to fetch the values of the named parameters.
	 */
	public Enumeration getParameterNames() { return null; }

	/**
	 * @return the HTTP headers of this HTTP request.
	 */
	public abstract Map getHeaders();

	/**
	 * @return the HTTP status of the reply or -1 if this information was unavailable.
	 */
	public abstract int getStatusCode();

	/**
	 * @return the HTTP status message which accompanies the HTTP status in the status line
	 * of the HTTP response or null if this information was unavailable.
	 */
	public abstract String getStatusMsg();
	
	/**
	 * By default, return false.
	 * @return true if this HTTP request passed through a load balancer, otherwise false.
	 */
	public boolean isLoadBalancer() { return false; }
	
	/** 
	 * Override to provide the size in bytes of the request payload.
	 * @return the size in bytes or -1 if unknown.
	 */
	public int getRequestContentLength() { return -1; }
	
	/**
	 * @return null if not known/available otherwise the byte array which should comprise the payload of the request.
	 */
	public byte[] getRequestPayload() { return null; }
	
	/** 
	 * Override to provide the size in bytes of the reply payload.
	 * @return the size in bytes or -1 if unknown.
	 */
	public int getReplyContentLength() { return -1; }
	
	/**
	 * @return null if not known/available otherwise the byte array which should comprise the payload of the reply.
	 */
	public byte[] getReplyPayload() { return null; }
	
}
