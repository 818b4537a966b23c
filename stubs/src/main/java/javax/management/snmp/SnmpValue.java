/* Stand-in for javax.management.snmp (the old SNMP manager library, not available): a small working replacement written from its callers. */
package javax.management.snmp;

/**
 * A value carried in an SNMP variable binding.
 */
public abstract class SnmpValue {

    /**
     * The SMI name of the value's type, such as "Integer32" or "TimeTicks".
     */
    public abstract String getTypeName();
}
