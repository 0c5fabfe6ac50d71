/*
 * Bit-flag constants for agent events: interaction-type flags packed in one byte, field-presence
 * bits for the interaction header and for the log event part, each in a long, plus part, version
 * and event-type markers. Within each group every flag is a distinct power of two, so flags
 * combine with OR and are tested with AND.
 */
package com.ixderio.lg.interceptor.internal;

public interface IAgentEventConstants
{
    //
    // Interaction type
    //
    byte REPLY            = 0x01;
    byte CLIENT           = 0x02;
    byte LOW_PRIORITY     = 0x04;
    byte FAULT            = 0x08;
    byte ONE_WAY          = 0x10;
    byte LEAF_CLIENT      = 0x20;
    byte CALLBACK         = 0x40;
    /**
     * 0x80 does not fit in a signed byte, so the cast stores -128; AND tests on the bit pattern
     * still work, but widening to int sign-extends it.
     */
    byte COMBO            = (byte)0x80;
    //
    // Fields present in the Interaction Header.
    //
    long ELAPSED_PROVIDED           = 0x0000000000000002L;
    /**
     * The header bits are not declared in bit order (TIME at 0x1 comes after ELAPSED at 0x2, and
     * PEERTYPE sits among much higher bits), so the whole list has to be checked before a new bit
     * is picked.
     */
    long TIME_PROVIDED              = 0x0000000000000001L;
    long FLOW_PROVIDED              = 0x0000000000000004L;
    long CHAIN_PROVIDED             = 0x0000000000000008L;
    long NATIVEID_PROVIDED          = 0x0000000000000010L;
    long INTERACTION_PROVIDED       = 0x0000000000000020L;
    long PARENT_PROVIDED            = 0x0000000000000040L;
    long SEQ_PROVIDED               = 0x0000000000000080L;
    long SECID_PROVIDED             = 0x0000000000000100L;
    long FULLID_PROVIDED            = 0x0000000000000200L;
    long APP_PROVIDED               = 0x0000000000000400L;
    long SERVICE_PROVIDED           = 0x0000000000000800L;
    long OPNAME_PROVIDED            = 0x0000000000001000L;
    long APPID_PROVIDED             = 0x0000000000002000L;
    long URL_PROVIDED               = 0x0000000000004000L;
    long QUERY_PROVIDED             = 0x0000000000008000L;
    long OPID_PROVIDED              = 0x0000000000010000L;
    long ORIGIN_PROVIDED            = 0x0000000000020000L;
    long FAULT_PROVIDED             = 0x0000000000040000L;
    long MESSAGE_PROVIDED           = 0x0000000000080000L;
    long DETAILS_PROVIDED           = 0x0000000000100000L;
    long GROUPTYPE_PROVIDED         = 0x0000000000400000L; // (flavor) Group Type
    long SVCTYPE_PROVIDED           = 0x0000000000800000L; // ServiceType
    long OPTYPE_PROVIDED            = 0x0000000001000000L; // OperationType
    long SIZE_PROVIDED              = 0x0000000002000000L;
    long REQSIZE_PROVIDED           = 0x0000000004000000L;
    long LSIZE_PROVIDED             = 0x0000000008000000L;
    long LREQSIZE_PROVIDED          = 0x0000000010000000L;
    long COTIME_PROVIDED            = 0x0000000040000000L;
    long RELTIME_PROVIDED           = 0x0000000080000000L;
    long PATHID_PROVIDED            = 0x0000000100000000L;
    long SUBNODE_PROVIDED           = 0x0000000200000000L;
    long COID_PROVIDED              = 0x0000000400000000L;
    long CPNAME_PROVIDED            = 0x0000000800000000L;
    long MSGFIELDS_PROVIDED         = 0x0000001000000000L;
    long IS_SEC_FAULT_PROVIDED      = 0x0000002000000000L;
    long PEERTYPE_PROVIDED          = 0x0000000000200000L;
    long CPVALUES_PROVIDED          = 0x0000008000000000L;
    long VERSION_PROVIDED           = 0x0000080000000000L;
    long CPNAMES_PROVIDED           = 0x0000010000000000L;
    long PARENT_PATHID_PROVIDED     = 0x0000020000000000L;
    long UPSTREAM_OPID_PROVIDED     = 0x0000040000000000L;
    long SVCID_PROVIDED             = 0x0000100000000000L;
    long PLATFORMTYPE_PROVIDED      = 0x0000200000000000L;
    long SELF_PROVIDED              = 0x0000004000000000L;
    long UPSTREAM_INTERACTION_PROVIDED = 0x0000400000000000L;
    long EVENT_TYPE_PROVIDED        = 0x0000800000000000L;
    long CALLER_PROVIDED            = 0x0002000000000000L;
    long PROVIDER_FILTER_PROVIDED   = 0x0004000000000000L;
    long CALLEE_PROVIDED            = 0x0001000000000000L;
    //
    // Fields present in the LogEvent PART.
    //
    long LOGGER_NAME_PROVIDED       = 0x0000000000000002L;
    long LOG_LEVEL_PROVIDED         = 0x0000000000000040L;
    long LOG_THREAD_ID_PROVIDED     = 0x0000000000000080L;
    long LOG_THREAD_NAME_PROVIDED   = 0x0000000000000200L;
    long LOG_CLASS_NAME_PROVIDED    = 0x0000000000008000L;
    long LOG_METHOD_NAME_PROVIDED   = 0x0000000000040000L;
    long LOG_TIME_PROVIDED          = 0x0000000000080000L;
    long LOG_CATEGORIES_PROVIDED    = 0x0000000000100000L;
    long LOG_MESSAGE_PROVIDED       = 0x0000000002000000L;

    //
    // Part Types, revision
    //
    int PART_METADATA  = 0x0001;
    /**
     * As with COMBO, the cast makes this byte -2.
     */
    byte kClosedConnectionByte = (byte)0xFE;
    int VERSION        = 0x0001;
    byte AGENT_EVENT_TYPE = (byte)0x00;
    byte LOG_EVENT_TYPE = (byte)0x01;
    /**
     * Boolean.getBoolean is true only when the system property exists and equals "true" ignoring
     * case; it is read once when the interface is initialised, so later changes to the property
     * have no effect.
     */
    boolean ALWAYS_SEND_PAYLOAD = Boolean.getBoolean("com.ixderio.lg.interceptor.alwaysSendPayload");
}
