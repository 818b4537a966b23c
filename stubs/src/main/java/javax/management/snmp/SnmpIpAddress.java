/* Stand-in for javax.management.snmp (the old SNMP manager library, not available): a small working replacement written from its callers. */
package javax.management.snmp;

/**
 * An SNMP IpAddress, kept in dotted form such as "127.0.0.1".
 */
public class SnmpIpAddress extends SnmpOid {

    public SnmpIpAddress(String dotted) {
        super(dotted);
    }

    public String stringValue() {
        return value;
    }

    public String getTypeName() {
        return "IpAddress";
    }
}
