/*
 * Checks how SunOSSchedule reads one crontab line into frequency, day of week and time. It also
 * checks that SunOSScheduleService, reading a temporary crontab through cat, keeps only the
 * complete, parsable lines that run the named command.
 */
package com.sun.patchpro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Enumeration;

import org.junit.Test;

/** The crontab parsing rules of SunOSSchedule and SunOSScheduleService. */
public class SunOSScheduleTest {

    @Test
    public void crontabEntryGivesFrequencyDayAndTime() throws Exception {
        // The fields are minute, hour, day of month, month and day of week. Minute 5 and hour 4
        // give "04:05", and weekday 3 with a day of month of "*" gives WEEKLY on WEDNESDAY.
        SunOSSchedule weekly = new SunOSSchedule("5 4 * * 3 /usr/sbin/pprosvc -n -i");
        assertEquals(Schedule.WEEKLY, weekly.getFrequency());
        assertEquals(Schedule.WEDNESDAY, weekly.getDayOfWeek());
        assertEquals("04:05", weekly.getTime());
        assertEquals("5 4 * * 3  /usr/sbin/pprosvc -n -i", weekly.getCrontabEntry());

        // A fixed day of month, 15 here, gives MONTHLY.
        assertEquals(Schedule.MONTHLY, new SunOSSchedule("0 0 15 * * x").getFrequency());
        try {
            new SunOSSchedule("0 24 * * * x");
            fail("hour 24 is out of range");
        } catch (NumberOutOfRangeException expected) {
        }
    }

    @Test
    public void serviceListsTheCompleteSchedulesOfACommand() throws Exception {
        File crontab = File.createTempFile("crontab", ".txt");
        try {
            // Only the second line yields a schedule. The comment, the other command, the
            // non-numeric minute "x" and the two-field line are all skipped.
            Files.write(crontab.toPath(), Arrays.asList(
                    "# comment",
                    "15 3 * * * /usr/sbin/pprosvc -n -i",
                    "0 1 * * * /usr/bin/other",
                    "x 1 * * * /usr/sbin/pprosvc -n -i",
                    "0 2"));
            Enumeration e = new SunOSScheduleServiceTestPoint("cat " + crontab.getPath())
                    .getSchedules("pprosvc");
            Schedule s = (Schedule) e.nextElement();
            assertEquals(Schedule.DAILY, s.getFrequency());
            assertEquals("03:15", s.getTime());
            assertEquals(false, e.hasMoreElements());
        } finally {
            crontab.delete();
        }
    }
}
