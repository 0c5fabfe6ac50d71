package com.ixderio.lg.interceptor.sdk;

/**
 * An Ixderio visual type which can be associated with a logical
 * management group.
 */
public interface DisplayType
{
    /** Generic application server. */
    public static final short APPSVR = 0x0001;
    /** A group whose services deal with a BPM Engine. */
    public static final short BPM_ENGINE = 0x0002;
    /** A group whose operations deal with a system of record. */
    public static final short SYSTEM_OF_RECORD = 0x0003;
    /** A portal group. */
    public static final short PORTAL = 0x0005;
    /** An automatic-discovery group. */
    public static final short AUTO_DISCOVERY = 0x0006;
    /** An application component. */
    public static final short APP = 0x0008;
    /** A database. */
    public static final short DB = 0x000A;
    /** An email server. */
    public static final short MAIL = 0x000B;
    /** An FTP server. */
    public static final short FTP = 0x000C;
    /** A service group. */
    public static final short SERVICE = 0x0010;
    /** A business process. */
    public static final short PROCESS = 0x0012;
    /** A table. */
    public static final short TABLE = 0x0013;
    /** A standalone application. */
    public static final short STANDALONE = 0x0014;
    /** An ESB service group. */
    public static final short ESB_SERVICE = 0x0015;
    /** An operation. */
    public static final short OP = 0x0018;
    /** Callback operation. */
    public static final short CALLBACK = 0x0019;
    /** Page operation. */
    public static final short PAGE_OP = 0x001A;
    /** A Savvion Workflow step. */
    public static final short STEP = 0x001B;
    /** A Savvion Workflow server. */
    public static final short SAVVION_PROCESS = 0x001F;
    /** A Savvion Workflow performer. */
    public static final short SAVVION_PERFORMER = 0x001E;
    /** A Savvion Workflow step - or a step in any BPM system. */
    public static final short SAVVION_STEP = 0x0020;
    /** A REST service. */
    public static final short REST_SERVICE = 0x0021;


    //===================================
    //= For leaves/appliances/nodes/etc.
    //===================================
    
    /** 
     * Generic type for a PolicyPoint appliance (i.e. a "node").
     */
    public static final short APPLIANCE = 0x78;
    /**
     * An ESB node.
     */
    public static final short ESB = 0x7A;  
    /** A Broker node. */
    public static final short BROKER = 0x7B;
    /** A Sonic node. */
    public static final short SONIC = 0x7D;
    /** A Lombardi node. */
    public static final short LOMBARDI = 0x7E;
    /** A Tibco node. */
    public static final short TIBCO = 0x7F;
    /** A SAP Java node. */
    public static final short SAP_NETWEAVER = 0x80;
    /** An IONA Artix node. */
    public static final short IONA_ARTIX = 0x81;
    /** An HP SysTinet node. */
    public static final short HP_SYSTINET = 0x82;
    /** A Cisco Reactivity node. */
    public static final short CISCO_REACTIVITY = 0x83;
    /** An IBM DataPower node. */
    public static final short IBM_DATAPOWER = 0x84;
    /** A Messaging node. */
    public static final short MESSAGING = 0x85;
    /** A generic node. */
    public static final short GENERIC_NODE = 0x86;
    /** A Microsoft node. */
    public static final short MICROSOFT = 0x88;
    /** A BEA Weblogic node. */
    public static final short BEA_WEBLOGIC = 0x89;
    /** A BEA AquaLogic node. */
    public static final short BEA_AQUALOGIC = 0x8A;
    /** A Savvion BPM node. */
    public static final short SAVVION_BPM = 0x8B;
    /** A PEGA node. */
    public static final short PEGA = 0x8C;

    //===========
    //= Vendor-specific node types
    //===========

    /** An IBM WebSphere node. */
    public static final short IBM_WEBSPHERE = 0x12D;
    /** A JBoss node. */
    public static final short JBOSS = 0x1F5;
    /** An Oracle Application Server node. */
    public static final short OAS = 0x226;
    /** A generic Tomcat. */
    public static final short TOMCAT = 0x258;
    /** A Fujitsu node. */
    public static final short FUJITSU = 0x262;
    /** A Layer 7 node. */
    public static final short LAYER7 = 0x276;
    /** A WebMethods node. */
    public static final short WEBMETHODS = 0x280;
    /** A WebMethods Package group. */
    public static final short WEBMETHODS_PKG = 0x281;
    /** An XBroker node. */
    public static final short XBROKER = 0x28A;
    /** An Ixderio Diagnostics node */
    public static final short IXDERIO_DIAGNOSTICS = 0x294;
    /** An Ixderio TeamServer node */
    public static final short IXDERIO_TEAM_SERVER = 0x295;
    /** An Ixderio Workspace node */
    public static final short IXDERIO_WORKSPACE = 0x296;
    /** An Ixderio LoadCheck node */
    public static final short IXDERIO_LOADCHECK = 0x297;
    /** GlassFish Application Server node */
    public static final short GLASSFISH_APP_SERVER = 0x29E;

    /** A message queue. */
    public static final short QUEUE = (short) 0xFF00;
    /** A folder. */
    public static final short FOLDER = (short) 0xFF02;
    /** A document. */
    public static final short DOCUMENT = (short) 0xFF03;
    /** No peer. */
    public static final short NO_PEER = (short) 0xFF04;
    /** A SAG message. */
    public static final short SAG_MESSAGE = (short) 0xFF05;
    /** A message topic. */
    public static final short TOPIC = (short) 0xFF06;
    /** An active document. */
    public static final short ACTIVE_DOCUMENT = (short) 0xFF80;
}
