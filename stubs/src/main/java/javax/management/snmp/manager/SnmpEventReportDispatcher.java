/* Stand-in for javax.management.snmp.manager (the old SNMP manager library, not available): a small working replacement written from its callers; decoding is handed on to org.snmp4j. */
package javax.management.snmp.manager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.snmp.SnmpCounter;
import javax.management.snmp.SnmpCounter64;
import javax.management.snmp.SnmpGauge;
import javax.management.snmp.SnmpInt;
import javax.management.snmp.SnmpIpAddress;
import javax.management.snmp.SnmpOid;
import javax.management.snmp.SnmpOpaque;
import javax.management.snmp.SnmpPduRequest;
import javax.management.snmp.SnmpPduTrap;
import javax.management.snmp.SnmpString;
import javax.management.snmp.SnmpTimeticks;
import javax.management.snmp.SnmpValue;
import javax.management.snmp.SnmpVarBind;

import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.asn1.BER;
import org.snmp4j.asn1.BERInputStream;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

/**
 * Receives SNMP v1 and v2c traps on a UDP port and hands each one to the registered trap
 * listeners. The port is bound when the dispatcher is made; run() receives until the socket
 * fails. Datagrams that are no v1/v2c trap are dropped.
 */
public class SnmpEventReportDispatcher implements Runnable {
    private DatagramSocket socket;
    private List trapListeners = new CopyOnWriteArrayList();

    public SnmpEventReportDispatcher(int port) throws SocketException {
        socket = new DatagramSocket(port);
    }

    public void run() {
        byte[] buf = new byte[65535];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                return;
            }
            try {
                dispatch(ByteBuffer.wrap(packet.getData(), 0, packet.getLength()));
            } catch (IOException e) {
                // not a well-formed SNMP message: dropped
            }
        }
    }

    public boolean containsTrapListener(SnmpTrapListener listener) {
        return trapListeners.contains(listener);
    }

    public void addTrapListener(SnmpTrapListener listener) {
        trapListeners.add(listener);
    }

    public void removeTrapListener(SnmpTrapListener listener) {
        trapListeners.remove(listener);
    }

    /**
     * Decodes one community-based message (SEQUENCE of version, community, PDU) and calls the
     * listeners when its PDU is a trap.
     */
    private void dispatch(ByteBuffer message) throws IOException {
        BERInputStream in = new BERInputStream(message);
        BER.MutableByte type = new BER.MutableByte();
        BER.decodeHeader(in, type);
        int version = BER.decodeInteger(in, type);
        BER.decodeString(in, type);  // community, not checked
        PDU pdu;
        if (version == SnmpConstants.version1)
            pdu = new PDUv1();
        else if (version == SnmpConstants.version2c)
            pdu = new PDU();
        else
            return;
        pdu.decodeBER(in);

        List bindings = pdu.getVariableBindings();
        SnmpVarBind[] varBindList = new SnmpVarBind[bindings.size()];
        for (int i = 0; i < varBindList.length; i++) {
            VariableBinding vb = (VariableBinding) bindings.get(i);
            varBindList[i] = new SnmpVarBind(new SnmpOid(vb.getOid().toDottedString()),
                                             toSnmpValue(vb.getVariable()));
        }

        if (pdu.getType() == PDU.V1TRAP) {
            SnmpPduTrap trap = new SnmpPduTrap();
            trap.varBindList = varBindList;
            for (Object l : trapListeners)
                ((SnmpTrapListener) l).processSnmpTrapV1(trap);
        } else if (pdu.getType() == PDU.TRAP) {
            SnmpPduRequest request = new SnmpPduRequest();
            request.varBindList = varBindList;
            for (Object l : trapListeners)
                ((SnmpTrapListener) l).processSnmpTrapV2(request);
        }
    }

    private static SnmpValue toSnmpValue(final Variable v) {
        switch (v.getSyntax()) {
        case SMIConstants.SYNTAX_INTEGER:
            return new SnmpInt(v.toInt());
        case SMIConstants.SYNTAX_COUNTER32:
            return new SnmpCounter(v.toLong());
        case SMIConstants.SYNTAX_GAUGE32:
            return new SnmpGauge(v.toLong());
        case SMIConstants.SYNTAX_TIMETICKS:
            return new SnmpTimeticks(v.toLong());
        case SMIConstants.SYNTAX_COUNTER64:
            return new SnmpCounter64(v.toLong());
        case SMIConstants.SYNTAX_OCTET_STRING:
            return new SnmpString(((OctetString) v).getValue());
        case SMIConstants.SYNTAX_OPAQUE:
            return new SnmpOpaque(((OctetString) v).getValue());
        case SMIConstants.SYNTAX_OBJECT_IDENTIFIER:
            return new SnmpOid(((OID) v).toDottedString());
        case SMIConstants.SYNTAX_IPADDRESS:
            return new SnmpIpAddress(((IpAddress) v).getInetAddress().getHostAddress());
        default:
            // Null and the v2 exception values have no class of their own here
            return new SnmpValue() {
                public String getTypeName() {
                    return v.getSyntaxString();
                }

                public String toString() {
                    return v.toString();
                }
            };
        }
    }
}
