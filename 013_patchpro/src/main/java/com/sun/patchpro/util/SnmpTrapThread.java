/*
 * Runs a given SnmpEventReportDispatcher's run() on a new thread, so starting this thread starts
 * that dispatcher's loop; getDispatcher returns the same instance.
 */
package com.sun.patchpro.util;

import javax.management.snmp.manager.SnmpEventReportDispatcher;

public class SnmpTrapThread extends Thread {
    private SnmpEventReportDispatcher reporter = null;
    
    public SnmpTrapThread(SnmpEventReportDispatcher d) {
        super();
        reporter = d;
    }
    
    public void run() {
        reporter.run();
    }
    
    public SnmpEventReportDispatcher getDispatcher() {
        return reporter;
    }
    
}
