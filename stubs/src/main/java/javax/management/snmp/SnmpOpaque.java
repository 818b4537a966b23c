/* Stand-in for javax.management.snmp (the old SNMP manager library, not available): a small working replacement written from its callers. */
package javax.management.snmp;

/**
 * An SNMP Opaque value: octets wrapping some other encoded value.
 */
public class SnmpOpaque extends SnmpString {

    public SnmpOpaque(byte[] v) {
        super(v);
    }

    public String getTypeName() {
        return "Opaque";
    }
}
