/*
 * Static facade over the active Uplink: nearly every method forwards to itsUplink.getConfig(). The
 * static initializer picks the uplink once. It first tries a LocalUplink class loaded by
 * reflection, then a class named by a system property, then the built-in AsyncBinaryUplink.
 * SocketUplink is the fallback when an asynchronous uplink does not meet its requirements.
 * setUplink swaps the delegate for all later calls, and the private constructor leaves the
 * instance from getCurrent as the only one.
 */
package com.ixderio.lg.interceptor.sdk;

import com.ixderio.lg.interceptor.internal.AsyncBinaryUplink;
import com.ixderio.lg.interceptor.internal.AsyncBinaryUplinkBase;
import com.ixderio.lg.interceptor.internal.Settings;
import com.ixderio.lg.interceptor.internal.Uplink;
import com.ixderio.lg.interceptor.internal.config.Entry;
import com.ixderio.lg.interceptor.internal.config.UplinkCfg;
import com.ixderio.sdk.Log;

import java.io.File;
import java.io.Reader;
import java.util.List;

public final class UplinkConfig implements IntSDK2Constants
{
	public static final String JAVA_ENCODING_UTF8 = "UTF-8";

	public static final int MAPPING_FILTER_SIZE = 5; 
	public static final long AGENT_TOUCH_INTERVAL = UplinkCfg.AGENT_TOUCH_INTERVAL;
	/**
	 * Used by SocketUplink both to throttle configuration refreshes and to space out reconnect
	 * attempts.
	 */
	public static final long AGENT_POLL_INTERVAL = UplinkCfg.AGENT_POLL_INTERVAL;

	public static void setUplink(Uplink theUplink)
	{
		itsUplink = theUplink;
	}

	private UplinkConfig() {}

	public static File getConfigFile() {
		return UplinkCfg.getConfigFile();
	}
	
	public static String getConfigFilename() {
		return UplinkCfg.getConfigFilename();
	}

	public static String getConfigDirectory() {
		return UplinkCfg.getConfigDirectory();
	}

	public static boolean checksTrust() {
		return itsUplink.getConfig().checksTrust();
	}

	public static int trustInterval() {
		return itsUplink.getConfig().trustInterval();
	}

	public static void _setTrustInterval(int trustInterval) {
		itsUplink.getConfig()._setTrustInterval(trustInterval);
	}

	public static boolean assertsTrust() {
		return itsUplink.getConfig().assertsTrust();
	}

	public static void _setAssertsTrust(boolean assertsTrust) {
		itsUplink.getConfig()._setAssertsTrust(assertsTrust);
	}

	public static boolean checksCallerAddress() {
		return itsUplink.getConfig().checksCallerAddress();
	}

	public static void _setChecksCallerAddress(boolean checksCallerAddress) {
		itsUplink.getConfig()._setChecksCallerAddress(checksCallerAddress);
	}

	public static String trustKeyHash() {
		return itsUplink.getConfig().trustKeyHash();
	}

	public static void _setTrustKeyHash(String trustKeyHash) {
		itsUplink.getConfig()._setTrustKeyHash(trustKeyHash);
	}

	public static boolean inTrustZone() {
		return itsUplink.getConfig().inTrustZone();
	}

	/**
	 * Instance methods read the same static itsUplink as the static ones, so the single instance
	 * only offers another way to reach them.
	 */
	public boolean isLocalObjectUplink() {
		return itsUplink.getConfig().isLocalObjectUplink();
	}

	public boolean isLocalSocketUplink() {
		return itsUplink.getConfig().isLocalSocketUplink();
	}

	public boolean isRemoteSocketUplink() {
		return itsUplink.getConfig().isRemoteSocketUplink();
	}

	public boolean isXmlUplink() {
		return itsUplink.getConfig().isXmlUplink();
	}

	public IXPathEngine getSoapHeaderXPathEngine(ServerInteraction interaction, boolean xpathUpdated) {
		return itsUplink.getConfig().getSoapHeaderXPathEngine(interaction, xpathUpdated);
	}

	/**
	 * Asks the uplink rather than its configuration; a SocketUplink answers from its configuration
	 * even while sockets are open.
	 */
	public boolean getAlive() {
		return itsUplink.isAgentAlive();
	}

	public int getPort() {
		return itsUplink.getConfig().getPort();
	}

	public String getHost() {
		return itsUplink.getConfig().getHost();
	}

	public String getAnalyzerURL() {
		return itsUplink.getConfig().getAnalyzerURL();
	}

	public int getKey() {
		return itsUplink.getConfig().getKey();
	}

	public String[] getOperationParams() {
		return itsUplink.getConfig().getOperationParams();
	}

	public String[][] getTransportHeaders() {
		return itsUplink.getConfig().getTransportHeaders();
	}

	public List getFlowFieldNames() {
		return itsUplink.getConfig().getFlowFieldNames();
	}
		
	public final String getNodeRealName(String configName) {
		return itsUplink.getConfig().getNodeRealName(configName);
	}

	public final String getNodeRealName(String configName, short domain) {
		return itsUplink.getConfig().getNodeRealName(configName, domain);
	}

	public Entry getServerConfig(ServerInteraction interaction)
	{
		return itsUplink.getConfig().getServerConfig(interaction);
	}

	public Entry getClientConfig(ClientInteraction interaction)
	{
		return itsUplink.getConfig().getClientConfig(interaction);
	}

	public boolean refresh()
	{
		return itsUplink.getConfig().refresh();
	}

	public void load(Reader r) throws Exception
	{
		itsUplink.getConfig().load(r);
	}

	static Uplink itsUplink;

	/**
	 * Created before the static block runs; its methods read itsUplink only when called, after the
	 * block has set it.
	 */
	private static final UplinkConfig SINGLETON = new UplinkConfig();

	static
	{
		itsUplink = createUplink();
	}

	private static Uplink createUplink()
	{
		// Try first to create the local uplink
		
		Uplink uplink = createLocalUplink();
		// The built-in step never returns null, so the getClass call below always has an object.
		if (uplink == null) {
			uplink = createCustomUplink();
			if (uplink == null)
				uplink = createBuiltinUplink();
		}

		if (Settings.isDebugOn())
			Log.INFO.log(new StringBuffer().append("Using ").append(uplink.getClass().getName()).toString());

		return uplink;
	}

	private static Uplink createLocalUplink()
	{
		// Do NOT import LocalUplink, otherwise an NoClassDefFound exception may be raised when unavailable
		try {
			// Needs a public no-argument constructor; a missing class yields null quietly, other
			// failures are logged.
			return (Uplink) Class.forName("com.ixderio.lg.interceptor.sdk.LocalUplink").newInstance();
		} catch (ClassNotFoundException e) {
			// Expected when LocalUplink is not available.
			return null;
		} catch (Throwable th) {
			Log.WARNING.log(th);
			return null;
		}
	}

	private static Uplink createCustomUplink()
	{
		// An unset property skips this step.
		String className = System.getProperty("com.ixderio.lg.interceptor.sdk.Uplink");
		if (className == null)
			return null;
			
		try {
			// Any error, including a class that is not an Uplink, is logged and yields null, so
			// the built-in step runs.
			Uplink uplink = (Uplink) Class.forName(className).newInstance();
			// Uplinks outside AsyncBinaryUplinkBase are used as is; asynchronous ones must pass
			// meetsAllRequirements, else SocketUplink is used directly instead of the built-in
			// step.
			if (!(uplink instanceof AsyncBinaryUplinkBase))
				return uplink;

			if (((AsyncBinaryUplinkBase) uplink).meetsAllRequirements())
				return uplink;

			// The requested non-blocking uplink is unavailable; fall back to the socket uplink
			return new SocketUplink();
		} catch (Throwable th) {
			Log.ERROR.log(th);
			return null;
		}
	}

	private static Uplink createBuiltinUplink()
	{
		// Creating the fallback SocketUplink starts its flushing thread and may register a
		// shutdown hook.
		AsyncBinaryUplink uplink = new AsyncBinaryUplink();
		
		if (uplink.meetsAllRequirements())
			return uplink;

		return new SocketUplink();
	}

	public static UplinkConfig getCurrent() {
		return SINGLETON;
	}
}
