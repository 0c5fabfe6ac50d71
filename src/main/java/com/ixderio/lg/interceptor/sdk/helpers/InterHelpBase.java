package com.ixderio.lg.interceptor.sdk.helpers;

import com.ixderio.GeneralUtil;
import com.ixderio.lg.interceptor.internal.Settings;
import com.ixderio.lg.interceptor.sdk.Checkpoints;
import com.ixderio.lg.interceptor.sdk.ClientInteraction;
import com.ixderio.lg.interceptor.sdk.IntSDK2Constants;
import com.ixderio.lg.interceptor.sdk.ServerInteraction;
import com.ixderio.lg.interceptor.sdk.UplinkConfig;
import com.ixderio.sdk.Log;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/*
	This helper class is used for rudimentary manifest handling in the interceptor.
	Mainly it allows the creation of interceptors for simple message models (one message each way).
*/

public class InterHelpBase implements IntSDK2Constants
	{
	public static final String kLGTransport = "LG_Header";

	// Transport name in lower case, for case insensitive comparisons.
	public static final String LG_TRANSPORT_LC = kLGTransport.toLowerCase();

	public  static final String kManifestName    = "Manifest";
	public  static final String kInteractionName = "Interaction";
	public  static final String kLocusName       = "Locus";
	public  static final String kFlowName        = "Flow";
	public  static final String kChainName       = "Chain";
	public  static final String kPathName        = "Path";
	public  static final String kCheckpoint      = "Checkpoint";
	public  static final String kCheckpointName  = "name";
	public  static final String kTrustSignatureName = "TrustSignature";
	public  static final String kTrustTimestampName = "TrustTimestamp";
	public  static final String kCallerAddressName = "CallerAddress";
	public  static final String kCalleeAddressName = "CalleeAddress";
	public  static final String kSecurityIDName = "SecurityID";
	public  static final String kCPTimeName      = "CPTime";

	public static final String kNamespace = "http://lg.ixderio.com/2003";
	public static final String kFlowCookie = "LG-Flow";
	public static final String kFlowFields = "FlowFields";
	public static final String kUpstreamOpID = "UpstreamOpID";

	public static final String kHashAlgorithmHint  = "ha";

	public static final short PAGE_ICON  = 26;
	public static final short QUEUE_ICON = -256;
	public static final short TOPIC_ICON = -250;

	public static boolean wantHeader(String namespace)
		{
		// A null namespace gives false.
		if (InterHelpBase.kNamespace.equals(namespace))
			{
			return true;
			}
		else
			{
			return false;
			}
		}

	public static String buildMergedHeaders(final ClientInteraction intx, String soapHeaders)
		{
		return buildMergedHeaders(intx, soapHeaders, true);
		}

	public static String buildMergedHeaders(final ClientInteraction intx, 
			String soapHeaders, boolean addTrust)
		{
		String header = buildHeaderString(intx, addTrust);
		if (length(header) == 0)
			{
			//nothing to merge in
			return soapHeaders;
			}
		else
			{
			//add the Logical Generation header in to the SOAP header
			return mergeHeaders(soapHeaders, header);
			}
		}
		
	public static String buildHeaderString(final ClientInteraction intx)
		{
		return buildHeaderString(intx, true);
		}

	/**
	 * Returns "" when there is nothing to correlate and null on any failure. buildMergedHeaders
	 * treats both as nothing to merge.
	 */
	public static String buildHeaderString(final ClientInteraction intx, boolean propagateTrust)
		{
		try 
			{
			// Use a buffer, just in case another thread gets in and mucks around.
			final StringBuffer buf = new StringBuffer(128);
			synchronized(buf)
				{
				writeHeaders(intx, new IHeaderWriter()
					{
					public void begin() throws Exception
						{
						buf.append("<").append(kManifestName).append(" xmlns=\"").append(kNamespace).append("\">");
						}

					public void writeHeader(final String headerName, final String str) throws Exception
						{
						buf.append("\n\t<").append(headerName).append(">");
						buf.append(DumpXmlVisitor.escape(str, true));
						buf.append("</").append(headerName).append(">");
						}

					public void writeCheckpoint(String checkpoint, long cpTime) throws Exception 
						{
						// The checkpoint name sits inside a single-quoted attribute, so it is
						// escaped like the header text.
						buf.append("\n\t<").append(kCheckpoint).append(" ").append(kCheckpointName).append("='").append(DumpXmlVisitor.escape(checkpoint, true)).append("'>");
						buf.append(cpTime);
						buf.append("</").append(kCheckpoint).append(">");
						}	
					
					
					public void end() throws Exception
						{
						buf.append("</").append(kManifestName).append(">");
						}
					}, propagateTrust);
				
				return buf.toString();
				}
			}
		catch (Throwable th)
			{
			Log.WARNING.log(th);
			return null;
			}
		}
	
	
	// Adds a header block into the given SOAP header block
	// [we really shouldn't be doing it this way; this means this class is SOAP specific]	
	public static String mergeHeaders(String oldheaders, String newHeader)
		{
		// This buffer is used to compose the result.
		final StringBuffer buf = new StringBuffer ();
		synchronized(buf)
			{
			try
				{
				// Required to generate a <Header></Header> block.
				boolean genHeader = true;
				
				int newLength = 0;
				int insAt = 0;
				
				if (length(oldheaders) > 0) 
					{
					// If the last '>' is not part of a '<tag ../>', insert before the
					// last closing tag; if there is no "Header" before it, append at the end.
					newLength = oldheaders.length();
					insAt = oldheaders.lastIndexOf('>');
					if (insAt > 0 && oldheaders.charAt(insAt - 1) != '/')
						{
						// For "<SOAP-ENV:Header><a>1</a></SOAP-ENV:Header>", insAt lands on the
						// final "</", so newHeader goes just inside the closing Header tag.
						insAt = oldheaders.lastIndexOf("</");
						if (insAt > 0) 
							{
							genHeader = false;
							// Header: hack - inaccurate here; it matches "blahHeader"
							if (oldheaders.lastIndexOf("Header", insAt) <= 0)
								{
								// With no "Header" before the last closing tag, the new block is
								// appended after all the old text.
								insAt = newLength;
								}
							}
						}
					}
				
				if (genHeader)
					{
					buf.append("<SOAP-ENV:Header>\n");
					buf.append(newHeader);
					buf.append("</SOAP-ENV:Header>\n");
					}
				else
					{
					String oldA = oldheaders.substring(0, insAt);
					String oldB = oldheaders.substring(insAt, newLength);
					buf.append(oldA);
					buf.append(newHeader);
					buf.append(oldB);
					}
				}
			catch (Throwable t)
				{
				if (Settings.isDebugOn ())
					Log.DEBUG.log(t);
				// The input is at least better than our result.
				return oldheaders;
				}
			
			return buf.toString();
			}
		}

	public static boolean readHeader(String manifestValue, ServerInteraction serverInteraction)
		{
		if (length(manifestValue) == 0) return false; // No data.
		try
			{
			HeaderReader hr = new HeaderReader(serverInteraction);
			// Input is "name=value;" pairs as written by writeHeader. Values are not unescaped, so
			// a value holding ';' is split into two tokens.
			StringTokenizer st = new StringTokenizer(manifestValue, ";");
			String checkpoint = null; // Defensive initialization.
			while (st.hasMoreTokens()) 
				{
				String h = st.nextToken();
				// Split at the first '=' only, so a value may contain '='. A token with no '=' is
				// skipped.
				int eq = h.indexOf('=');
				if (eq == -1) continue; // Ignore it.
				String name = h.substring(0, eq);
				String value = h.substring(eq + 1, h.length());
				// A checkpoint arrives as two tokens, "name=X;CPTime=12;", and CPTime must
				// directly follow its name. The name is reset after each CPTime.
				if (kCheckpointName.equals(name))
					{
					checkpoint = value;
					continue;
					}
				else if (kCPTimeName.equals(name))
					{
					hr.processCheckpoint(checkpoint, value);
					checkpoint = null;
					continue;
					}
				hr.processHeader(name, value);
				}
			
			// A parse failure, such as a non-numeric CPTime or TrustTimestamp, lands in the catch
			// and returns false, even after earlier headers were already applied to
			// serverInteraction.
			return hr.complete(); 
			}
		catch (Throwable t)
			{
			Log.WARNING.log(t);
			return false;
			}
		}
		
	protected static Map readMultiValHeader(String manifestValue)
		{
		Map map = new HashMap() ; 
		StringTokenizer st = new StringTokenizer(manifestValue);
		//delimiter is ','
		while (st.hasMoreTokens()) 
			{
			// Passing "," on the first call makes ',' the only delimiter for the whole scan, so
			// spaces stay inside keys and values.
			String h = st.nextToken(",");
			// Split at the first ':' only. For example, "a:1,b:x:y,c" gives {a=1, b=x:y, c=c}. A
			// repeated key keeps its last value.
			int colon = h.indexOf(':');
			if (colon < 0) 
			    {
				map.put (h, h);
				}
			else
			    {
				String name = h.substring (0, colon);
				String value = h.substring(colon + 1);
				map.put(name, value);
			    }
			}
		return map;
		}
	
	/*--------------------------------*/
	/* If including the headers in a byte stream; eg HTTP, etc.	 */
	
	public static String writeHeader(final ClientInteraction intx) throws Exception
		{
		return writeHeader(intx, TrustAssertionType.DEFAULT);
		}

	public static String writeHeader(final ClientInteraction intx, boolean addTrust) throws Exception
		{
		// false maps to NEVER, which writes no trust headers.
		return writeHeader(intx, addTrust ? TrustAssertionType.DEFAULT : TrustAssertionType.NEVER);		
		}
	
	public static String writeHeader(final ClientInteraction intx, final TrustAssertionType assertType) throws Exception
		{
		// Use a buffer, just in case another thread gets in and mucks around.
		final StringBuffer buf = new StringBuffer(128);
		synchronized(buf)
			{
			writeHeaders(intx, new IHeaderWriter()
				{

				public void begin() throws Exception
					{
					}
					
				public void writeHeader(final String name, final String value) throws Exception
					{
					// Values go out unescaped, e.g. "Interaction=abc;Flow=xyz;".
					buf.append(name).append("=").append(value).append(";");
					}

				public void writeCheckpoint(String name, long value) throws Exception
					{
					// The name token precedes the CPTime token, the order readHeader relies on.
					buf.append(InterHelpBase.kCheckpointName).append("=").append(name).append(";");
					buf.append(InterHelpBase.kCPTimeName).append("=").append(value).append(";");
					}

				public void end() throws Exception
					{
					}
				}, assertType);
			
			return buf.toString();
			}
		}

	
	/**
	 * Produces "key:value,key:value" in map iteration order, the form readMultiValHeader decodes.
	 * Keys and values are not escaped. Returns null for a blank map and "" when every value is
	 * null.
	 */
	protected static String buildListOfFlowFields(ClientInteraction intx)
		{
		Map flowFields = intx.getFlowFieldsToPropagate ();
		if (GeneralUtil.isBlank(flowFields)) return null; // Nothing to do.
		// Use a buffer, just in case another thread gets in and mucks around.
		final StringBuffer buf = new StringBuffer(128);
		synchronized(buf)
			{
			Set keys = flowFields.keySet () ;
			String value = null; String key = null;
			for (Iterator i = keys.iterator(); i.hasNext () ;)
				{
				key = (String) i.next () ;
				value = (String) flowFields.get (key);
				if (value == null) continue; // Ignore.
				if (buf.length() > 0)
					{
					buf.append(',');
					}
				buf.append(key).append(':').append(value);
				}
			return buf.toString();
			}		
		}

	
	/*--------------------------------*/
	/* If passing headers during serialization; eg JMS, etc.	 */
	
	public static void readHeadersFromMap(Map headers, ServerInteraction serverInteraction)
		{
		if (headers == null) return;
		final HeaderReader hr = new HeaderReader(serverInteraction);
		
		// Loop over the headers; processing each.
		for (Iterator i = headers.entrySet().iterator(); i.hasNext() ; )
			{
			Map.Entry entry = (Map.Entry)i.next();
			final String key = (String)entry.getKey();
			
			// If this is a checkpoint block enumerate the Map by hand.
			if (InterHelpBase.kCheckpoint.equals(key)) 
				{
				Map chkPtBlock = (Map)entry.getValue();
				if (chkPtBlock != null && !chkPtBlock.isEmpty())
					{
					for (Iterator j = chkPtBlock.entrySet().iterator(); j.hasNext () ; )
						{
						Map.Entry chk = (Map.Entry) j.next();
						hr.processCheckpoint((String)chk.getKey(), (Long)chk.getValue());
						}						
					}
				}
			else // Found a non Checkpoint block
				{
				hr.processHeader(key, (String)entry.getValue());
				}
			}
		hr.complete();
		}
	
	
	/*	Writes the headers into a map; checkpoints are collected in a sub-map. */
	
	public static Map writeHeadersToMap(final ClientInteraction intx, final boolean addTrust)
		{
		try
			{
			final HashMap kvs = new HashMap();
			writeHeaders(intx, new IHeaderWriter()
				{
				// Created lazily so the Checkpoint entry exists only when at least one checkpoint
				// was written.
				Map cpKVs; // Sub-map
				
				public void begin() throws Exception
					{					
					}
			
				public void writeHeader(final String name, final String value) throws Exception
					{
					kvs.put(name, value);
					}
			
				public void writeCheckpoint(String name, long value) throws Exception
					{
					if (cpKVs == null) 
						cpKVs = new HashMap();
					cpKVs.put(name, new Long(value));

					}
			
				public void end() throws Exception
					{
					if (cpKVs != null)
						{
						kvs.put(InterHelpBase.kCheckpoint, cpKVs);
						}					
					}
				}, addTrust);
			
			return kvs;
			}
		catch (Throwable t)
			{
			Log.WARNING.log(t);
			// On failure null is returned, and writeHeaders(ObjectOutput, ...) then writes a null
			// object, which readHeadersFromMap treats as no headers.
			return null;
			}
		}
	

	public static void readHeaders(ObjectInput stream, ServerInteraction serverInteraction) throws ClassNotFoundException, IOException
		{
		Map headers = (Map)stream.readObject();
		InterHelpBase.readHeadersFromMap(headers, serverInteraction);
		}

	public static void writeHeaders(ObjectOutput stream, ClientInteraction intx) throws IOException
		{
		Map headers = writeHeadersToMap(intx, true);
		stream.writeObject(headers);
		}

	public static boolean  readHeadersFromBytes(byte[] bytes, ServerInteraction serverInteraction) throws ClassNotFoundException, IOException
		{
		if (bytes == null) return false;
		// UTF-8 matches the encoding used by writeHeadersAsBytes.
		return readHeader(new String(bytes, "UTF-8"), serverInteraction);
		}

	public static byte[] writeHeadersAsBytes(ClientInteraction intx) throws Exception
		{
		final String headerText = writeHeader(intx);
		if (headerText == null) return null;
		// Empty header text yields an empty array, not null.
		return headerText.getBytes("UTF-8");
		}

	/*--------------------------------*/

	/* Null safe methods on commonly used APIs */
	
	static public int length(final String s)
		{
		// Null counts as empty, so callers need no separate null check.
		if (s == null) return 0;
		return s.length();
		}

	static public int size(final Collection c)
		{
		if (c == null) return 0;
		return c.size();
		}

/*--------------------------------*/
	
// Abstracts the output of the headers, either into a header block, byte array or marshalled map.

	public static interface IHeaderWriter
		{
		public void begin() throws Exception;
		
		public void writeHeader(String name, String value) throws Exception;
		public void writeCheckpoint(String name, long value) throws Exception;
		
		public void end() throws Exception;
		}

	public static void writeHeaders(ClientInteraction intx, IHeaderWriter hw, boolean addTrust) 
		throws Exception 
		{
		writeHeaders(intx, hw, addTrust ? TrustAssertionType.DEFAULT : TrustAssertionType.NEVER);
		}
	
	protected static void writeHeaders(ClientInteraction intx, IHeaderWriter hw, TrustAssertionType assertType) 
		throws Exception 
		{
		// assertType is checked before intx, so a null type throws even when there is nothing to
		// write.
		if (assertType == null) throw new IllegalArgumentException("'assertType' cannot be null.");
		if (intx == null) return; // Not an interaction. Nothing to do.

		final String iID = intx.getInteractionID();
		final String lID = intx.getParentID();
		final String fID = intx.getFlowID();
		final String opID = intx.getOpID();
		
		// When intx is null or none of these four IDs is set, this returns before begin(), so the
		// writer gets no calls. The XML and byte forms come out as "" and the map form as an empty
		// map. Chain and Path alone never cause anything to be sent.
		if ((iID == null) && (lID == null) && (fID == null) && (opID == null)) return; // Nothing to correlate.

		// Calls go in this order: begin, ID headers, checkpoints, trust headers and caller
		// address, callee address, flow fields, end.
		hw.begin();
		
		writeHeader(hw, kInteractionName, iID);
		writeHeader(hw, kLocusName, lID);
		writeHeader(hw, kFlowName, fID);
		writeHeader(hw, kChainName, intx.getChainID());
		writeHeader(hw, kUpstreamOpID,  opID);
		writeHeader(hw, kPathName, intx._getPathID(false));
		// Add the checkpoint data		
		Checkpoints cp = intx.getCheckpoints(false);
		if (cp != null)
			{
			/*
			 * Pass on the incoming checkpoints.
			 */
			Iterator i = cp.getIncomingCheckpoints();
			while (i.hasNext())
				{
				Map.Entry me = (Map.Entry) i.next();
				// Incoming checkpoints keep their own elapsed values, while every new checkpoint
				// below shares the one server interaction timestamp.
				hw.writeCheckpoint((String) me.getKey(), ((Long) (me.getValue())).longValue());
				}
			/*
			 * Send across the new ones from the client side that are yet to be
			 * matched by an upstream
			 */
			final String[] checkpoints = cp.getNewCheckpoints();
			final long cpTime = cp.getServerInteractionTimestamp();
			final int length = GeneralUtil.length(checkpoints);
			for (int j = 0; j < length ; j++)
				{
				hw.writeCheckpoint(checkpoints[j], cpTime);
				}
			}
		String address = null;
		boolean skipAddress;
		if (assertType == TrustAssertionType.NEVER)
			{
			// Under NEVER no trust headers are written, and only CLIENT_ADDR_DISABLED decides
			// whether the caller address is sent.
			skipAddress = IntSDK2Constants.CLIENT_ADDR_DISABLED;
			}
		else
			{
			// If trust is asserted, the caller address has already been written
			// along with the trust headers.
			skipAddress = assertTrust(hw, intx, assertType);
			}
		
		if (!skipAddress)
			{
			address = intx.getSelfAddr();
			if (address == null)
				{
				address = InterHelpTrust._getCallerAddress();
				}
			writeHeader(hw, kCallerAddressName, address);				
			}
		
		// The callee address is the peer address, else the host of the interaction URL. The header
		// is left out when both give null.
		address = intx.getPeerAddr();
		if (address == null)
			{
			String url = intx.getUrl();
			address = GeneralUtil.getHostFromURL(url);
			}
		if (address != null)
			{
			writeHeader(hw, kCalleeAddressName, address);
			}

		String flowFieldsStr = buildListOfFlowFields(intx);
		if (!GeneralUtil.isBlank(flowFieldsStr))
			{
			hw.writeHeader(kFlowFields, flowFieldsStr);
			}

		hw.end();
		}

	/*--------------------------------*/
	/* Helper methods */
	
	
	private static void writeHeader(IHeaderWriter hw, String name, String value) throws Exception
		{
		if (value == null) return;
		hw.writeHeader(name, value);

		}
	
	/**
	 * Returns true only after CallerAddress and the trust headers have been written, which tells
	 * writeHeaders not to write CallerAddress again. DEFAULT needs UplinkConfig.assertsTrust() and
	 * a key hash. ALWAYS ignores assertsTrust() but still needs the key hash, and records no debug
	 * info when it is missing.
	 */
	private static boolean assertTrust(IHeaderWriter hw, ClientInteraction intx, TrustAssertionType assertType) throws Exception
		{
		String sigKeyID = null;
		if (assertType == TrustAssertionType.NEVER)
			{
			return false;
			}
		else if (assertType == TrustAssertionType.DEFAULT)
			{
			// Use internal defaulting.
			if (!UplinkConfig.assertsTrust()) return false;

			sigKeyID = UplinkConfig.trustKeyHash();
  			if (sigKeyID == null)
  	  			{
  				intx.addDebugInfo("*** ERROR *** CANNOT ASSERT TRUST. NO TRUST KEY ID", true, true);

  				return false; // Can't assert trust with no sig key.
  	  			}
  		}
  	else if (assertType == TrustAssertionType.ALWAYS)
  		{
  		sigKeyID = UplinkConfig.trustKeyHash();
  		if (sigKeyID == null)
  			{
  			return false; // Can't assert trust with no sig key.
  			}
  		}
  	else
  		{
  		throw new Exception("Unexpected TrustAssertionType.");  		
  		}
		
  	final String interactionID = intx.getInteractionID();
		if (interactionID == null)
			{
			intx.addDebugInfo("*** ERROR *** CANNOT ASSERT TRUST. NO INTERACTION ID", true, true);

			return false; // Can't assert trust with no interaction ID.
			}

		final long timestamp = System.currentTimeMillis();		
		final String timestampStr = Long.toString(timestamp);
		final String address;
		// With caller address checking off, address is "". It is still written (only null is
		// skipped) and fed into the signature, but HeaderReader.processHeader drops empty values,
		// so the receiver sets no caller address.
		if (UplinkConfig.checksCallerAddress())
			address = InterHelpTrust._getCallerAddress();
		else
			address = "";

		final String securityID = intx.getSecurityID();

		if (IntSDK2Constants.TRUST_ASSERTION_USE_SHA1)
			{
			intx.addDebugInfo("SHA1 will be used to hash trust assertion");
			// The hint goes out before the signature headers, and the reader only recognises the
			// value "1".
			writeHeader(hw, kHashAlgorithmHint, "1");
			}

		// The same timestamp, address and interaction ID go into the signature and into the
		// headers below, so they must stay the same values on both paths.
		final String signature = InterHelpTrust.computeTrustSignature(intx, 
				sigKeyID, address, timestamp, interactionID, securityID,
				IntSDK2Constants.TRUST_ASSERTION_USE_SHA1);
		
		writeHeader(hw, kCallerAddressName, address);
		writeHeader(hw, kTrustTimestampName, timestampStr);		
		writeHeader(hw, kTrustSignatureName, signature);

		if (length(securityID) > 0)
			{
			writeHeader(hw, kSecurityIDName, securityID);
			}
	
		// Signature has been added to the headers.
		return true;
		}

	/*--------------------------------*/
	/* support Class */
	
	public static class HeaderReader 
		{
		private final ServerInteraction itsServerInteraction;
		private boolean itHasInteractionID;
		private boolean itHasFlowID;
		private boolean itHasLocus;
		private boolean itHasAtLeastOneHeader;
		
		public HeaderReader(ServerInteraction si) { itsServerInteraction = si; }
		
		public void processHeader(final String name, final String value)
			{
			// Try to reduce the code path for no data.
			if (InterHelpBase.length(name) == 0) return;
			// Empty names and values are dropped before any matching, so a header sent as "" never
			// reaches a setter.
			if (InterHelpBase.length(value) == 0) return;
			if (InterHelpBase.kInteractionName.equals(name))
				{
				itsServerInteraction.setUpstreamInteractionID(value);
				itHasInteractionID = true;
				}
			else if (InterHelpBase.kLocusName.equals(name))
				{
				itsServerInteraction.setParentID(value);
				itHasLocus = true;
				}
			else if (InterHelpBase.kFlowName.equals(name))
				{
				itsServerInteraction.setFlowID(value);
				itHasFlowID = true;
				}
			else if (InterHelpBase.kChainName.equals(name))
				{
				itsServerInteraction.setChainID(value);
				}
			else if (InterHelpBase.kPathName.equals(name))
				{
				itsServerInteraction.setPathID(value);
				}
			else if (InterHelpBase.kUpstreamOpID.equals(name))
				{
				itsServerInteraction.setUpstreamOpID(value);
				}
			else if (InterHelpBase.kFlowFields.equals(name))
				{
				// Decode FlowFields header
				Map incomingFields = InterHelpBase.readMultiValHeader(value);
				Map existingProps = itsServerInteraction.getFlowFieldsToPropagate();
				if (existingProps == null)
					{
					itsServerInteraction.setFlowFieldsToPropagate(incomingFields);
					}
				else
					{
					// Incoming fields overwrite existing entries with the same key.
					existingProps.putAll(incomingFields);
					}
				}
			else if (InterHelpBase.kCallerAddressName.equals(name))
				{
				itsServerInteraction.setCallerAddress(value);
				}
			else if (kCalleeAddressName.equals(name))
				{
				itsServerInteraction.setCalleeAddress(value);
				}
			else if (kTrustTimestampName.equals(name))
				{
				// A non-numeric timestamp throws NumberFormatException out of this method.
				// readHeader catches it, readHeadersFromMap does not.
				final long timestamp = Long.parseLong(value);
				itsServerInteraction.setTrustTimestamp(timestamp);
				}
			else if (kTrustSignatureName.equals(name))
				{
				itsServerInteraction.setTrustSignature(value);
				}
			else if (kSecurityIDName.equals(name))				
				{
				itsServerInteraction.setSecurityID(value);				
				}
			else if (kHashAlgorithmHint.equals(name))				
				{
				// We only have one version so if it's true we have SHA1.
				if ("1".equals(value))
					{
					itsServerInteraction.setUsesSHA1(true);
					if (Settings.isDebugOn())
						itsServerInteraction.addDebugInfo("Upstream interceptor used SHA1 for trust assertion");
					}
				}
			else
				{
				if (Settings.isDebugOn())
					itsServerInteraction.addDebugInfo("INFO: unknown correlation header: " + name);
				// Unknown names return here, so they do not count as a header.
				return;				
				}

			// Note that a header was found.
			itHasAtLeastOneHeader = true;
			}
	
		// Method to process the checkpoints from kvs tree
		public void processCheckpoint(final String checkpoint, final String val)
			{
			// Callback interactions skip checkpoints before the value is parsed, so a malformed
			// CPTime only fails on non-callback interactions.
			if (!itsServerInteraction.getIsCallback())
				processCheckpoint(checkpoint, Long.valueOf(val));
			}
		
		public void processCheckpoint(final String checkpoint, final Long val)
			{
			if (!itsServerInteraction.getIsCallback())
				processCheckpoint(checkpoint, val.longValue());
			}
		
		private void processCheckpoint(final String checkpoint, final long val)
			{
			// A zero elapsed time is never recorded as a checkpoint.
			if (val == 0)
				{				
				String msg = "The checkpoint " + checkpoint + " received a zero elapsed time.";
				
				// Note: this is only logged when debug is on.
				itsServerInteraction.addDebugInfo(msg, Settings.isDebugOn(), true);
				return;
				}

			itsServerInteraction.getCheckpoints(true).addIncomingCheckpoint(checkpoint, val);

			// Note that is was an checkpoint
			itHasAtLeastOneHeader = true;
			}


		/** Returns true if an interaction ID was found; marks the server interaction as having headers. */
		public boolean complete()
			{
			// Working on the basis that if there is no interactionID then
			// no interaction information was passed (so discard).
			final boolean result = itHasInteractionID; 
			// Checkpoints and other headers alone give false. Only an Interaction header marks the
			// interaction as having headers.
			if (result)
				{
				itsServerInteraction.setHasHeaders(true);
				}
			return result;
			}		
		}
	}
