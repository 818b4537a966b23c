/* Stand-in for javax.management.snmp (the old SNMP manager library, not available): a small working replacement written from its callers. */
package javax.management.snmp;

/**
 * A received SNMP v1 trap PDU.
 */
public class SnmpPduTrap {
    public SnmpVarBind[] varBindList;
}
