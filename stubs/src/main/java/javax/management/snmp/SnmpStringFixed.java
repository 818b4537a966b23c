/* Stand-in for javax.management.snmp (the old SNMP manager library, not available): a small working replacement written from its callers. */
package javax.management.snmp;

/**
 * An SNMP octet string of fixed length.
 */
public class SnmpStringFixed extends SnmpString {

    public SnmpStringFixed(byte[] v) {
        super(v);
    }
}
