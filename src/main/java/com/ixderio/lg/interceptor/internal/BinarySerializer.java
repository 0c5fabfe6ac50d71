/*
 * Encodes agent events and log events into a compact big-endian byte message. The message is a
 * flags byte, a fixed 20-byte header, and then only the fields that are present, each marked by a
 * bit in a 64-bit mask. Each serialize call runs two passes in the same field order: a sizing pass
 * (computeSize for agent events, getSize for log events) adds up byte counts and sets mask bits,
 * then a writing pass fills an array of exactly that size through the add methods. The passes
 * share the fields itsMask, itsPos, itsMsgOffset, itsMsgSize and itsUpstreamOpID, so sizing must
 * finish before writing starts, and a field added to one pass must be added to the other at the
 * same point under the same condition. The nested subclasses choose how the payload is handled:
 * appended after the header, counted but left out of the array, taken as parts, or not gathered at
 * all.
 */
package com.ixderio.lg.interceptor.internal;

import com.ixderio.GeneralUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implements IAgentEventConstants so the flag bits, mask bits and event type constants can be used
 * unqualified. Each message is built in instance fields, so serialize expects itsPos to start at 1
 * and itsMask at 0.
 */
public abstract class BinarySerializer implements IAgentEventConstants {

    /**
     * Keeps the payload inside the message array whenever one is included.
     */
    public BinarySerializer(boolean ignoresMsg) {
        this(ignoresMsg, false);
    }

    /**
     * ignoresMsg set to true stops computeParts from ever being called, so no payload is gathered.
     * keepsPayloadSeparate makes the returned array end at the payload offset.
     */
    public BinarySerializer(boolean ignoresMsg, boolean keepsPayloadSeparate) {
        itIgnoresMsg = ignoresMsg;
        itKeepsPayloadSeparate = keepsPayloadSeparate;
    }

    /**
     * Sizing runs first because the header needs the total size, the payload offset and the full
     * field mask before any optional field is written. Each write below must mirror one include
     * call in computeSize, with the same getter and condition. If it does not, itsPos ends away
     * from msg.length and the error at the end is logged.
     */
    protected byte[] serialize(IAgentEventSource source, int uplinkKey) {
        source.ensureLoaded();

        final boolean isClient = source.getIsClient();

        computeSize(source, isClient);

        final boolean isCombo = source.getIsCombined();
        final boolean isFullHeader =  isCombo || source.getIsRequest();
        final boolean isReply = source.getIsReply();

        // In separate mode the array stops where the header fields end, while the size field
        // written below still counts the payload bytes.
        final byte[] msg = new byte[itKeepsPayloadSeparate ? itsMsgOffset : itsMsgSize];

        // msg[0] is reserved for the flags. itsPos starts at 1, so the add methods never touch it.
        msg[0] = 0;

        // first byte holds the event flags
        if (isReply) {
            msg[0] |= REPLY;

            // FAULT is set only on replies, and only when getFailure is non-null. The failure text
            // itself is written later, and only when it is non-empty.
            if (source.getFailure() != null) {
                msg[0] |= FAULT;
            }
        }

        if (isClient) {
            msg[0] |= CLIENT;
        }

        if (source.getIsLowPriority()) {
            msg[0] |= LOW_PRIORITY;
        }

        if (source.getIsOneWay()) {
            msg[0] |= ONE_WAY;
        }

        if (source.getIsLeafClient()) {
            msg[0] |= LEAF_CLIENT;
        }

        if (source.getIsCallback()) {
            msg[0] |= CALLBACK;
        }

        if (isCombo) {
            msg[0] |= COMBO;
        }

        // Header layout after the flags byte: uplink key (4 bytes), total size (4), payload offset
        // (4) and the 8-byte field mask. This makes up the 21 fixed bytes counted in computeSize.
        addMandatory(msg, uplinkKey);
        // addMandatory takes 4 bytes even for zero, skipping over the already-zeroed bytes of the
        // new array. The fixed header therefore always occupies its full width after the flags.
        addMandatory(msg, itsMsgSize);
        addMandatory(msg, itsMsgOffset);
        // The mask is complete here because computeSize already set every bit; a reader uses it to
        // know which optional fields follow.
        addMandatory(msg, itsMask);

        // Optional values are written only when non-null and non-empty, or non-zero. These are
        // exactly the cases in which computeSize set the field's bit, so absent fields cost no
        // bytes.
        addOptional(msg, source.getFlowID());
        // The version is always written, using the same mask bit that computeSize set for it. The
        // agent event type is 0, so the next line writes nothing and sets no bit.
        addOptional(msg, (byte) VERSION);
        addOptional(msg, AGENT_EVENT_TYPE);
        addOptional(msg, source.getInteractionID());

        if (isFullHeader) {
            addOptional(msg, source.getUpstreamInteractionID());
        }

        addOptional(msg, source.getTime());
        addOptional(msg, source.getSize());
        addOptional(msg, source.getReqSize());
        addOptional(msg, source.getLogicalSize());
        addOptional(msg, source.getLogicalReqSize());
        addOptional(msg, source.getDetails());

        if (isCombo) {
            addOptional(msg, source.getElapsed());
        }

        if (isFullHeader) {
            addOptional(msg, source.getChainID());
            addOptional(msg, source.getNativeID());
            addOptional(msg, source.getParentID());
            addOptional(msg, source.getSeqNum());
            addOptional(msg, source.getUrl());
            addOptional(msg, source.getSecurityID());
            addOptional(msg, source.getFullSecurityID());
            addOptional(msg, source.getGroupName());
            addOptional(msg, source.getServiceName());
            addOptional(msg, source.getOpName());
            addOptional(msg, source.getGroupID());
            addOptional(msg, source.getServiceID());
            addOptional(msg, source.getUrlQuery());
            addOptional(msg, source.getOpID());
            // itsUpstreamOpID is set only by computeSize, for non-client events whose upstream op
            // ID differs from the op ID. When it is null, this call writes nothing.
            addOptional(msg, itsUpstreamOpID);
            addOptional(msg, source.getSelfAddr());
            addOptional(msg, source.getPeerAddr());

            // Callee and caller addresses are written only for non-client events, mirroring the
            // isClient check in computeSize.
            if (!isClient) {
                addOptional(msg, source.getCalleeAddress());
                addOptional(msg, source.getCallerAddress());
            }

            addOptional(msg, source.getPeerType());
            addOptional(msg, source.getPlatformType());
            addOptional(msg, source.getGroupType());
            addOptional(msg, source.getServiceType());
            addOptional(msg, source.getOpType());
            addOptional(msg, source._getPathID());
            addOptional(msg, source.getPPathID());
            addOptional(msg, source.getConversationID());

            // Unlike the other strings, an empty provider filter ID is still sent, as a zero
            // length, so a reader can tell empty apart from absent.
            addOptionalEvenEmpty(msg, source.getProviderFilterID());
        }

        if (isReply) {
            addOptional(msg, source.getCoTime());
            addOptional(msg, source.getFailure());
            // The security-fault flag travels as a single byte that is written only when it is 1.
            // A 0 leaves out both the byte and its mask bit.
            int faultVal = 0;
            if (source.getItHasSecurityFault()) {
                faultVal = 1;
            }
            addOptional(msg, (byte)faultVal);
        }

        if (isFullHeader) {
            addOptional(msg, source.getSubnode());
        }

        final Map fldMap = source.getMsgFieldValues();
        if (fldMap != null) {
            // The entry count comes first. An empty map gives a count of 0, which sets no bit and
            // writes nothing, and the loop then adds nothing.
            addOptional(msg, fldMap.size());

            for (Iterator i = fldMap.entrySet().iterator(); i.hasNext();) {
                final Map.Entry entry = (Map.Entry)i.next();

                // Keys and values are mandatory strings: a null or empty one still takes 4 bytes
                // as a zero length, so a reader can pair them by position.
                addMandatory(msg, (String)entry.getKey());
                addMandatory(msg, (String)entry.getValue());
            }
        }

        if (isFullHeader) {
            // Checkpoints go only with full headers, the same rule computeSize applies when it
            // calls computeCheckpointsSize.
            serializeCheckpoint(msg, source);
        }

        final byte[] payload = getSinglePayload();

        // In separate mode the payload bytes stay out of the array, though the MESSAGE_PROVIDED
        // bit and the size field still announce them.
        if (!itKeepsPayloadSeparate && payload != null) {
            addOptionalDataOnly(msg, payload);
        }

        // A mismatch means the writing pass did not follow the sizing pass. It is logged with a
        // stack trace, but the array is still returned.
        if (itsPos != msg.length) {
            com.ixderio.sdk.Log.ERROR.log(new Throwable("Incorrectly encoded message"));
        }
        return msg;
    }

    /**
     * Log events use a fixed field set. The flags byte stays 0, and the event type is 1 rather than
     * 0, which sets the event type mask bit.
     */
    protected byte[] serialize(ILogEventSource source, int uplinkKey) {
        source.ensureLoaded();

        // getSize returns the length and fills itsMask. Log events have no payload, so the whole
        // message fits in this array.
        final byte[] msg = new byte[getSize(source)];

        msg[0] = 0;

        addMandatory(msg, uplinkKey);
        // The size field here is the array length itself, since nothing follows the log fields.
        addMandatory(msg, msg.length);
        // getSize never sets itsMsgOffset, so on a Log instance it is 0 and addMandatory leaves
        // four zero bytes.
        addMandatory(msg, itsMsgOffset);
        addMandatory(msg, itsMask);

        addOptional(msg, source.getFlowID());
        addOptional(msg, (byte) VERSION);
        addOptional(msg, LOG_EVENT_TYPE);
        addOptional(msg, source.getInteractionID());

        addOptional(msg, source.getTime());

        // The log field order differs from the agent order and must match getSize line for line.
        addOptional(msg, source.getChainID());
        addOptional(msg, source.getNativeID());
        addOptional(msg, source.getGroupID());
        addOptional(msg, source.getServiceID());
        addOptional(msg, source.getOpID());
        addOptional(msg, source.getSecurityID());
        addOptional(msg, source.getUrl());
        addOptional(msg, source.getGroupName());
        addOptional(msg, source.getServiceName());
        addOptional(msg, source.getOpName());
        addOptional(msg, source.getPlatformType());
        addOptional(msg, source.getGroupType());
        addOptional(msg, source.getServiceType());
        addOptional(msg, source.getOpType());
        addOptional(msg, source.getSelfAddr());
        addOptional(msg, source.getPeerAddr());
        addOptional(msg, source.getPeerType());
        addOptional(msg, source.getSubnode());

        addOptionalEvenEmpty(msg, source.getProviderFilterID());

        // Unlike agent events, log events always run the checkpoint step; it writes nothing when
        // the total count is 0.
        serializeCheckpoint(msg, source);

        addOptional(msg, source.getLoggerName());
        addOptional(msg, source.getLogLevelSeverity());
        addOptional(msg, source.getLogMessage());
        addOptional(msg, source.getLogThreadID());
        addOptional(msg, source.getLogThreadName());
        addOptional(msg, source.getLogClassName());
        addOptional(msg, source.getLogMethodName());
        addOptional(msg, source.getLogTime());

        // Categories are sent only when the list has entries: first the count, then each
        // category's toString as a mandatory string.
        List categories = source.getLogCategories();
        if (categories != null && !categories.isEmpty()) {
            addOptional(msg, categories.size());
            for (Iterator i = categories.iterator(); i.hasNext();) {
                Object cat = i.next();

                addMandatory(msg, cat.toString());
            }
        }

        if (itsPos != msg.length) {
            com.ixderio.sdk.Log.ERROR.log(new Throwable("Incorrectly encoded message"));

        }
        return msg;
    }

    /**
     * Writes in the order computeCheckpointsSize counts: the number of earlier checkpoints, each
     * incoming checkpoint's name and 8-byte timestamp, then the number of new checkpoints and
     * their names. For example, a total of 5 with 2 new names writes the count 3, the incoming
     * entries, the count 2 and two names. A total of 0 writes nothing and sets no bit.
     */
    private void serializeCheckpoint(byte[] msg, IBaseEventSource source) {
        final int total = source.getTotalCheckpointCount();
        if (total == 0) {
            return;
        }
        final String ary[] = source.getNewCheckpoints();
        final int newCnt = GeneralUtil.length(ary);
        // Both counts go through addOptional, so a count of zero writes no bytes; the reader sees
        // this from a clear CPVALUES_PROVIDED or CPNAMES_PROVIDED bit.
        final int remainingCnt = total - newCnt;

        addOptional(msg, remainingCnt);

        for (Iterator i = source.getIncomingCheckpoints(); i.hasNext();) {
            Map.Entry entry = (Map.Entry)i.next();
            String name = (String)entry.getKey();
            Long timestamp = (Long)entry.getValue();
            addMandatory(msg, name);
            // addMandatory always takes 8 bytes for the timestamp; a zero time leaves them as
            // zeros.
            addMandatory(msg, timestamp.longValue());
        }

        addOptional(msg, newCnt);

        for (int i = 0; i < newCnt; i++) {
            String name = ary[i];
            addMandatory(msg, name);
        }
    }

    /**
     * The includeOptional overloads are the sizing halves of the addOptional overloads. Each
     * returns the bytes the matching write will take, and ORs the field's bit into itsMask only
     * when something will be written. Null and empty strings count 0.
     */
    private int includeOptional(String v, long fld) {
        if (v == null) {
            return 0;
        }

        if (v.length() == 0) {
            return 0;
        }
        itsMask |= fld;

        return computeStrLen(v);
    }

    /**
     * An empty string still sets the bit and counts 4 bytes for its zero length; only null leaves
     * the field out.
     */
    private int includeOptionalEvenEmpty(String v, long fld) {
        if (v == null) {
            return 0;
        }
        itsMask |= fld;

        if (v.length() == 0) {
            return 4;
        }
        return computeStrLen(v);
    }

    /**
     * Mandatory strings are never skipped, so null and empty both count the 4-byte zero length.
     */
    private int includeMandatory(String v) {
        if (v == null) {
            return 4;
        }

        if (v.length() == 0) {
            return 4;
        }
        return computeStrLen(v);
    }

    /**
     * Counts the 4-byte length prefix plus the bytes addStr writes for each char: 1 below 0x80, 2
     * below 0x800, 3 otherwise. For "aé" this gives 4 + 1 + 2 = 7. Chars are measured one at a
     * time, so each half of a surrogate pair counts as 3 bytes.
     */
    private int computeStrLen(String s) {
        int bytesAdded = 4;
        final int len = s.length();
        for (int i = 0; i < len; i++) {
            final char c = s.charAt(i);
            if (c < 0x80 ) {
                bytesAdded++;
            } else if (c < 0x800) {
                bytesAdded += 2;
            } else {
                bytesAdded += 3;
            }
        }
        return bytesAdded;
    }

    /**
     * Numeric fields are present only when non-zero, so a real value of 0 cannot be told apart
     * from an absent one. Each overload returns the big-endian width of its type.
     */
    private int includeOptional(byte v, long fld) {
        if (v != 0) {
            itsMask |= fld;
            return 1;
        }
        return 0;
    }

    private int includeOptional(short v, long fld) {
        if (v != 0) {
            itsMask |= fld;
            return 2;
        }
        return 0;
    }

    private int includeOptional(int v, long fld) {
        if (v != 0) {
            itsMask |= fld;
            return 4;
        }
        return 0;
    }

    private int includeOptional(long v, long fld) {
        if (v != 0) {
            itsMask |= fld;
            return 8;
        }
        return 0;
    }

    /**
     * Sizing pass for agent events. It starts from the 21 fixed bytes and adds each present field
     * in the same order and under the same conditions that serialize uses to write them. It
     * records itsMsgOffset as the size before the payload and itsMsgSize as the size including it.
     */
    private void computeSize(IAgentEventSource source, boolean isClient) {
        final boolean isCombo = source.getIsCombined();
        final boolean isFullHeader =  isCombo || source.getIsRequest();
        final boolean isReply = source.getIsReply();

        // fixed header: flags byte, uplink key, size, offset and field mask
        int size = 21;

        // Subclasses gather the payload here, before any counting, so getSinglePayload below has
        // it ready.
        if (getIncludeMsg(source)) {
            computeParts(source);
        }

        size += includeOptional(source.getFlowID(), FLOW_PROVIDED);
        size += includeOptional((byte) VERSION, VERSION_PROVIDED);
        size += includeOptional(AGENT_EVENT_TYPE, EVENT_TYPE_PROVIDED);
        size += includeOptional(source.getInteractionID(), INTERACTION_PROVIDED);

        if (isFullHeader) {
            size += includeOptional(source.getUpstreamInteractionID(), UPSTREAM_INTERACTION_PROVIDED);
        }

        size += includeOptional(source.getTime(), TIME_PROVIDED);
        size += includeOptional(source.getSize(), SIZE_PROVIDED);
        size += includeOptional(source.getReqSize(), REQSIZE_PROVIDED);
        size += includeOptional(source.getLogicalSize(), LSIZE_PROVIDED);
        size += includeOptional(source.getLogicalReqSize(), LREQSIZE_PROVIDED);
        size += includeOptional(source.getDetails(), DETAILS_PROVIDED);

        if (isCombo) {
            size += includeOptional(source.getElapsed(), ELAPSED_PROVIDED);
        }

        if (isFullHeader) {
            size += includeOptional(source.getChainID(), CHAIN_PROVIDED);
            size += includeOptional(source.getNativeID(), NATIVEID_PROVIDED);
            size += includeOptional(source.getParentID(), PARENT_PROVIDED);
            size += includeOptional(source.getSeqNum(), SEQ_PROVIDED);
            size += includeOptional(source.getUrl(), URL_PROVIDED);
            size += includeOptional(source.getSecurityID(), SECID_PROVIDED);
            size += includeOptional(source.getFullSecurityID(), FULLID_PROVIDED);
            size += includeOptional(source.getGroupName(), APP_PROVIDED);
            size += includeOptional(source.getServiceName(), SERVICE_PROVIDED);
            size += includeOptional(source.getOpName(), OPNAME_PROVIDED);
            size += includeOptional(source.getGroupID(), APPID_PROVIDED);
            size += includeOptional(source.getServiceID(), SVCID_PROVIDED);
            size += includeOptional(source.getUrlQuery(), QUERY_PROVIDED);

            final String opID = source.getOpID();
            size += includeOptional(opID, OPID_PROVIDED);

            // The upstream op ID is kept only for non-client events, and only when it differs from
            // the op ID. It is saved in itsUpstreamOpID so serialize writes the same value without
            // repeating this test.
            if (!isClient) {
                final String upstreamOpID = source.getUpstreamOpID();
                if (!GeneralUtil.equals(opID, upstreamOpID)) {
                    size += includeOptional(upstreamOpID, UPSTREAM_OPID_PROVIDED);
                    itsUpstreamOpID = upstreamOpID;
                }
            }

            size += includeOptional(source.getSelfAddr(), SELF_PROVIDED);
            size += includeOptional(source.getPeerAddr(), ORIGIN_PROVIDED);

            if (!isClient) {
                size += includeOptional(source.getCalleeAddress(), CALLEE_PROVIDED);
                size += includeOptional(source.getCallerAddress(), CALLER_PROVIDED);
            }

            size += includeOptional(source.getPeerType(), PEERTYPE_PROVIDED);
            size += includeOptional(source.getPlatformType(), PLATFORMTYPE_PROVIDED);
            size += includeOptional(source.getGroupType(), GROUPTYPE_PROVIDED);
            size += includeOptional(source.getServiceType(), SVCTYPE_PROVIDED);
            size += includeOptional(source.getOpType(), OPTYPE_PROVIDED);
            size += includeOptional(source._getPathID(), PATHID_PROVIDED);
            size += includeOptional(source.getPPathID(), PARENT_PATHID_PROVIDED);
            size += includeOptional(source.getConversationID(), COID_PROVIDED);
            size += includeOptionalEvenEmpty(source.getProviderFilterID(), PROVIDER_FILTER_PROVIDED);
        }

        if (isReply) {
            size += includeOptional(source.getCoTime(), COTIME_PROVIDED);
            size += includeOptional(source.getFailure(), FAULT_PROVIDED);
            int faultVal = 0;
            if (source.getItHasSecurityFault()) {
                faultVal = 1;
            }
            size += includeOptional((byte)faultVal, IS_SEC_FAULT_PROVIDED);
        }

        if (isFullHeader) {
            size += includeOptional(source.getSubnode(), SUBNODE_PROVIDED);
        }
        final Map fldMap = source.getMsgFieldValues();
        if (fldMap != null) {
            size += includeOptional(fldMap.size(), MSGFIELDS_PROVIDED);

            for (Iterator i = fldMap.entrySet().iterator(); i.hasNext();) {
                final Map.Entry entry = (Map.Entry)i.next();

                size += includeMandatory((String)entry.getKey());
                size += includeMandatory((String)entry.getValue());
            }
        }

        if (isFullHeader) {
            size += computeCheckpointsSize(source);
        }

        // Everything counted so far is header; for example, 120 header bytes and a 30-byte payload
        // give itsMsgOffset 120 and itsMsgSize 150.
        itsMsgOffset = size;

        final byte[] msg = getSinglePayload();

        // A payload adds to the size and sets MESSAGE_PROVIDED even when separate mode will leave
        // it out of the array.
        if (msg != null) {
            size += msg.length;

            itsMask |= MESSAGE_PROVIDED;
        }
        itsMsgSize = size;
    }

    /**
     * Hook for subclasses to gather the payload before sizing; the base class does nothing.
     */
    protected void computeParts(IAgentEventSource source) {
    }

    /**
     * Payload to place after the header. Null means none, and the base class always returns null.
     */
    protected byte[] getSinglePayload() {
        return null;
    }

    /**
     * Sizing pass for log events. It starts from the same 21 bytes and follows the field order
     * that the log serialize writes. It returns the total without setting itsMsgOffset or
     * itsMsgSize.
     */
    private int getSize(ILogEventSource source) {
        // fixed header: flags byte, uplink key, size, offset and field mask
        int size = 21;

        size += includeOptional(source.getFlowID(), FLOW_PROVIDED);
        size += includeOptional((byte) VERSION, VERSION_PROVIDED);
        size += includeOptional(LOG_EVENT_TYPE, EVENT_TYPE_PROVIDED);
        size += includeOptional(source.getInteractionID(), INTERACTION_PROVIDED);
        size += includeOptional(source.getTime(), TIME_PROVIDED);

        size += includeOptional(source.getChainID(), CHAIN_PROVIDED);
        size += includeOptional(source.getNativeID(), NATIVEID_PROVIDED);
        size += includeOptional(source.getGroupID(), APPID_PROVIDED);
        size += includeOptional(source.getServiceID(), SVCID_PROVIDED);
        size += includeOptional(source.getOpID(), OPID_PROVIDED);
        size += includeOptional(source.getSecurityID(), SECID_PROVIDED);
        size += includeOptional(source.getUrl(), URL_PROVIDED);
        size += includeOptional(source.getGroupName(), APP_PROVIDED);
        size += includeOptional(source.getServiceName(), SERVICE_PROVIDED);
        size += includeOptional(source.getOpName(), OPNAME_PROVIDED);
        size += includeOptional(source.getPlatformType(), PLATFORMTYPE_PROVIDED);
        size += includeOptional(source.getGroupType(), GROUPTYPE_PROVIDED);
        size += includeOptional(source.getServiceType(), SVCTYPE_PROVIDED);
        size += includeOptional(source.getOpType(), OPTYPE_PROVIDED);
        size += includeOptional(source.getSelfAddr(), SELF_PROVIDED);
        size += includeOptional(source.getPeerAddr(), ORIGIN_PROVIDED);
        size += includeOptional(source.getPeerType(), PEERTYPE_PROVIDED);
        size += includeOptional(source.getSubnode(), SUBNODE_PROVIDED);
        size += includeOptionalEvenEmpty(source.getProviderFilterID(), PROVIDER_FILTER_PROVIDED);

        size += computeCheckpointsSize(source);

        size += includeOptional(source.getLoggerName(), LOGGER_NAME_PROVIDED);
        size += includeOptional(source.getLogLevelSeverity(), LOG_LEVEL_PROVIDED);
        size += includeOptional(source.getLogMessage(), LOG_MESSAGE_PROVIDED);
        size += includeOptional(source.getLogThreadID(), LOG_THREAD_ID_PROVIDED);
        size += includeOptional(source.getLogThreadName(), LOG_THREAD_NAME_PROVIDED);
        size += includeOptional(source.getLogClassName(), LOG_CLASS_NAME_PROVIDED);
        size += includeOptional(source.getLogMethodName(), LOG_METHOD_NAME_PROVIDED);
        size += includeOptional(source.getLogTime(), LOG_TIME_PROVIDED);

        List categories = source.getLogCategories();
        if (categories != null && !categories.isEmpty()) {
            size += includeOptional(categories.size(), LOG_CATEGORIES_PROVIDED);
            for (Iterator i = categories.iterator(); i.hasNext();) {
                Object category = i.next();

                size += includeMandatory(category.toString());
            }
        }

        return size;
    }

    /**
     * Counts what serializeCheckpoint writes. Each incoming checkpoint takes its name as a
     * mandatory string plus 8 bytes for the timestamp.
     */
    private int computeCheckpointsSize(IBaseEventSource source) {
        int size = 0;
        final int total = source.getTotalCheckpointCount();
        if (total == 0) {
            return size;
        }
        final String ary[] = source.getNewCheckpoints();
        final int newCnt = GeneralUtil.length(ary);
        final int oldCnt = total - newCnt;

        size += includeOptional(oldCnt, CPVALUES_PROVIDED);

        for (Iterator i = source.getIncomingCheckpoints(); i.hasNext();) {
            Map.Entry entry = (Map.Entry)i.next();
            String name = (String)entry.getKey();
            size += includeMandatory(name);
            size += 8;
        }

        size += includeOptional(newCnt, CPNAMES_PROVIDED);

        for (int i = 0; i < newCnt; i++) {
            String name = ary[i];
            size += includeMandatory(name);
        }

        return size;
    }

    /**
     * Writes nothing for zero, matching includeOptional. Wider values go out big-endian, most
     * significant byte first, so the int 0x01020304 becomes 01 02 03 04.
     */
    private void addOptional(byte[] msg, byte v) {
        if (v != 0) {
            msg[itsPos++] = v;
        }
    }

    private void addOptional(byte[] msg, short v) {
        if (v != 0) {
            msg[itsPos++] = (byte)(v >> 8);
            msg[itsPos++] = (byte)v;
        }
    }

    private void addOptional(byte[] msg, int v) {
        if (v != 0) {
            msg[itsPos++] = (byte)(v >> 24);
            msg[itsPos++] = (byte)(v >> 16);
            msg[itsPos++] = (byte)(v >> 8);
            msg[itsPos++] = (byte)v;
        }
    }

    /**
     * Zero is skipped rather than written, relying on a new array being all zeros, so the width is
     * 4 either way.
     */
    private void addMandatory(byte[] msg, int v) {
        if (v == 0) {
            itsPos += 4;
        } else {
            msg[itsPos++] = (byte)(v >> 24);
            msg[itsPos++] = (byte)(v >> 16);
            msg[itsPos++] = (byte)(v >> 8);
            msg[itsPos++] = (byte)v;
        }
    }

    private void addOptional(byte[] msg, long v) {
        if (v != 0) {
            msg[itsPos++] = (byte)(v >> 56);
            msg[itsPos++] = (byte)(v >> 48);
            msg[itsPos++] = (byte)(v >> 40);
            msg[itsPos++] = (byte)(v >> 32);
            msg[itsPos++] = (byte)(v >> 24);
            msg[itsPos++] = (byte)(v >> 16);
            msg[itsPos++] = (byte)(v >> 8);
            msg[itsPos++] = (byte)v;
        }
    }

    /**
     * Like the int form, zero skips its 8 bytes and leaves them as zeros.
     */
    private void addMandatory(byte[] msg, long v) {
        if (v == 0) {
            itsPos += 8;
        } else {
            msg[itsPos++] = (byte)(v >> 56);
            msg[itsPos++] = (byte)(v >> 48);
            msg[itsPos++] = (byte)(v >> 40);
            msg[itsPos++] = (byte)(v >> 32);
            msg[itsPos++] = (byte)(v >> 24);
            msg[itsPos++] = (byte)(v >> 16);
            msg[itsPos++] = (byte)(v >> 8);
            msg[itsPos++] = (byte)v;
        }
    }

    /**
     * Skips null and empty, matching includeOptional(String, long).
     */
    private void addOptional(byte[] msg, String v) {
        if (v == null) {
            return;
        }
        if (v.length() == 0) {
            return;
        }
        addStr(msg, v);
    }

    /**
     * Null writes nothing. Empty writes a 4-byte zero length, matching the 4 that
     * includeOptionalEvenEmpty counted.
     */
    private void addOptionalEvenEmpty(byte[] msg, String v) {
        if (v == null) {
            return;
        }
        if (v.length() == 0) {
            addMandatory(msg, 0);

            return;
        }
        addStr(msg, v);
    }

    /**
     * Null and empty both become a zero length, the same 4 bytes that includeMandatory counted.
     */
    private void addMandatory(byte[] msg, String v) {
        if ( v == null ) {
            addMandatory(msg, 0);

            return;
        }
        if ( v.length() == 0 ) {
            addMandatory(msg, 0);

            return;
        }

        addStr(msg, v);
    }

    /**
     * The length prefix is the char count, not the byte count, so a reader must decode chars until
     * it has that many. Each char is encoded on its own in the UTF-8 bit layout; é (0xE9) becomes
     * C3 A9.
     */
    private void addStr(byte[] msg, String v) {
        final int vLen = v.length();
        addMandatory(msg, vLen);

        for (int i = 0; i < vLen; i++) {
            final char c = v.charAt(i);

            if (c < 0x80) {
                msg[itsPos++] = (byte)c;
            } else if (c < 0x800) {
                msg[itsPos++] = (byte)(0xc0 | c >> 6 & 0x1f);
                msg[itsPos++] = (byte)(0x80 | c & 0x3f);
            } else {
                msg[itsPos++] = (byte)(0xe0 | c >> 12 & 0x0f);
                msg[itsPos++] = (byte)(0x80 | c >> 6 & 0x3f);
                msg[itsPos++] = (byte)(0x80 | c & 0x3f);
            }
        }
    }

    /**
     * Copies the raw payload at the current position; null or empty adds nothing, just as
     * computeSize counts nothing for a null payload.
     */
    private void addOptionalDataOnly(byte[] msg, byte[] data) {
        if (data == null) {
            return;
        }
        if (data.length == 0) {
            return;
        }
        System.arraycopy(data, 0, msg, itsPos, data.length);
        itsPos += data.length;
    }

    /**
     * ignoresMsg takes precedence, then the ALWAYS_SEND_PAYLOAD constant, and only then the
     * source's own choice.
     */
    private boolean getIncludeMsg(IAgentEventSource source) {
        if (itIgnoresMsg) {
            return false;
        }
        if (ALWAYS_SEND_PAYLOAD) {
            return true ;
        }
        return source.getIncludeMsg();
    }

    /**
     * Combined events carry no payload. For them a debug note is added to the source and true is
     * returned, which makes the subclasses drop their payload.
     */
    protected boolean isComboEvent(IAgentEventSource source) {
        if ( !source.getIsCombined() ) {
            return false;
        }

        source.addDebugInfo("Combo agent events cannot have payload hence payload was discarded.", false, true);

        return true;
    }

    /**
     * Write position in the array being filled. It starts at 1 to leave msg[0] for the flags, and
     * each add method moves it by what it writes.
     */
    private int itsPos = 1;
    /**
     * Field-presence bits, built up by the include methods and written out as the 8-byte mask.
     */
    private long itsMask;
    /**
     * Byte count before the payload, set by computeSize and written as the offset field.
     */
    private int itsMsgOffset;
    /**
     * Total byte count including the payload, set by computeSize and written as the size field.
     */
    private int itsMsgSize;
    /**
     * Upstream op ID chosen by computeSize for serialize to write.
     */
    private String itsUpstreamOpID;
    /**
     * When true, computeParts is skipped.
     */
    private final boolean itIgnoresMsg;
    /**
     * When true, the array ends at itsMsgOffset and the payload is not copied in.
     */
    private final boolean itKeepsPayloadSeparate;

    /**
     * Sends the source's logical payload as one block. It is either appended after the header or,
     * with keepsPayloadSeparate, kept out of the array while remaining reachable through
     * getSinglePayload.
     */
    static public class SinglePayload extends BinarySerializer {

        public SinglePayload(boolean keepsPayloadSeparate) {
            super(false, keepsPayloadSeparate);
        }

        /**
         * Widens serialize to public.
         */
        public byte[] serialize(IAgentEventSource source, int uplinkKey) {
            return super.serialize(source, uplinkKey);
        }

        public byte[] getSinglePayload() {
            return itsPayload;
        }

        protected void computeParts(IAgentEventSource source) {
            itsPayload = computeSinglePayload(source);
        }
        /**
         * Null, empty and combined-event payloads all become null, so they add no payload bytes
         * and no MESSAGE_PROVIDED bit. The null and empty checks come first, so the combo debug
         * note is added only when a payload existed.
         */
        private byte[] computeSinglePayload(IAgentEventSource source) {
            final byte [] ary = source.getLogicalPayload();
            if ( ary == null ) {
                return null;
            }

            if ( ary.length == 0 ) {
                return null;
            }

            if ( isComboEvent(source) ) {
                return null;
            }

            return ary;
        }

        private byte[] itsPayload;
    }
    /**
     * Takes request or reply parts from the source instead of a single payload. getSinglePayload
     * stays null here, so the array holds header fields only and the parts are read through
     * getMultiParts.
     */
    static public class MultiParts extends BinarySerializer {
        public MultiParts() {
            super(false, false);
        }

        public byte[] serialize(IAgentEventSource source, int uplinkKey) {
            return super.serialize(source, uplinkKey);
        }

        public Parts getMultiParts() {
            return itsMultiParts;
        }
        protected void computeParts(IAgentEventSource source) {
            itsMultiParts = computeMultiParts(source);
        }
        /**
         * Request events take the request parts and all others the reply parts. The take call
         * happens before the combo check, so for a combined event the parts are taken and then
         * null is returned.
         */
        protected Parts computeMultiParts(IAgentEventSource source) {
            final Parts parts;

            if ( source.getIsRequest() ) {
                parts = (Parts)source.takeOwnershipOfRequestParts();
            } else {
                parts = (Parts)source.takeOwnershipOfReplyParts();
            }
            if( parts == null ) {
                return null;
            }

            if ( isComboEvent(source) ) {
                return null;
            }

            return parts;
        }
        private Parts itsMultiParts;
    }

    /**
     * Exposes the log-event serialize, which uses getSize and the log writing pass.
     */
    static public class Log extends BinarySerializer {
        public Log() {
            super(false, false);
        }

        public byte[] serialize(ILogEventSource source, int uplinkKey) {
            return super.serialize(source, uplinkKey);
        }
    }

    /**
     * Passes ignoresMsg as true, so computeParts is never called and messages carry header fields
     * only.
     */
    static public class IgnorePayload extends BinarySerializer {
        public  IgnorePayload() {
            super(true);
        }

        public byte[] serialize(IAgentEventSource source, int uplinkKey) {
            return super.serialize(source, uplinkKey);
        }
        protected byte[] computeSinglePayload(IAgentEventSource source) {
            return null;
        }
    }


}
