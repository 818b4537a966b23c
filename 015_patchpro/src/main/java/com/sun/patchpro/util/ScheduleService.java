package com.sun.patchpro.util;

import java.io.IOException;
import java.util.Enumeration;

/**
 * Platform service that schedules and clears recurring commands.
 */
public interface ScheduleService {

    /**
     * @return the existing schedules that reference the given command
     */
    public Enumeration getSchedules(String command) throws IOException;

    public void daily(String cmd, String time);

    public void weekly(String cmd, String time, String dow);

    public void monthly(String cmd, String time, String dom);

    public void begin(String cmd, String time);

    /**
     * Removes every schedule of the given command.
     */
    public void clear(String command) throws IOException;
}
