/* Stand-in for javax.management.snmp (the old SNMP manager library, not available): a small working replacement written from its callers. */
package javax.management.snmp;

/**
 * An SNMP Gauge32 value (unsigned 32 bits).
 */
public class SnmpGauge extends SnmpInt {

    public SnmpGauge(long v) {
        super(v);
    }

    public String getTypeName() {
        return "Gauge32";
    }
}
