package com.ixderio;

import com.ixderio.sdk.Log;
import com.ixderio.util.B64Code;
import com.ixderio.util.CachedStringValue;
import com.ixderio.util.HashKey2;
import com.ixderio.util.ICache;
import com.ixderio.util.LRUCache;
import com.ixderio.util.UBCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class GeneralUtil
{
    public static final Object NULL_VALUE = new Object();

    // Special site/SID range
    public static final int SPECIAL_SITE_FIRST = 0xFF00;
    public static final int SPECIAL_SITE_LAST = 0xFFFF;

    /**
     * The cast wraps to -256. Comparisons against short SIDs must use this signed form, not the
     * int constant 0xFF00.
     */
    private static final short SPECIAL_SITE_FIRST_SHORT = (short)0xFF00;
    /**
     * The cast wraps to -1, so every negative short from -256 upward falls in the reserved range.
     */
    private static final short SPECIAL_SITE_LAST_SHORT = (short)0xFFFF;

    // Used to identify "demo" computers, typically bound to an IP address without RARP enabled
    public static final String DEMO_PREFIX = "__demo__";

    // Used to represent the absence of any data (array)
    public static final String[] EMPTY_STRING_ARRAY = new String[0];

    /** Size of the address caches. */
    public static final int CACHE_SIZE = _getInteger(
        "com.ixderio.lg.cacheSize", 2048, "", "address cache size");
    /**
     * The int read from the property is widened to long. A value above Integer.MAX_VALUE cannot be
     * given and is rejected by parseInt.
     */
    public static final long LAST_ACCESS = _getInteger(
        "com.ixderio.lg.cacheLastAccessExpiry", 2 * 60 * 1000, "ms", "Number of ms before an item " +
            "removed from the cached after its last access.");
    public static final long CREATION = _getInteger(
        "com.ixderio.lg.cacheCreationExpiry", 10 * 60 * 1000, "ms", "Maximum number of ms that " +
            "an item will stay in the cache before it is refreshed.");
    public static final long CACHE_MISS = _getInteger(
        "com.ixderio.lg.cacheMissExpiry", 1 * 60 * 1000, "ms", "How many ms before a failed " +
            "cache lookup will be attempted again.");

    private static final String LOCALHOST = "localhost";
    private static final String LOCALHOSTDOT = "localhost.";
    public static final String JAVA_ENCODING_UTF8 = "UTF-8";

    // The group name used to place all otherwise non-specific consumer services.
    public static final String CONSUMER_GROUP    = "(consumer)";

    // The group name used to place all otherwise non-specific provider services.
    public static final String PROVIDER_GROUP    = "(provider)";

    // The name used to identify otherwise unspecified calls or other documents.
    public static final String UNKNOWN_SERVICE = "(unknown)";

    // The name used to identify the default group.
    public static final String DEFAULT_SERVICE = "(root)";

    // The name used to identify otherwise unspecified operation calls or other documents.
    public static final String UNKNOWN_OPERATION = "(unknown)";

    /** Name of the default provider group, overridable through a system property. */
    protected static final String DEFAULT_PROVIDER_APP_NAME = System.getProperty(
        "com.ixderio.lg.interceptor.defaultProviderGroup", "(provider)");

    /** Maps an arbitrary URL to the hostname in it. */
    private static ICache itsUrl2Host = UBCache.create(true, 512, CACHE_SIZE);
    
    /** Maps an (arbitrary) host name to the corresponding canonical name. */
    private static Map itsHost2Canonical = Collections.synchronizedMap(
        new LRUCache(256, CACHE_SIZE, LAST_ACCESS, CREATION));

    /** Records host names whose canonical name could not be resolved. */
    private static Map itsHost2CanonicalMiss = Collections.synchronizedMap(
        new LRUCache(256, CACHE_SIZE, 0L, CACHE_MISS));

    /** Maps an (arbitrary) host name to a corresponding IP address. */
    private static Map itsHost2IP = Collections.synchronizedMap(
        new LRUCache(256, CACHE_SIZE, LAST_ACCESS, CREATION));

    /** Records host names whose address could not be resolved. */
    private static Map itsHost2IPMiss = Collections.synchronizedMap(
        new LRUCache(256, CACHE_SIZE, 0L, CACHE_MISS));

    /** Maps an (arbitrary) host name to an array of corresponding IP address. */
    private static Map itsHost2IPs = Collections.synchronizedMap(
        new LRUCache(256, CACHE_SIZE, LAST_ACCESS, CREATION));

    /** Records host names whose addresses could not be resolved. */
    private static Map itsHost2IPsMiss = Collections.synchronizedMap(
        new LRUCache(256, CACHE_SIZE, 0L, CACHE_MISS));

    private static ICache itsServiceUrlToServiceID = UBCache.create(true, 512, CACHE_SIZE);

    private static ICache itsOpNameToOpID = UBCache.create(true, 512, CACHE_SIZE);

    private static ICache itsUrl2Canonical = UBCache.create(true, 512, CACHE_SIZE);

    private static CachedStringValue itsLocalHost = new CachedStringValue(CREATION, CACHE_MISS,
        "local host")
    {
        protected String refreshValue() throws Exception
        {
            return InetAddress.getLocalHost().getHostName().toLowerCase();
        }

        protected String refreshValue(Throwable aReason)
        {
            String myCurrentValue;

            Log.WARNING.log(aReason);
            myCurrentValue = _getCurrentValue();
            if (myCurrentValue == null)
            {
                return "127.0.0.1";
            }
            else
            {
                return myCurrentValue;
            }
        }
    };

    private static CachedStringValue itsLocalAddr = new CachedStringValue(CREATION, CACHE_MISS,
        "local addr")
    {
        protected String refreshValue() throws Exception
        {
            return InetAddress.getLocalHost().getHostAddress();
        }

        protected String refreshValue(Throwable aReason)
        {
            String myCurrentValue;

            Log.WARNING.log(aReason);
            myCurrentValue = _getCurrentValue();
            if (myCurrentValue == null)
            {
                return "127.0.0.1";
            }
            else
            {
                return myCurrentValue;
            }
        }
    };

    private static CachedStringValue itsCanonicalLocalHost = new CachedStringValue(CREATION,
                                                                                   CACHE_MISS,
                                                                                   "canonical host name")
    {
        // This one has no refreshValue(Throwable) override, so how a resolution failure surfaces
        // depends on CachedStringValue's default.
        public String refreshValue() throws Exception
        {
            String myHostname = GeneralUtil.doGetCanonicalHostName(InetAddress.getLocalHost(),
                                                                   LOCALHOST);

            // If the helper is unavailable, the default LOCALHOST is returned. In that case the
            // plain host name of the machine is used instead.
            if (myHostname.equals(LOCALHOST)) { myHostname = InetAddress.getLocalHost().
                                                                 getHostName().toLowerCase(); }
            return myHostname;
        }
    };

    private static CachedStringValue itsCanonicalLocalAddr = new CachedStringValue(CREATION,
                                                                                   CACHE_MISS,
                                                                                   "canonical host address")
    {
        public String refreshValue() throws Exception
        {
            return InetAddress.getLocalHost().getHostAddress();
        }
    };

    /**
     * The pattern marks the frame of stackTrace() itself. stackTrace(String) cuts everything up to
     * and including the line holding the last occurrence of this pattern, so the result starts at
     * the caller.
     */
    private static final String itsStackTracePattern = GeneralUtil.class.getName() + ".stackTrace(";

    private static boolean itIsJDK13;
    private static IGeneralUtilJDK14 itsJDK14Impl;


    /**
     * This runs after the fields declared above it. Any cache refresh triggered during class
     * initialisation before this point sees itsJDK14Impl as null and itIsJDK13 as false.
     */
    static
    {
        try
        {
            itsJDK14Impl = (IGeneralUtilJDK14)Class.forName(
                "com.ixderio.GeneralUtilJDK14").newInstance();
        }
        catch (Exception ex)
        {
            Log.WARNING.log("Unable to load our JDK 1.4 abstraction layer.");
            // If the helper class cannot be loaded, every do* wrapper falls back to the local URI
            // parser or to its default value, and no reflective call is attempted again.
            itIsJDK13 = true;
        }
    }

    /**
     * The value 125 is the same as DISPLAY_TYPE_SONIC, so the two constants are equal and cannot
     * be told apart by value.
     */
    public static final Integer DISPLAY_TYPE_SONICESB = new Integer(125);
    public static final Integer DISPLAY_TYPE_APPSVR = new Integer(1);
    public static final Integer DISPLAY_TYPE_BPM_ENGINE = new Integer(2);
    public static final Integer DISPLAY_TYPE_SYSTEM_OF_RECORD = new Integer(3);
    public static final Integer DISPLAY_TYPE_PORTAL = new Integer(5);
    public static final Integer DISPLAY_TYPE_AUTO_DISCOVERY = new Integer(6);
    public static final Integer DISPLAY_TYPE_APP = new Integer(8);
    public static final Integer DISPLAY_TYPE_SERVICEGROUP = new Integer(9);
    public static final Integer DISPLAY_TYPE_DB = new Integer(10);
    public static final Integer DISPLAY_TYPE_MAIL = new Integer(11);
    public static final Integer DISPLAY_TYPE_FTP = new Integer(12);
    public static final Integer DISPLAY_TYPE_SERVICE = new Integer(16);
    public static final Integer DISPLAY_TYPE_ACCESSPOINT = new Integer(17);
    public static final Integer DISPLAY_TYPE_PROCESS = new Integer(18);
    public static final Integer DISPLAY_TYPE_TABLE = new Integer(19);
    public static final Integer DISPLAY_TYPE_STANDALONE = new Integer(20);
    public static final Integer DISPLAY_TYPE_ESB_SERVICE = new Integer(21);
    public static final Integer DISPLAY_TYPE_OP = new Integer(24);
    public static final Integer DISPLAY_TYPE_CALLBACK = new Integer(25);
    public static final Integer DISPLAY_TYPE_PAGE_OP = new Integer(26);
    public static final Integer DISPLAY_TYPE_STEP = new Integer(27);
    public static final Integer DISPLAY_TYPE_GROUP = new Integer(28);
    public static final Integer DISPLAY_TYPE_PACKAGEGROUP = new Integer(29);
    public static final Integer DISPLAY_TYPE_SAVVION_PROCESS = new Integer(31);
    public static final Integer DISPLAY_TYPE_SAVVION_PERFORMER = new Integer(30);
    public static final Integer DISPLAY_TYPE_SAVVION_STEP = new Integer(32);
    public static final Integer DISPLAY_TYPE_REST_SERVICE = new Integer(33);
    public static final Integer DISPLAY_TYPE_APPLIANCE = new Integer(120);
    public static final Integer DISPLAY_TYPE_SECURITY_GATEWAY = new Integer(121);
    public static final Integer DISPLAY_TYPE_ESB = new Integer(122);
    public static final Integer DISPLAY_TYPE_BROKER = new Integer(123);
    public static final Integer DISPLAY_TYPE_IXDERIO = new Integer(124);
    public static final Integer DISPLAY_TYPE_SONIC = new Integer(125);
    public static final Integer DISPLAY_TYPE_LOMBARDI = new Integer(126);
    public static final Integer DISPLAY_TYPE_TIBCO = new Integer(127);
    public static final Integer DISPLAY_TYPE_SAP_NETWEAVER = new Integer(128);
    public static final Integer DISPLAY_TYPE_IONA_ARTIX = new Integer(129);
    public static final Integer DISPLAY_TYPE_HP_SYSTINET = new Integer(130);
    public static final Integer DISPLAY_TYPE_CISCO_REACTIVITY = new Integer(131);
    public static final Integer DISPLAY_TYPE_IBM_DATAPOWER = new Integer(132);
    public static final Integer DISPLAY_TYPE_MESSAGING = new Integer(133);
    public static final Integer DISPLAY_TYPE_GENERIC_NODE = new Integer(134);
    public static final Integer DISPLAY_TYPE_INTERNET_GROUPING = new Integer(135);
    public static final Integer DISPLAY_TYPE_MICROSOFT = new Integer(136);
    public static final Integer DISPLAY_TYPE_BEA_WEBLOGIC = new Integer(137);
    public static final Integer DISPLAY_TYPE_BEA_AQUALOGIC = new Integer(138);
    public static final Integer DISPLAY_TYPE_SAVVION_BPM = new Integer(139);
    public static final Integer DISPLAY_TYPE_PEGA = new Integer(140);
    public static final Integer DISPLAY_TYPE_IBM_WEBSPHERE = new Integer(301);
    public static final Integer DISPLAY_TYPE_JBOSS = new Integer(501);
    public static final Integer DISPLAY_TYPE_OAS = new Integer(550);
    public static final Integer DISPLAY_TYPE_TOMCAT = new Integer(600);
    public static final Integer DISPLAY_TYPE_FUJITSU = new Integer(610);
    public static final Integer DISPLAY_TYPE_LAYER7 = new Integer(630);
    public static final Integer DISPLAY_TYPE_WEBMETHODS = new Integer(640);
    public static final Integer DISPLAY_TYPE_WEBMETHODS_PKG = new Integer(641);
    public static final Integer DISPLAY_TYPE_XBROKER = new Integer(650);
    public static final Integer DISPLAY_TYPE_IXDERIO_DIAGNOSTICS = new Integer(660);
    public static final Integer DISPLAY_TYPE_IXDERIO_TEAM_SERVER = new Integer(661);
    public static final Integer DISPLAY_TYPE_IXDERIO_WORKSPACE = new Integer(662);
    public static final Integer DISPLAY_TYPE_IXDERIO_LOADCHECK = new Integer(663);
    public static final Integer DISPLAY_TYPE_GLASSFISH_APP_SERVER = new Integer(670);
    /**
     * The values from here on lie in the 0xFF00..0xFFFF reserved range (65280 = 0xFF00, 65409 =
     * 0xFF81). They still fit a 16-bit short, and convertShortDisplayTypeToInteger turns them back
     * into these values.
     */
    public static final Integer DISPLAY_TYPE_QUEUE = new Integer(65280);
    public static final Integer DISPLAY_TYPE_AGGREGATE = new Integer(65281);
    public static final Integer DISPLAY_TYPE_FOLDER = new Integer(65282);
    public static final Integer DISPLAY_TYPE_DOCUMENT = new Integer(65283);
    public static final Integer DISPLAY_TYPE_NO_PEER = new Integer(65284);
    public static final Integer DISPLAY_TYPE_SAG_MESSAGE = new Integer(65285);
    public static final Integer DISPLAY_TYPE_TOPIC = new Integer(65286);
    public static final Integer DISPLAY_TYPE_ACTIVE_DOCUMENT = new Integer(65408);
    public static final Integer DISPLAY_TYPE_WATCHDOG = new Integer(65409);


    /**
     * Returns <code>true</code> if the given SID is part of the internally reserved SIDs by the
     * system, <code>false</code> otherwise.
     */
    public static boolean specialSvc(int theSid)
    {
        if (theSid >= SPECIAL_SITE_FIRST &&
            theSid <= SPECIAL_SITE_LAST) { return true; }

        return false;
    }

    /**
     * Same as <code>specialSvc(int)</code>, but with <code>short</code> values.
     */
    public static boolean specialSvc(short theSid)
    {
        // Values 0xFF00 and 0xFFFF cast to short are -256 and -1, so this accepts exactly the
        // short values -256..-1. These are the same 16-bit patterns the int overload accepts as
        // 0xFF00..0xFFFF.
        if (theSid >= SPECIAL_SITE_FIRST_SHORT &&
            theSid <= SPECIAL_SITE_LAST_SHORT) { return true; }

        return false;
    }

    /**
     * Returns <code>true</code> if the given Peer ID is part of the internally reserved Peer IDs by
     * the system, <code>false</code> otherwise.
     */
    public static boolean specialPeer(int thePeerID)
    {
        if (thePeerID >= SPECIAL_SITE_FIRST &&
            thePeerID <= SPECIAL_SITE_LAST) { return true; }

        return false;
    }

    /**
     * Same as <code>specialPeer(int)</code>, but with <code>short</code> values.
     */
    public static boolean specialPeer(short thePeerID)
    {
        if (thePeerID >= SPECIAL_SITE_FIRST_SHORT &&
            thePeerID <= SPECIAL_SITE_LAST_SHORT) { return true; }

        return false;
    }

    public static Integer convertShortDisplayTypeToInteger(short theShort)
    {
        // A short display type is an unsigned 16-bit value. Adding 65536 to a negative short
        // restores it, so (short)0xFF00 = -256 becomes 65280 (DISPLAY_TYPE_QUEUE).
        if (theShort < 0) { return new Integer(theShort + 65536); }
        else { return new Integer(theShort); }
    }

    public static int _getInteger(String theKey, int theDefaultValue, String theUnit, String theDescription)
    {
        String mySetting = System.getProperty(theKey);
        if (mySetting == null) { return theDefaultValue; }
        else
        {
            try
            {
                int myValue = Integer.parseInt(mySetting);
                Log.INFO.log("Setting " + theDescription + " to " + myValue + " " + theUnit);
                return myValue;
            }
            catch (Throwable theException)
            {
                Log.WARNING.log("Invalid integer (" + mySetting + " for " + theDescription +
                              ". Defaulting to " + theDefaultValue + " " + theUnit);
            }
        }

        return theDefaultValue;
    }

    /**
     * This method is only used for static initialisations which requires a Java System property.
     */
    public static boolean _getBoolean(String theKey, boolean theDefaultValue, String theUnit, String theDescription)
    {
        // With theEvenIfFalse false, only the property text decides the result.
        return _getBoolean(theKey, theDefaultValue, theUnit, theDescription, false);
    }

    /**
     * This method is only used for static initialisations which requires a Java System property.
     */
    public static boolean _getBoolean(String theKey, boolean theDefaultValue, String theUnit,
                                        String theDescription, boolean theEvenIfFalse)
    {
        String mySetting = System.getProperty(theKey);
        if (mySetting == null) { return theDefaultValue; }
        else
        {
            if (theUnit == null) { theUnit = ""; }
            try
            {
                Object myValue;
                // When theEvenIfFalse is set, the mere presence of the property yields true, even
                // "false" or an empty value.
                if (theEvenIfFalse)
                {
                    myValue = Boolean.TRUE;
                }
                else
                {
                    myValue = Boolean.valueOf(mySetting);
                }
                Log.INFO.log("Setting " + theDescription + " to " + myValue + " " + theUnit);
                return ((Boolean)myValue).booleanValue();
            }
            catch (Throwable theException)
            {
                Log.WARNING.log("Invalid boolean (" + mySetting + " for " + theDescription +
                                  ". Defaulting to " + theDefaultValue + " " + theUnit);
            }
        }

        return theDefaultValue;
    }

    public static boolean getBoolean(String theDescription, String[] theKeyPrefs)
    {
        int myLen = length(theKeyPrefs);
        for (int i = 0; i < myLen; i++)
        {
            String myRealKey = theKeyPrefs[i];
            // A leading '!' names the key to read and inverts its boolean. For example,
            // "!x.disable" with x.disable=true gives false.
            boolean myNegation = myRealKey.startsWith("!");
            if (myNegation) { myRealKey = myRealKey.substring(1); }

            String myValue = System.getProperty(myRealKey);
            // The first key in the array that is set wins, even when later keys are also set. If
            // none are set the result is false, since no default parameter exists.
            if (myValue != null) // Note: we don't do a value look-up to avoid extra booting code
            {
                try
                {
                    // Boolean.valueOf never throws. Any text other than "true" (case-insensitive)
                    // simply yields false, so the catch block is not reached for bad values.
                    boolean myBool = Boolean.valueOf(myValue).booleanValue();

                    if (myNegation) { myBool = !myBool; }

                    StringBuffer myBuffer = new StringBuffer();
                    if (isBlank(theDescription)) { myBuffer.append(myRealKey); }
                    else { myBuffer.append(theDescription); }

                    myBuffer.append(" is set to ");
                    myBuffer.append(myBool);

                    if (isBlank(theDescription)) { myBuffer.append('.'); }
                    else
                    {
                        myBuffer.append(" (");
                        myBuffer.append(myRealKey);
                        myBuffer.append('=');
                        myBuffer.append(myValue);
                        myBuffer.append(").");
                    }

                    Log.INFO.log(myBuffer.toString());
                    return myBool;
                }
                catch (Throwable theException)
                {
                    Log.WARNING.log(theException);
                    // Ignore, use default.
                }
            }
        }

        return false;
    }

    public static int getInteger(
                                 int theDefaultValue,
                                 String theUnit,
                                 String[] theKeyPrefs)
    {
        int myLen = length(theKeyPrefs);
        for (int i = 0; i < myLen; i++)
        {
            String myKey = theKeyPrefs[i];
            String myValue = System.getProperty(myKey);
            if (myValue != null) // Note: we don't do a value look-up to avoid extra booting code
            {
                try
                {
                    // A key whose value does not parse is logged and skipped, and the next key in
                    // the array is tried before falling back to the default.
                    int myRetValue = Integer.parseInt(myValue);

                    StringBuffer myBuffer = new StringBuffer();

                    myBuffer.append(myKey);

                    myBuffer.append(" is set to ");
                    myBuffer.append(myRetValue);

                    if (!isBlank(theUnit))
                    {
                        myBuffer.append(' ');
                        myBuffer.append(theUnit);
                    }

                    myBuffer.append('.');

                    Log.INFO.log(myBuffer.toString());

                    return myRetValue;
                }
                catch (Throwable theException)
                {
                    Log.WARNING.log(theException);
                    // Ignore, use default.
                }
            }
        }

        return theDefaultValue;
    }

    public static String _getString(String theKey, String theDefaultValue, String theUnit, String theDescription)
    {
        String myValue = System.getProperty(theKey);
        if (theUnit == null) { theUnit = ""; }

        if (myValue != null)
        {
          String myBuffer = "Setting " + theDescription + " to " + myValue + " " + theUnit;
          Log.INFO.log(myBuffer);
          return myValue;
        }

        String myUnitMessage = "";

        if (theDefaultValue != null) { myUnitMessage = "defaulting to " + theDefaultValue + " " + theUnit; }
        else { myUnitMessage = "no default value specified."; }

        Log.INFO.log("For " + theDescription + ": " + myUnitMessage);

        return theDefaultValue;
    }

    public static boolean getBoolean(String theKey, boolean theDefaultValue)
    {
        String myValue = System.getProperty(theKey);
        if (myValue == null) { return theDefaultValue; }
        else
        {
            // Any value other than a case-insensitive "true", including an empty string, gives
            // false instead of the default.
            return myValue.equalsIgnoreCase("true");
        }
    }

    public static String getHostName()
    {
        return itsLocalHost.getValue();
    }

    /**
     * The Canonical Name is used to canonicalize any host name found in the URL
     * of an incoming SOAP or XMLRPC request. As such, it should either be an IP
     * Address, the result of InetAddress.getCanonicalHostName() or null (i.e. if
     * the host name could not be resolved).
     *
     * A canonicalized hostname resolves to what can be considered a "unique network
     * address" (i.e. resolves to an IP address which is unique within the
     * network). This is usually represented through the fully-qualified DNS name
     * of a server (e.g. "somewhere.jboss.org") or a loopback device (i.e. "127.0.0.1").
     */
    public static String canonicalHostName(String theHostName)
        throws Exception
    {
        return canonicalHostName(theHostName, false);
    }

    public static boolean isLocalHost(String theHostName)
    {
        // A null host counts as local, so callers receive the local host's value for null instead
        // of an exception. The last test covers "LOCALHOST.example" written in any case.
        return (theHostName == null   ||
                "127.0.0.1".equals(theHostName) ||
                "0:0:0:0:0:0:0:1".equals(theHostName) ||
                "::1".equals(theHostName) ||
                LOCALHOST.equalsIgnoreCase(theHostName) ||
                theHostName.startsWith(LOCALHOSTDOT) ||
                theHostName.toLowerCase().startsWith(LOCALHOSTDOT));
    }

    public static String canonicalHostName(String theHostName,
                                           boolean theAcceptUnknown)
        throws Exception
    {
        if (isLocalHost(theHostName)) { return getCanonicalHostName(); }

        String myName;
        // With theAcceptUnknown, a non-local name is returned unchanged without a DNS lookup or
        // caching.
        if (theAcceptUnknown) { myName = theHostName; }
        else                  { myName = getCanonicalHostName(theHostName); }

        return myName;
    }

    /**
     * Returns the cached or actual value of the hostname canonical representation of
     * the current VM (i.e. not 127.0.0.1, nor localhost, nor local DNS name).
     */
    public static String getCanonicalHostName()
    {
        return itsCanonicalLocalHost.getValue();
    }

    /**
     * The Canonical Name is used to canonicalize any host name found in the URL
     * of an incoming SOAP or XMLRPC request. As such, it should either be an IP
     * Address, the result of InetAddress.getCanonicalHostName() or null (i.e. if
     * the host name could not be resolved).
     *
     * A canonicalized hostname resolves to what can be considered a "unique network
     * address" (i.e. resolves to an IP address which is unique within the
     * network). This is usually represented through the fully-qualified DNS name
     * of a server (e.g. "somewhere.jboss.org") or a loopback device (i.e. "127.0.0.1").
     */
    public static String getCanonicalHostName(String theHostName)
        throws Exception
    {
        // Set to non-null when information can be retreived, null otherwise.
        String myCanonicalName = (String)itsHost2Canonical.get(theHostName);
        // A hit means the name resolved within the last CREATION ms and was used within
        // LAST_ACCESS ms.
        if (myCanonicalName != null) { return myCanonicalName; }

        // A recent failure returns null without retrying DNS until CACHE_MISS expires. The first
        // failure throws, but later calls within the window return null.
        if (itsHost2CanonicalMiss.get(theHostName) != null) { return null; }

        try
        {
            // A "__demo__" name skips DNS. Its suffix, lower-cased, is the canonical name. For
            // example, "__demo__HostA" gives "hosta".
            if (theHostName.startsWith(DEMO_PREFIX))
            {
                myCanonicalName = theHostName.substring(DEMO_PREFIX.length()).toLowerCase();
                itsHost2Canonical.put(theHostName, myCanonicalName);
                // The result also maps to itself, so a later lookup of the canonical name is a
                // cache hit too.
                itsHost2Canonical.put(myCanonicalName, myCanonicalName);
                return myCanonicalName;
            }
            else
            {
                InetAddress myAddress = InetAddress.getByName(theHostName);
                myCanonicalName = doGetCanonicalHostName(myAddress, theHostName);

                // When the name resolves to the loopback name, this VM's own canonical name is
                // substituted so that loopback never becomes a service identity.
                if (myCanonicalName.equals(LOCALHOST)) { myCanonicalName = getCanonicalHostName(); }
                // The stored value is always lower case, so differently cased inputs yield equal
                // canonical names.
                myCanonicalName = myCanonicalName.toLowerCase();
                itsHost2Canonical.put(theHostName, myCanonicalName);

                return myCanonicalName;
            }
        }
        catch (Exception theException)
        {
            // Both UnknownHostException and failures inside the canonical lookup mark the name as
            // a miss, and the original exception is rethrown.
            itsHost2CanonicalMiss.put(theHostName, Boolean.TRUE);
            throw theException;
        }
    }

    /**
     * Returns the cached address of the local host.
     */
    protected static String getAddress()
    {
        return itsCanonicalLocalAddr.getValue();
    }

    /**
     * Returns the (cached) IP address of the given host, or <tt>null</tt> if it
     * could not be resolved recently.
     */
    protected static String getAddress(String theHostName)
        throws Exception
    {
        if (isLocalHost(theHostName)) { return getAddress(); }

        // Set to non-null when information can be retreived, null otherwise.
        String myAddress = (String)itsHost2IP.get(theHostName);
        if (myAddress != null) { return myAddress; }

        // A recent failure yields null instead of an exception until the miss entry expires.
        if (itsHost2IPMiss.get(theHostName) != null) { return null; }

        try
        {
            myAddress = InetAddress.getByName(theHostName).getHostAddress();
            if (myAddress == null)
            {
                itsHost2IPMiss.put(theHostName, Boolean.TRUE);
            }
            else
            {
                itsHost2IP.put(theHostName, myAddress);
            }
            
            return myAddress;
        }
        catch (Exception theException)
        {
            itsHost2IPMiss.put(theHostName, Boolean.TRUE);
            throw theException;
        }
    }

    protected static String getCanonicalHostName(byte[] theIPAddress)
        throws Exception
    {
        InetAddress myAddress = doGetByAddress(theIPAddress, null);

        // The fallback path passes a null default, so without the helper the result is "" instead
        // of an exception.
        if (myAddress == null) { return ""; }
        else
        {
            StringBuffer myBuffer = new StringBuffer();
            int i = 0;
            int myLen = length(theIPAddress);

            for (; i < myLen; i++)
            {
                if (i > 0) { myBuffer.append("."); }
                myBuffer.append(byteOf(theIPAddress[i]));
            }

            String myName = doGetCanonicalHostName(myAddress, myBuffer.toString());
            if (myName.equals(LOCALHOST)) { myName = getCanonicalHostName(); }
            // doGetCanonicalHostName may return null. That case returns "". A null name would
            // already fail at the equals call above, so this branch covers non-null names only.
            return myName == null ? "" : myName.toLowerCase();
        }
    }

    public static String getHostAddress()
    {
        return itsLocalAddr.getValue();
    }

    public static Set getAllHostNames(String theHostName) { return getAllHostNames(theHostName, false); }

    /**
     * Resolves the name of the given host or IP Address and returns the equivalent set of unique (canonical)
     * host names available (e.g. localhost, host name, fully qualified host name, loopback device).
     */
    private static Set getAllHostNames(String theHostName,
                                       boolean theIsSorted)
    {
        // A TreeSet keeps the names unique and in natural order, whatever theIsSorted says. That
        // argument is not used here.
        Set myNames = new TreeSet();

        try
        {
            String myName;
            if (!isLocalHost(theHostName))
            {
                // The input itself is kept unless it is a local alias. Loopback names are filtered
                // out throughout, so the set lists only network-visible names.
                myNames.add(theHostName);
            }

            InetAddress[] myAddresses = InetAddress.getAllByName(theHostName);
            int myLen = length(myAddresses);
            for (int i = 0; i < myLen; i++)
            {
                InetAddress myAddress = myAddresses[i];
                myName = myAddress.getHostName();
                if (!isLocalHost(myName)) { myNames.add(myName); }

                myName = doGetCanonicalHostName(myAddress, myName);
                if (!isLocalHost(myName)) { myNames.add(myName); }
            }

            // If every candidate was a local alias, the input is returned as the only name so that
            // the set is never empty on success.
            if (myNames.isEmpty())
            {
                myNames.add(theHostName);
            }
        }
        catch (Exception theException) {}

        return myNames;
    }

    /**
     * Returns an array of all the different IP addresses that can be used to refer to
     * the host.
     */
    public static String[] getAllHostAddresses(String theHostName)
    {
        String myName;

        if (isLocalHost(theHostName))
        {
            // Local aliases are keyed by this VM's address, so all spellings of localhost share
            // one cache entry.
            myName = getHostAddress();
        }
        else
        {
            myName = theHostName;
        }

        String[] myAddresses = (String[])itsHost2IPs.get(myName);
        if (myAddresses != null) { return myAddresses; }

        if (itsHost2IPsMiss.get(myName) != null)
        {
           // After a recent failure this returns the shared empty array. Callers must not write
           // into it.
           return EMPTY_STRING_ARRAY;
        }

        try
        {
            InetAddress[] myInetAddrs = InetAddress.getAllByName(myName);
            int myLen = length(myInetAddrs);
            if (myLen > 0)
            {
                myAddresses = new String[myLen];
                for (int i = 0; i < myLen; i++)
                {
                    myAddresses[i] = myInetAddrs[i].getHostAddress();
                }
            }
            else
            {
                myAddresses = null;
            }
        }
        catch (UnknownHostException theUnknownHostException) { myAddresses = null; }
        catch (SecurityException theSecurityException) { myAddresses = null; }

        if (myAddresses == null)
        {
            Log.WARNING.log("GeneralUtil::getAllHostAddresses(String): unable to resolve host " +
                            myName);
            itsHost2IPsMiss.put(myName, Boolean.TRUE);
            return EMPTY_STRING_ARRAY;
        }
        else
        {
            itsHost2IPs.put(myName, myAddresses);
            // The cached array itself is returned, not a copy. A caller that modifies it changes
            // what later callers receive.
            return myAddresses;
        }
    }

    public static String md5hash(String theSource)
    {
        return hash(theSource, "MD5");
    }
    
    public static String sha1hash(String theSource)
    {
        return hash(theSource, "SHA");
    }
    
    /**
     * Returns null if the algorithm is unavailable. A null theSource also ends in the catch and
     * gives null. The digest is Base64-encoded, not hex.
     */
    private static String hash(String theSource, String theAlgorithm)
    {
        try
        {
            MessageDigest myDigest = MessageDigest.getInstance(theAlgorithm);
            // UTF-8 bytes are hashed so that the ID does not depend on the platform's default
            // charset.
            byte[] myHash = myDigest.digest(theSource.getBytes(JAVA_ENCODING_UTF8));

            return new String(B64Code.encode(myHash));
        }
        catch (Exception theException)
        {
            return null;
        }
    }

    /**
     * Converts byte arrays (UTF encoded) into String instances.
     */
    public static String utf8(byte[] theBuffer,
                              char[] theScratch)
    {
        return utf8(theBuffer, 0, theBuffer.length, theScratch);
    }

    /**
     * Converts byte arrays (UTF encoded) into String instances.
     */
    public static String utf8(byte[] theBuffer,
                              int theStart,
                              int theLen,
                              char[] theScratch)
    {
        int myIdx = 0;
        // The scratch buffer is reused when it is large enough. At most theLen chars are needed,
        // since each byte produces at most one char.
        if (theScratch == null || theScratch.length < theLen) { theScratch = new char[theLen]; }

        int myEnd = theStart + theLen;
        while (theStart < myEnd)
        {
            int myChar = byteOf(theBuffer[theStart++]);
            // Only 1, 2 and 3-byte sequences are decoded. Any lead byte that is not 0xxxxxxx or
            // 110xxxxx is treated as a 3-byte lead, including 4-byte leads and stray continuation
            // bytes.
            if (myChar < 128) { theScratch[myIdx++] = (char)myChar; }
            else
            {
                if ((myChar & 0xE0) == 0xC0)
                {
                    // Two-byte form. For example, 0xC3 0xA9 gives (0x03<<6)|0x29 = 0xE9 ('é').
                    myChar = (myChar & 0x1F) << 6 | (byteOf(theBuffer[theStart++]) & 0x3F);
                    theScratch[myIdx++] = (char)myChar;
                }
                else
                {
                    // Three-byte form. For example, 0xE2 0x82 0xAC gives (0x2<<12)|(0x02<<6)|0x2C
                    // = 0x20AC ('€'). A sequence cut off at theStart+theLen reads past the range
                    // or throws ArrayIndexOutOfBoundsException at the end of the array.
                    myChar = (myChar & 0xF) << 12 | (byteOf(theBuffer[theStart++]) & 0x3F) << 6 |
                        (byteOf(theBuffer[theStart++]) & 0x3F);
                    theScratch[myIdx++] = (char)myChar;
                }
            }
        }

        return new String(theScratch, 0, myIdx);
    }

    /**
     * Must make sure that each byte high order bit is not confused with Java's sign bit.
     */
    private static int byteOf(byte theByte)
    {
        // For example, (byte)0xC3 is -61, and 256 + (-61) = 195.
        if (theByte >= 0) { return theByte; }
        else              { return 256 + theByte; }
    }

    /**
     * Returns true if the given name matches the name used by the system
     * for default groups.
     */
    public static boolean isDefaultGroup(String theName)
    {
        // The name is compared with the system-property default group, not with DEFAULT_SERVICE.
        return DEFAULT_PROVIDER_APP_NAME.equals(theName);
    }

    public static String groupID(String theReportedURL,
                                 boolean theIgnoreFirstTokenIfLastOne,
                                 boolean theDefaultIfSingleToken)
    {
        if (theReportedURL == null)
        {
            return DEFAULT_PROVIDER_APP_NAME;
        }

        String myResult = null;
        try
        {
            String myURL = canonicalURL(theReportedURL);

            if (!isBlank(myURL) && !myURL.equals("/"))
            {
                StringTokenizer myTokenizer = new StringTokenizer(myURL, "/");
                // The first path segment is the candidate group. For example, "/app/svc" gives
                // "app".
                myResult = myTokenizer.nextToken();

                if (!theDefaultIfSingleToken)
                {
                    // A lone segment still counts as a group when theIgnoreFirstTokenIfLastOne is
                    // set. Otherwise a single segment such as "/svc" falls back to the default
                    // group.
                    theDefaultIfSingleToken = theIgnoreFirstTokenIfLastOne || myTokenizer.hasMoreTokens();
                }
            }
        }
        catch (Throwable theException)
        {
            Log.WARNING.log("GeneralUtil.groupID: failed to get group name from URL: " + getMessage(theException));
        }

        // Any parse failure, an empty path, or "/" also yields the default group.
        if (myResult == null || (!theDefaultIfSingleToken&& !theIgnoreFirstTokenIfLastOne))
        {
            myResult = DEFAULT_PROVIDER_APP_NAME;
        }
        return myResult;
    }

    public static String serviceID(String theURL)
    {
        if (isBlank(theURL)) { return null; }

        String myURL = canonicalURL(theURL);    // strip parms and normalize format
        if (isBlank(myURL)) { return null; }

        // The cache is keyed by the canonical URL, so URLs that differ only in host, query or
        // matrix parameters share one ID.
        String myHashedURL = (String)itsServiceUrlToServiceID.get(myURL);
        if (myHashedURL == null)
        {
            myHashedURL = md5hash(myURL);
            itsServiceUrlToServiceID.put(myURL, myHashedURL);
        }

        return myHashedURL;
    }

    /**
     * Returns <tt>null</tt> if the URL is blank; falls back on the service ID
     * when no operation name is given.
     */
    public static String operationID(String theURL,
                                     String theOpName)
    {
        if (isBlank(theURL)) { return null; }

        if (isBlank(theOpName)) { return serviceID(theURL); }

        String myURL = canonicalURL(theURL);    // strip parms and normalize format
        if (isBlank(myURL)) { return null; }

        // A composite key is used instead of concatenating op and URL, so the lookup does not
        // build a string before a cache hit.
        HashKey2 myKey = new HashKey2(myURL, theOpName);
        String myHashedURL = (String)itsOpNameToOpID.get(myKey);
        if (myHashedURL == null)
        {
            // Hashing "op@url" ties the ID to both the operation and the service path. Two
            // services with the same operation name get different IDs.
            myHashedURL = md5hash(theOpName+'@'+myURL);
            itsOpNameToOpID.put(myKey, myHashedURL);
        }

        return myHashedURL;
    }

    //**************************************************************************
    // Return a canonical version of a URL:
    // - return "/" if the string is null or empty.
    // - return the same if it's already canonical.
    // - return just the path if it's a full URI.
    // - remove parameters
    //**************************************************************************
    public static String canonicalURL(String theURL)
    {
        if (theURL == null) { return "/"; }

        String myNewURL = (String)itsUrl2Canonical.get(theURL);
        if (myNewURL != null) { return myNewURL; }

        myNewURL = uriPath(theURL);

        itsUrl2Canonical.put(theURL,    myNewURL);
        // The canonical form also maps to itself, so canonicalising it again is a cache hit. Both
        // entries use the same bounded cache.
        itsUrl2Canonical.put(myNewURL,  myNewURL);

        return myNewURL;
    }

    /**
     * Return the path of an URI or the whole string if it's not an URI.
     *
     * Ex:
     *   uriPath("/test")                 ==> "/test"
     *   uriPath("http://a.com/test")     ==> "/test"
     *   uriPath("http://a.com/test;abc") ==> "/test"
     *   uriPath("http://a.com/test?more")==> "/test"
     *   uriPath("http://a.com:8080/test")==> "/test"
     *   uriPath("http://a.com:8080")     ==> "/"
     *   uriPath("http://a.com:8080/")    ==> "/"
     */
    public static String uriPath(String theURL)
    {
        if (theURL == null) { return "/"; }

        // The query is removed before parsing, so '?' inside the path part never reaches the URI
        // parsers.
        theURL = stripQueryString(theURL);

        String myPath;
        try
        {
            myPath = doGetPath(theURL);

            // if the result is null, we try again with the local URI implementation.
            if (myPath == null && itIsJDK13 == false)
            {
                myPath = new URI(theURL).getPath();
            }
        }
        catch (Exception e)
        {
            // fall back on the local URI parser
            myPath = new URI(theURL).getPath();
        }
        if (myPath == null)
        {
            return "/"; 
        }
        if (myPath.length() == 0)
        {
            return "/";  // an empty path is the root
        }

        // Remove matrix parameters if there are.
        if (myPath.indexOf(';') < 0)
        {
            return myPath;
        }
        else
        {
            // StringTokenizer drops empty segments, so "//a;x" comes back as "/a" and repeated
            // slashes collapse.
            StringTokenizer myST = new StringTokenizer(myPath, "/");
            StringBuffer myPathBuffer = new StringBuffer();

            synchronized(myPathBuffer)
            {
                while (myST.hasMoreTokens())
                {
                    String myToken = myST.nextToken();
                    int pos = myToken.indexOf(';');
                    if (pos < 0)
                    {
                        myPathBuffer.append('/');
                        myPathBuffer.append(myToken);
                    }
                    else
                    {
                        myPathBuffer.append('/');
                        myPathBuffer.append(myToken.substring(0, pos));
                    }
                }

                // Re-add the trailing '/' if there were one.
                if (myPath.endsWith("/")) { myPathBuffer.append('/'); }

                return myPathBuffer.toString();
            }
        }
    }

    public static String getMessage(Throwable theThrowable)
    {
        // theThrowable must be non-null. The result may be null when the exception carries no
        // message.
        return theThrowable.getMessage();
    }

    public static String doGetAllHostNamesSorted(String theHostName)
    {
        Set myNames = getAllHostNames(theHostName, true);

        // With fewer than two names, the input is returned unchanged instead of the single
        // resolved name.
        if (myNames == null || myNames.size() < 2) { return theHostName; }

        StringBuffer myBuffer = new StringBuffer();
        synchronized (myBuffer)
        {
            Iterator myServerNames = myNames.iterator();
            // The names are joined in TreeSet order, so equal sets always produce the same
            // comma-separated string.
            myBuffer.append(myServerNames.next());

            while (myServerNames.hasNext())
            {
                myBuffer.append(',');
                myBuffer.append(myServerNames.next());
            }

            return myBuffer.toString();
        }
    }

    /**
     * Extracts the host name from a URL (usually this is the host name of the server
     * where the request will be handled by). It works on the same principle as it's
     * JDK official counter-part java.net.URL.getHost().
     *
     * @param theURL The URL from which to extract the host name from.
     * @return The host name contained in the URL.
     */
    public static String getHostFromURL(String theURL)
    {
        if (isBlank(theURL)) { return null; }
        Object myHost = itsUrl2Host.get(theURL);
        // NULL_VALUE records a URL known to have no host. This lets the cache tell "no host" apart
        // from "not cached", since a null get means a miss.
        if (myHost == NULL_VALUE) { return null; }
        if (myHost != null) { return (String)myHost; }
        theURL = stripQueryString(theURL);
        try
        {
            // Any failure of the helper, including RuntimeException from the local parser, is
            // treated as "no host" and cached as such.
            myHost = doGetHost(theURL);
        }
        catch (Throwable theThrowable)
        {
            myHost = null;
        }
        if (myHost == null && itIsJDK13 == false)
        {
            try
            {
                myHost = new URI(theURL).getHost();
            }
            catch (RuntimeException theException) {}
        }
        if (myHost == null)
        {
             itsUrl2Host.put(theURL, NULL_VALUE);
             return null;
        }
        itsUrl2Host.put(theURL, myHost);
        
        return (String)myHost;
    }

    /**
     * Strips the Query String from a URI/URL String.
     * A Query String is usually located at the end of a
     * request URI/URL and is identified through starting
     * with an '?' character (e.g. /index.hdml?blah=true).
     *
     * This method will strip all characters from the given
     * URI/URL following the first instance of the '?'
     * character including the '?' character. For example,
     * calling this method with the value
     * "/getWeather?city=Boston" will result in "/getWeather"
     * being returned.
     */
    private static String stripQueryString(String theURL)
    {
        int p = theURL.indexOf('?');
        if (p < 0) { return theURL; }

        return theURL.substring(0, p);
    }

    public static void union(Collection theResult,
                             Collection theAdditions)
    {
        if (theAdditions == null) { return; }

        Iterator myIter = theAdditions.iterator();
        while (myIter.hasNext())
        {
            Object myItem = myIter.next();
            // contains() is checked per item, so elements already in theResult, or repeated in
            // theAdditions, are added only once. On a List this is quadratic.
            if (!theResult.contains(myItem)) { theResult.add(myItem); }
        }
    }

    /**
     * Given a Java class name, it determines it's group name using a Java
     * convention of syntactical equivalence in a Java class name to XML
     * namespaces.
     *
     * @param theClassName the Java class name to analyze.
     * @return If the class name matches the pattern:
     *         "org.xyz.some.other.stuff" or "com.xyz.some.other.stuff", then
     *         it will return the "xyz" part of the class name.
     *         Otherwise, it will return <tt>null</tt>.
     */
    public static String computeGroupNameFromJavaClassName(String theClassName)
    {
        int myIdx;
        if (theClassName == null) { return null; }

        if (theClassName.startsWith("org.")) { myIdx = 4; }
        else if (theClassName.startsWith("com.")) { myIdx = 4; }
        else { return null; }

        myIdx = theClassName.indexOf('.', myIdx);
        if (myIdx < 0) { return null; }

        // The 4 skips the "org." or "com." prefix. For example, "com.xyz.a.B" gives "xyz".
        // "com.Foo", which has no second dot, gives null.
        return theClassName.substring(4, myIdx);
    }

    /**
     * Computes the "method signature" of the specified Method
     * object using the format <tt>"methodName(com.x.Type,int,...)"</tt>.
     */
    public static String computeMethodSignature(Method theMethod)
    {
        StringBuffer myBuffer = new StringBuffer();

        synchronized(myBuffer)
        {
            Class[] myTypes = theMethod.getParameterTypes();
            int myLen = (myTypes == null)? 0 : myTypes.length;

            myBuffer.append(theMethod.getName());
            myBuffer.append('(');

            for (int i = 0; i < myLen; i++)
            {
                if (i > 0) { myBuffer.append(','); }
                _computeClassName(myBuffer, myTypes[i]);
            }

            myBuffer.append(')');

            return myBuffer.toString();
        }
    }

    /**
     * Computes the Class name of the specified type in the Java source form.
     * That is, it transform <tt>&quot;class [Ljava.lang.String;&quot;</tt>
     * to <tt>&quot;java.lang.String[]&quot;</tt> (for example).
     */
    private static void _computeClassName(StringBuffer theBuffer,
                                          Class theType)
    {
        if (theType.isArray())
        {
            // Recursion unwraps each array dimension. For example, String[][] gives
            // "java.lang.String[][]".
            _computeClassName(theBuffer, theType.getComponentType());
            theBuffer.append("[]");
        }
        else { theBuffer.append(theType.getName()); }
    }

    /**
     * Returns <tt>true</tt> if the string is <tt>null</tt> or empty.
     */
    public static boolean isBlank(String theString) { return theString == null || theString.length() == 0; }

    /**
     * @see Map#isEmpty()
     */
    public static boolean isBlank(Map theMap) { return theMap == null || theMap.isEmpty(); }

    public static boolean runningOnWindows() { return RunningOnWindowsTester.isTrue; }

    public static boolean runningIn32bitsJVMOnWindows()
    {
        return RunningOn32bitsJVM.isTrue && runningOnWindows();
    }

    /**
     * Returns the length of the array (supports <tt>null</tt> arrays).
     *
     * @param theArray The array from which you want the length.
     * @return The length of the array or <tt>0</tt> if the array is <tt>null</tt>.
     */
    public static int length(Object[] theArray)
    {
        if (theArray == null) { return 0; }
        return theArray.length;
    }

    /**
     * @see #length(Object[])
     */
    public static int length(byte[] theArray)
    {
        if (theArray == null) { return 0; }
        return theArray.length;
    }

    /**
     * Returns the size of the given <tt>Map</tt> instance, where
     * <tt>Map</tt> may be <tt>null</tt>.
     *
     * @param theMap A <tt>java.util.Map</tt> may be <tt>null</tt>.
     * @return The size of that <tt>Map</tt> (that is,
     *         {@link Map#size()}, or 0 in case <tt>theMap</tt>
     *         is <tt>null</tt>.
     */
    public static int size(Map theMap)
    {
        if (theMap == null) { return 0; }
        else                { return theMap.size(); }
    }

    /**
     * Returns the size of the given <tt>Collection</tt> instance, where
     * <tt>Collection</tt> may be <tt>null</tt>.
     *
     * @param theCollection A <tt>java.util.Collection</tt> may be <tt>null</tt>.
     * @return The size of that <tt>Collection</tt> (that is,
     *         {@link Collection#size()}, or 0 in case <tt>theCollection</tt>
     *         is <tt>null</tt>.
     */
    public static int size(Collection theCollection)
    {
        if (theCollection == null) { return 0; }
        else                       { return theCollection.size();  }
    }

    public static boolean equals(Object theObj1,
                                 Object theObj2)
    {
        if (theObj1 == theObj2) { return true; }

        // When only theObj1 is null, theObj2 is non-null here, because identical references
        // returned earlier. So this call cannot throw a NullPointerException.
        if (theObj1 != null) { return theObj1.equals(theObj2); }
        else                 { return theObj2.equals(theObj1); }
    }

    /**
     * Returns the stack trace of the current thread.
     *
     * @return The current thread stack trace.
     */
    public static String stackTrace()
    {
        return stackTrace(itsStackTracePattern);
    }

    /**
     * Returns the stack trace of the current call, but ignores
     * all method calls prior to the call method that matched
     * the specified pattern.
     *
     * @param thePattern The pattern identifying the method after which
     *        stack entries are to be considered.
     * @return The current stack trace or <tt>null</tt> if
     *         <tt>thePattern</tt> is not found in the current stack.
     */
    public static String stackTrace(String thePattern)
    {
        // The new Throwable records the frames of this method and its callers. These frames are
        // what the pattern is searched in.
        String myStack = stackTrace(new Throwable());

        // lastIndexOf selects the deepest matching frame printed. With recursion only the frames
        // below the outermost match are kept.
        int p = myStack.lastIndexOf(thePattern);

        if (p < 0) { return null; }

        // The trace line is cut at its newline. Everything after it is returned, so the matching
        // frame itself is excluded.
        p = myStack.indexOf('\n', p);
        if (p < 0) { return null; }

        return myStack.substring(p+1);    // skip the newline
    }

    /**
     * Returns the stack trace of the specified <tt>Throwable</tt> instance.
     *
     * @param theThrowable The <tt>Throwable</tt> to process.
     * @return The printed stack trace.
     */
    public static String stackTrace(Throwable theThrowable)
    {
        StringWriter myWriter = new StringWriter();
        PrintWriter myPrinter = new PrintWriter(myWriter);

        synchronized(myWriter)
        {
            synchronized(myPrinter)
            { 
                theThrowable.printStackTrace(myPrinter);

                // Without the flush, text still buffered in the PrintWriter could be missing from
                // the returned string.
                myPrinter.flush(); // Just to be sure

                return myWriter.toString();
            }
        }
    }

    public static void getAllHostNamesFromNetworkInterfaces(boolean theIsSorted, Set theHostNames)
    {
        if (itIsJDK13) { return; }

        try
        {
            itsJDK14Impl.doGetAllHostNamesFromNetworkInterfaces(theIsSorted, theHostNames);
        }
        catch (NoSuchMethodError theMethodError)
        {
            // itIsJDK13 is a plain static boolean written without synchronisation. Once any
            // wrapper meets a linkage error, all wrappers switch to the fallback for the rest of
            // the VM's life.
            itIsJDK13 = true;
        }
    }

    public static String doGetCanonicalHostName(InetAddress theAddress,
                                                String theDefaultValue)
    {
        String myName;

        if (itIsJDK13)
        {
            myName = theDefaultValue;
        }
        else
        {
            try
            {
                myName = itsJDK14Impl.doGetCanonicalHostName(theAddress);
            }
            catch (NoSuchMethodError theMethodError)
            {
                itIsJDK13 = true;
                myName = theDefaultValue;
            }
        }

        // A null result from the helper passes through as null. Callers that call equals on the
        // result rely on the helper never returning null.
        return myName == null ? null : myName.toLowerCase();
    }

    private static InetAddress doGetByAddress(byte[] theIPAddress,
                                              InetAddress theDefaultAddress)
        throws UnknownHostException
    {
        if (itIsJDK13) { return theDefaultAddress; }

        try
        {
            return itsJDK14Impl.doGetByAddress(theIPAddress);
        }
        catch (NoSuchMethodError theMethodError)
        {
            itIsJDK13 = true;
            return theDefaultAddress;
        }
    }

    private static String doGetHost(String theURL)
        throws Exception
    {
        // The local parser returns null as the host for strings like "mailto:x" (a colon but no
        // "://" and no leading '/'). Callers treat null as "no host".
        if (itIsJDK13) { return new URI(theURL).getHost(); }

        try
        {
            return itsJDK14Impl.doGetHost(theURL);
        }
        catch (NoClassDefFoundError theError)
        {
            // Only NoClassDefFoundError triggers the fallback here, while the other wrappers catch
            // NoSuchMethodError. Any other exception from the helper propagates to the caller.
            itIsJDK13 = true;
            return new URI(theURL).getHost();
        }
    }

    private static String doGetPath(String theURL)
        throws Exception
    {
        if (itIsJDK13) { return new URI(theURL).getPath(); }

        try
        {
            return itsJDK14Impl.doGetPath(theURL);
        }
        catch (NoClassDefFoundError theError)
        {
            itIsJDK13 = true;
            return new URI(theURL).getPath();
        }
    }

    /**
     * Similar to <tt>System.loadLibrary</tt> except it looks up the library
     * as a class loader resource and loads it from a temporary copy.
     *
     * @param theProxy The <tt>Class</tt> instance from which this call is made.
     * @param theFilename The DLL filename to load.
     */
    public static void loadLibrary(Class theProxy, String theFilename)
        throws IOException
    {
        // The context class loader is tried first, then the proxy's loader, then
        // Class.getResourceAsStream, which resolves relative names against the proxy's package. A
        // null context loader throws a NullPointerException here.
        InputStream myStream = Thread.currentThread().getContextClassLoader().
            getResourceAsStream(theFilename);

        if (myStream == null)
        {
            myStream = theProxy.getClassLoader().getResourceAsStream(theFilename);
        }

        if (myStream == null)
        {
            myStream = theProxy.getResourceAsStream(theFilename);
        }

        if (myStream == null) { throw new UnsatisfiedLinkError(theFilename); }

        // theFilename must contain a '.'. Otherwise idx is -1 and substring throws. For example,
        // "lib/x.dll" gives prefix "lib/x" and extension ".dll".
        int idx = theFilename.lastIndexOf('.');
        String prefix = theFilename.substring(0, idx);
        String extension = theFilename.substring(idx);

        // A temporary copy is needed because System.load accepts only a file path, not a resource
        // stream.
        File myTarget = OS.createTempFile(prefix + "-", extension);
        myTarget.deleteOnExit();

        OutputStream myOutput = new FileOutputStream(myTarget);

        byte[] buffer = new byte[1024];

        int myCount;
        // A read returning 0 also ends the copy. FileInputStream-style streams return -1 at the
        // end.
        while ((myCount = myStream.read(buffer)) > 0 )
        {
            myOutput.write(buffer, 0, myCount);
        }
        myStream.close();
        myOutput.close();

        // The temporary file is deleted only on normal VM exit, so each load leaves a new copy
        // until then.
        System.load(myTarget.getAbsolutePath());
    }

    /**
     * Simple URI handling class -- the <code>java.net.URI</code> class is JDK 1.4+ only.
     */
    private static class URI
    {
        private String itsHost;
        private String itsPath;

        public URI(String theURI)
        {
            // Lenient parser with no scheme validation. The port is skipped but never kept, and
            // the path runs up to '?'.
            int p = theURI.indexOf("://");
            int q, r;
            if (p < 0)
            {
                // We either only have a path or have a broken URL
                if (theURI.startsWith("/")) { q = 0; }
                else
                {
                    // If there is a protocol in the form <protocol>:/, we don't care
                    // about this host. we'll let this fail further down the service chain.
                    if (theURI.indexOf(':') >= 0) { return; }
                    else    { q = 0; }
                }
            }
            else
            {
                q = p + 3; // either the port or the path
                p = theURI.indexOf(':', q);
                r = theURI.indexOf('/', q);
                if (p < 0) // no port specified
                {
                    if (r < 0) { itsHost = theURI.substring(q); return; }
                    else       { itsHost = theURI.substring(q, r); q = r; }
                }
                else if (r < 0) // port but no path specified
                {
                    itsHost = theURI.substring(q, p);
                    q = theURI.length(); // the path is empty
                }
                else // both a port and a path specified
                {
                    if (p < r) { itsHost = theURI.substring(q, p); }
                    else       { itsHost = theURI.substring(q, r); }
                    q = r;
                }

                if (itsHost.length() == 0)
                {
                    throw new RuntimeException("Host was not found in " + theURI);
                }
            }

            p = theURI.indexOf('?', q);
            if (p < 0) { itsPath = theURI.substring(q); }
            else       { itsPath = theURI.substring(q, p); }
        }

        public String getHost()
        {
            return itsHost;
        }

        public String getPath()
        {
            return itsPath;
        }
        
    }

    interface IGeneralUtilJDK14
    {
        String doGetCanonicalHostName(InetAddress theAddress);

        void doGetAllHostNamesFromNetworkInterfaces(boolean isSorted, Set hostNames);

        InetAddress doGetByAddress(byte[] theIpAddress) throws UnknownHostException;

        String doGetHost(String theURL) throws Exception;

        String doGetPath(String theURL) throws Exception;
    }

    private static class RunningOn32bitsJVM
    {
        /**
         * "x86" as os.arch marks a 32-bit JVM. Other 32-bit values such as "i386" are not
         * recognised here.
         */
        private final static boolean isTrue = ("x86".equals(System.getProperty("os.arch")));
    }

    // --------------------------------------------
    // To have a load time check for the Windows OS
    // --------------------------------------------
    private static class RunningOnWindowsTester
    {
        /**
         * The holder class defers the property read until the first call and caches the result for
         * the VM's lifetime.
         */
        private final static boolean isTrue = System.getProperty("os.name", "").toLowerCase().indexOf("windows") != -1;
    }
}
