package com.ixderio.lg.interceptor.sdk.helpers;

import com.ixderio.lg.interceptor.sdk.ClientInteraction;
import com.ixderio.lg.interceptor.sdk.IXmlInfoSet;
import com.ixderio.lg.interceptor.sdk.IXmlInfoSetVisitor;
import com.ixderio.lg.interceptor.sdk.ServerInteraction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.Name;
import javax.xml.soap.Node;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

/**
 * <P>
 * This class contains most of the methods needed for a JAX-RPC 1.1 Handler that
 * performs interception. The following is an example method for extracting
 * interception (global transaction + upstream location + forwardable fields)
 * from a SOAP message: <PRE> public boolean handleRequest(MessageContext arg0)
 * { SOAPMessageContext smc = (SOAPMessageContext) arg0; SOAPMessage msg =
 * smc.getMessage(); SOAPPart sp = msg.getSOAPPart(); SOAPEnvelope se =
 * sp.getEnvelope(); SOAPHeader head = se.getHeader(); ArrayList array = new
 * ArrayList(); ArrayList upStreamArray = new ArrayList(); ServerInteraction si =
 * _serverPublisher.createServerInteraction(); InterHelpJax.extractHeaders(smc,
 * si); si.assumeServerIdentity(GetMsgInfo(smc)); Object servletOb =
 * smc.get(SOAPMessageContext.SERVLET_CONTEXT); smc.remove(CALL_INFO_KEY);
 * smc.setProperty(CALL_INFO_KEY, si); return true; }
 * </PRE>
 * </P><P>
 * The following is an example method for adding interception (global
 * transaction + upstream location + forwardable fields) to a SOAP message:
 * <PRE>
 * public boolean handleRequest(MessageContext arg0) throws JAXRPCException {
 * Object o = arg0.getProperty(CALL_INFO_KEY); if( !(o instanceof
 * ClientInteraction) ) { Utils.handleErrorStream("Client Sequence Handler\n" +
 * "Cannot Pass Forward World-Wide Transaction Info As SOAP Headers", new
 * Throwable("Call Info Has Been Damaged"), true); return true; }
 * ClientInteraction ci = (ClientInteraction) o; SOAPMessageContext smc =
 * (SOAPMessageContext) arg0; SOAPMessage msg = smc.getMessage(); SOAPPart sp =
 * msg.getSOAPPart(); SOAPEnvelope se = sp.getEnvelope(); try {
 * InterHelpBase.InitSoapConnection(se.createName(""),
 * "http://service_url/Receiver.servlet"); SOAPHeader head = se.getHeader(); if
 * (head == null) { head = se.addHeader(); } InterHelpJax.writeHeaders(smc, ci);
 * smc.put(CALL_INFO_KEY, ci); } catch( Throwable t ) {
 * Libio.StreamMessage(new UString( "Warning World-Wide Interception Failed To
 * Provision Header:" + InterHelpJax.LINE_BREAK + t.getMessage()), "",
 * StatusCodes.STATUS_WARNING); LogRpcUtils.Report(ci, "", t, true); } return
 * true; } </PRE>
 * </P>
 */
public class InterHelpJax extends InterHelpBase {
	/**
	 * <p>
	 * Inspect the inbound SOAP message to extract header fields related to
	 * business transaction identification, and checkpointing. If any are found
	 * they will be used to initialize the specified interaction.
	 * </p>
	 * <p>
	 * The header expected is of the form
	 * </p>
	 * 
	 * <pre>
	 *           &lt;act:Manifest xmlns:act=&quot;http://lg.ixderio.com/2003&quot;&gt;
	 *                   &lt;act:LG_Header&gt; ... &lt;/act:LG_Header&gt;
	 *                   ...
	 *           &lt;/act:Manifest&gt;
	 * </pre>
	 * 
	 * @param interaction
	 *            container for transaction fields
	 * @param header
	 *            SOAP header to inspect
	 * @param detach true iff the header is to be detached after processing
	 *            finished
	 */
	public static void readHeaders( ServerInteraction interaction,
			SOAPHeader header, boolean detach ) {
		readHeaders( interaction, header, detach, false );
	}

	/**
	 * <p>
	 * Inspect the inbound SOAP message to extract header fields related to
	 * business transaction identification, and checkpointing. If any are found
	 * they will be used to initialize the specified interaction. If the includeForeign
	 * parameter is true, then any header fields with SOAP namespaces not
	 * equal to &quot;http://lg.ixderio.com/2003&quot; will also be included in the
	 * message fields
	 * </p>
	 * <p>
	 * The header expected is of the form
	 * </p>
	 * 
	 * <pre>
	 *           &lt;act:Manifest xmlns:act=&quot;http://lg.ixderio.com/2003&quot;&gt;
	 *                   &lt;act:LG_Header&gt; ... &lt;/act:LG_Header&gt;
	 *                   ...
	 *           &lt;/act:Manifest&gt;
	 * </pre>
	 * 
	 * @param interaction
	 *            container for transaction fields
	 * @param header
	 *            SOAP header to inspect
	 * @param detach true iff the header is to be detached after processing
	 *            finished
	 * @param includeForeign true iff the method is to include fields with non-Ixderio
	 *  namespaces.
	 */
	public static void readHeaders( ServerInteraction interaction,
			SOAPHeader header, boolean detach, boolean includeForeign ) {
		// A null header means nothing is read and nothing is detached.
		if( header == null )
			return;
		java.util.Iterator iter = header.getChildElements();
		if( iter == null )
			return;
		// Can't get elements directly, we have to search all the children.
		SOAPHeaderElement manifestElement = null;
		SOAPHeaderElement she;
		Object ob;
		// Only the first Manifest in the Ixderio namespace is used; any later Manifest elements
		// stay in the header untouched, even when detach is true.
		for( ; iter.hasNext(); ) {
			ob = iter.next();
			if( !(ob instanceof SOAPHeaderElement) )
				continue;
			she = (SOAPHeaderElement) ob;
			Name name = she.getElementName();
			if( name == null )
				continue;
			String localName = name.getLocalName();
			String uri = name.getURI();
			if( "Manifest".equals( localName ) && "http://lg.ixderio.com/2003".equals( uri ) ) {
				manifestElement = she;
				break;
			}
		}

		// Without a Manifest the reader is never created, so the interaction gets neither fields
		// nor a complete() call.
		if( manifestElement == null )
			return;
		iter = manifestElement.getChildElements();
		if( iter == null )
			return;

		// collect data for interaction

		try {
			HeaderReader reader = new HeaderReader( interaction );
			for( ; iter.hasNext(); ) {
				ob = iter.next();
				// Children that are not elements, such as whitespace text, are skipped.
				if( !(ob instanceof SOAPElement) )
					continue;
				SOAPElement element = (SOAPElement) ob;

				Name name = element.getElementName();
				String uri = name.getURI();
				String localName = name.getLocalName();

				// With includeForeign false, children outside the Ixderio namespace are skipped.
				// With it true, they are read by local name only, so a foreign field can share a
				// name with an Ixderio one.
				if( ! includeForeign && !"http://lg.ixderio.com/2003".equals( uri ) )
					continue;

				// extract
				if( "Checkpoint".equals( localName ) ) {
					String value = element.getValue();
					Iterator attrIter = element.getAllAttributes();
					if( attrIter != null ) {
						Name attrName;
						while( attrIter.hasNext() ) {
							attrName = (Name) attrIter.next();
							if( attrName == null )
								continue;
							String attrLocalName = attrName.getLocalName();
							String attrUri = attrName.getURI();
							// Only an unqualified "name" attribute counts, which matches what
							// writeCheckpoint writes. The first match wins. A Checkpoint with no
							// such attribute is dropped, not passed on as a plain field.
							if( "name".equals( attrLocalName ) && "".equals( attrUri ) ) {
								reader.processCheckpoint(
										element.getAttributeValue( attrName ),
										value );
								break;
							}
						}
					}
					// This keeps a Checkpoint from also reaching processHeader as an ordinary
					// field.
					continue;
				}
				// The namespace is dropped here; the reader sees only the local name and the
				// element text.
				reader.processHeader( localName, element.getValue() );
			}
			// complete() runs only when every child was read without an exception.
			reader.complete();
		} finally {
			// Make sure the header doesn't get passed on
			if( detach && manifestElement != null ) {
				manifestElement.detachNode();
				manifestElement.recycleNode();
			}
		}
	}

	/**
	 * <P>
	 * Inject business transaction fields (transaction id, location, time etc.)
	 * into the SOAP header. The transaction is obtained from the context.
	 * </P><P>
	 * The header generated has the form:
	 * </P>
	 * 
	 * <PRE>
	 *  &lt;SOAP-ENV:Header&gt;
	 *       &lt;act:Manifest xmlns:act=&quot;http://lg.ixderio.com/2003&quot;&gt;
	 *           &lt;act:LG_Header&gt; ... &lt;/act:LG_Header&gt;
	 *           ...
	 *       &lt;/act:Manifest&gt;
	 * </PRE>
	 * 
	 * @param context
	 *            your JAX-RPC MessageContext
	 * @param interaction
	 *            transaction info produced by the ClientPublisher
	 * @return the SOAP header created
	 * @throws Exception
	 */
	public static SOAPHeader writeHeaders( SOAPMessageContext context,
			ClientInteraction interaction ) throws Exception {
		return writeHeaders( context, interaction, true );
	}

	/**
	 * <P>
	 * Inject business transaction fields (transaction id, location, time etc.)
	 * into the SOAP header. The transaction is obtained from the context.
	 * </P><P>
	 * with the field prefixes perhaps null.
	 * </P><P>
	 * If we set prefixes:
	 * </P>
	 * 
	 * <PRE>
	 *  &lt;SOAP-ENV:Header&gt;
	 *       &lt;act:Manifest xmlns:act=&quot;http://lg.ixderio.com/2003&quot;&gt;
	 *           &lt;act:LG_Header&gt; ... &lt;/act:LG_Header&gt;
	 *           ...
	 *       &lt;/act:Manifest&gt;
	 * </PRE>
	 * 
	 * Otherwise the header generated has the form:
	 * 
	 * <PRE>
	 *  &lt;SOAP-ENV:Header&gt;
	 *       &lt;Manifest xmlns=&quot;http://lg.ixderio.com/2003&quot;&gt;
	 *           &lt;LG_Header&gt; ... &lt;/LG_Header&gt;
	 *           ...
	 *       &lt;/Manifest&gt;
	 * </PRE>
	 * 
	 * @param context
	 *            your JAX-RPC MessageContext
	 * @param interaction
	 *            transaction info produced by the ClientPublisher
	 * @param setDfltPrefix
	 *            to produce a header with the fields subheader given NL node.
	 * @return the SOAP header created
	 * @throws Exception
	 */
	public static SOAPHeader writeHeaders( SOAPMessageContext context,
			ClientInteraction interaction, boolean setDfltPrefix )
			throws Exception {
		return writeHeaders(context.getMessage(), interaction, setDfltPrefix);
	}

	/**
	 * <P>
	 * Inject business transaction fields (transaction id, location, time etc.)
	 * into the SOAP header. The transaction is obtained from the context.
	 * </P><P>
	 * with the field prefixes perhaps null.
	 * </P><P>
	 * If we set prefixes:
	 * </P>
	 * 
	 * <PRE>
	 *  &lt;SOAP-ENV:Header&gt;
	 *       &lt;act:Manifest xmlns:act=&quot;http://lg.ixderio.com/2003&quot;&gt;
	 *           &lt;act:LG_Header&gt; ... &lt;/act:LG_Header&gt;
	 *           &lt;act:x&gt; ... &lt;/act:x&gt;
	 *           ...
	 *       &lt;/act:Manifest&gt;
	 * </PRE>
	 * 
	 * Otherwise the header generated has the form:
	 * 
	 * <PRE>
	 *  &lt;SOAP-ENV:Header&gt;
	 *       &lt;Manifest xmlns=&quot;http://lg.ixderio.com/2003&quot;&gt;
	 *           &lt;LG_Header&gt; ... &lt;/LG_Header&gt;
	 *           &lt;x&gt; ... &lt;/x&gt;
	 *           ...
	 *       &lt;/Manifest&gt;
	 * </PRE>
	 * 
	 * @param context
	 *            your JAX-RPC MessageContext
	 * @param interaction
	 *            transaction info produced by the ClientPublisher
	 * @param setDfltPrefix
	 *            to produce a header with the fields subheader given NL node.
	 * @param includeForwardableFields
	 *            to produce forwardable field nodes
	 * @return the SOAP header created
	 * @throws Exception on failure
	 */
	public static SOAPHeader writeHeaders(SOAPMessageContext context,
			ClientInteraction interaction, boolean setDfltPrefix,
			boolean includeForwardableFields ) throws Exception {
		return writeHeaders(context.getMessage(), interaction, setDfltPrefix, includeForwardableFields );
	}

	/**
	 * <P>
	 * Inject business transaction fields (transaction id, location, time etc.)
	 * into the SOAP header. The transaction is obtained from the context.
	 * </P><P>
	 * The header generated has the form:
	 * </P>
	 * 
	 * <PRE>
	 *  &lt;SOAP-ENV:Header&gt;
	 *       &lt;act:Manifest xmlns:act=&quot;http://lg.ixderio.com/2003&quot;&gt;
	 *           &lt;act:LG_Header&gt; ... &lt;/act:LG_Header&gt;
	 *           ...
	 *       &lt;/act:Manifest&gt;
	 * </PRE>
	 * @param message
	 *            your JAX-RPC SOAPMessage
	 * @param interaction
	 *            transaction info produced by the ClientPublisher
	 * @return the SOAP header created
	 * @throws Exception on failure
	 */
	public static SOAPHeader writeHeaders( SOAPMessage message, ClientInteraction interaction)
		throws Exception {
		return writeHeaders( message, interaction, true );
	}

	/**
	 * <P>
	 * Inject business transaction fields (transaction id, location, time etc.)
	 * into the SOAP header with the field prefixes perhaps null. The transaction is obtained from the context.
	 * </P><P>
	 * If we set prefixes:
	 * </P>
	 * 
	 * <PRE>
	 *  &lt;SOAP-ENV:Header&gt;
	 *       &lt;act:Manifest xmlns:act=&quot;http://lg.ixderio.com/2003&quot;&gt;
	 *           &lt;act:LG_Header&gt; ... &lt;/act:LG_Header&gt;
	 *           ...
	 *       &lt;/act:Manifest&gt;
	 * </PRE>
	 * 
	 * Otherwise the header generated has the form:
	 * 
	 * <PRE>
	 *  &lt;SOAP-ENV:Header&gt;
	 *       &lt;Manifest xmlns=&quot;http://lg.ixderio.com/2003&quot;&gt;
	 *           &lt;LG_Header&gt; ... &lt;/LG_Header&gt;
	 *           ...
	 *       &lt;/Manifest&gt;
	 * </PRE>
	 * 
	 * @param message
	 *            your JAX-RPC SOAPMessage
	 * @param interaction
	 *            transaction info produced by the ClientPublisher
	 * @param setDfltPrefix
	 *            to produce a header with the fields subheader given NL node.
	 * @return the SOAP header created
	 * @throws Exception on failure
	 */
	public static SOAPHeader writeHeaders(SOAPMessage message, ClientInteraction interaction, boolean setDfltPrefix)
		throws Exception {
		return writeHeaders(message, interaction, setDfltPrefix, true);
	}

	/**
	 * <P>
	 * Inject business transaction fields (transaction id, location, time etc.)
	 * into the SOAP header with the field prefixes perhaps null. The transaction is obtained from the context.
	 * </P><P>
	 * If we set prefixes:
	 * </P>
	 * 
	 * <PRE>
	 *  &lt;SOAP-ENV:Header&gt;
	 *       &lt;act:Manifest xmlns:act=&quot;http://lg.ixderio.com/2003&quot;&gt;
	 *           &lt;act:LG_Header&gt; ... &lt;/act:LG_Header&gt;
	 *           ...
	 *       &lt;/act:Manifest&gt;
	 * </PRE>
	 *
	 * Otherwise the header generated has the form:
	 *
	 * <PRE>
	 *  &lt;SOAP-ENV:Header&gt;
	 *       &lt;Manifest xmlns=&quot;http://lg.ixderio.com/2003&quot;&gt;
	 *           &lt;LG_Header&gt; ... &lt;/LG_Header&gt;
	 *           ...
	 *       &lt;/Manifest&gt;
	 * </PRE>
	 *
	 * @param message
	 *            your JAX-RPC SOAPMessage
	 * @param interaction
	 *            transaction info produced by the ClientPublisher
	 * @param setDfltPrefix
	 *            to produce a header with the fields subheader given NL node.
	 * @param useForwardableFields
     * 			true iff forwardable fields are to be included in the header
	 * @return the SOAP header created
	 * @throws Exception on failure
	 */
	public static SOAPHeader writeHeaders(SOAPMessage message, ClientInteraction interaction, boolean setDfltPrefix, boolean useForwardableFields )
		throws Exception {

		// Each call appends a new Manifest and never removes an existing one, so writing twice to
		// one message gives two Manifests. readHeaders would then use only the first.
		String prefix;

		// get the envelope
		SOAPPart soapPart = message.getSOAPPart();
		final SOAPEnvelope soapenvelope = soapPart.getEnvelope();

		// get or create the header
		SOAPHeader soapheader = soapenvelope.getHeader();
		if( soapheader == null ) {
			soapheader = soapenvelope.addHeader();
		}
		// If the envelope cannot supply or create a header, nothing is written and null is
		// returned.
		if( soapheader == null)
			return null;

		// build the flow header information

		prefix = setDfltPrefix ? "" : "act";
		Name theManifestName = soapenvelope.createName( "Manifest", prefix, "http://lg.ixderio.com/2003" );

		// Create the manifest header element

		final SOAPElement header = soapheader.addHeaderElement(theManifestName);
		// This final copy lets the anonymous writer below reach the prefix.
		final String namespacePrefix = prefix;
		// With the empty prefix this declares the default namespace, which the unprefixed
		// children then take.
		header.addNamespaceDeclaration(prefix, "http://lg.ixderio.com/2003" );

		// add the fields
		
		writeHeaders( interaction, new IHeaderWriter() {
			// The Manifest element already exists before the writer runs, so begin and end have
			// nothing to do.
			public void begin() throws Exception {}

			public void writeHeader( String name,
									 String value) throws Exception {
				addChildElement( header, name, namespacePrefix )
					.addTextNode( value );
			}

			public void writeCheckpoint( String name,
										 long value) throws Exception {
				SOAPElement element;
				element = addChildElement( header, "Checkpoint", namespacePrefix );
				// The checkpoint value is written as decimal text; for example 1500 becomes
				// "1500".
				element.addTextNode(Long.toString(value));

				// The attribute has no namespace and no prefix, so readHeaders finds it as "name"
				// with an empty URI.
				Name attributeName = soapenvelope.createName("name", "", "");
				element.addAttribute(attributeName, name);
			}

			public void end() throws Exception {
			}
		}, useForwardableFields );
		
		return soapheader;
	}


	/**
	 * Write a LG_Header MIME header
	 *
	 * @param context	the message context with the outgoing message
	 * @param interaction	contains the interception context
	 * @param setDefaultPrefx passed on when encoding the header value
	 * @throws Exception
	 */
	public static void writeMimeHeaders( SOAPMessageContext context, ClientInteraction interaction, boolean setDefaultPrefx )
	throws Exception {
		if( context == null )
			return;

		SOAPMessage message = context.getMessage();
		writeMimeHeaders( message, interaction, setDefaultPrefx );
	}

	/**
	 * Write a LG_Header MIME header
	 *
	 * @param message the SOAP message
	 * @param interaction	contains the interception context
	 * @param setDefaultPrefx passed on when encoding the header value
	 * @throws Exception
	 */
	public static void writeMimeHeaders( SOAPMessage message, ClientInteraction interaction, boolean setDefaultPrefx )
	throws Exception {
		if( message == null )
			return;

		MimeHeaders headers = message.getMimeHeaders();
		writeMimeHeaders( headers, interaction, setDefaultPrefx );
	}

	/**
	 * Write a LG_Header MIME header
	 *
	 * @param headers MIME headers of the outgoing message
	 * @param interaction	contains the interception context
	 * @param setDefaultPrefx passed on when encoding the header value
	 * @throws Exception
	 */
	public static void writeMimeHeaders( MimeHeaders headers, ClientInteraction interaction, boolean setDefaultPrefx )
	throws Exception {
		// A null header set writes nothing. Otherwise an "LG_Header" MIME header is added, not
		// replaced, so repeated calls add more than one value.
		if( headers == null )
			return;
		String headerValue = writeHeader( interaction, setDefaultPrefx );
		headers.addHeader( "LG_Header", headerValue );
	}

	/**
	 * Extract interception context from a message context. Only fields in the
	 * Ixderio namespace are read.
	 * @param context the jaxrpc message context
	 * @param interaction the interaction object to fill in
	 * @throws Exception on failure.
	 */

	public static void extractHeaders( SOAPMessageContext context, ServerInteraction interaction )
	throws Exception {
		extractHeaders(context, interaction, false);
	}


	/**
	 * Extract interception context from a message context.
	 * @param context the jaxrpc message context
	 * @param interaction the interaction object to fill in
	 * @param reextractForwardableFields true iff fields with non-Ixderio namespaces are also read
	 * @throws Exception on failure.

	 */

	public static void extractHeaders( SOAPMessageContext context, ServerInteraction interaction, boolean reextractForwardableFields )
		throws Exception {
		extractHeaders(context.getMessage(), interaction, reextractForwardableFields );
	}


	/**
	 * Extract interception context from a SOAPMessage. Only fields in the
	 * Ixderio namespace are read.
	 * @param message the jaxrpc SOAPMEssage to extract from
	 * @param interaction the interaction object to fill in
	 * @throws Exception on failure
	 */

	public static void extractHeaders( SOAPMessage message, ServerInteraction interaction)
		throws Exception {
				extractHeaders(message, interaction, false);
	}


	/**
	 * Extract interception context from a SOAPMessage.
	 * @param message the jaxrpc SOAPMEssage to extract from
	 * @param interaction the interaction object to fill in
	 * @param includeForeign true iff fields with non-Ixderio namespaces are also read
	 * @throws Exception on failure
	 */

	public static void extractHeaders( SOAPMessage message, ServerInteraction interaction, boolean includeForeign )
		throws Exception {

		// A null message, SOAP part or envelope reads nothing. A missing header is passed on and
		// handled by readHeaders.
		if( message == null )
			return;
		SOAPPart soapPart = message.getSOAPPart();
		if( soapPart == null )
			return;

		//get the envelope
		SOAPEnvelope envelope = soapPart.getEnvelope();
		if( envelope == null )
			return;

		SOAPHeader header = envelope.getHeader();

		// do the work
		readHeaders( interaction, header, true, includeForeign );
		return;
	}



	/**
	 * Extract interception context from a SOAPHeader. Only fields in the
	 * Ixderio namespace are read.
	 * @param header sop header to read from
	 * @param interaction interaction object to fill in
	 * @throws Exception on failure
	 */

	public static void extractHeaders( SOAPHeader header, ServerInteraction interaction )
	throws Exception {
		extractHeaders(header, interaction, false);
	}



	/**
	 * Extract interception context from a SOAPHeader.
	 * 
	 * @param includeForeign true iff fields with non-Ixderio namespaces are also read
	 */

	public static void extractHeaders( SOAPHeader header, ServerInteraction interaction, boolean includeForeign )
		throws Exception {

		// This also detaches the Manifest once it has been read.
		readHeaders( interaction, header, true, includeForeign );
		return;
	}


	/**
	 * add a new child element to a SOAP element
	 *
	 * @param parent		the parent elemnt for which a new child is to be created
	 * @param elementName	the name of the new child element
	 * @param prefix		the name space prefix for the child element
	 * @return the new child element
	 * @throws Exception
	 */
	public static SOAPElement addChildElement( SOAPElement parent, String elementName, String prefix )
	throws Exception {
		// A null or empty prefix gives an unprefixed child, which inherits the default namespace
		// declared on the Manifest.
		if( length(prefix) == 0 )
			return parent.addChildElement( elementName );
		else
			return parent.addChildElement( elementName, prefix );
	}

	/**
	 * Get the msg fields from the SOAP header and store them in the server interaction.
	 *
	 * @param base is the SOAP header or null
	 * @param interaction
	 */
	public static void readSoapHeadersMsgFields(SOAPHeader base,
												ServerInteraction interaction) {
		if( base == null )
			return;
		// The header is walked lazily through XmlInfoSet; nothing is detached here.
		interaction.setMsgFieldsFromSoapHeader( new XmlInfoSet(base) );
	}

	// implements a enumeration interface on the SOAP structure
	private static class XmlInfoSet implements IXmlInfoSet {
		/**
		 * The stack holds one child iterator per open element. It starts with the header's
		 * children, so the header itself is never reported as an element.
		 */
		ArrayList itsStack = new ArrayList();
		SOAPElement itsLastElement;
		java.util.Iterator itsAttributes;
		
		XmlInfoSet( SOAPHeader base) {
			Iterator iter = base.getChildElements();
			itsStack.add( iter );
		}

		/**
		 * Each call emits at most one visitor event. It returns false only once the stack is
		 * empty, so callers loop until then.
		 */
		public boolean process(IXmlInfoSetVisitor visitor)
		throws Exception {
			int depth = itsStack.size();
			if( depth == 0)
				return false;
			
			// process attribs
			if( itsAttributes != null && itsAttributes.hasNext()) {
				Name name = (Name) itsAttributes.next();
				if( ! visitor.attribute( name.getLocalName(), name.getURI(),
						itsLastElement.getAttributeValue(name)) ) {
					itsAttributes = null;
					itsLastElement = null;
				}
				return true;
			}

			Iterator iter = (Iterator) itsStack.get( depth - 1 );
			// An exhausted level is popped. endElement is sent for every level except the
			// outermost, because the header was never started.
			if( ! iter.hasNext() ) {
				itsStack.remove( depth - 1 );
				if( itsStack.size() > 0)
					visitor.endElement();
				return true;
			}

			Object obj = iter.next();
			if( obj instanceof SOAPElement) {
				SOAPElement element = (SOAPElement) obj;
				Name name = element.getElementName();
				// When startElement returns false, nothing is pushed for that element. Its
				// children and attributes are skipped, and no endElement follows.
				if( visitor.startElement( name.getLocalName(), name.getURI())) {
					Iterator children = element.getChildElements();
					if( children.hasNext()) {
						itsStack.add( children );
					} else {
						// An element with no child elements gets a single Text entry. Its value
						// then reaches the visitor as cdata through the toString branch below.
						itsStack.add( Collections.singleton(new Text(element)).iterator());
					}
					itsAttributes = element.getAllAttributes();
					itsLastElement = element;
				}
				return true;
			} else if( obj instanceof Node ) {
				visitor.cdata( ((Node) obj).getValue() );
				return true;
			}

			// treat everything else as cdata
			String data = obj.toString();
			if( data !=null ) {
				visitor.cdata(data);
			}
			return true;
		}
	}

	/**
	 * This wraps an element so that toString yields its text content. The value is read when the
	 * visitor reaches it, not when the wrapper is made.
	 */
	private static class Text {
		private SOAPElement itsElement;

		Text( SOAPElement element) {
			itsElement = element;
		}

		public String toString() {
			return itsElement.getValue();
		}
	}
}
