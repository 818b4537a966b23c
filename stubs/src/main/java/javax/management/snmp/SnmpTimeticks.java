/* Stand-in for javax.management.snmp (the old SNMP manager library, not available): a small working replacement written from its callers. */
package javax.management.snmp;

/**
 * An SNMP TimeTicks value, in hundredths of a second (unsigned 32 bits).
 */
public class SnmpTimeticks extends SnmpInt {

    public SnmpTimeticks(long v) {
        super(v);
    }

    public String getTypeName() {
        return "TimeTicks";
    }
}
