/* Stand-in for javax.management.snmp (the old SNMP manager library, not available): a small working replacement written from its callers. */
package javax.management.snmp;

/**
 * An SNMP Counter64 value.
 */
public class SnmpCounter64 extends SnmpValue {
    private long value;

    public SnmpCounter64(long v) {
        value = v;
    }

    public Long toLong() {
        return Long.valueOf(value);
    }

    public String getTypeName() {
        return "Counter64";
    }

    public String toString() {
        return Long.toUnsignedString(value);
    }
}
