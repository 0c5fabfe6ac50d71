package com.ixderio.lg.interceptor.internal.config;

import com.ixderio.lg.interceptor.sdk.IXPathCompiler;
import com.ixderio.lg.interceptor.sdk.IXPathEngine;
import com.ixderio.lg.interceptor.sdk.Interaction;
import com.ixderio.lg.interceptor.sdk.ServerInteraction;
import com.ixderio.lg.interceptor.sdk.XPathCompilerFactory;
import com.ixderio.sdk.Log;
import com.ixderio.util.HashKey2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * An entry of an Operation Registry.
 */
public class Entry {

    /**
     * @return an assigned group ID, if any. null otherwise.
     */
    public String getGroupID() {
        return itsGroupID;
    }

    /**
     * @return an assigned service ID, if any. null otherwise.
     */
    public String getServiceID() {
        return itsServiceID;
    }

    /**
     * @return an assigned operation ID, if any. null otherwise.
     */
    public String getOpID() {
        return itsOpID;
    }

    /**
     * @return the checkpoints to be fired for this operation.
     */
    public String[] getCheckpointNames() {
        return itsCheckpointNames;
    }

    /**
     * @return true if XML message processing is needed.
     */
    public boolean getNeedsMsg() {
        return itNeedsMsg;
    }

    /**
     * @return true if a log event is needed for this operation. 
     */
    public boolean getNeedsLogMsgs() {
        return itNeedsLogMsgs;
    }

    /**
     * @return true if this operation must start a Path.
     */
    public boolean getStartsPath() {
        return itStartsPath;
    }

    /**
     * Returns the mappings of message fields to transport headers
     * for the interaction's type (request, reply or fault).
     * @return an array of {message field name, transport header name} pairs, or null.
     */
    public String[][] getTransportMappings(Interaction interaction) {
        // Determine what mapping to return
        if (interaction.getIsReply()) {
            // It's a reply or fault
            if (interaction.getFailure() == null) {
                // A reply with no failure is a normal reply; any failure selects the fault
                // mappings.
                return itsReplyTransportMappings;
            }
            else {
                return itsFaultTransportMappings;
            }
        }
        else {
            // It's a request
            return itsRequestTransportMappings;
        }
    }

    /**
     * Set any SOAPHeader field asssignments considering this operation's configuration.
     * @param interaction the interaction to be configured.
     * @param soapHeaderXpathValues the values found in the SOAP header, keyed by XPath unique ID.
     */
    public void setRequestMsgFieldsFromSoapHeader (final ServerInteraction interaction,
            final Map soapHeaderXpathValues) {
        // Only request SOAP header assignments are kept, so replies and faults never set fields
        // here.
        if (itsRequestSoapHeaderXpathMsgFieldAssignments == null) return;
        // Apply values for message fields
        final int length = itsRequestSoapHeaderXpathMsgFieldAssignments.length;
        for (int i=0; i<length; i++) {
            final XpathMsgFieldAssignment xpathMsgFieldAssignment = itsRequestSoapHeaderXpathMsgFieldAssignments[i];
            /* check if XPath hit anything in SOAP header */
            String value = (String)soapHeaderXpathValues.get(xpathMsgFieldAssignment.getUniqueID());
            // Fields whose XPath matched nothing are left untouched rather than cleared.
            if (value != null) interaction.setMsgField(xpathMsgFieldAssignment.getMsgFieldName(), value, true);
        }
    }

    /**
     * Obtains the SOAPHeader XPath engine for the interaction's message type. 
     * @return the engine, or null when none exists for the interaction's message type.
     */
    public IXPathEngine getSoapHeaderXPathEngine(final ServerInteraction interaction) {
        // Obtain XPath engines for SOAP header (if any)
        if (interaction.getIsRequest()) return itsRequestSoapHeaderXPathEngine;
        // Any non-request with a failure gets the fault engine; each engine may be null if no
        // header XPath was configured.
        if (interaction.getFailure() == null) return itsReplySoapHeaderXPathEngine;
        return itsFaultSoapHeaderXPathEngine;
    }

    /**
     * Constructor.
     */
    Entry(final String groupID, final String serviceID, final String opID,
            final String checkpointNames[], final boolean needsMsg,
            final boolean needsLogMsgs, final boolean startsPath) {
        itsGroupID = groupID;
        itsServiceID = serviceID;
        itsOpID = opID;
        itsCheckpointNames = checkpointNames;
        itNeedsMsg = needsMsg;
        itNeedsLogMsgs = needsLogMsgs;
        itStartsPath = startsPath;
    }

    /**
     * @param msgFieldAssignments collection of MsgFieldAssignment
     */
    void scanMsgFieldAssignments(final Collection msgFieldAssignments) {
        // Null or empty input leaves every mapping, engine and assignment array null.
        if (msgFieldAssignments == null || msgFieldAssignments.isEmpty()) return;
        IXPathCompiler requestSoapHeaderXpathCompiler = null;
        IXPathCompiler replySoapHeaderXpathCompiler = null;
        IXPathCompiler faultSoapHeaderXpathCompiler = null;
        ArrayList requestTransportMappings = null, replyTransportMappings = null, faultTransportMappings = null;
        ArrayList requestSoapHeaderXpathMsgFieldAssignments = null;
        // Set to avoid collateral inclusions
        final Map msgFieldNames = new HashMap();
        Iterator it = msgFieldAssignments.iterator();
        while (it.hasNext()) {
            final MsgFieldAssignment msgFieldAssignment = (MsgFieldAssignment)it.next();
            final String msgFieldName = msgFieldAssignment.getMsgFieldName();
            final MsgType msgType = msgFieldAssignment.getMsgType();
            /* Check for already defined fields before proceeding */ {
                // Key is (message type, field name), so one field may be assigned once per message
                // type.
                HashKey2 msgFTypePair = new HashKey2(msgType, msgFieldName);
                // This prevents collateral inclusions (multi occurrences /w diff. conf.)
                if (msgFieldNames.get(msgFTypePair) != null) continue;
                msgFieldNames.put(msgFTypePair, msgFieldAssignment);
            }
            /* see if message field value is extracted from XML */
            if (msgFieldAssignment instanceof XpathMsgFieldAssignment) {
                // this msgFieldAssignment is an XPath assignment.
                itNeedsMsg = true;
                final XpathMsgFieldAssignment xpa = (XpathMsgFieldAssignment)msgFieldAssignment;
                if (xpa.isSoapHeaderXpath()) {
                    IXPathCompiler xpathCompiler = null;
                    // MsgType compares by index, so identity here matches equals for the three
                    // shared instances.
                    if (msgType == MsgType.REQUEST) {
                        if (requestSoapHeaderXpathCompiler == null)
                            requestSoapHeaderXpathCompiler = XPathCompilerFactory.create();
                        xpathCompiler = requestSoapHeaderXpathCompiler;
                        if (requestSoapHeaderXpathMsgFieldAssignments == null)
                            requestSoapHeaderXpathMsgFieldAssignments = new ArrayList();
                        // Only request assignments are remembered for applying header values;
                        // reply and fault ones only feed their compilers.
                        requestSoapHeaderXpathMsgFieldAssignments.add(msgFieldAssignment);
                    } else if (msgType == MsgType.REPLY) {
                        if (replySoapHeaderXpathCompiler == null)
                            replySoapHeaderXpathCompiler = XPathCompilerFactory.create();
                        xpathCompiler = replySoapHeaderXpathCompiler;
                    } else {
                        if (faultSoapHeaderXpathCompiler == null)
                            faultSoapHeaderXpathCompiler = XPathCompilerFactory.create();
                        xpathCompiler = faultSoapHeaderXpathCompiler;
                    }
                    // A bad XPath is logged and skipped so the remaining assignments still
                    // compile; the engine is still built from the others.
                    try {
                        // Add xpath to this XPath Compiler
                        xpathCompiler.compile(msgFieldName, xpa.getXpathExpr(), xpa.getXmlns());
                    } catch (Exception e) {
                        Log.WARNING.log(e);
                    }
                }
            } else if (msgFieldAssignment instanceof TransportMsgFieldAssignment) {
                // this msgFieldAssignment is a transport header assignment.
                final String transportHeaderName = ((TransportMsgFieldAssignment)msgFieldAssignment).getTransportHeaderName();
                // Pair order is {message field, transport header}, as getTransportMappings
                // documents.
                final String mapping[] = new String[] { msgFieldName, transportHeaderName };
                // Prepare arrays of msgFieldNames and corresponding transportHeaders
                if (msgType == MsgType.REQUEST) {
                    if (requestTransportMappings == null) requestTransportMappings = new ArrayList();
                    requestTransportMappings.add(mapping);
                } else if (msgType == MsgType.REPLY) {
                    if (replyTransportMappings == null) replyTransportMappings = new ArrayList();
                    replyTransportMappings.add(mapping);
                } else {
                    if (faultTransportMappings == null) faultTransportMappings = new ArrayList();
                    faultTransportMappings.add(mapping);
                }
            } else if (!itNeedsMsg) {
                /* Is there a fallback for message field capture? */
                itNeedsMsg = (msgFieldAssignment.getFallbackAction() == Fallback.CAPTURE_PAYLOAD);
            }
        }
        /* prepare transport mappings, if any */
        if (UplinkCfg.size(requestTransportMappings) > 0) {
            // Arrays are built only for non-empty lists, so getTransportMappings returns null
            // rather than an empty array.
            itsRequestTransportMappings = new String[requestTransportMappings.size()][];
            requestTransportMappings.toArray(itsRequestTransportMappings);
        }
        if (UplinkCfg.size(replyTransportMappings) > 0) {
            itsReplyTransportMappings = new String[replyTransportMappings.size()][];
            replyTransportMappings.toArray(itsReplyTransportMappings);
        }
        if (UplinkCfg.size(faultTransportMappings) > 0) {
            itsFaultTransportMappings = new String[faultTransportMappings.size()][];
            faultTransportMappings.toArray(itsFaultTransportMappings);
        }
        // build the XPath engines if compilers were created
        if (requestSoapHeaderXpathCompiler != null) {
            // Engines are created after all compiles, so each one covers every XPath added for its
            // message type.
            itsRequestSoapHeaderXPathEngine = requestSoapHeaderXpathCompiler.createEngine();
        }
        if (replySoapHeaderXpathCompiler != null) {
            itsReplySoapHeaderXPathEngine = replySoapHeaderXpathCompiler.createEngine();
        }
        if (faultSoapHeaderXpathCompiler != null) {
            itsFaultSoapHeaderXPathEngine = faultSoapHeaderXpathCompiler.createEngine();
        }
        if (requestSoapHeaderXpathMsgFieldAssignments != null) {
            // prepare SOAP header Xpath Msg Field Assignments, if any
            itsRequestSoapHeaderXpathMsgFieldAssignments
                        = new XpathMsgFieldAssignment[requestSoapHeaderXpathMsgFieldAssignments.size()];
            requestSoapHeaderXpathMsgFieldAssignments.toArray(itsRequestSoapHeaderXpathMsgFieldAssignments);
        }
    }

    /** Assigned group ID, or null. */
    private final String itsGroupID;

    /** Assigned service ID, or null. */
    private final String itsServiceID;

    /** Assigned operation ID, or null. */
    private final String itsOpID;

    /** Checkpoints to be fired for this operation. */
    final private String[] itsCheckpointNames;

    /** Flag set to <code>true</code> if message processing is needed for this entry. */
    private boolean itNeedsMsg;

    /** True if this entry enables Log interception. */
    final private boolean itNeedsLogMsgs;

    /** True if this operation must start a Path. */
    final private boolean itStartsPath;

    /**
     * Pairs of {msgFieldName, transport header name}, one array per message type
     * (request, reply, fault); null when there are none.
     */
    private String[][] itsRequestTransportMappings;
    private String[][] itsReplyTransportMappings;
    private String[][] itsFaultTransportMappings;

    /** XPath engines to evaluate upon the SOAP header, per message type, if any */
    private IXPathEngine itsRequestSoapHeaderXPathEngine;
    private IXPathEngine itsReplySoapHeaderXPathEngine;
    private IXPathEngine itsFaultSoapHeaderXPathEngine;

    // XPath MsgFieldAssignments to be evaluated upon the SOAP Header
    private XpathMsgFieldAssignment[] itsRequestSoapHeaderXpathMsgFieldAssignments;

}
