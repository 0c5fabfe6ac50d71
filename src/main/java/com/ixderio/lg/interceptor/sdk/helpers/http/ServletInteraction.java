/*
 * Adapts a servlet request, through its ixderio_ accessors, to HttpServerInteraction. Most request
 * queries pass straight through to the request. The application name, the page and load-balancer
 * flags and the monitoring decision are fixed once, in the constructor. The servlet context is
 * either given or reached through the servlet's config. Monitoring is forced on by a system
 * property; otherwise it is decided per context from /WEB-INF/classes/lg.properties, and that
 * answer is kept in a weak map shared by every instance. The URL is cached lazily, and the status
 * code and message are plain fields that callers set.
 */
package com.ixderio.lg.interceptor.sdk.helpers.http;

import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

public class ServletInteraction extends HttpServerInteraction {
    public final static String SERVLET_API_AOP =
            "com/ixderio/lg/interceptor/sdk/helpers/http/servlet-api.aal";

    /**
     * Per-context cache of the monitoring decision, guarded by synchronizing on the map itself.
     * Because it is a WeakHashMap it does not keep a context alive, so an entry vanishes once its
     * context is garbage collected.
     */
    private final static Map            itsServletContexts           = new WeakHashMap();
    /**
     * Read once when the class loads. Boolean.getBoolean is true only when that system property
     * equals "true", ignoring case, and then every context is monitored without its properties
     * file being read.
     */
    private final static boolean        itMustAlwaysMonitor          = Boolean.getBoolean("com.ixderio.j2ee.alwaysMonitor");

    private final IHttpServletRequest   itsRequest;
    private final boolean               itMustMonitor;
    private final String                itsApplicationName;
    private final Boolean               itIsPage;
    private final boolean               itIsLoadBalancer;

    private String                      itsUrl;

    /**
     * Not taken from the request: these stay 0 and null until setStatusCode or setStatusMsg is
     * called.
     */
    private int                         itsStatusCode;
    private String                      itsStatusMsg;

    public ServletInteraction(final IHttpServletRequest request, final IServlet servlet) {
        // The context is found through the servlet's config. A null servlet or null config gives a
        // null context, which mustMonitor treats as monitored and which yields a null application
        // name.
        this(request, servlet, getServletContext(servlet));
    }

    public ServletInteraction(final IHttpServletRequest request, final IServletContext context) {
        // With no servlet, both instanceof tests in the main constructor fail, so isPage returns
        // FALSE and isLoadBalancer returns false.
        this(request, null, context);
    }

    public ServletInteraction(final IHttpServletRequest request, final IServlet servlet, final IServletContext context) {
        itsRequest = request;

        itMustMonitor = mustMonitor(context);
        itsApplicationName = computeApplicationName(context);
        itIsPage = servlet instanceof IPageServlet ? Boolean.TRUE : Boolean.FALSE;
        itIsLoadBalancer = servlet instanceof ILoadBalancerServlet;
    }

    private static IServletContext getServletContext(final IServlet servlet) {
        if (servlet == null) {
            return null;
        }

        final IServletConfig config = servlet.ixderio_getServletConfig();
        if (config == null) {
            return null;
        }

        return config.ixderio_getServletContext();
    }

    private static String computeApplicationName(final IServletContext context) {
        if (context == null) {
            return null;
        }

        // An application context supplies its own application name; any other context falls back
        // to its servlet context name.
        if (context instanceof IServletAppContext) {
            return ((IServletAppContext)context).ixderio_getApplicationName();
        } else {
            return context.ixderio_getServletContextName();
        }
    }

    // *** Abstract method overrides ***

    public int getRequestContentLength() {
        return itsRequest.ixderio_getContentLength();
    }

    public String getParameter(final String name) {
        return itsRequest.ixderio_getParameter(name);
    }

    public Enumeration getParameterNames() {
        return itsRequest.ixderio_getParameterNames();
    }

    public String getScheme() {
        return itsRequest.ixderio_getScheme();
    }

    public int getServerPort() {
        return itsRequest.ixderio_getServerPort();
    }

    public boolean mustMonitor() {
        return itMustMonitor;
    }

    public String getApplicationName() {
        return itsApplicationName;
    }

    /**
     * Returns null, not an empty map, when there are no header names or the enumeration is null. A
     * repeated header name keeps only the value from ixderio_getHeader.
     */
    public Map getHeaders() {
        final IHttpServletRequest request = itsRequest;
        final Enumeration names = request.ixderio_getHeaderNames();
        if (names == null) {
            return null;
        }
        if (!names.hasMoreElements()) {
            return null;
        }

        final HashMap headers = new HashMap();

        do {
            final String name = (String) names.nextElement();
            final String value = request.ixderio_getHeader(name);
            headers.put(name, value);
        } while (names.hasMoreElements());

        return headers;
    }

    public int getStatusCode() {
        return itsStatusCode;
    }

    public void setStatusCode(int statusCode) {
        itsStatusCode = statusCode;
    }

    public String getStatusMsg() {
        return itsStatusMsg;
    }

    public void setStatusMsg(String statusMsg) {
        itsStatusMsg = statusMsg;
    }

    public String getMethod() {
        return itsRequest.ixderio_getMethod();
    }

    public byte[] getRequestPayload() {
        return null;
    }

    public String getQueryString() {
        return itsRequest.ixderio_getQueryString();
    }

    public String getServerHost() {
        return itsRequest.ixderio_getServerName();
    }

    public String getRemoteAddr() {
        return itsRequest.ixderio_getRemoteAddr();
    }

    public String getUrl() {
        // The request URL is read and turned into a String only on the first call; later calls
        // return that same String.
        if (itsUrl == null) {
            itsUrl = itsRequest.ixderio_getRequestURL().toString();
        }
        return itsUrl;
    }

    public String getUserName() {
        // Null when the request carries no principal; otherwise the principal's name.
        final Principal principal = itsRequest.ixderio_getUserPrincipal();
        if (principal == null) {
            return null;
        }

        return principal.getName();
    }

    // *** end abstract method overrides ***

    public boolean isLoadBalancer() {
        return itIsLoadBalancer;
    }

    public Boolean isPage() {
        return itIsPage;
    }

    protected IHttpServletRequest getHttpServletRequest() {
        return itsRequest;
    }

    public static boolean mustMonitor(final IServletContext context) {
        if (itMustAlwaysMonitor) {
            return true;
        }

        // With no context there is no properties file to consult, so the request is monitored and
        // nothing is cached.
        if (context == null) {
            return true;
        }

        // results are cached per ServletContext
        synchronized (itsServletContexts) {
            final Boolean mustMonitor = (Boolean) itsServletContexts.get(context);
            if (mustMonitor != null) {
                return mustMonitor.booleanValue();
            }
        }

        // The resource is read outside the lock, so other threads are not held while the file
        // loads. Two threads that meet the same new context may both run the test, and the later
        // put overwrites the entry.
        final boolean mustMonitor = mustMonitorTest(context);
        synchronized (itsServletContexts) {
            itsServletContexts.put(context, mustMonitor ? Boolean.TRUE : Boolean.FALSE);
        }

        return mustMonitor;
    }

    private static boolean mustMonitorTest(final IServletContext context) {
        /*
         * Look for
         *
         *     /WEB-INF/classes/lg.properties
         *
         * If the properties file does not exist, or the 'instrument' property
         * is true, then we should monitor.
         */
        boolean mustMonitor = true;
        final String propsFile = "/WEB-INF/classes/lg.properties";
        final InputStream is = context.ixderio_getResourceAsStream(propsFile);
        if (is == null) {
            return true;
        }

        try {
            final Properties props = new Properties();
            props.load(is);
            // A file that exists but has no instrument key gives null here, which booleanValue
            // turns into false, so that application is not monitored.
            mustMonitor = booleanValue(props.getProperty("instrument"));
        } catch (final IOException ioe) {
            // unreadable properties file: do not monitor
            mustMonitor = false;
        } finally {
            try {
                // Closed in finally so the stream is released whether the load succeeded or
                // failed; a failure to close leaves the decision unchanged.
                is.close();
            } catch (final IOException ioe) {
                // Ignore
            }
        }

        return mustMonitor;
    }

    private static boolean booleanValue(final String s) {
        if (s == null) {
            return false;
        }

        // Trimming and lower-casing come before the match, so " Yes " counts as true; any other
        // text, such as "false", "no" or "0", counts as false.
        final String value = s.trim().toLowerCase();

        return "true".equals(value) || "on".equals(value) ||
                "1".equals(value) || "yes".equals(value);
    }
}
