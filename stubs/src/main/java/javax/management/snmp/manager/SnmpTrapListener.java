/* Stand-in for javax.management.snmp.manager (the old SNMP manager library, not available): a small working replacement written from its callers. */
package javax.management.snmp.manager;

import javax.management.snmp.SnmpPduRequest;
import javax.management.snmp.SnmpPduTrap;

/**
 * Receives the traps that an SnmpEventReportDispatcher gets.
 */
public interface SnmpTrapListener {

    /**
     * Called for each SNMP v1 trap received.
     */
    public void processSnmpTrapV1(SnmpPduTrap trap);

    /**
     * Called for each SNMP v2c trap received.
     */
    public void processSnmpTrapV2(SnmpPduRequest request);
}
