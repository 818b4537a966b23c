/*
 * Keeps one SnmpEventReportDispatcher per port for the whole JVM. The first request for a port
 * creates the dispatcher and starts an SnmpTrapThread running it, and later requests reuse that
 * instance, including listener adds and removes.
 */
package com.sun.patchpro.util;

import com.sun.patchpro.model.PatchProProperties;

import java.net.SocketException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.management.snmp.manager.SnmpEventReportDispatcher;
import javax.management.snmp.manager.SnmpTrapListener;

public class SnmpEventReportDispatcherPool {
    /**
     * Static synchronized map keyed by String.valueOf(port), so port 162 is stored and looked up
     * under "162".
     */
    static Map dispatchers = Collections.synchronizedMap(new LinkedHashMap());
    static boolean DEBUG = false;
    
    private SnmpEventReportDispatcherPool() {
        String propval = PatchProProperties.getInstance().getProperty("patchpro.debug", "false");
        DEBUG = "true".equals(propval) ? true : false;

    }
    
    public static SnmpEventReportDispatcher getDispatcher(int port)
                                        throws SocketException {
        SnmpEventReportDispatcher disp =
        (SnmpEventReportDispatcher)dispatchers.get(String.valueOf(port));
        
        // If the constructor throws SocketException, nothing is started or stored, so a later call
        // tries again.
        if (disp == null) {
            disp = new SnmpEventReportDispatcher(port);
            SnmpTrapThread trp = new SnmpTrapThread(disp);
            trp.start();
            dispatchers.put(String.valueOf(port), disp);
        }
        return disp;
    }
    
    public static void addTrapListener(int port, SnmpTrapListener listener) throws SocketException {
        SnmpEventReportDispatcher disp = getDispatcher(port);
        // The contains check keeps a listener from being registered twice on one dispatcher.
        if (!disp.containsTrapListener(listener))
            disp.addTrapListener(listener);
    }
    
    public static void removeTrapListener(int port, SnmpTrapListener listener) throws SocketException {
        SnmpEventReportDispatcher disp = getDispatcher(port);
        if (disp.containsTrapListener(listener))
            disp.removeTrapListener(listener);
    }
    
}
