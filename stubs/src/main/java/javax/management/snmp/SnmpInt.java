/* Stand-in for javax.management.snmp (the old SNMP manager library, not available): a small working replacement written from its callers. */
package javax.management.snmp;

/**
 * An SNMP integer. The unsigned 32-bit types extend it and keep their value from 0 to
 * 4294967295, so that intValue() is negative for values past 2147483647.
 */
public class SnmpInt extends SnmpValue {
    protected long value;

    public SnmpInt(long v) {
        value = v;
    }

    public int intValue() {
        return (int) value;
    }

    public long longValue() {
        return value;
    }

    public Integer toInteger() {
        return Integer.valueOf(intValue());
    }

    public String getTypeName() {
        return "Integer32";
    }

    public String toString() {
        return String.valueOf(value);
    }
}
