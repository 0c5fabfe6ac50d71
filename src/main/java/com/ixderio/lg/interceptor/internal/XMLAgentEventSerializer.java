/*
 * Turns agent interaction events and log events into small XML fragments built as text, one
 * fragment per serialize call. serialize picks a buffer size from the event kind, then dispatches
 * to the agent path (client or server, request and/or response) or the log path. Each path writes
 * an opening tag, its attributes, then its child elements and the closing tag into the instance's
 * current buffer. The nested Utils class holds the escape tables and the tag-building helpers. All
 * writing goes through the buffer field, which serialize replaces at the start of each call.
 */
package com.ixderio.lg.interceptor.internal;

import com.ixderio.GeneralUtil;
import com.ixderio.util.B64Code;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

class XMLAgentEventSerializer {
    /**
     * Starting capacity for agent events; the StringBuffer still grows past it when an event needs
     * more room.
     */
    private static final int AGENT_EVENT_SIZE = 2048;

    /**
     * Starting capacity for log events, which carry fewer attributes than agent events.
     */
    private static final int LOG_EVENT_SIZE = 512;

    /**
     * Buffer for the event being written; every private helper appends to it, so it only holds
     * valid content during a serialize call.
     */
    private StringBuffer itsBuffer;

    /**
     * When true, getIncludeMsg drops payloads unless IAgentEventConstants.ALWAYS_SEND_PAYLOAD is
     * set.
     */
    private final boolean itIgnoresMsg;

    protected XMLAgentEventSerializer(boolean ignoresMsg) {
        itIgnoresMsg = ignoresMsg;
    }

    /**
     * Returns the complete XML text for one event. An agent source is written through
     * addAgentEvent and a log source through addLogEvent. Any other source type throws a
     * RuntimeException after the buffer has been allocated. The uplink key is accepted but the
     * body never reads it.
     */
    protected synchronized String serialize(IBaseEventSource theEventSource, int theUplinkKey) {
        String theEvent;

        // Make sure that the event has been loaded. There are
        // cases where it has not.
        theEventSource.ensureLoaded();

        // Agent sources get the larger starting capacity. This test is repeated below because the
        // buffer must exist before any helper appends to it.
        if (theEventSource instanceof IAgentEventSource) {
            itsBuffer = new StringBuffer(AGENT_EVENT_SIZE);
        } else {
            itsBuffer = new StringBuffer(LOG_EVENT_SIZE);
        }

        // The method is synchronized, so no other call on this instance can replace itsBuffer while
        // this one runs.
        synchronized (itsBuffer) {

            // IAgentEventSource is checked first, so a source that implements both interfaces is
            // written as an agent event.
            if (theEventSource instanceof IAgentEventSource) {
                addAgentEvent((IAgentEventSource) theEventSource);
            } else if (theEventSource instanceof ILogEventSource) {
                addLogEvent((ILogEventSource) theEventSource);
            } else {
                throw new RuntimeException(
                        "Encountered unknown type of interaction while serializing" +
                        "event to send it to the agent: " + theEventSource.getClass().getName());
            }

            theEvent = itsBuffer.toString();
        }

        return theEvent;

    }

    /**
     * A client event gets cr/cp tags and a server event gets sr/sp tags. The boolean passed
     * further down selects which attributes and checkpoint forms are written.
     */
    private void addAgentEvent(IAgentEventSource theInteraction) {
        if (theInteraction.getIsClient()) {
            addClientEvent(theInteraction);
        } else {
            addServerEvent(theInteraction);
        }
    }

    /**
     * A combined interaction writes two sibling fragments, request first and then response.
     * Otherwise getIsRequest picks exactly one of them.
     */
    private void addClientEvent(IAgentEventSource theInteraction) {
        if (theInteraction.getIsCombined()) {
            addClientInteractionRequest(theInteraction);
            addClientInteractionResponse(theInteraction);
        } else if (theInteraction.getIsRequest()) {
            addClientInteractionRequest(theInteraction);
        } else {
            addClientInteractionResponse(theInteraction);
        }
    }

    /**
     * addRequestInteraction appends the attributes, the closing '>' of the opening tag and the
     * children, so only the tag name and end tag are written here.
     */
    private void addClientInteractionRequest(IAgentEventSource theInteraction) {
        itsBuffer.append("<cr");
        addRequestInteraction(theInteraction, false);
        itsBuffer.append("</cr>\n");
    }

    private void addClientInteractionResponse(IAgentEventSource theInteraction) {
        itsBuffer.append("<cp");
        addResponseInteraction(theInteraction, false);
        itsBuffer.append("</cp>\n");
    }

    /**
     * Same request/response split as the client case, but the server flag is passed down.
     */
    private void addServerEvent(IAgentEventSource theInteraction) {
        if (theInteraction.getIsCombined()) {
            addServerInteractionRequest(theInteraction);
            addServerInteractionResponse(theInteraction);
        } else if (theInteraction.getIsRequest()) {
            addServerInteractionRequest(theInteraction);
        } else {
            addServerInteractionResponse(theInteraction);
        }
    }

    private void addServerInteractionRequest(IAgentEventSource theInteraction) {
        itsBuffer.append("<sr");
        addRequestInteraction(theInteraction, true);
        itsBuffer.append("</sr>\n");
    }

    private void addServerInteractionResponse(IAgentEventSource theInteraction) {
        itsBuffer.append("<sp");
        addResponseInteraction(theInteraction, true);
        itsBuffer.append("</sp>\n");
    }

    /**
     * Attributes must come before elements, because addInteractionAttributes is what closes the
     * opening tag with '>'.
     */
    private void addRequestInteraction(IAgentEventSource theInteraction,
            boolean theAmServer) {
        addInteractionAttributes(theInteraction, theAmServer, true);
        addInteractionElements(theInteraction, theAmServer, true);
    }

    private void addResponseInteraction(IAgentEventSource theInteraction,
            boolean theAmServer) {
        addInteractionAttributes(theInteraction, theAmServer, false);
        addInteractionElements(theInteraction, theAmServer, false);
    }

    /**
     * Writes the attributes shared by every interaction, then those that differ between request
     * and response and between server and client. Required attributes are always written, and a
     * null value becomes an empty quoted string. Optional ones are left out when blank,
     * non-positive or false. For example, a sequence number of 0 produces no sn attribute at all.
     */
    private void addInteractionAttributes(IAgentEventSource theInteraction,
            boolean theAmServer, boolean isRequest) {
        addRequiredAttr("f", theInteraction.getFlowID());
        addRequiredAttr("i", theInteraction.getInteractionID());
        addRequiredAttr("ui", theInteraction.getUpstreamInteractionID());

        addRequiredAttr("t", Long.toString(theInteraction.getTime()));

        addOptionalAttr("s", theInteraction.getSize());
        addOptionalAttr("sn", theInteraction.getSeqNum());

        addOptionalAttr("rs", theInteraction.getReqSize());
        addOptionalAttr("ls", theInteraction.getLogicalSize());

        addOptionalAttr("lrs", theInteraction.getLogicalReqSize());
        addOptionalAttr("lp", theInteraction.getIsLowPriority());

        // Requests carry chain and identity attributes. Responses carry none of these.
        if (isRequest) {
            addOptionalAttr("ow", theInteraction.getIsOneWay());

            addRequiredAttr("c", theInteraction.getChainID());
            addOptionalAttr("n", theInteraction.getNativeID());
            addOptionalAttr("sc", theInteraction.getSecurityID());
            addOptionalAttr("scf", theInteraction.getFullSecurityID());

            // For a server request the peer address is required, so p="" appears even when it is
            // missing. It also adds upstream op and caller/callee addresses.
            if (theAmServer) {
                addRequiredAttr("p", theInteraction.getPeerAddr());
                addOptionalAttr("pt", theInteraction.getPeerType());
                addOptionalAttr("pi", theInteraction._getPathID());
                addOptionalAttr("l", theInteraction.getParentID());

                addOptionalAttr("o", theInteraction.getUpstreamOpID());
                addOptionalAttr("ua", theInteraction.getCallerAddress());
                addOptionalAttr("da", theInteraction.getCalleeAddress());
            } else {
                // For a client request the peer address is optional and it may add ppi.
                addOptionalAttr("p", theInteraction.getPeerAddr());
                addOptionalAttr("pt", theInteraction.getPeerType());
                addOptionalAttr("ppi", theInteraction.getPPathID());
                addOptionalAttr("pi", theInteraction._getPathID());
                addOptionalAttr("l", theInteraction.getParentID());
            }
        } else {
            // Only a client response gets the ct attribute. A server response adds nothing beyond
            // the shared attributes.
            if (!theAmServer) {
                addOptionalAttr("ct", theInteraction.getCoTime());
            }
        }
        itsBuffer.append(">\n");
    }

    /**
     * Writes the child elements in a fixed order: message fields, payload and details first. Then
     * a request gets the s element and checkpoints, while a response gets an optional failure
     * element.
     */
    private void addInteractionElements(IAgentEventSource theInteraction,
            boolean theAmServer, boolean isRequest) {
        addMessageFieldValues(theInteraction.getMsgFieldValues());
        addPayload(theInteraction);
        addOptionalElem("d", theInteraction.getDetails());

        if (isRequest) {
            itsBuffer.append("<s");
            addOptionalAttr("g", theInteraction.getGroupID());
            addOptionalAttr("gn", theInteraction.getGroupName());
            addOptionalAttr("gt", theInteraction.getGroupType());

            // When the interaction has no service ID, one is derived from its URL. If that is also
            // blank, the optional s attribute is simply omitted.
            String serviceID = theInteraction.getServiceID();
            if (GeneralUtil.isBlank(serviceID)) {
                serviceID = GeneralUtil.serviceID(theInteraction.getUrl());
            }
            addOptionalAttr("s", serviceID);
            addOptionalAttr("sn", theInteraction.getServiceName());
            addOptionalAttr("st", theInteraction.getServiceType());
            addRequiredAttr("o", theInteraction.getOpID());
            addOptionalAttr("on", theInteraction.getOpName());
            addOptionalAttr("ot", theInteraction.getOpType());

            itsBuffer.append(">\n");
            String theProvider = theInteraction.getProviderFilterID();
            // Only a null provider is skipped here. A non-null empty string still produces an
            // empty pf element, unlike the blank check used for optional elements.
            if (theProvider != null) {
                addRequiredElem("pf", theProvider);
            }

            addRequiredElem("u", theInteraction.getUrl());
            itsBuffer.append("</s>\n");
            // A server request writes incoming checkpoints as c elements with a time attribute. A
            // client request writes both incoming and new checkpoints as names only.
            if (theAmServer) {
                addCheckpointValues(theInteraction.getIncomingCheckpoints());
                addCheckpointNames(theInteraction.getNewCheckpoints());
            } else {
                addCheckpointNames(theInteraction.getIncomingCheckpoints());
                addCheckpointNames(theInteraction.getNewCheckpoints());
            }
        } else {
            String theFailure = theInteraction.getFailure();
            // A failure element is written only when the failure text is not blank. The text is
            // escaped as element content, so line breaks survive.
            if (!GeneralUtil.isBlank(theFailure)) {
                itsBuffer.append("<f");
                addOptionalAttr("s", theInteraction.getItHasSecurityFault());
                itsBuffer.append(">");
                itsBuffer.append(Utils.escape(theFailure, false)).append("</f>\n");
            }
        }
    }

    /**
     * Log events use the le tag and follow the same order: attributes, which close the opening
     * tag, then elements.
     */
    private void addLogEvent(ILogEventSource theLogEvent) {
        itsBuffer.append("<le");
        addLogEventAttributes(theLogEvent);
        addLogEventElements(theLogEvent);
        itsBuffer.append("</le>\n");
    }

    /**
     * Uses the same attribute names as a request interaction, but without ui, sizes or path
     * attributes. The peer address is always required.
     */
    private void addLogEventAttributes(ILogEventSource theLogEvent) {
        addRequiredAttr("f", theLogEvent.getFlowID());
        addRequiredAttr("i", theLogEvent.getInteractionID());
        addRequiredAttr("t", Long.toString(theLogEvent.getTime()));
        addRequiredAttr("c", theLogEvent.getChainID());
        addOptionalAttr("n", theLogEvent.getNativeID());
        addOptionalAttr("sc", theLogEvent.getSecurityID());
        addRequiredAttr("p", theLogEvent.getPeerAddr());
        addOptionalAttr("pt", theLogEvent.getPeerType());
        itsBuffer.append(">\n");
    }

    /**
     * The s element here is built the same way as for interaction requests, including the URL
     * fallback for a blank service ID.
     */
    private void addLogEventElements(ILogEventSource theLogEvent) {
        itsBuffer.append("<s");
        addOptionalAttr("g", theLogEvent.getGroupID());
        addOptionalAttr("gn", theLogEvent.getGroupName());
        addOptionalAttr("gt", theLogEvent.getGroupType());

        String theServiceID = theLogEvent.getServiceID();
        if (GeneralUtil.isBlank(theServiceID)) {
            theServiceID = GeneralUtil.serviceID(theLogEvent.getUrl());
        }

        addOptionalAttr("s", theServiceID);
        addOptionalAttr("sn", theLogEvent.getServiceName());
        addOptionalAttr("st", theLogEvent.getServiceType());
        addRequiredAttr("o", theLogEvent.getOpID());

        addOptionalAttr("on", theLogEvent.getOpName());
        addOptionalAttr("ot", theLogEvent.getOpType());

        itsBuffer.append(">\n");
        String theProvider = theLogEvent.getProviderFilterID();
        if (theProvider != null) {
            addRequiredElem("pf", theProvider);
        }

        addRequiredElem("u", theLogEvent.getUrl());
        itsBuffer.append("</s>\n");

        addOptionalElem("ln", theLogEvent.getLoggerName());
        addOptionalElem("lb", theLogEvent.getLogMessage());
        // The log level is written through the int overload of addRequiredElem, so it is never
        // escaped or skipped.
        addRequiredElem("lv", theLogEvent.getLogLevelSeverity());

        addOptionalElem("lm", theLogEvent.getLogMethodName());
        addOptionalElem("lc", theLogEvent.getLogClassName());
        addOptionalElem("li", theLogEvent.getLogThreadID());
        addOptionalElem("ld", theLogEvent.getLogThreadName());

        // The log time is turned into text first, so it passes through the blank check for strings
        // rather than the positive-only check used for numeric attributes.
        addOptionalElem("lt", Long.toString(theLogEvent.getLogTime()));

        // Each category becomes its own lg element, using its toString text. GeneralUtil.size
        // supplies the count used by the loop.
        List categories = theLogEvent.getLogCategories();
        int theNrCats = GeneralUtil.size(categories);
        for (int i = 0; i < theNrCats; i++) {
            addRequiredElem("lg", categories.get(i).toString());
        }
    }

    /**
     * Add a required attribute to the current tag, escaping the attribute value
     */
    private void addRequiredAttr(String theAttr, String theValue) {
        Utils.addRequiredAttr(itsBuffer, theAttr, theValue);
    }

    /**
     * Add a required numeric attribute to the current tag
     */
    private void addRequiredAttr(String theAttr, long theValue) {
        Utils.addRequiredAttr(itsBuffer, theAttr, theValue);
    }

    /**
     * Add an optional attribute to the current tag, escaping the attribute
     * value
     */
    private void addOptionalAttr(String theAttr, String theValue) {
        Utils.addOptionalAttr(itsBuffer, theAttr, theValue);
    }

    /**
     * Add an optional attribute to the current tag Note that values must not be
     * escaped.
     */
    private void addOptionalAttr(String theAttr, int theValue) {
        Utils.addOptionalAttr(itsBuffer, theAttr, theValue);
    }

    /**
     * Add an optional attribute to the current tag Note that values must not be
     * escaped.
     */
    private void addOptionalAttr(String theAttr, long theValue) {
        Utils.addOptionalAttr(itsBuffer, theAttr, theValue);
    }

    /**
     * Add an optional boolean attribute to the current tag
     */
    private void addOptionalAttr(String theAttr, boolean theValue) {
        Utils.addOptionalAttr(itsBuffer, theAttr, theValue);
    }

    /**
     * Add a required element, escaping the supplied value
     */
    private void addRequiredElem(String theElem, String theValue) {
        Utils.addRequiredElem(itsBuffer, theElem, theValue);
    }

    /**
     * Add a required element
     */
    private void addRequiredElem(String theElem, int theValue) {
        Utils.addRequiredElem(itsBuffer, theElem, theValue);
    }

    /**
     * Add an optional element, escaping the supplied value
     */
    private void addOptionalElem(String theElem, String theValue) {
        Utils.addOptionalElem(itsBuffer, theElem, theValue);
    }

    /**
     * Add an element for each name/value pair in the collection
     */
    private void addMessageFieldValues(Map theFieldValues) {
        // A blank map writes nothing. Otherwise each entry becomes an m element whose key goes in
        // the n attribute, escaped as an attribute, and whose value is escaped as element text.
        // Keys and values must be Strings, or the casts throw ClassCastException.
        if (GeneralUtil.isBlank(theFieldValues))
            return;

        for (Iterator i = theFieldValues.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            itsBuffer.append("<m");
            addRequiredAttr("n", (String) e.getKey());
            itsBuffer.append(">").append(Utils.escape((String) e.getValue(),
                    false)).append("</m>\n");
        }
    }

    /**
     * Add an element for each name/value pair in the iterator
     */
    private void addCheckpointValues(Iterator theCheckpoints) {
        // Each entry must be a String key mapped to a Long time. For example, the entry ("auth",
        // 1500L) becomes <c n="auth" t="1500"/>.
        if (theCheckpoints == null)
            return;

        while (theCheckpoints.hasNext()) {
            Map.Entry e = (Map.Entry) theCheckpoints.next();
            itsBuffer.append("<c");
            addRequiredAttr("n", (String) e.getKey());
            addRequiredAttr("t", ((Long) e.getValue()).longValue());
            itsBuffer.append("/>\n");
        }

        return;
    }

    /**
     * Add an element for each entry key in the iterator
     */
    private void addCheckpointNames(Iterator theCheckpoints) {
        // Only the keys are written. The values in the entries are ignored, so any value type is
        // accepted.
        if (theCheckpoints == null)
            return;

        while (theCheckpoints.hasNext()) {
            Map.Entry e = (Map.Entry) theCheckpoints.next();
            itsBuffer.append("<cn");
            addRequiredAttr("n", (String) e.getKey());
            itsBuffer.append("/>\n");
        }
    }

    /**
     * Add an element for each checkpoint name in the collection
     */
    private void addCheckpointNames(String[] theCheckpoints) {
        // Null array entries are passed to the escape routine, which turns them into n="".
        if (theCheckpoints == null)
            return;

        for (int i = 0; i < theCheckpoints.length; i++) {
            String theCPName = theCheckpoints[i];
            itsBuffer.append("<cn");
            addRequiredAttr("n", theCPName);
            itsBuffer.append("/>\n");
        }
    }

    /**
     * The payload bytes are Base64 encoded with B64Code. The Base64 alphabet has no XML special
     * characters, so the text is appended without escaping.
     */
    private void addPayload(IAgentEventSource theInteraction) {
        byte[] payload = theInteraction.getLogicalPayload();
        if (!getIncludeMsg(theInteraction, payload)) {
            return;
        }
        String theMsgContents = new String(B64Code.encode(payload));

        itsBuffer.append("<b t=\"text/xml\">").append(theMsgContents)
                .append("</b>\n");
    }

    /**
     * Decides whether the payload is sent, applying its checks in order. An empty or missing
     * payload always loses. The ignore flag wins unless ALWAYS_SEND_PAYLOAD is set. A combined
     * interaction never sends one, since the same elements would otherwise appear in both its
     * request and response fragments. Otherwise the constant or the interaction's own flag
     * decides.
     */
    private boolean getIncludeMsg(IAgentEventSource theInteraction,
            byte[] payload) {
        if (payload == null || payload.length == 0)
            return false;

        if (itIgnoresMsg && !IAgentEventConstants.ALWAYS_SEND_PAYLOAD)
            return false;

        if (theInteraction.getIsCombined()) {
            return false;
        }

        return IAgentEventConstants.ALWAYS_SEND_PAYLOAD
                || theInteraction.getIncludeMsg();
    }

    /**
     * Utility methods for building XML tags
     */

    protected static class Utils {
        /**
         * The escape tables cover only codes 0 to 127, and characters at or above this bound are
         * always copied unchanged. This field is not final, so it must stay above the two tables.
         * Static fields initialize in textual order, and a zero value would give empty tables that
         * escape nothing.
         */
        static char MAX_ENTRIES = 128;
        /**
         * There are two tables: element text keeps quotes, line feeds and carriage returns, while
         * attribute values escape them too.
         */
        static String[] escapeValues = buildEscapes(false);
        static String[] escapeAttributes = buildEscapes(true);

        /**
         * Maps each code below the bound to its replacement, or to null when the character is
         * copied as is. The ampersand and angle brackets always map to entities. The double quote
         * maps to an entity only for attributes. Other control characters below 32 become numeric
         * references, while tab is always kept and LF/CR are kept only in element text.
         */
        private static String[] buildEscapes(boolean theIsAttr) {
            String[] theEscapes = new String[MAX_ENTRIES];
            for (char a = 0; a < MAX_ENTRIES; a++) {
                if (a == '&')
                    theEscapes[a] = "&amp;";
                else if (a == '<')
                    theEscapes[a] = "&lt;";
                else if (a == '>')
                    theEscapes[a] = "&gt;";
                else if (theIsAttr && a == '\"')
                    theEscapes[a] = "&quot;";
                else if (a < 32 && a != 9 && (theIsAttr || a != 10 && a != 13)) {
                    // Writes the decimal code as a character reference. For example, code 1
                    // becomes "&#1;" and, in attributes, a line feed becomes "&#10;".
                    theEscapes[a] = new StringBuffer().append("&#").append(
                            (int) a).append(';').toString();
                } else
                    theEscapes[a] = null;
            }

            return theEscapes;
        }

        /**
         * A null input becomes the empty string. When nothing needs escaping, the same String
         * object is returned and no buffer is allocated. Otherwise the text between escaped
         * characters is copied in runs, and each escaped character is replaced from the chosen
         * table.
         */
        private static String escape(String theString, boolean theIsAttr) {
            // Check to see if there are any characters which
            // need escaping

            if (theString == null)
                return "";

            StringBuffer theBuffer = null;
            int startI = 0;

            String[] escapes;
            if (theIsAttr)
                escapes = escapeAttributes;
            else
                escapes = escapeValues;

            int theStrLen = theString.length();
            for (int i = 0; i < theStrLen; i++) {
                char a = theString.charAt(i);
                if (a < MAX_ENTRIES && escapes[a] != null) {
                    // The buffer is created only on the first escaped character. Its capacity is
                    // 1.2 times the input length, so a 10-character string starts with room for 12
                    // characters.
                    if (theBuffer == null) {
                        // Allocate space
                        theBuffer = new StringBuffer((int) (1.2 * theStrLen));
                    }

                    // Add the original value up its the the escaped char
                    if (startI < i)
                        theBuffer.append(theString.substring(startI, i));

                    // Add the escape value
                    theBuffer.append(escapes[a]);
                    // The next unescaped run starts just after the replaced character; for "a<b"
                    // the buffer gets "a", then "&lt;", then "b" is appended after the loop.
                    startI = i + 1;
                }
            }

            // startI moves past every replaced character, so it is still 0 only when nothing was
            // replaced. If the first character was replaced, it is already 1.
            if (startI == 0)
                return theString; // No escaping required

            // Add the remaining text (after the last char escaped
            if (startI < theString.length())
                theBuffer.append(theString.substring(startI));

            return theBuffer.toString();
        }

        /**
         * Add a required attribute to the current tag, escaping the attribute
         * value
         */
        protected static void addRequiredAttr(StringBuffer theBuffer,
                String theAttr, String theValue) {
            // The value is escaped with the attribute table, so quotes and line breaks cannot
            // break out of the quoted value. A null value becomes attr="".
            theBuffer.append(" ").append(theAttr).append("=\"").append(
                    escape(theValue, true)).append("\"");
        }

        /**
         * Add a required numeric attribute to the current tag
         */
        protected static void addRequiredAttr(StringBuffer theBuffer,
                String theAttr, long theValue) {
            // Numbers need no escaping, and this form is written even for zero or negative values.
            theBuffer.append(" ").append(theAttr).append("=\"").append(
                    Long.toString(theValue)).append("\"");
        }

        /**
         * Add an optional attribute to the current tag, escaping the attribute
         * value
         */
        protected static void addOptionalAttr(StringBuffer theBuffer,
                String theAttr, String theValue) {
            // Whether a value is blank is left to GeneralUtil.isBlank. A blank value leaves the
            // buffer unchanged, so the attribute is absent rather than empty.
            if (!GeneralUtil.isBlank(theValue))
                theBuffer.append(" ").append(theAttr)
                        .append("=\"").append(escape(theValue, true)).append(
                                "\"");
        }

        /**
         * Add an optional attribute to the current tag Note that values must
         * not be escaped.
         */
        protected static void addOptionalAttr(StringBuffer theBuffer,
                String theAttr, int theValue) {
            // Zero and negative values are treated as absent. For example, 0 writes nothing and 3
            // writes name="3".
            if (theValue > 0)
                theBuffer.append(" ").append(theAttr).append("=\"").append(
                        Integer.toString(theValue)).append("\"");
        }

        /**
         * Add an optional attribute to the current tag Note that values must
         * not be escaped.
         */
        protected static void addOptionalAttr(StringBuffer theBuffer,
                String theAttr, long theValue) {
            // Same rule as the int form: only values above zero are written.
            if (theValue > 0)
                theBuffer.append(" ").append(theAttr).append("=\"").append(
                        Long.toString(theValue)).append("\"");
        }

        /**
         * Add an optional boolean attribute to the current tag
         */
        protected static void addOptionalAttr(StringBuffer theBuffer,
                String theAttr, boolean theValue) {
            // Only true is written, as name="true". False is the same as leaving the attribute
            // out.
            if (theValue)
                theBuffer.append(" ").append(theAttr).append("=\"true\"");
        }

        /**
         * Add a required element, escaping the supplied value
         */
        protected static void addRequiredElem(StringBuffer theBuffer,
                String theElem, String theValue) {
            // Content is escaped with the element table, so line feeds and carriage returns pass
            // through unchanged. A null value yields an empty element such as <u></u>.
            theBuffer.append("<").append(theElem).append(">").append(
                    escape(theValue, false)).append("</").append(theElem)
                    .append(">\n");
        }

        /**
         * Add a required element
         */
        protected static void addRequiredElem(StringBuffer theBuffer,
                String theElem, int theValue) {
            // The number is written as plain digits with no escaping or skipping.
            theBuffer.append("<").append(theElem).append(">").append(
                    Integer.toString(theValue)).append("</").append(theElem)
                    .append(">\n");
        }

        /**
         * Add an optional element, escaping the supplied value
         */
        protected static void addOptionalElem(StringBuffer theBuffer,
                String theElem, String theValue) {
            // Blank values produce no element at all, whereas the required form would still write
            // an empty pair of tags.
            if (GeneralUtil.isBlank(theValue))
                return;

            theBuffer.append("<").append(theElem).append(">").append(
                    escape(theValue, false)).append("</").append(theElem)
                    .append(">\n");
        }
    }

}
