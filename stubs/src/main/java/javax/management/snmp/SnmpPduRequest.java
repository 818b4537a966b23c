/* Stand-in for javax.management.snmp (the old SNMP manager library, not available): a small working replacement written from its callers. */
package javax.management.snmp;

/**
 * A received SNMP v2 PDU, such as a v2 trap.
 */
public class SnmpPduRequest {
    public SnmpVarBind[] varBindList;
}
