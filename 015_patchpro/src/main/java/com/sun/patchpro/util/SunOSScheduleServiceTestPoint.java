package com.sun.patchpro.util;

/**
 * Test variant of SunOSScheduleService that only prints the
 * commands it would run and reads schedules from a given command.
 */ 
public class SunOSScheduleServiceTestPoint extends SunOSScheduleService
{
  /**
   * Class constructor. Turns on test mode and sets the command
   * used to list the schedules.
   */
  public SunOSScheduleServiceTestPoint(String testGetSchedulesCmd)
  {
    super();

    // Both fields are static, so these settings affect every SunOSScheduleService instance from
    // now on.
    inTest = true;
    GETSCHEDULESCMD = testGetSchedulesCmd;
  }

}
