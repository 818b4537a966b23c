/*
 * Collects string and int constants shared across classes: login right names, qualifier and
 * property names, class names, ASN.1 type names, trap type codes, trap property names, and the
 * prefix and delimiter of the snmp: OID form.
 */
package com.sun.patchpro.util;

/**
 * A class which simply contains defaults (in the form of String constants)
 * which are used across multiple classes.
 */
public class SnmpDefn {
    
    //SNMP LoginModule name
    public static final String PROVIDERNAME = "SNMP Provider";
    
    // SNMP-specific solaris.login.Login rights
    public static final String SNMP_WRITE_RIGHT = "solaris.snmp.write";
    public static final String SNMP_READ_RIGHT  = "solaris.snmp.read";

    // MOF String Constants
    public static final String Q_KEY = "Key";
    public static final String Q_MAPPING_STRING = "MappingString";
    public static final String Q_MAPPING_TYPE = "MappingType";
    public static final String Q_PROPAGATED = "Propagated";
    public static final String Q_WRITE = "Write";
    
    public static final String SCCN_PROP = "SystemCreationClassName";
    public static final String SYS_NAME_PROP = "SystemName";
    public static final String CFG_GRP_NAME_PROP = "GroupName";
    public static final String PORT_NUM_PROP = "PortNumber";
    public static final String REQ_TIMEOUT_PROP = "RequestTimeout";
    public static final String READ_COMMUNITY_PROP = "ReadCommunity";
    public static final String WRITE_COMMUNITY_PROP = "WriteCommunity";
        
    public static final String ASSOC_SYSTEM_PROP = "SNMPSystem";
    public static final String ASSOC_MIB_PROP = "SNMPMib";
    
    public static final String SOL_SYSTEM_CLASS = "Solaris_SNMPSystem";
    public static final String SNMP_GROUP_CLASS = "Solaris_SNMPGroupConf";
    public static final String SNMP_SYSTEM_CLASS = "Solaris_SNMPSystemConf";
    public static final String SNMP_ASSOC_SUFFIX = "_SNMP_System";
    
    /**
     * Of these, ASN1_TIMETICKS and ASN1_OPAQUE are compared with SnmpValue.getTypeName() in
     * SnmpUtilities.svarToProperty, to choose between widened timeticks and plain ints, and
     * between byte vectors and plain strings.
     */
    public static final String ASN1_INTEGER32  = "Integer32";
    public static final String ASN1_OBJECT_ID  = "Object Identifier";
    public static final String ASN1_TIMETICKS  = "TimeTicks";
    public static final String ASN1_OPAQUE     = "Opaque";
    public static final String ASN1_STRING     = "String";
    public static final String ASN1_           = "";
    
    /**
     * Equals Integer.MAX_VALUE, the mask with only the low 31 bits set; SnmpUtilities writes the
     * same mask as the literal 0x7FFFFFFF.
     */
    public static final int UNSIGNED32_BITS    = 0x7fffffff;
    
    /**
     * svarToProperty returns these same numbers as literals, so a change here must be made there
     * too.
     */
    public static final int SNMP_TRAP_ASN1_INTEGER   = 1;
    public static final int SNMP_TRAP_ASN1_OCTETSTRING   = 2;
    public static final int SNMP_TRAP_ASN1_OID = 3;
    public static final int SNMP_TRAP_ASN1_NETADDR   = 4;
    public static final int SNMP_TRAP_ASN1_COUNTER   = 5;
    public static final int SNMP_TRAP_ASN1_GAUGE   = 6;
    public static final int SNMP_TRAP_ASN1_TIMETICKS   = 7;
    public static final int SNMP_TRAP_ASN1_OPAQUE   = 8;
    
    /**
     * SNMP_TRAP_CLASS is the only non-final field here, so it can be reassigned at runtime; every
     * other value is a compile-time constant.
     */
    public static String SNMP_TRAP_CLASS = "CIM_SNMPTrapIndication";
    public static final String SNMP_TRAP_CIM_ENTERPRISE    = "Enterprise";
    public static final String SNMP_TRAP_CIM_AGT_ADDR    = "AgentAddress";
    public static final String SNMP_TRAP_CIM_GEN_TRAP    = "GenericTrap";
    public static final String SNMP_TRAP_CIM_SPEC_TRAP    = "SpecificTrap";
    public static final String SNMP_TRAP_CIM_TIMESTAMP    = "TimeStamp";
    public static final String SNMP_TRAP_CIM_VBINDNAMES    = "VarBindNames";
    public static final String SNMP_TRAP_CIM_VBINDVALUES    = "VarBindValues";
    public static final String SNMP_TRAP_CIM_VBINDSYNTAXES    = "VarBindSyntaxes";
    
    public static final boolean GET_OPERATION = true;
    
    public static final char   OID_DELIM = '.';
    public static final String OID_PREFIX = "snmp:";
    /**
     * Derived from OID_PREFIX, so it follows any change to the prefix; for "snmp:1.3.6",
     * substring(OID_PREFIX_LEN) leaves "1.3.6", whose parts are separated by OID_DELIM.
     */
    public static final int    OID_PREFIX_LEN = OID_PREFIX.length();
}
