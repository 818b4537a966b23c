/* Stand-in for javax.management.snmp (the old SNMP manager library, not available): a small working replacement written from its callers. */
package javax.management.snmp;

/**
 * An SNMP object identifier, kept in dotted form such as "1.3.6.1.2.1.1.3.0".
 */
public class SnmpOid extends SnmpValue {
    protected String value;

    public SnmpOid(String dotted) {
        value = dotted;
    }

    public String getTypeName() {
        return "Object Identifier";
    }

    public String toString() {
        return value;
    }
}
