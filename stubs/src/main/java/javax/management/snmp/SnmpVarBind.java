/* Stand-in for javax.management.snmp (the old SNMP manager library, not available): a small working replacement written from its callers. */
package javax.management.snmp;

/**
 * One variable binding of a PDU: an object identifier and its value. The typed getters cast the
 * value and throw ClassCastException when it is of another type.
 */
public class SnmpVarBind {
    private SnmpOid oid;
    private SnmpValue value;

    public SnmpVarBind(SnmpOid oid, SnmpValue value) {
        this.oid = oid;
        this.value = value;
    }

    public SnmpValue getSnmpValue() {
        return value;
    }

    public SnmpCounter getSnmpCounterValue() {
        return (SnmpCounter) value;
    }

    public SnmpCounter64 getSnmpCounter64Value() {
        return (SnmpCounter64) value;
    }

    public SnmpGauge getSnmpGaugeValue() {
        return (SnmpGauge) value;
    }

    public SnmpInt getSnmpIntValue() {
        return (SnmpInt) value;
    }

    public SnmpTimeticks getSnmpTimeticksValue() {
        return (SnmpTimeticks) value;
    }

    public SnmpString getSnmpStringValue() {
        return (SnmpString) value;
    }

    public SnmpStringFixed getSnmpStringFixedValue() {
        return (SnmpStringFixed) value;
    }

    public SnmpOpaque getSnmpOpaqueValue() {
        return (SnmpOpaque) value;
    }

    public SnmpOid getSnmpOidValue() {
        return (SnmpOid) value;
    }

    public SnmpIpAddress getSnmpIpAddressValue() {
        return (SnmpIpAddress) value;
    }

    public String toString() {
        return oid + " = " + value;
    }
}
