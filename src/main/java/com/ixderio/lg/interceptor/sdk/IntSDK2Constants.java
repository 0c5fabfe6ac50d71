/*
 * Holds the interaction stage codes, reuse codes, default keys and system property names shared by
 * the interceptor SDK, and reads several settings when the interface is first initialized.
 * IntCorrelatorImp implements it, and its getForBegin compares an interaction's stage with
 * PROCESSING_STARTED and the caller's reuse code with kReuseNone and kReuseCopy. The settings are
 * final fields computed once, so changing a property after the interface is initialized does not
 * change them.
 */
package com.ixderio.lg.interceptor.sdk;

import com.ixderio.GeneralUtil;

public interface IntSDK2Constants
{

	//
	// Default keys.
	//
	Integer kServerKeyDefault = new Integer("-101");
	Integer kClientKeyDefault = new Integer("-102");

	//
	// Interaction stages.
	//
	int PROCESSING_STARTED = 0;
	/**
	 * getForBegin reuses a found interaction only while it is still at PROCESSING_STARTED; any of
	 * these later stages counts as already in progress.
	 */
	int SERVICE_STARTED = 1;
	int SERVICE_ENDED = 2;
	int PROCESSING_ENDED = 3;

	//
	// Reuse codes.
	//
	int kReuseDefault = 0; // reuse if no processing
	/**
	 * With kReuseNone, a found interaction past PROCESSING_STARTED makes getForBegin log a warning
	 * and return null; with kReuseCopy it creates a new interaction, copies the old one's fields
	 * and resets it to PROCESSING_STARTED.
	 */
	int kReuseNone = 1; // 1 => don't reuse
	int kReuseCopy = 2; // copy fields from the existing interaction

	//
	// Per JVM properties.
	//
	String DEFAULT_INT_CORRELATOR_CLASSNAME = "com.ixderio.lg.interceptor.sdk.IntCorrelatorImp";

	//
	// System properties.
	//
	String DEBUG_MODE_PROP = "com.ixderio.lg.interceptor.debug";
	/**
	 * Boolean.getBoolean is true only when the property's value equals "true", ignoring case, so
	 * an unset property gives false.
	 */
	boolean DEBUG_MODE = Boolean.getBoolean(DEBUG_MODE_PROP);

	boolean DUMP_INTERACTIONS = GeneralUtil._getBoolean(
		"com.ixderio.lg.dump.interactions",
		false,
		"",
		"dump interaction content being send to analyzer",
		false);

	//
	// Socket properties.
	//
	String SOCKET_POOL_SIZE_PROP = "com.ixderio.lg.interceptor.pool";
	String SOCKET_DATA_QUEUES_PROP = "com.ixderio.lg.interceptor.queues";
	String SOCKET_QUEUE_BUFFER_SIZE_PROP = "com.ixderio.lg.interceptor.buffer";
	String DISABLE_FLUSHING_THREAD_PROP = "com.ixderio.lg.interceptor.disableFlushing";
	String DISABLE_READ_AGENT_SOCKET_PROP = "com.ixderio.lg.interceptor.disableReadAgent";
	String FLUSH_INTERVAL_PROP = "com.ixderio.lg.interceptor.flushInterval";
	String MAX_AGE_PROP = "com.ixderio.lg.interceptor.maxAge";
	String GRACE_SHUTDOWN_PROP = "com.ixderio.lg.interceptor.flushOnShutdown";
	String REQUIRES_TRUST_PROP = "com.ixderio.lg.interceptor.requiresTrust";

	/**
	 * The property is given in kilobytes and multiplied by 1024, so the default of 64 gives 65536
	 * bytes.
	 */
	int BUF_SIZE =
		1024
	    * GeneralUtil._getInteger(
			SOCKET_QUEUE_BUFFER_SIZE_PROP,
			64,
			"Kb",
			"interceptor buffer size");
	   
	String LOCAL_UPLINK_CLASSNAME = "com.ixderio.lg.interceptor.sdk.LocalUplink";
	String XML_UPLINK_CLASSNAME = "com.ixderio.lg.interceptor.internal.XMLUplink";

	String TRUST_ASSERTION_USE_SHA1_PROP =
		"com.ixderio.lg.interceptor.trustUseSHA1";
	boolean TRUST_ASSERTION_USE_SHA1 =
		GeneralUtil._getBoolean(
			TRUST_ASSERTION_USE_SHA1_PROP,
			false,
			"boolean",
			"use SHA1 for trust assertion hashing");

	String CLIENT_ADDR_DISABLED_PROP = "com.ixderio.lg.clientIP.doNotPublish";
	boolean CLIENT_ADDR_DISABLED =
		GeneralUtil._getBoolean(
			CLIENT_ADDR_DISABLED_PROP,
			false, // default is PUBLISH
			"boolean",
			"Do not publish client IP address in message headers");

	String CORR_IDS_AS_SOAP_HEADERS_PROP =
		"com.ixderio.lg.interceptor.sendCorrelationIDsAsSoapHeaders";

	// Replace null/localhost ip with at least the host ip, unless the
	// keepAddressesAsIs property is set.
	String KEEP_IPADDR_ASIS_PROP =
		"com.ixderio.lg.interceptor.sdk.keepAddressesAsIs";
	boolean KEEP_IPADDR_ASIS =
		GeneralUtil._getBoolean(
			KEEP_IPADDR_ASIS_PROP,
			false,
			"boolean",
			"Do not replace null/localhost IP addresses with the host ip address.");
}
