/* Stand-in for javax.management.snmp (the old SNMP manager library, not available): a small working replacement written from its callers. */
package javax.management.snmp;

/**
 * An SNMP Counter32 value (unsigned 32 bits).
 */
public class SnmpCounter extends SnmpInt {

    public SnmpCounter(long v) {
        super(v);
    }

    public String getTypeName() {
        return "Counter32";
    }
}
