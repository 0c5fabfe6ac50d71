package com.ixderio.lg.interceptor.sdk.helpers;

import com.ixderio.GeneralUtil;
import com.ixderio.lg.interceptor.internal.Settings;
import com.ixderio.lg.interceptor.sdk.IntSDK2Constants;
import com.ixderio.lg.interceptor.sdk.Interaction;
import com.ixderio.lg.interceptor.sdk.InteractionStub;
import com.ixderio.lg.interceptor.sdk.ServerInteraction;
import com.ixderio.lg.interceptor.sdk.UplinkConfig;
import com.ixderio.util.ICache;
import com.ixderio.util.LRUCache;

/**
 * Utility class to handle the checking of trust or computing of trust signatures.
 */
public class InterHelpTrust implements IntSDK2Constants {

	/**
	 *  Log message to write if the caller detects a trust problem.
	 */
	public static final String TRUST_VIOLATION_MSG = "*** TRUST ZONE VIOLATION ***";

	// Number of entries in the ID cache
	private static final int ID_CACHE_SIZE =
		GeneralUtil._getInteger(
			"com.ixderio.lg.interceptor.sdk.trust.idCacheSize",
			6000,
			"IDs",
			"ID cache size");

	
	// Bounded list of ID's
	private static final ICache itsIDCache = LRUCache.create(ID_CACHE_SIZE, ID_CACHE_SIZE);

	/**
	 * When false, a missing trust key lets every request pass checkTrustAux.
	 */
	private static final boolean itRequiresTrust =
	    GeneralUtil._getBoolean("com.ixderio.lg.interceptor.requiresTrust", false, "", "requires trust check", 	false);
	
	
	/**
	 * Convenience method for calling Interaction instead of ServerInteraction.
	 *
	 * @param in Interaction to check; must be a ServerInteraction
	 * @return TRUE if the trust signature is valid, FALSE otherwise.
	 */
	public static boolean checkTrust(Interaction in) {
		// Any other Interaction type throws ClassCastException.
		return checkTrust((ServerInteraction) in);
	}

	/**
	 * Checks the trust signature. This method assume that the secrets
	 * used for calculating the trust signatures are those stored in the
	 * uplink
	 *
	 * @param sInt ServerInteraction to check
	 * @return TRUE if the trust signature is valid, FALSE otherwise.
	 */
	public static boolean checkTrust(ServerInteraction sInt) {
		boolean ok =
			checkTrustAux(
				sInt,
				UplinkConfig.trustKeyHash(),
				UplinkConfig.trustInterval(),
				UplinkConfig.checksCallerAddress());
		// Only the general violation message is set here; the specific reason, when there is one,
		// is already in the debug info.
		if (!ok) {
			sInt.setFailure(TRUST_VIOLATION_MSG);
			sInt.setHasSecurityFault(true);
		}
		return ok;
	}



	/**
	 * Check the trust signature information in the interaction. This is used when processing a SOAP
	 * trust header.
	 */
	private static boolean checkTrustAux(	
		ServerInteraction sInt,
		String rTrustKeyHash,
		long rTrustKeyInterval,
		boolean rChecksCallerAddress) {

		// Check to see if they have coded up a trust keyHash for this NCI

		if (rTrustKeyHash == null) {
			if (itRequiresTrust) checkTrustErrorMsg(sInt, "NO TRUST KEY AND TRUST IS REQUIRED", null);
			
			return !itRequiresTrust;
		}

		if (rTrustKeyInterval <= 0) {
			sInt.addDebugInfo("*** ERROR *** INVALID TRUST KEY INTERVAL: " + rTrustKeyInterval);
			return false;
		}

		String trustSignature = sInt.getTrustSignature();
		if (trustSignature == null) {
			checkTrustErrorMsg(sInt, "NO TRUST SIGNATURE", null);
			return false;
		}

		// Stays empty when addresses are not checked, so the signature is then computed without a
		// caller address.
		String callerAddr = "";

		if (rChecksCallerAddress) {
			// get the caller's address.
			callerAddr = sInt.getCallerAddress();
			if (callerAddr == null) {
				checkTrustErrorMsg(sInt, "NO CALLER ADDRESS", null);
				return false;
			}
		}

		// Need to compare trust signatures...
		// The fine point is that the trust interval is based on
		// seconds, not milliseconds. And, if the trust signature
		// does not match, everything else about our calculation is
		// pretty much irrelevant.
		long interval = rTrustKeyInterval * 1000;
		// With an interval of 180 seconds the window is 180000 ms either side of now.
		long timestamp = sInt.getTrustTimestamp();
		String requestID = sInt.getUpstreamInteractionID();

		String trustSignatureShouldBe =
			computeTrustSignature(
				sInt,
				rTrustKeyHash,
				callerAddr,
				timestamp,
				requestID,
				sInt.getSecurityID(),
				sInt.getUsesSHA1());

		// A mismatched signature fails before the address, timestamp and ID checks; the ID check
		// comes last, so a request failing an earlier check does not record its ID.
		if (!trustSignatureShouldBe.equals(trustSignature)) {
			checkTrustErrorMsg(sInt, "INVALID TRUST SIGNATURE", null);
			return false;
		}

		// Second check:
		// check that the address of the client matches.
		String curCallerAddr = sInt.getPeerAddr();
		if (rChecksCallerAddress
			&& (!checkCallerAddress(callerAddr, curCallerAddr))) {
			return false;
		}

		// Next: check the interval on the timestamp.
		if (!checkTrustTimestamp(sInt, timestamp, interval)) {
			return false;
		}

		// Next: check that the request has not been seen before.

		if (!checkID(sInt, requestID, interval)) {
			// error message put in the ServerInteraction
			return false;
		}

		return true;
	}


	private static void checkTrustErrorMsg(InteractionStub stub, String msg, String extra) {
		// For concurrency we go through some hoops to protect the StringBuffer
		StringBuffer tmp = new StringBuffer(msg.length() + 48);
		synchronized (tmp) {
			tmp.append("*** ERROR *** ");
			tmp.append(msg);
			if (extra != null && extra.length() > 0) {
				tmp.append(": ");
				tmp.append(extra);
			}
			stub.addDebugInfo(tmp.toString());
		}
	}

	/**
	 * checkTrustAux never passes zero here, since it rejects intervals of zero or less first.
	 */
	private static boolean checkID(InteractionStub stub, String id, long interval) {
		// A null ID always fails, with no debug message.
		if (id == null) return false;

		// An interval of zero skips the repeated-ID check.
		
		if (interval == 0) return true;
		Object prev;
	
		// Expiry and put share one lock, so a concurrent call cannot change the expiry between
		// them.
		synchronized (itsIDCache) {
			itsIDCache.setCreationExpiry(interval);
			prev = itsIDCache.put(id, Boolean.TRUE);
		}
		
		// A previous entry means this ID was already accepted within the interval.
		if (prev == null) return true;
		checkTrustErrorMsg(stub, "REQUEST ID CHECK FAILED", id);
		return false;
	}


	private static boolean checkTrustTimestamp(
		InteractionStub stub,
		long timestampFromClient,
		long interval) {

		boolean ok = true;

		// The timestamp is as of now, which must fall in some interval
		// [now - interval, now + interval].
		// In other words, if the above test fails, the current timestamp
		// has to move outside the interval... so, for example, for an interval
		// of 180 seconds, if the client machine is 181 seconds behind
		// the host machine, then authentication will fail.
		// 
		// For most business purposes, this should be good enough... if not
		// ... set TRUST_KEY_INTERVAL appropriately.

		if (timestampFromClient == 0) {
			// A zero timestamp counts as missing and always fails.
			ok = false;
		}
		
		if (ok) {
			long now = System.currentTimeMillis();
			// The window is symmetric, so a client clock ahead of this host fails the same way as
			// one behind.
			ok = Math.abs(now - timestampFromClient) <= interval;
		}
		
		if (!ok) {
			checkTrustErrorMsg(
				stub,
				 "TRUST TIMESTAMP "+timestampFromClient+ " FALLS OUTSIDE TRUST INTERVAL", Long.toString(interval));
			
		}
		return ok;
	}

	private static boolean checkCallerAddress(
		String specifiedByAdmin,
		String actualFromConnection) {

		// If we can't figure out the actual caller's address, assume
		// it's ok for now to let this go.
		if (actualFromConnection == null)
			return true;

		// Collapse the actual caller to its set of IP addresses and
		// test to see if the specified caller address is in it.

		String[] addrs = GeneralUtil.getAllHostAddresses(actualFromConnection);
		// An address that cannot be resolved fails the check.
		if (addrs == null)
			return false;
		for (int i = 0; i < addrs.length; i++) {
			// Case-insensitive match against any of the resolved addresses.
			if (addrs[i].equalsIgnoreCase(specifiedByAdmin))
				return true;
		}
		return false;
	}

	/**
	 * Discover our remote caller's address
	 * @return the address
	 */
	static String _getCallerAddress() {
		return GeneralUtil.getHostAddress();
	}

	static String computeTrustSignature(
		InteractionStub stub,
		String trustKeyHash,
		String callerAddr,
		long timestamp,
		String requestID,
		String secID,
		boolean useSHA1) {

		// A missing security ID is signed as empty text.
		if (secID == null)   secID=""; 
		
		if (Settings.isDebugOn()) {
			StringBuffer tmp = new StringBuffer(128);
			// For concurrency we go through some hoops to protect the StringBuffer
			synchronized(tmp) {
				// The key hash is masked in the debug output.
				tmp.append(" Values used to calculate trust signature: ")
				.append(" trustKeyHash:").append("***")
				.append(" callerAddr:").append(callerAddr)
				.append(" timestamp:").append(Long.toString(timestamp))
				.append(" requestID:").append(requestID)
				.append(" secID:").append(secID)
				.append(" useSHA1: ")
				.append(useSHA1 ? "true" : "false");
				stub.addDebugInfo(tmp.toString());
			}
		}

		// For concurrency we go through some hoops to protect the StringBuffer
		String signedText;
		StringBuffer buf = new StringBuffer(128);
		synchronized(buf) {
			// Fields are joined without separators in this fixed order; both ends must use the
			// same order and hash. Example: key hash K, no caller address, timestamp 1000, request
			// ID r1 and no security ID sign "K1000r1".
			signedText = buf.append(trustKeyHash)
			.append(callerAddr)
			.append(Long.toString(timestamp))
			.append(requestID)
			.append(secID).toString();
		}
		// useSHA1 chooses SHA-1, otherwise MD5.
		if (useSHA1)  return GeneralUtil.sha1hash(signedText);
		else return GeneralUtil.md5hash(signedText);
	}
}
