package com.ixderio.lg.interceptor.sdk.helpers.http;

import com.ixderio.GeneralUtil;
import com.ixderio.lg.interceptor.internal.IAgentEventSource;
import com.ixderio.lg.interceptor.internal.Settings;
import com.ixderio.lg.interceptor.sdk.MsgFieldTransportEvaluator;
import com.ixderio.lg.interceptor.sdk.ServerInteraction;
import com.ixderio.lg.interceptor.sdk.UplinkConfig;
import com.ixderio.lg.interceptor.sdk.helpers.InterHelpBase;
import com.ixderio.util.HashKey3;
import com.ixderio.util.LRUCache;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * One instance per interaction. before sets itMustMonitor, which gates onthrow and after.
 */
class InboundHttp {
	
	/**
	 * False if the system property "com.ixderio.lg.interceptor.sdk.forceGetParameterOnPost" is true,
	 * in which case HttpServerInteraction.getParameter is also called for non-GET requests.
	 */
	private static final boolean AVOID_GET_PARAMETER_ON_POST = !Boolean.getBoolean("com.ixderio.lg.interceptor.sdk.forceGetParameterOnPost");
	
	private static final String SERVICE_ID_CUSTOMIZATION = GeneralUtil._getString("com.ixderio.lg.interceptor.servlet.serviceIdCustomization", null, "", "");

	/**
	 * Provides a mapping from the service URL (or users concatenation of service URL with service-ID-specifying information)
 	 * to the uplinked service ID.
	 */ 
	private static final Map itsServiceUrlToServiceID = Collections.synchronizedMap(new LRUCache(512, GeneralUtil.CACHE_SIZE, GeneralUtil.LAST_ACCESS, 0L));
	
	/**
	 * Read once at class load. Header names are lower-cased to match the keys stored by
	 * processHttpHeaders. Trusted addresses are kept as given.
	 */
	private static final String[] LB_HEADERS = fetchLoadBalancerHeaders();
	private static final String[] TRUSTED_LBS = fetchTrustedLoadBalancers();
	
	private boolean itMustMonitor;
	private boolean itIsPageWithOp;
	private Throwable itsThrownException;
	
	/** 
	 * Handle the before-hook.  This is a convenience method which records the request into
	 * the server interaction and enables a default group name.  
	 * @param pHttpServerInteraction - the HTTP specific interface
	 * @param pServerInteraction - the interaction object
	 */
	void before(HttpServerInteraction pHttpServerInteraction, ServerInteraction pServerInteraction) throws Exception {

		itMustMonitor = pHttpServerInteraction.mustMonitor();
		if (!itMustMonitor) {
			return;
		}

		Map headers = processHttpHeaders(pServerInteraction, pHttpServerInteraction.getHeaders());
		// Read before applyRqstData so a name from the interceptor can be told apart from one set
		// afterwards by a request parameter or the transport header.
		String opNameFromInterceptor = pServerInteraction.getOpName();

		// add all the request part fields
		applyRqstData(pHttpServerInteraction, pServerInteraction, headers);

		if (opNameFromInterceptor == null) {
			// no op names from the tracer code
			if (pServerInteraction.getOpName() == null) {
				// no page or op name from downlink
				String methodOpName = "(" + pHttpServerInteraction.getMethod() + ")";
				// For example "(GET)". Type 24 marks an HTTP operation.
				pServerInteraction.setOpName(methodOpName);
				// HTTP operation type
				pServerInteraction.setOpType((short) 24);
			} else {
				// the op name is from page name in the downlink
				itIsPageWithOp = true;
			}
		}

		// Must run after the op-name decision above, because it clears the op name unless
		// itIsPageWithOp is set.
		changeIconIfPage(pHttpServerInteraction, pServerInteraction);
		
		// Add in field evaluator for http request parameters
		HttpParameterEvaluatorImpl.addParameters(pServerInteraction, pHttpServerInteraction);
	}
	
	/** 
	 * Handle on-throw.  This is a convenience method which records the thrown exception
	 * so that it is reported as a failure in the after-hook.
	 * @param pHttpServerInteraction - the HTTP specific interface
	 * @param pServerInteraction - the interaction object
	 * 
	 * @param pThrowable - the throwable that was raised by the service
	 */
	void onthrow(HttpServerInteraction pHttpServerInteraction, ServerInteraction pServerInteraction, Throwable pThrowable) throws Exception {
		if (!itMustMonitor) {
			return;
		}
		itsThrownException = pThrowable;
	}
	
	/** 
	 * Handle the after-hook.  This is a convenience method which passes the response 
	 * information into the server interaction.
	 * @param pHttpServerInteraction - the HTTP specific interface
	 * @param pServerInteraction - the interaction object
	 * 
	 */
	void after(HttpServerInteraction pHttpServerInteraction, ServerInteraction pServerInteraction) throws Exception {
		if (!itMustMonitor) {
			return;
		}
		int statusCode = pHttpServerInteraction.getStatusCode();
		String statusMsg = pHttpServerInteraction.getStatusMsg();
		// The status code field is recorded even when a failure was already set. The failure text
		// itself is never overwritten.
		setFault(pServerInteraction, statusCode, statusMsg, itsThrownException);

		// Add payloads and, optionally, the payload size.
		int size = pHttpServerInteraction.getReplyContentLength();
		byte[] payload = pHttpServerInteraction.getReplyPayload();
		// A known size, including 0, or a payload marks the request as analyzed.
		if (size >= 0 || payload != null) {
			pServerInteraction.requestAnalyzed();
		}
		// A request length set in before is kept. The reply length fills in only when the size is
		// still 0 or less, e.g. a request of unknown length.
		if (pServerInteraction.getSize() <= 0 && size > 0) {
			pServerInteraction.setSize(size);
		}
		if (pServerInteraction.getPayload() == null && payload != null) {
			pServerInteraction.setPayload(payload);
		}
	}

	//
	// This method is for adding the HTTP request related fields
	//
	private void applyRqstData(HttpServerInteraction pHttpServerInteraction, ServerInteraction pServerInteraction, Map pHeaders) {

		String appName;
		
		String userName = pHttpServerInteraction.getUserName();
		if (userName != null) {
			pServerInteraction.setSecurityID(userName);
		}

		// operation
		String operationId = _getOperation(pHttpServerInteraction);

		// URL
		String url = pHttpServerInteraction.getUrl();
		String clientAddr = getRemoteAddr(pHttpServerInteraction, pServerInteraction, pHeaders);

		// query string
		String query = pHttpServerInteraction.getQueryString();

		// An unknown length (-1) becomes 0, so the size is never negative here.
		if (pServerInteraction.getSize() <= 0) {
			int size = pHttpServerInteraction.getRequestContentLength();
			if (size < 0) {
				size = 0;
			}
			pServerInteraction.setSize(size);
		}

		pServerInteraction.setUrl(url);
		pServerInteraction.setPeerAddr(clientAddr);
		pServerInteraction.setUrlQuery(query);

		// A request parameter value replaces any op name set so far.
		if (operationId != null) {
			setPageOpName(pServerInteraction, operationId);
		}

		// If the application name is not already set, then 
		// check for an application name from the HTTP interaction.
		if (pServerInteraction.getGroupName() == null) {
			// Names that are blank after trimming are ignored. App type 8 marks a web application.
			if ((appName = pHttpServerInteraction.getApplicationName()) != null) {
				appName = appName.trim();
				if (appName.length() > 0) {
					pServerInteraction.setGroupName(appName);
					// web application type
					pServerInteraction.setAppType((short) 8);
				}
			}
		}

		//
		// check if the URL is an internal BEA WebLogic call.
		//
		String canonUrl = GeneralUtil.canonicalURL(url);
		if (canonUrl.startsWith("/bea_wls_deployment_internal/")) {
			pServerInteraction.setInternal(true);
		} else if (canonUrl.startsWith("/bea_wls_internal/")) {
			pServerInteraction.setInternal(true);
		}
		
		IAgentEventSource agentEventSource = (IAgentEventSource)pServerInteraction;
		
		//
		// By default, the canonicalized URL will be the services identifier.
		//
		String serviceIDSpecialKey = canonUrl;
		// An existing service ID replaces the canonical URL as the base, so customization is
		// appended to it.
		String savedServiceIDSpecialKey = agentEventSource.getServiceID();
		if (savedServiceIDSpecialKey != null) {
			serviceIDSpecialKey = savedServiceIDSpecialKey;
		}
		//
		// The system property "com.ixderio.lg.interceptor.servlet.serviceIdCustomization"
		// influences the computed service ID.  If it is not specified, the port is appended
		// to the service key only for load balancers.  If it has a length of 0, the service
		// key is left unchanged.  If its value is "$(port)", then the service key is deemed
		// to be the service key with port appended.  If another value is specified, then the
		// service key is deemed to be the service key with specified value appended.
		//
		if (SERVICE_ID_CUSTOMIZATION == null) {
			
			if (pHttpServerInteraction.isLoadBalancer()) {
				setServiceIDFromPort(pHttpServerInteraction, agentEventSource, serviceIDSpecialKey);
			}
		} else {
			
			if (SERVICE_ID_CUSTOMIZATION.length() != 0) {

				if ("$(port)".equals(SERVICE_ID_CUSTOMIZATION)) {

					setServiceIDFromPort(pHttpServerInteraction, agentEventSource, serviceIDSpecialKey);
				} else {

					// For example, base "/orders" and customization "east" give the key string
					// "/orders\neast", which is then MD5-hashed.
					agentEventSource.setServiceID(lookupServiceID(new StringfiableHashKey3(serviceIDSpecialKey, "\n", SERVICE_ID_CUSTOMIZATION)));
				}
			}
		}
	}

	private static void setServiceIDFromPort(HttpServerInteraction pHttpServerInteraction, IAgentEventSource pAgentEventSource, String pServiceIDTemplate) {
		
		int port = pHttpServerInteraction.getServerPort();
		// A missing port falls back to the scheme default (http 80, https 443). For example,
		// "/orders" over https with port -1 gives "/orders\nport=443". With any other scheme, or
		// null, the service ID is left unchanged.
		if (port <= 0) {
			
			String scheme = pHttpServerInteraction.getScheme();
			if (scheme == null) {
				return;
			}
			if ("http".equals(scheme)) {
				port = 80;
			} else if ("https".equals(scheme)) {
				port = 443;
			} else {
				return;
			}
		}
		pAgentEventSource.setServiceID(lookupServiceID(new StringfiableHashKey3(pServiceIDTemplate, "\nport=", new Integer(port))));
	}
	
	/**
	 * Returns the cached service ID for the key.  If the key doesn't exist, the MD5 hash of
	 * the key's string form is computed and put into the map.
	 */
	private static String lookupServiceID(Object key) {
		
		// The get and put are not atomic. Concurrent misses compute the same hash and store equal
		// values.
		String serviceID = (String) itsServiceUrlToServiceID.get(key);
		if (serviceID == null) {
			serviceID = GeneralUtil.md5hash(key.toString());
			itsServiceUrlToServiceID.put(key, serviceID);
		}
		return serviceID;
	}
	
	private static void setPageOpName(ServerInteraction pServerInteraction, String pOperationId) {
		
		pServerInteraction.setOpName(pOperationId);
		pServerInteraction.setIsPageWithOp(true);
		// page operation type
		pServerInteraction.setOpType(InterHelpBase.PAGE_ICON);
	}
	
	private void setFault(ServerInteraction pServerInteraction, int pStatusCode, String pStatusMsg, Throwable pThrown) {
		// The status field is recorded whether or not the interaction counts as a failure.
		if (pStatusCode > 0) {
			pServerInteraction.setMsgField("http_status_code", Integer.toString(pStatusCode), true);
		}
		if (pServerInteraction.getFailure() != null) {
			// Already set.
			return;
		}
		
		String sThrown = null;
		if (pThrown != null) {
			// When getMessage() is null, toString() is used instead.
			sThrown = pThrown.getMessage();
			if (sThrown == null) {
				sThrown = pThrown.toString();
			}
		}
		
		final boolean isError;
		// A status of -1 with a message is not an error unless something was thrown. Example
		// failure text: 503, "Service Unavailable" and thrown "timeout" give "HTTP STATUS=503
		// Service Unavailable timeout".
		if (pStatusCode >= 400) {
			isError = true;
		} else if (pStatusCode == 0 && pStatusMsg != null) {
			isError = true;
		} else if (sThrown != null) { // Unusual.
			isError = true;
		} else {
			isError = false;
		}
		if (!isError) {
			return;
		}
		
		StringBuffer buf = new StringBuffer();
		synchronized(buf) {
			
			if (pStatusCode > 0) {
				buf.append("HTTP STATUS=").append(pStatusCode);
			}
			if (pStatusMsg != null) {
				if (buf.length() > 0) {
					buf.append(' ');
				}
				buf.append(pStatusMsg);
			}
			if (sThrown != null) {
				if (buf.length() > 0) {
					buf.append(' ');
				}
				buf.append(sThrown);
			}
			pServerInteraction.setFailure(buf.toString());
		}
	}
	
	private static String stackDump(Throwable thr) {
		StringWriter out = new StringWriter();
		PrintWriter pw = new PrintWriter(out);
		thr.printStackTrace(pw);
		pw.flush();
		return out.toString();
	}
	
	/**
	 * determine the operation name from the http servlet request parameters for downlink work
	 * @param pHttpServerInteraction - http incoming interaction
	 * @return the operation name or null if no operation 
	 */
	public static String _getOperation(HttpServerInteraction pHttpServerInteraction) {

		// Non-GET requests return null without calling getParameter, unless the property is set.
		if (AVOID_GET_PARAMETER_ON_POST) {
			// for POST and others, avoid getParameter
			String actualMethod = pHttpServerInteraction.getMethod();
			if (!"GET".equals(actualMethod)) {
				return null;
			}
		}

		String[] opPars = UplinkConfig.getCurrent().getOperationParams();
		if (opPars != null) {

			int size = opPars.length;
			// The first configured parameter with a non-null value wins. Null or empty names are
			// skipped.
			for (int i = 0; i < size; i++) {

				String paramName = opPars[i];
				if (paramName != null && paramName.length() > 0) {

					String value = pHttpServerInteraction.getParameter(paramName);
					if (value != null) {
						return value;
					}
				}
			}
		}
		return null;
	}
	
	private Map processHttpHeaders(ServerInteraction pServerInteraction, Map pHeaders) {

		// With no headers, the transport header is never read and getRemoteAddr uses the direct
		// address.
		if (pHeaders == null || pHeaders.isEmpty()) {
			return null;
		}

		// Separate the HTTP headers from the Ixderio transport header
		String transportHeader = null;
		Map headers = null;

		for (Iterator i = pHeaders.entrySet().iterator(); i.hasNext();) {

			Map.Entry entry = (Map.Entry) i.next();
			String key = (String) entry.getKey();
			String value = (String) entry.getValue();
			// Keys are lower-cased so the LB header and transport header lookups match. Keys
			// differing only in case collapse, and the last one iterated wins.
			key = key.toLowerCase();
			if (InterHelpBase.LG_TRANSPORT_LC.equals(key)) {
				transportHeader = value;
			} else {
				if (headers == null) {
					headers = new HashMap();
				}
				headers.put(key, value);
			}
		}

		// read the headers (will not read it more than once)
		if (!pServerInteraction.getHasHeaders()) {
			InterHelpBase.readHeader(transportHeader, pServerInteraction);
		}

		if (headers != null) {

			// The evaluator sees every header except the transport header.
			pServerInteraction._addMsgFieldEvaluator(new MsgFieldTransportEvaluator(headers));
		}

		return headers;
	}
	
	private void changeIconIfPage(HttpServerInteraction pHttpServerInteraction, ServerInteraction pServerInteraction) {
		
		if (pServerInteraction == null) {
			return;
		}
		if (pServerInteraction.getOpType() == InterHelpBase.PAGE_ICON) {
			// already a page, no need to set it again
			return;
		}
		Boolean isPage = pHttpServerInteraction.isPage();
		if (isPage == null) {
			return;
		}
		boolean page = isPage.booleanValue();
		if (!page) {
			return;
		}
		// The page icon is applied only at the start of the interaction.
		if (pServerInteraction.getAtStart()) {
			pServerInteraction.setOpType(InterHelpBase.PAGE_ICON);
			if (!itIsPageWithOp) {
				// The opname is named without page, need to clear it out since we have the icon.
				pServerInteraction.setOpName(null);
			}
		}
	}
	
	//
	// This method returns the client (peer) address. Usually, it's the one in
	// the request.
	//
	private static String getRemoteAddr(HttpServerInteraction pHttpServerInteraction, ServerInteraction pServerInteraction, Map pHeaders) {

		//
		// Try to get the client IP from the load balancer IP. This is usually not set if a 
		// load balancer is not used.
		//
		String ip;
		if (pHeaders == null) {
			return pHttpServerInteraction.getRemoteAddr();
		}
		ip = null;
		String headerName = null;
		// The first configured header present wins, in list order. In the default list,
		// X-Client-IP is checked before X-Forwarded-For.
		for (int ix = 0, count = (LB_HEADERS == null) ? 0 : LB_HEADERS.length; ix < count; ix++) {
			headerName = LB_HEADERS[ix];
			String foundIP = (String) pHeaders.get(headerName);
			if (foundIP != null) {
				ip = foundIP;
				break;
			}
		}
		if (ip == null) {
			return pHttpServerInteraction.getRemoteAddr();
		}
		// With no trusted list configured, the header value is used whoever sent it.
		if (TRUSTED_LBS == null || TRUSTED_LBS.length == 0) {
			if (Settings.isDebugOn()) {
				pServerInteraction.addDebugInfo("The trusted source sent us the peer address \"" + ip + "\" in the HTTP header \"" + headerName + "\".");
			}
			return ip;
		}

		boolean trusted = false;
		String myIP = pHttpServerInteraction.getRemoteAddr();
		for (int ix = 0, count = TRUSTED_LBS.length; ix < count; ix++) {
			String compareIP = TRUSTED_LBS[ix];
			// Exact string comparison with the direct peer address.
			if (compareIP.equals(myIP)) {
				trusted = true;
				if (Settings.isDebugOn()) {
					pServerInteraction.addDebugInfo("The trusted source \"" + compareIP + "\" sent us the peer address \"" + ip + "\" in the HTTP header \"" + headerName
							+ "\".", false, true);
				}
				break;
			}
		}
		if (trusted) {
			return ip;
		}

		// Logged whether or not debug is on.
		pServerInteraction
				.addDebugInfo("\"" + myIP + "\" is not one of the trusted sources " + Arrays.asList(TRUSTED_LBS) + " so the peer address \"" + ip + "\" extracted from \"" + headerName + "\" will be ignored.", false, true);
		return myIP;
	}
	
	private static String[] fetchLoadBalancerHeaders() {
		String s = GeneralUtil._getString("com.ixderio.loadbalancer.headers", "X-Client-IP,WL-Proxy-Client-IP,HTTP_X-Forwarded-For,X-Forwarded-For", null, "load balancer headers");
		return fetchCommaSeparatedSetting(s, true);
	}

	private static String[] fetchTrustedLoadBalancers() {
		String s = GeneralUtil._getString("com.ixderio.loadbalancer.trusted", null, null, "trusted load balancers");
		return fetchCommaSeparatedSetting(s, false);
	}

	/**
	 * Return BUT DO NOT STORE a comma-separated setting.  A null or empty value will result in null being returned.
	 * @param pValue a comma-separated list of values
	 * @param pToLowerCase whether the values are lower cased
	 * @return an array of values as specified in pValue.
	 */
	private static String[] fetchCommaSeparatedSetting(String pValue, boolean pToLowerCase) {
		// Null, empty, or only commas (e.g. ",,") return null. StringTokenizer skips empty tokens
		// and does not trim, so "a, b" yields "a" and " b".
		if (pValue == null || pValue.length() == 0) {
			return null;
		}
		StringTokenizer t = new StringTokenizer(pValue, ",");
		int tokenCount = t.countTokens();
		if (tokenCount == 0) {
			return null;
		}
		String[] result = new String[tokenCount];
		for (int ix = 0, count = result.length; ix < count; ix++) {
			String s = t.nextToken();
			if (pToLowerCase) {
				s = s.toLowerCase();
			}
			result[ix] = s;
		}
		return result;
	}
	
	/**
	 * A HashKey3 whose string form is the concatenation of its keys, which is hashed
	 * to compute the service ID.
	 */
	private static class StringfiableHashKey3 extends HashKey3 {

		private StringfiableHashKey3(Object pKey1, Object pKey2, Object pKey3) {
			super(pKey1, pKey2, pKey3);
		}
		
		/**
		 * Every part must be non-null; the string form is what lookupServiceID hashes.
		 */
		public String toString() {
			return getKey1().toString() + getKey2().toString() + getKey3().toString();
		}
	}
	
	private static class HttpParameterEvaluatorImpl extends HttpParameterEvaluator {

		private final HttpServerInteraction itsHttpServerInteraction;
		
		private static void addParameters(ServerInteraction pInteraction, HttpServerInteraction pHttpServerInteraction) {
			if (pInteraction == null || pHttpServerInteraction == null) {
				return;
			}
			// Adds one evaluator per call, so before should run once per interaction.
			pInteraction._addMsgFieldEvaluator(new HttpParameterEvaluatorImpl(pHttpServerInteraction));
		}
		
		private HttpParameterEvaluatorImpl(HttpServerInteraction pHttpServerInteraction) {
			itsHttpServerInteraction = pHttpServerInteraction;
		}
		
		protected String getParameter(String pName) {
			return itsHttpServerInteraction.getParameter(pName);
		}

		protected Enumeration getParameterNames() {
			return itsHttpServerInteraction.getParameterNames();
		}

		protected String getMethod() {
			return itsHttpServerInteraction.getMethod();
		}		
	}
	
}
