/*
 * Checks that a firmware audit record line is refused with AuditRecordParsingException when a
 * hardware component has too few comma-separated values.
 */
package com.sun.patchpro.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/** Firmware audit records as the audit files hold them, one per line. */
public class FirmwareImageAuditRecordTest {

    /**
     * These are the fields that follow the record type, which each record puts in front of them; a
     * semicolon-ended component list comes after them.
     */
    private static final String HEAD = "|127.0.0.2|T4,null,SunOS,5.10|900301-01|firmware|firmware|900300-01|";

    @Test
    public void aComponentWithTooFewValuesMakesTheRecordUnparsable() throws Exception {
        // Five values parse as one component. Four values fail, and the dsp record refuses even
        // five, so it needs more values per component.
        assertEquals(1, new FirmwareImageAuditRecord("firmware" + HEAD + "SUN,T4,0301,SN1,u1d01;").getHardwareComponents().length);
        String[] records = { "firmware" + HEAD + "SUN,T4,0301,SN1;", "dsp" + HEAD + "SUN,T4,0301,SN1,u1d01;" };
        for (String record : records) {
            try {
                if (record.startsWith("dsp"))
                    new DspFirmwareImageAuditRecord(record);
                else
                    new FirmwareImageAuditRecord(record);
                // This is reached only if the constructor accepted the record.
                fail(record);
            } catch (AuditRecordParsingException expected) {
            }
        }
    }
}
