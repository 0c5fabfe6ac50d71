/*
 * Holds the shared numeric vocabulary of the serialized format: a stub-kind byte for each entity
 * group, a type-code byte for each kind of encoded value, and FieldID constants that each pair a
 * one-bit mask with a stub kind. Within one kind every mask has its own single bit, so a set of
 * present fields can be held as the bitwise OR of their masks. The same bit values recur across
 * kinds, so the stub byte is what tells FLOW_ID apart from OP_ID. Log entry fields use bare long
 * masks instead of FieldIDs.
 */
package com.ixderio.lg.interceptor.internal;

/**
 * Defines the serialization format constants/flags as well as the common fields used for all types of data items.
 */
public class SerializationConstants {

    /**
     * Stub kinds 0 to 3 are the byte passed as the second argument of FieldID below, grouping the
     * masks into flow, site and interaction sets.
     */
    public static final byte VIRTUAL_STUB = 0;
    public static final byte FLOW_STUB = 1;
    public static final byte SITE_STUB = 2;
    public static final byte INTERACTION_STUB = 3;

    // Used to track the version of the data serialized
    public static final byte VERSION = 1;

    // Define some constants for doing dynamic sizing of byte buffers
    public static final int DEFAULT_MIN_BUF_SIZE = 1000;

    // Define the different value types that can be encoded.
    public static final byte MIN_VALUE = 0;
    /**
     * Null takes the lowest type code, 0, so MIN_VALUE and NULL_VALUE are the same byte, and a
     * decoded code can be range-checked against MIN_VALUE and MAX_VALUE.
     */
    public static final byte NULL_VALUE = MIN_VALUE;
    public static final byte STRING_VALUE = 1;
    public static final byte BYTE_VALUE = 2;
    public static final byte SHORT_VALUE = 3;
    public static final byte INTEGER_VALUE = 4;
    public static final byte LONG_VALUE = 5;
    /**
     * Type codes skip 6 because STRING_ARRAY_VALUE is 7, so the span from MIN_VALUE to MAX_VALUE
     * has thirteen slots but only twelve named codes.
     */
    public static final byte STRING_ARRAY_VALUE = 7;
    public static final byte BOOLEAN_VALUE = 8;
    public static final byte SOCKET_UPLINK_DATA_VALUE = 9;
    public static final byte SERIALIZABLE_VALUE = 10;
    public static final byte BYTE_ARRAY_VALUE = 11;
    public static final byte LOG_ENTRY_VALUE = 12;
    /**
     * MAX_VALUE is tied to LOG_ENTRY_VALUE rather than to a literal, so adding a type code above
     * 12 also needs MAX_VALUE moved; otherwise the upper bound stays at 12.
     */
    public static final byte MAX_VALUE = LOG_ENTRY_VALUE;

    // Define the different field ids for storing data of different types into the AttrSet and to define
    // the specific fields for each entity.

    // Common Flow fields
    public static final FieldID FLOW_ID  = new FieldID( 0x1, SerializationConstants.FLOW_STUB);
    /**
     * Flow masks take bits 0 to 8, one per field, so all nine flow fields together make 0x1FF,
     * which is 511.
     */
    public static final FieldID CHAIN_ID = new FieldID( 0x2, SerializationConstants.FLOW_STUB);
    public static final FieldID NATIVE_ID= new FieldID( 0x4, SerializationConstants.FLOW_STUB);
    public static final FieldID CONVERSATION_ID= new FieldID( 0x8, SerializationConstants.FLOW_STUB);
    public static final FieldID SUBNODE  = new FieldID( 0x10, SerializationConstants.FLOW_STUB);
    public static final FieldID PATH_ID  = new FieldID( 0x20, SerializationConstants.FLOW_STUB);
    public static final FieldID PPATH_ID  = new FieldID( 0x40, SerializationConstants.FLOW_STUB);
    public static final FieldID CHECKPOINTS= new FieldID( 0x80, SerializationConstants.FLOW_STUB);
    public static final FieldID FLOW_FIELDS= new FieldID( 0x100, SerializationConstants.FLOW_STUB);

    // Common Site Stub fields
    public static final FieldID OP_ID  = new FieldID( 0x1, SerializationConstants.SITE_STUB);
    /**
     * Site masks restart at bit 0, so OP_NAME has the same value, 0x2, as CHAIN_ID; only the
     * SITE_STUB kind tells them apart.
     */
    public static final FieldID OP_NAME = new FieldID( 0x2, SerializationConstants.SITE_STUB);
    public static final FieldID GROUP_ID = new FieldID( 0x4, SerializationConstants.SITE_STUB);
    public static final FieldID GROUP_NAME  = new FieldID( 0x8, SerializationConstants.SITE_STUB);
    public static final FieldID SERVICE_ID  = new FieldID( 0x10, SerializationConstants.SITE_STUB);
    public static final FieldID SERVICE_NAME  = new FieldID( 0x20, SerializationConstants.SITE_STUB);
    public static final FieldID PEER_TYPE  = new FieldID( 0x40, SerializationConstants.SITE_STUB);
    public static final FieldID PLATFORM_TYPE = new FieldID( 0x80, SerializationConstants.SITE_STUB);
    public static final FieldID APP_TYPE  = new FieldID( 0x100, SerializationConstants.SITE_STUB);
    public static final FieldID SVC_TYPE = new FieldID( 0x200, SerializationConstants.SITE_STUB);
    public static final FieldID OP_TYPE= new FieldID( 0x400, SerializationConstants.SITE_STUB);
    public static final FieldID URL  = new FieldID( 0x800, SerializationConstants.SITE_STUB);
    public static final FieldID URL_QUERY = new FieldID( 0x1000, SerializationConstants.SITE_STUB);
    public static final FieldID PEER_ADDR = new FieldID( 0x2000, SerializationConstants.SITE_STUB);
    public static final FieldID SELF_ADDR = new FieldID( 0x4000, SerializationConstants.SITE_STUB);
    public static final FieldID IS_CLONE = new FieldID( 0x8000, SerializationConstants.SITE_STUB);

    /**
     * Site masks go past the low 16 bits: UPSTREAM_OP_ID is bit 16, or 65536, so a set of site
     * fields does not fit in a short. The nineteen site fields span bits 0 to 18.
     */
    public static final FieldID UPSTREAM_OP_ID = new FieldID( 0x10000, SerializationConstants.SITE_STUB);
    public static final FieldID SERVER_CONTEXT = new FieldID( 0x20000, SerializationConstants.SITE_STUB);
    public static final FieldID UPLINK_DATA = new FieldID( 0x40000, SerializationConstants.SITE_STUB);

    // Common Interaction Stub fields
    public static final FieldID CLAZZ  = new FieldID( 0x1, SerializationConstants.INTERACTION_STUB);
    /**
     * Interaction masks again start at bit 0 and run without gaps, one per field, so each field's
     * place in this list fixes its bit.
     */
    public static final FieldID INTERACTION_ID  = new FieldID( 0x2, SerializationConstants.INTERACTION_STUB);
    public static final FieldID UPSTREAM_INTERACTION_ID  = new FieldID( 0x4, SerializationConstants.INTERACTION_STUB);
    public static final FieldID FAILURE = new FieldID( 0x8, SerializationConstants.INTERACTION_STUB);
    public static final FieldID HAS_SECURITY_FAULT  = new FieldID( 0x10, SerializationConstants.INTERACTION_STUB);
    public static final FieldID PARENT_ID  = new FieldID( 0x20, SerializationConstants.INTERACTION_STUB);
    public static final FieldID ONE_WAY  = new FieldID( 0x40, SerializationConstants.INTERACTION_STUB);
    public static final FieldID HAS_HEADERS  = new FieldID( 0x80, SerializationConstants.INTERACTION_STUB);
    public static final FieldID SEQ_NUM = new FieldID( 0x100, SerializationConstants.INTERACTION_STUB);
    public static final FieldID TIME  = new FieldID( 0x200, SerializationConstants.INTERACTION_STUB);
    public static final FieldID ELAPSED  = new FieldID( 0x400, SerializationConstants.INTERACTION_STUB);
    public static final FieldID CO_TIME = new FieldID( 0x800, SerializationConstants.INTERACTION_STUB);
    public static final FieldID STAGE = new FieldID( 0x1000, SerializationConstants.INTERACTION_STUB);
    public static final FieldID IS_SPLIT = new FieldID( 0x2000, SerializationConstants.INTERACTION_STUB);
    public static final FieldID PAYLOAD = new FieldID( 0x4000, SerializationConstants.INTERACTION_STUB);
    public static final FieldID XML_PAYLOAD = new FieldID( 0x8000, SerializationConstants.INTERACTION_STUB);
    public static final FieldID INCLUDES_MSG  = new FieldID( 0x10000, SerializationConstants.INTERACTION_STUB);
    public static final FieldID SIZE  = new FieldID( 0x20000, SerializationConstants.INTERACTION_STUB);
    public static final FieldID REQSIZE  = new FieldID( 0x40000, SerializationConstants.INTERACTION_STUB);
    public static final FieldID LOGICAL_SIZE  = new FieldID( 0x80000, SerializationConstants.INTERACTION_STUB);
    public static final FieldID LOGICAL_REQSIZE  = new FieldID( 0x100000, SerializationConstants.INTERACTION_STUB);
    public static final FieldID VALUE  = new FieldID( 0x200000, SerializationConstants.INTERACTION_STUB);
    public static final FieldID SECURITY_ID  = new FieldID( 0x400000, SerializationConstants.INTERACTION_STUB);

    public static final FieldID FULL_SECURITY_ID = new FieldID( 0x800000, SerializationConstants.INTERACTION_STUB);
    public static final FieldID ROLE  = new FieldID( 0x1000000, SerializationConstants.INTERACTION_STUB);
    public static final FieldID USER_AUTHENTICATION_ATTRS = new FieldID( 0x2000000, SerializationConstants.INTERACTION_STUB);
    public static final FieldID USER_AUTHORIZATION_ATTRS = new FieldID( 0x4000000, SerializationConstants.INTERACTION_STUB);
    public static final FieldID DETAILS = new FieldID( 0x8000000, SerializationConstants.INTERACTION_STUB);
    public static final FieldID IS_LOW_PRIORITY = new FieldID( 0x10000000, SerializationConstants.INTERACTION_STUB);
    public static final FieldID IS_INTERNAL = new FieldID( 0x20000000, SerializationConstants.INTERACTION_STUB);
    public static final FieldID IS_LEAF_CLIENT = new FieldID( 0x40000000, SerializationConstants.INTERACTION_STUB);
    /**
     * The L suffix matters from here on. As an int literal, 0x80000000 is -2147483648, and widened
     * to long it would become 0xFFFFFFFF80000000, setting bits 31 to 63 instead of bit 31 alone.
     */
    public static final FieldID IS_LOADED = new FieldID( 0x80000000L, SerializationConstants.INTERACTION_STUB);

    /**
     * From bit 32 upward the masks exceed any int value, so a set of interaction fields has to be
     * held in a long.
     */
    public static final FieldID IS_PAGE_WITH_OP = new FieldID( 0x100000000L, SerializationConstants.INTERACTION_STUB);
    public static final FieldID STARTS_PATH = new FieldID( 0x200000000L, SerializationConstants.INTERACTION_STUB);
    public static final FieldID IS_CALLBACK = new FieldID( 0x400000000L, SerializationConstants.INTERACTION_STUB);
    public static final FieldID RQST_NOTIFIED = new FieldID( 0x800000000L, SerializationConstants.INTERACTION_STUB);
    public static final FieldID TRUST_SIGNATURE = new FieldID( 0x1000000000L, SerializationConstants.INTERACTION_STUB);
    public static final FieldID CALLER_ADDRESS = new FieldID( 0x2000000000L, SerializationConstants.INTERACTION_STUB);
    public static final FieldID TRUST_TIMESTAMP = new FieldID( 0x4000000000L, SerializationConstants.INTERACTION_STUB);
    public static final FieldID CONTEXT = new FieldID( 0x8000000000L, SerializationConstants.INTERACTION_STUB);
    public static final FieldID LOG_ENTRIES = new FieldID( 0x10000000000L, SerializationConstants.INTERACTION_STUB);
    public static final FieldID INCLUDES_LOG_MSGS = new FieldID( 0x20000000000L, SerializationConstants.INTERACTION_STUB);
    public static final FieldID CALLEE_ADDRESS = new FieldID( 0x40000000000L, SerializationConstants.INTERACTION_STUB);

    public static final FieldID PROVIDER_FILTER_ID = new FieldID( 0x80000000000L, SerializationConstants.INTERACTION_STUB);
    /**
     * PARTS is bit 44, 0x100000000000. With forty-five interaction fields in bits 0 to 44, a long
     * has bits 45 to 63 left for new fields, and bit 63 is its sign bit.
     */
    public static final FieldID PARTS = new FieldID( 0x100000000000L, SerializationConstants.INTERACTION_STUB);

    /**
     * Log entry fields are plain long masks with no stub kind, in bits 0 to 8, and they form their
     * own bit set. Their values repeat those of the flow masks, and all nine together make 0x1FF.
     */
    public static final long LOG_FIELD_LOGGER_NAME = 0x1;
    public static final long LOG_FIELD_MSG = 0x2;
    public static final long LOG_FIELD_LEVEL = 0x4;
    public static final long LOG_FIELD_CLASS_NAME = 0x8;
    public static final long LOG_FIELD_METHOD_NAME = 0x10;
    public static final long LOG_FIELD_THREAD_ID = 0x20;
    public static final long LOG_FIELD_THREAD_NAME = 0x40;
    public static final long LOG_FIELD_TIME = 0x80;
    public static final long LOG_FIELD_CATEGORIES = 0x100;
}
