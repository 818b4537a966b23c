package com.sun.patchpro.util;

import java.util.StringTokenizer;

/**
 *      This class contains information that is used to write a
 *      schedule to the cron table.
 *  
 */
public class SunOSSchedule extends Schedule {

    public static final String EACHSTRING = "*";
    public static final int EACH = -1;

    /**
     *      Constructor for a cloned object.
     */
    public SunOSSchedule() {
        return;
    }

    /**
     *      Constructor if schedule info is passed.
     */
    public SunOSSchedule(int minute, int hour, int dayOfMonth, int month, int dayOfWeek, 
                         int cronFreqCode, 
                         String command)
            throws NumberOutOfRangeException {
        super(cronFreqCode, minute, hour, dayOfWeek, dayOfMonth, month, command);
        return;
    }

    /**
     *      Constructor if schedule taken from a crontab entry.
     */
    public SunOSSchedule(String crontabEntry)
            throws NumberOutOfRangeException, IllegalArgumentException {
        useCrontabEntry(crontabEntry);
        return;
    }

    /**
     *      Forces object to clone itself.
     *
     *  @return     The cloned object.
     */
    public SunOSSchedule cloneSunOSSchedule() {
        SunOSSchedule toClone = new SunOSSchedule();
        super.cloneSchedule(toClone);  
        return toClone;
    }

    /**
     *      Uses a crontab entry to set up the schedule. Sets the frequency,
     *      day of month, month, day of week, hour, minute, and command.
     *
     *  @param      crontabEntry The string that contains the crontab entry.
     *  @exception  NumberOutOfRangeException If the numbers in the crontab
     *              entry are malformed or out of range.
     *  @exception  IllegalArgumentException If the crontab entry was formatted
     *              wrong in that there were not enough or inappropriate fields.
     */
    public void useCrontabEntry(String crontabEntry)
            throws NumberOutOfRangeException, IllegalArgumentException {
        // A line starting with "#" is a comment and leaves the schedule unchanged; a "#" later in
        // the line is kept as part of the command.
        if (crontabEntry.indexOf("#") != 0) {
            StringTokenizer st = new StringTokenizer(crontabEntry);
            if (st.hasMoreTokens()) {
                setMinute(stringToInt(st.nextToken()));
            }
            else {
                log.println(this, 4, "No minute.");
                throw new IllegalArgumentException("Faulty crontab entry.");
            }
            if (st.hasMoreTokens()) {
                setHour(stringToInt(st.nextToken()));
            }
            else {
                log.println(this, 4, "No hour.");
                throw new IllegalArgumentException("Faulty crontab entry.");
            }
            if (st.hasMoreTokens()) {
                setDayOfMonth(stringToInt(st.nextToken()));
            }
            else {
                log.println(this, 4, "No day of month.");
                throw new IllegalArgumentException("Faulty crontab entry.");
            }
            if (st.hasMoreTokens()) {
                setMonth(stringToInt(st.nextToken()));
            }
            else {
                log.println(this, 4, "No month.");
                throw new IllegalArgumentException("Faulty crontab entry.");
            }
            if (st.hasMoreTokens()) {
                setDayOfWeek(stringToInt(st.nextToken()));
            }
            else {
                log.println(this, 4, "No day of week.");
                throw new IllegalArgumentException("Faulty crontab entry.");
            }
            // Every command token gets a leading space, so the stored command starts with a space
            // and its original spacing is collapsed to single spaces.
            StringBuffer cronCommand = new StringBuffer();
            while (st.hasMoreTokens()) {
                cronCommand.append(" " + st.nextToken());
            }
            setCommand(cronCommand.toString());
            // Frequency codes: 5 yearly, 3 weekly, 4 monthly, 2 daily.
            if (onMonth >= 1) {
                setFrequency(5);
            }
            else if (onDayOfWeek >= 0) {
                setFrequency(3);
            }
            else if (onDayOfMonth >= 0) {
                setFrequency(4);
            }
            else {
                setFrequency(2);
            }
        }
        return;
    }

    /**
     *      Returns a crontab entry (made from the values defined in the object).
     *
     *  @return     The crontab entry.
     */
    public String getCrontabEntry() {
        String crontabEntry = "";
        // An incomplete schedule yields an empty string rather than a partial crontab line.
        if (isComplete()) {
            crontabEntry = intToString(onMinute) + " " +
                               intToString(onHour) + " " +
                               intToString(onDayOfMonth) + " " +
                               intToString(onMonth) + " " +
                               intToString(onDayOfWeek) + " " +
                               command;
        }
        return crontabEntry;
    }

    /**
     *      Translates * into EACH and passes back integers.
     *
     *  @param      asString The string to be translated.
     *  @return     The translated integer.
     */
    private int stringToInt(String asString) throws NumberOutOfRangeException {
        int asInt;
        // Only a lone "*" maps to EACH; ranges or lists such as "1-5" or "1,3" fail integer
        // parsing and throw NumberOutOfRangeException.
        if (asString.compareTo(EACHSTRING) == 0) {
            asInt = EACH;
        }
        else {
            try {
                asInt = (new Integer(asString)).intValue();
            }
            catch (NumberFormatException nfe) {
                throw new NumberOutOfRangeException(nfe.getMessage());
            }
        }
        return asInt;
    }

    /**
     *      Translates EACH (and -3) into * and passes back integers.
     *
     *  @param      asInt The integer to be translated.
     *  @return     The translated string.
     */
    private String intToString(int asInt) {
        String asString;
        // Both EACH and -3 are written as "*", so -3 read back from the crontab entry becomes
        // EACH.
        if ((asInt == EACH) || (asInt == -3)) {
            asString = EACHSTRING;
        }
        else {
            asString = Integer.toString(asInt);
        }
        return asString;
    }
}
