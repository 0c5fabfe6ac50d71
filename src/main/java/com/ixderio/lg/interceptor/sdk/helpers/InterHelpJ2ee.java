/*
 * Copies data from servlet requests and responses onto a ServerInteraction. applyRqstData sets the
 * security ID, URL, query, content size and peer address, plus an operation name taken from
 * configured request parameters. It then fills the group name from the servlet context and may
 * replace the service ID with a cached MD5 hash. Finally it attaches the transport headers as a
 * message-field evaluator. The peer address may come from a load-balancer header, which is honored
 * only from listed sources when such a list is configured.
 */
package com.ixderio.lg.interceptor.sdk.helpers;

import com.ixderio.GeneralUtil;
import com.ixderio.lg.interceptor.internal.IAgentEventSource;
import com.ixderio.lg.interceptor.internal.Settings;
import com.ixderio.lg.interceptor.sdk.MsgFieldTransportEvaluator;
import com.ixderio.lg.interceptor.sdk.ServerInteraction;
import com.ixderio.lg.interceptor.sdk.UplinkConfig;
import com.ixderio.util.HashKey3;
import com.ixderio.util.LRUCache;

import java.io.InputStream;
import java.security.Principal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class InterHelpJ2ee extends InterHelpBase {
	/**
	 * True unless the system property is set to true. While true, operation parameters are read
	 * only on GET requests, because reading a parameter of a form POST parses the request body.
	 */
	public static final boolean AVOID_GET_PARAMETER_ON_POST = !Boolean.getBoolean("com.ixderio.lg.interceptor.sdk.forceGetParameterOnPost");
	/**
	 * How this value steers applyRqstData: null changes service IDs only for load-balancer
	 * servlets, and an empty value changes none. '$(port)' qualifies every service ID by port. Any
	 * other value is hashed in together with the service ID.
	 */
	private static final String SERVICE_ID_CUSTOMIZATION = GeneralUtil._getString("com.ixderio.lg.interceptor.servlet.serviceIdCustomization", null, "", "");
	/**
	 * Header names are lowercased when parsed. Trusted sources are kept as written and matched
	 * exactly against the remote address.
	 */
	private static final String[] LB_HEADERS = fetchLoadBalancerHeaders();
	private static final String[] TRUSTED_LBS = fetchTrustedLoadBalancers();
	
	public static interface IServletContext {
		String ixderio_getApplicationName();
	}
	public static interface ILoadBalancerServlet {}
	
	public static boolean extractHttpHeaders(ServerInteraction serverEvent, HttpServletRequest request) throws Exception {
		String lgHeaders = request.getHeader("LG_Header");
		return readHeader(lgHeaders, serverEvent);
	}
	public static void applyRqstData(ServerInteraction serverEvent, HttpServletRequest request, Servlet servlet) {
		_applyRqstData(serverEvent, request);
		// The group name is filled only when none is set yet and the servlet has a config.
		if (serverEvent.getGroupName() == null && servlet != null) {
			ServletConfig config = servlet.getServletConfig();
			if (config != null) {
				setGroupName(serverEvent, config.getServletContext());
			}
		}

		String canonicalURL = GeneralUtil.canonicalURL(request.getRequestURL().toString());
		// Requests under either internal deployment prefix are flagged as internal.
		if (canonicalURL.startsWith("/bea_wls_deployment_internal/")) {
			serverEvent.setInternal(true);
		} else if (canonicalURL.startsWith("/bea_wls_internal/")) {
			serverEvent.setInternal(true);
		}
		// The interaction must also implement IAgentEventSource, or this cast fails.
		IAgentEventSource agentEvent = (IAgentEventSource) serverEvent;
		String serviceID = agentEvent.getServiceID();
		// Without an existing service ID, the canonical URL is the base. For example, base
		// '/app/x' with customization 'abc' is hashed from '/app/x', a newline, then 'abc'.
		if (serviceID == null) { serviceID = canonicalURL; }
		if (SERVICE_ID_CUSTOMIZATION == null) {
			if (servlet instanceof ILoadBalancerServlet) {
				setServiceIDFromPort(agentEvent, serviceID, request);
			}
		} else if (SERVICE_ID_CUSTOMIZATION.length() != 0) {
			if ("$(port)".equals(SERVICE_ID_CUSTOMIZATION)) {
				setServiceIDFromPort(agentEvent, serviceID, request);
			} else {
				agentEvent.setServiceID(lookupServiceID(new StringfiableHashKey3(serviceID, "\n", SERVICE_ID_CUSTOMIZATION)));
			}
		}
		extractTransportHeaders(serverEvent, request);
	}
	private static void setGroupName(ServerInteraction serverEvent, ServletContext context) {
		String serviceName;
		short appType;
		if (context != null) {
			if (context instanceof IServletContext) {
				serviceName = ((IServletContext) context).ixderio_getApplicationName();
				appType = 8;
			} else {
				serviceName = null;
				appType = 0;
			}
			// Falls back to the context's display name. Whenever a name is found, the recorded app
			// type is 8.
			if (serviceName == null) {
				serviceName = context.getServletContextName();
				appType = 8;
			}
			if (serviceName != null) {
				serverEvent.setGroupName(serviceName);
				serverEvent.setAppType(appType);
			}
		}
	}
	private static void _applyRqstData(ServerInteraction serverEvent, HttpServletRequest request) {
		Principal principal = request.getUserPrincipal();
		if (principal != null) {
			serverEvent.setSecurityID(principal.getName());
		}
		
		String opName = _getOperation(request);
		String url = request.getRequestURL().toString();
		String peerAddress = getRemoteAddr(serverEvent, request);
		String urlQuery = request.getQueryString();
		// The content length is used only when no positive size was set earlier. An unknown
		// length, reported as -1, is stored as 0.
		if (serverEvent.getSize() <= 0) {
			int size = request.getContentLength();
			if (size < 0) {
				size = 0;
			}
			serverEvent.setSize(size);
		}
		serverEvent.setUrl(url);
		serverEvent.setPeerAddr(peerAddress);
		serverEvent.setUrlQuery(urlQuery);
		if (opName != null) {
			setPageOpName(serverEvent, opName);
		}
	}
	public static void applyRqstData(ServerInteraction serverEvent, HttpServletRequest request, ServletContext context) {
		_applyRqstData(serverEvent, request);
		if (serverEvent.getGroupName() == null) {
			if (context != null) {
				setGroupName(serverEvent, context);
			}
		}
		extractTransportHeaders(serverEvent, request);
	}
	private static void setServiceIDFromPort(IAgentEventSource agentEvent, String name, HttpServletRequest request) {
		int port = request.getServerPort();
		// A missing port falls back to the scheme's default, 80 or 443; any other scheme leaves
		// the service ID unchanged. For example, '/app/x' on port 8080 is hashed from '/app/x', a
		// newline, then 'port=8080'.
		if (port <= 0) {
			String scheme = request.getScheme();
			if (scheme == null) { return; }
			if ("http".equals(scheme)) {
				port = 80;
			} else if ("https".equals(scheme)) {
				port = 443;
			} else {
				return;
			}
		}
		agentEvent.setServiceID(lookupServiceID(new StringfiableHashKey3(name, "\nport=", new Integer(port))));
	}
	/**
	 * Shared across requests through a synchronized wrapper. Each key maps to its MD5 hash, so
	 * repeated keys are not hashed again.
	 */
	private static final Map itsServiceUrlToServiceID = Collections.synchronizedMap(new LRUCache(512, GeneralUtil.CACHE_SIZE, GeneralUtil.LAST_ACCESS, 0L));
	private static String lookupServiceID(Object key) {
		String serviceId = (String) itsServiceUrlToServiceID.get(key);
		if (serviceId == null) {
			// On a miss, the hash is computed from the key's concatenated string and stored. Two
			// threads missing at once store the same value.
			serviceId = GeneralUtil.md5hash(key.toString());
			itsServiceUrlToServiceID.put(key, serviceId);
		}
		return serviceId;
	}
	public static void applyRespData(ServerInteraction serverEvent, HttpServletResponse response) {
		applyRespData(serverEvent, null, response);
	}
	public static void applyRespData(ServerInteraction serverEvent, HttpServletRequest request, HttpServletResponse response) {
		// Fills the operation only when a request is given, the interaction is at its start and no
		// operation is set yet, e.g. '(POST)'.
		if (request != null && serverEvent.getAtStart()) {
			if (serverEvent.getOpName() == null) {
				setOpNameFromRequestMethod(serverEvent, request);
			}
		}
	}
	public static void setOpNameFromRequestMethod(ServerInteraction serverEvent, HttpServletRequest request) {
		setPageOpName(serverEvent, "(" + request.getMethod() + ")");
	}
	public static void setPageOpName(ServerInteraction serverEvent, String op) {
		serverEvent.setOpName(op);
		serverEvent.setIsPageWithOp(true);
		serverEvent.setOpType(PAGE_ICON);
	}
	public static String _getOperation(HttpServletRequest request) {
		if (AVOID_GET_PARAMETER_ON_POST) {
			if ("GET".equals(request.getMethod()) == false) {
				return null;
			}
		}
		// The first configured parameter name that has a value wins. Null or empty names are
		// skipped, and when no names are configured there is no operation.
		String[] possibleParamNames = UplinkConfig.getCurrent().getOperationParams();
		if (possibleParamNames == null) { return null; }
		for (String paramName : possibleParamNames) {
			if (paramName == null || paramName.length() <= 0) { continue; }
			String operationName = request.getParameter(paramName);
			if (operationName != null) {
				return operationName;
			}
		}
		return null;
	}
	
	public static void extractTransportHeaders(ServerInteraction serverEvent, HttpServletRequest request) {
		if (serverEvent == null || request == null) { return; }
		Map map = null;
		// Map keys are the lowercased header names, and only the first value of each header is
		// kept. LG_Header is excluded because extractHttpHeaders reads it separately.
		for (Enumeration headerNames = request.getHeaderNames(); headerNames != null && headerNames.hasMoreElements(); ) {
			String headerName = (String) headerNames.nextElement();
			if ("LG_Header".equals(headerName)) { continue; }
			String headerValue = request.getHeader(headerName);
			// The map is created lazily, so a request with no other headers attaches no evaluator.
			if (map == null) {
				map = new HashMap();
			}
			map.put(headerName.toLowerCase(), headerValue);
		}
		if (! GeneralUtil.isBlank(map)) {
			serverEvent._addMsgFieldEvaluator(new MsgFieldTransportEvaluator(map));
		}
	}
	
	public static void applyRqstPayload(ServerInteraction serverEvent, HttpServletRequest request) {
		serverEvent.setPayload(_getBytes(request));
	}

	/**
	 * Gets the request payload bytes without consuming the input stream.
	 * Returns null if the stream does not support mark/reset.
	 * @return the built payload.
	 */
	public static byte[] _getBytes(HttpServletRequest request) {
		try {
			InputStream istream = request.getInputStream();
			if (! istream.markSupported()) { return null; }
			// The buffer size is the larger of the available count and the declared length. The
			// mark limit equals it, so reset stays valid after reading that many bytes.
			int ilen = Math.max(istream.available(), request.getContentLength());
			byte[] in = new byte[ilen];
			istream.mark(ilen);
			int off = 0, count;
			// Loops because a read may return fewer bytes than asked. It stops at end of stream or
			// when the buffer is full.
			while (off < ilen && (count = istream.read(in, off, ilen - off)) > 0) { off += count; }
			// Rewinding lets the application read the body later as if it were untouched.
			istream.reset();
			return in;
		}
		catch (Exception e) {
			return null;
		}
	}

	private static String getRemoteAddr(ServerInteraction serverEvent, HttpServletRequest request) {
		String result = null;
		String headerUsed = null;
		int count = LB_HEADERS == null ? 0 : LB_HEADERS.length;
		for (int i = 0; i < count; i++) {
			headerUsed = LB_HEADERS[i];
			// The first configured header that is present wins, in configured order. Servlet
			// header lookup ignores case, so the lowercased names still match.
			String foundResult = request.getHeader(headerUsed);
			if (foundResult != null) {
				result = foundResult;
				break;
			}
		}
		if (result == null) { return request.getRemoteAddr(); }
		// With no trusted list, the header value is accepted from any source.
		if (TRUSTED_LBS == null || TRUSTED_LBS.length == 0) {
			if (Settings.isDebugOn()) { serverEvent.addDebugInfo("The trusted source sent us the peer address \"" + result + "\" in the HTTP header \"" + headerUsed + "\"."); }
			return result;
		}
		String requestSource = request.getRemoteAddr();
		for (int i = 0, length = TRUSTED_LBS.length; i < length; i++) {
			String trustedSource = TRUSTED_LBS[i];
			// With a list, the header value is honored only when the socket's remote address
			// equals an entry exactly. Otherwise a debug note is recorded whatever the debug
			// setting, and the socket address is returned.
			if (trustedSource.equals(requestSource)) {
				if (Settings.isDebugOn()) { serverEvent.addDebugInfo("The trusted source \"" + trustedSource + "\" sent us the peer address \"" + result + "\" in the HTTP header \"" + headerUsed + "\".", false, true); }
				return result;
			}
		}
		serverEvent.addDebugInfo("\"" + requestSource + "\" is not one of the trusted sources " + Arrays.asList(TRUSTED_LBS) + " so the peer address \"" + result + "\" extracted from \"" + headerUsed + "\" will be ignored.", false, true);
		return requestSource;
	}
	private static String[] fetchLoadBalancerHeaders() {
		String unparsed = GeneralUtil._getString("com.ixderio.loadbalancer.headers", "X-Client-IP,WL-Proxy-Client-IP,HTTP_X-Forwarded-For", null, "load balancer headers");
		return fetchCommaSeparatedSetting(unparsed, true);
	}
	private static String[] fetchTrustedLoadBalancers() {
		String unparsed = GeneralUtil._getString("com.ixderio.loadbalancer.trusted", null, null, "trusted load balancers");
		return fetchCommaSeparatedSetting(unparsed, false);
	}
	private static String[] fetchCommaSeparatedSetting(String unparsed, boolean lowercaseItems) {
		// Tokens are not trimmed, and StringTokenizer drops empty ones. So 'a,,b' gives two items,
		// and a string of only commas gives null.
		if (unparsed == null || unparsed.length() == 0) { return null; }
		StringTokenizer st = new StringTokenizer(unparsed, ",");
		int count = st.countTokens();
		if (count == 0) { return null; }
		String[] result = new String[count];
		for (int i = 0, length = result.length; i < length; i++) {
			if (lowercaseItems) {
				result[i] = st.nextToken().toLowerCase();
			} else {
				result[i] = st.nextToken();
			}
		}
		return result;
	}
	private static class StringfiableHashKey3 extends HashKey3 {
		private StringfiableHashKey3(Object key1, Object key2, Object key3) {
			super(key1, key2, key3);
		}
		public String toString() {
			// Joins the three keys with no separator of its own, which is why callers pass a
			// newline-based separator as the middle key.
			return getKey1().toString() + getKey2().toString() + getKey3().toString();
		}
	}
}
