/*
 * Turns one SNMP variable binding into a two-element list: a Java value and an int type code. The
 * value's form is chosen by testing the binding's SnmpValue against the SNMP value classes in a
 * fixed order and, for strings and ints, by its type name. 32-bit unsigned kinds are widened to
 * Long, so values above 2^31−1 stay positive.
 */
package com.sun.patchpro.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.management.snmp.SnmpCounter;
import javax.management.snmp.SnmpCounter64;
import javax.management.snmp.SnmpGauge;
import javax.management.snmp.SnmpInt;
import javax.management.snmp.SnmpIpAddress;
import javax.management.snmp.SnmpOid;
import javax.management.snmp.SnmpOpaque;
import javax.management.snmp.SnmpString;
import javax.management.snmp.SnmpStringFixed;
import javax.management.snmp.SnmpTimeticks;
import javax.management.snmp.SnmpValue;
import javax.management.snmp.SnmpVarBind;

public class SnmpUtilities {
    public SnmpUtilities() {
    }
    
    /**
     * Returns [value, Integer code], where the codes match SnmpDefn's SNMP_TRAP_ASN1_* numbers: 1
     * integer, 2 string, 3 OID, 4 address, 5 counter, 6 gauge, 7 timeticks, 8 opaque. Any other
     * value type throws an Exception carrying the binding's toString().
     */
    public List svarToProperty(SnmpVarBind sv) throws Exception {
        Object x;
        List el = new ArrayList(2);
        int tpe = 0;
        
        SnmpValue v = (SnmpValue)sv.getSnmpValue();
        // The type name separates opaque strings from plain ones, and timeticks from plain ints,
        // within their branches.
        String snmpTpe = v.getTypeName();
        
        if (v instanceof SnmpCounter) {
            SnmpCounter c = sv.getSnmpCounterValue();
            int j = c.intValue();
            // A negative int here is the unsigned value read as signed; masking the sign bit and
            // adding 2^31 gives j + 2^32, so j = -1 gives 2147483647 + 2147483647 + 1 =
            // 4294967295.
            if (j < 0)
                x = new Long((j & 0x7FFFFFFF) + 2147483647L + 1);
            else
                x = new Long(c.longValue());
            tpe = 5;
        }
        
        else if (v  instanceof  SnmpString) {
            SnmpString _x = sv.getSnmpStringValue();
            if (snmpTpe.equals(SnmpDefn.ASN1_OPAQUE)) {
                // Opaque bytes are returned as a Vector of Byte objects, one per byte, rather than
                // as a string.
                Byte[] bb = _x.toByte();
                Vector b = new Vector(bb.length);
                for (int i = 0; i < bb.length; i++)
                    b.addElement(bb[i]);
                x = b;
                tpe = 8;
            } else {
                x = _x.toString();
                tpe = 2;
            }
        }
        
        else if (v instanceof SnmpInt) {
            SnmpInt _x = sv.getSnmpIntValue();
            if (snmpTpe.equals(SnmpDefn.ASN1_TIMETICKS)) {
                // Only a TimeTicks-named int is widened to Long; every other int stays an Integer
                // from toInteger(), and both get code 1.
                if (_x.intValue() < 0) {
                    long t = (_x.intValue() & 0x7FFFFFFF) + 2147483647L + 1;
                    x = new Long(t);
                } else
                    x = _x.toInteger();
            } else
                x = _x.toInteger();
            tpe = 1;
        }
        
        else if (v instanceof SnmpGauge) {
            SnmpGauge _x = sv.getSnmpGaugeValue();
            int j = _x.intValue();
            if (j < 0)
                x = new Long((j & 0x7FFFFFFF) + 2147483647L + 1);
            else
                x = new Long(_x.longValue());
            tpe = 6;
        }
        
        else if (v instanceof SnmpOid) {
            SnmpOid _x = sv.getSnmpOidValue();
            String fullOidExp = _x.toString();
            x = fullOidExp;
            tpe = 3;
        }
        
        else if (v instanceof SnmpIpAddress) {
            SnmpIpAddress _x = sv.getSnmpIpAddressValue();
            x = _x.stringValue();
            tpe = 4;
        }
        
        else if (v instanceof SnmpTimeticks) {
            SnmpTimeticks _x = sv.getSnmpTimeticksValue();
            int j = _x.intValue();
            if (j < 0)
                x = new Long((j & 0x7FFFFFFF) + 2147483647L + 1);
            else
                x = new Long(_x.longValue());
            tpe = 7;
        }
        
        else if (v instanceof SnmpOpaque) {
            SnmpOpaque _x = sv.getSnmpOpaqueValue();
            Byte[] bb = _x.toByte();
            Vector b = new Vector(bb.length);
            for (int i = 0; i < bb.length; i++)
                b.addElement(bb[i]);
            x = b;
            tpe = 8;
        } else if (v instanceof SnmpStringFixed) {
            SnmpStringFixed _x = sv.getSnmpStringFixedValue();
            x = _x.toString();
            tpe = 2;
        }
        
        else if (v instanceof SnmpCounter64) {
            SnmpCounter64 c = sv.getSnmpCounter64Value();
            // A 64-bit counter takes the counter type code.
            x = c.toLong();
            tpe = 5;
        }
        
        else
            throw new Exception(sv.toString());
        
        el.add(x);
        el.add(new Integer(tpe));
        return el;
    }
}
