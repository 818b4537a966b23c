/*
 * Runs the given SNMP event report dispatcher on its own thread, so dispatching happens apart from
 * the thread that starts it.
 */
package com.sun.patchpro.manipulators;

import javax.management.snmp.manager.SnmpEventReportDispatcher;

public class SnmpTrapThread extends Thread {

        private SnmpEventReportDispatcher reporter = null;

        public SnmpTrapThread(SnmpEventReportDispatcher reporter) {
            this.reporter = reporter;
        }

        public void run() {
            reporter.run();
        }
}
