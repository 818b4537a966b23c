/* Stand-in for javax.management.snmp (the old SNMP manager library, not available): a small working replacement written from its callers. */
package javax.management.snmp;

/**
 * An SNMP octet string.
 */
public class SnmpString extends SnmpValue {
    protected byte[] value;

    public SnmpString(byte[] v) {
        value = v;
    }

    public Byte[] toByte() {
        Byte[] result = new Byte[value.length];
        for (int i = 0; i < value.length; i++)
            result[i] = Byte.valueOf(value[i]);
        return result;
    }

    public String getTypeName() {
        return "Octet String";
    }

    public String toString() {
        return new String(value);
    }
}
