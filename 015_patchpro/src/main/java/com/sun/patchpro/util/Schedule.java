package com.sun.patchpro.util;

import com.sun.patchpro.log.PatchProLog;

/**
 * This class represents a convenient, easy to use, granular way for
 * patch administrators to schedule activities such as cron jobs or boot
 * scripts. Although this class is built for Cron jobs and is limited
 * to schedules that cron uses, it is not limited to just using cron.
 * So, the user can build scripts to be run at init time or by calendar or
 * wherever and hand these to cron, at, init, or anywhere else.
 * <p>
 * This class is a generic schedule class. You set the parts of the frequency
 * schedule and then hand off the schedule object to, for example,
 * a commmand for cron to schedule the job.
 * To use, first call one of the constructors to get
 * a Schedule object ending in the name of the object to be run,
 * or set a schedule object with set___ methods.
 * After that, it is optional to set fields.
 * </p>
 *
 * <p>
 * The following fields are supported. Each has a constant defined below,
 * and may be either on the constant or a number, as indicated.
 * </p>
 * <p>
 * minute: between 0 and 59, inclusive, or EACH or IGNORE        <br>
 * hour: between 0 and 23, inclusive, or EACH or IGNORE          <br>
 * day_of_month: between 1 and 31, inclusive, or EACH or IGNORE  <br>
 * day_of_week: between 0 and 6, inclusive or EACH or IGNORE     <br>
 * month: between 1 and 12, inclusive,or EACH or IGNORE          <br>
 * </p>
 *
 *
 */
public class Schedule implements Cloneable {


	/*****************************************************
	Constants
	******************************************************/

	/** This constant indicates that a certain field should
	  * occur on every
	  * possible value of the field
	  * (e.g., if minute is EACH, the job will occur at
	  * each minute)
	*/
	public static final int EACH = -1;

   /**
    * This constant indicates that a certain field should
    * be ignored.
    */
	public static final int IGNORE = -2;

	/**
	 * This indicates that the field is uninitialized.
	 */
	public static final int UNINITIALIZED = -3;

	public static final int NONE = 0;
	public static final int ONCE = 1;
   public static final int DAILY = 2;
   public static final int WEEKLY = 3;
   public static final int MONTHLY = 4;
   public static final int YEARLY = 5;

   public static final int SUNDAY = 0;
   public static final int MONDAY = 1;
   public static final int TUESDAY = 2;
   public static final int WEDNESDAY = 3;
   public static final int THURSDAY = 4;
   public static final int FRIDAY = 5;
   public static final int SATURDAY = 6;
   public static final int JANUARY = 1;
   public static final int FEBRUARY = 2;
   public static final int MARCH = 3;
   public static final int APRIL = 4;
   public static final int MAY = 5;
   public static final int JUNE = 6;
   public static final int JULY = 7;
   public static final int AUGUST = 8;
   public static final int SEPTEMBER = 9;
   public static final int OCTOBER = 10;
   public static final int NOVEMBER = 11;
   public static final int DECEMBER = 12;


	/******************************************************
   *
	* New variables for this implementation. 
	* Zero value, really, would be okay for all but date.
	******************************************************/
	protected int frequency = UNINITIALIZED;
	/**
	 * Minute and hour start at 0, not UNINITIALIZED, so a clone always copies them and getTime
	 * reports "00:00" when they were never set.
	 */
	protected int onMinute = 0;
	protected int onHour = 0;
	protected int onDayOfWeek = UNINITIALIZED;
	protected int onDayOfMonth = UNINITIALIZED;
	protected int onMonth = UNINITIALIZED;
	protected String command = "";
    protected PatchProLog log ;

   private boolean frequencyIsSet = false;
   private boolean minuteIsSet = false;
   private boolean hourIsSet = false;
   private boolean dayIsSet = false;
   private boolean monthIsSet = false;
   private boolean commandIsSet = false;


   public Schedule() {
	  this.log = PatchProLog.getInstance();
   }

   /**
	* This declares a schedule object which is packed with the following
	* information:
	* @param frequency can be NONE, ONCE, DAILY, WEEKLY, MONTHLY, or YEARLY
	* @param minute if not IGNORE, take value to be between 0 and 59, inclusive
	* @param hour if not IGNORE, take value to be between 0 and 23, inclusive
	* @param dayOfWeek if not IGNORE, take value to be between 0 (Sunday) and
	*	6 (Saturday), inclusive
	* @param dayOfMonth if not IGNORE, take value to be between 1 and 31,
	* inclusive
   * @param onMonth for use with schedules that happen on a specific
	*	day each month. If not IGNORE, take value to be between 1 and 12,
	*	inclusive
	@param command the command to be scheduled
	*/

	public Schedule(int frequency,
	   int minute, int hour,
   int dayOfWeek, int dayOfMonth, int onMonth,
	   String command) throws NumberOutOfRangeException {
		this();

	  setCommand(command);

	  // The frequency is validated before the switch, so an out-of-range value throws here and the
	  // default branch is not reached.
	  setFrequency(frequency);
	  // YEARLY, MONTHLY and ONCE deliberately fall through to pick up
	  // the day of month and the time of day.
	  switch(frequency) {
		 case NONE:
		   log.println(this,7,"Frequency is NONE.");
		   break;
		 case YEARLY:
		   log.println(this,7,"Frequency is YEARLY.");
         // YEARLY sets the month and then falls through MONTHLY and ONCE to set the day of month,
         // minute and hour as well.
         setMonth(onMonth);
		 case MONTHLY:
		   log.println(this,7,"Frequency is MONTHLY.");
		 case ONCE:
		   log.println(this,7,"Frequency is ONCE.");
         // ONCE and MONTHLY set only the day of month; the day of week is ignored for them.
         setDayOfMonth(dayOfMonth);
		 case DAILY:
		   log.println(this,7,"Frequency is DAILY.");
		   setMinute(minute);
		   setHour(hour);
		   break;
		 case WEEKLY:
		   log.println(this,7,"Frequency is WEEKLY.");
         // WEEKLY sets the day of week and not the day of month, which keeps it clear of the
         // conflict check in setDayOfWeek.
         setMinute(minute);
         setHour(hour);
         setDayOfWeek(dayOfWeek);
		   break;
		 default:
		   break;
	  }
	}


	/**
	 * Utility method for cloning to get rid of all the try-catches.
	 */
	protected void cloneSchedule(Schedule o) {
		try {
			o.setFrequency(frequency);
			// Minute and hour are never UNINITIALIZED, so they are always copied; day and month
			// fields are copied only once they have been set.
			if (onMinute != UNINITIALIZED ) o.setMinute(onMinute);
			if (onHour != UNINITIALIZED ) o.setHour(onHour);
			if (onDayOfWeek != UNINITIALIZED ) o.setDayOfWeek(onDayOfWeek);
			if (onDayOfMonth != UNINITIALIZED ) o.setDayOfMonth(onDayOfMonth);
			if (onMonth != UNINITIALIZED ) o.setMonth(onMonth);
			o.setCommand(command);
		}
		catch (Exception whynot) {
		  log.println(this,7, "Could not clone schedule.");
		}
	}

	/**
	* Clone the schedule. The same schedule, set its fields identically, and
	* return it.
	* @return the cloned object
	*/
	public Schedule cloneSchedule() {
		Schedule o = new Schedule();

		cloneSchedule(o);
		return(o);
	}


	/**
	* Set the frequency of running.
	* @param frequency can be NONE, ONCE, DAILY, WEEKLY, MONTHLY, or YEARLY
	*/
	public void setFrequency(int frequency) throws NumberOutOfRangeException {
		// Frequencies NONE through YEARLY are the contiguous values 0 to 5.
		if ((frequency >= NONE) && (frequency <= YEARLY)) {
			this.frequency = frequency;
			frequencyIsSet = true;
		} else {
			throw new NumberOutOfRangeException("Frequency of " + frequency +
			  " is invalid.");
		}
	}

	/**
	*
	* Sets the minute object for the object to be scheduled.
	* if not IGNORE,  takes value to be between 0 and 59, inclusive
	* @param minute On this minute (0 - 59), inclusive.
	*/
	public void setMinute(int minute) throws NumberOutOfRangeException {

		// IGNORE leaves both the stored value and the set flag unchanged.
		if (minute == IGNORE) {
		   return;
		} else if ((minute < 0) || (minute > 59)) {
			// EACH (-1) falls inside the range test but is still accepted and stored as is.
			if (minute != EACH) {
				throw new NumberOutOfRangeException("Minute of " + minute +
					" is invalid.");
			}
		}
		this.onMinute = minute;
		minuteIsSet = true;
	}


	/**
	 * Sets the hour of execution for the object to be scheduled.
	 * @param hour the hour, if not IGNORE (0 - 23) inclusive
	 */
	public void setHour(int hour) throws NumberOutOfRangeException {
		if (hour == IGNORE) {
			return;

		} else if ((hour < 0) || (hour > 23)) {
			if (hour != EACH) {
				throw new NumberOutOfRangeException("Hour of " + hour +
					" is invalid.");
			}
		}
		this.onHour = hour;
		hourIsSet = true;
	}


	/******************************************************
	 * Use this if the schedule happens weekly on a certain day. Ranges between
	 * 0 and 6.
	 *
	 * @param dayOfWeek the day of week, if not IGNORE, 0 (Sunday) <=
	 * dayOfWeek <= 6 (Saturday) inclusive
	 *****************************************************/
	public void setDayOfWeek(int dayOfWeek) throws NumberOutOfRangeException {
		if (dayOfWeek == IGNORE) {
			return;

		} else if ((dayOfWeek != EACH) && (onDayOfMonth != IGNORE) && (onDayOfMonth != EACH)
		   && (onDayOfMonth != UNINITIALIZED)) {
			throw new NumberOutOfRangeException("Day of month, " +
			  onDayOfMonth + ", already set.");

		} else if ((dayOfWeek < 0) || (dayOfWeek > 6)) {
			if (dayOfWeek != EACH) {
				throw new NumberOutOfRangeException("Day of week of " + dayOfWeek +
					" is invalid.");
			}
		}
		this.onDayOfWeek = dayOfWeek;
		dayIsSet = true;
	}


	/**
	 * This uses the day of month for execution. It can range from 1 - 31.
	 *
	 * @param dayOfMonth the day of month, if not IGNORE, 1 <= dayOfMonth <= 31
	 * inclusive
	 */
	public void setDayOfMonth(int dayOfMonth) throws NumberOutOfRangeException {
		if (dayOfMonth == IGNORE) {
			return;
		} else if ((dayOfMonth != EACH) && (onDayOfWeek != IGNORE) && (onDayOfWeek != EACH)
		   && (onDayOfWeek != UNINITIALIZED)) {
			throw new NumberOutOfRangeException("Day of week, " +
			  onDayOfWeek + ", already set.");

		} else if ((dayOfMonth < 1) || (dayOfMonth > 31)) {
			if (dayOfMonth != EACH) {
				throw new NumberOutOfRangeException("Day of month of " +
					dayOfMonth + " is invalid.");
			}
		}
		this.onDayOfMonth = dayOfMonth;
		dayIsSet = true;
	}


	/**
	 * For use with schedules that happen on a specific day each month.
	 * Takes value to be between 1 and 12, inclusive.
	 * @param onMonth schedules what month to execute this activity
	 */
	public void setMonth(int onMonth) throws NumberOutOfRangeException {
		if (onMonth == IGNORE) {
			return;
		} else if ((onMonth < 1) || (onMonth > 12)) {
			if (onMonth != EACH) {
				throw new NumberOutOfRangeException("Month of " + onMonth +
					" is invalid.");
			}
		}
		this.onMonth = onMonth;
		monthIsSet = true;
	}


	/**
	 * This sets the command
	 * This does no syntax checking for running under cron!!!
	 * @param command the command
	 */
	public void setCommand(String command) {
		// commandIsSet becomes true even for null or an empty string.
		this.command = command;
		commandIsSet = true;
	}


	/**
	 * Retrieve the command (usually String to send to cron)
	 * @return command (to be parsed and sent to the command line)
	 */
	public String getCommand() {
		return(this.command);
	}


	/**
	 * Retrieve frequency of schedule.
	 * @return frequency
	 */
	public int getFrequency() {
		return frequency;
	}

	
	/**
	 * Retrieve specific day of month to run the schedule.
	 * @return integer representing day of the month
	 *
	 */
	public int getDayOfMonth() {
		return(this.onDayOfMonth);
	}
	
	/**
	 * Retrieve the day of the week from the object.
	 * @return int representing day of week (cf. constants in Schedule class)
	 */
	public int getDayOfWeek() {
		return(this.onDayOfWeek);
	}
	
	
	/**
	 * Find out if the schedule is complete or not.
	 *
	 */
	public boolean isComplete() {

		// NONE counts as complete even with no command or timing fields set.
		if (frequency == NONE) {
			return true;

		} else if (minuteIsSet || hourIsSet || dayIsSet || monthIsSet) {
			if (commandIsSet && frequencyIsSet) {
				return (true);
			}
		}
		return (false);
	}

	/**
	 * Return the string of the time: hour(2digits):min(2digits),
	 *  example "09:30", or null if no hour is set.
	 *
	 */
	public String getTime() {
		String aString = null;
		String theHour = "00";
		String theMinute = "00";

		// An hour of EACH is negative, so getTime returns null and toString prints "at null".
		if (this.onHour >= 0)  {
			theHour = Integer.toString(onHour);
			if (theHour.length() == 1 ) {
				theHour = "0" + theHour;
			}
			// Minute 0 and EACH both print as "00", so 9:00 and 9 every minute look the same.
			if (this.onMinute > 0) {
				// For example, hour 9 and minute 5 give "09:05".
				theMinute = Integer.toString(onMinute);
				if (theMinute.length() == 1 ) {
					theMinute = "0" + theMinute;
				}
			}
			aString =  theHour + ":" + theMinute;
		}
		return (aString);
	}

  /**
	* Return this object as a human readable string.
	*/
   public String toString() {
	  String result;

	  if (isComplete()) {

		  switch (this.frequency) {
			 case NONE:
				result = "Schedule: none";
				break;
			 case ONCE:
				result = "Schedule: " +
					command + " once at " +
					getTime();
				break;
			 case DAILY:
				result = "Schedule: " +
					command + " daily at " +
					getTime();
				break;
			 case WEEKLY:
				result = "Schedule: " +
					command + " weekly on " +
					getDayName() + " at " +
					getTime();
				break;
			 case MONTHLY:
				result = "Schedule: " +
					command + " monthly on day " +
					onDayOfMonth + " at " +
					getTime();
				  break;
			 case YEARLY:
				result = "Schedule: " +
					command + " yearly on month " +
				  onMonth + " day " +
				  onDayOfMonth + " at " +
					getTime();
				break;
			 default:
				result = "Schedule: faulty";
				break;
		  }

	  } else {
		  result = "Schedule: uninitialized";
   }
	return (result);
   }

   private String getDayName() {
	String days[] = { "Sunday",
				"Monday",
		      "Tuesday",
		      "Wednesday",
		      "Thursday",
		      "Friday",
		      "Saturday"};

	// EACH and UNINITIALIZED are negative and print "noDay"; the setter keeps other values within
	// 0 to 6.
	if (onDayOfWeek > -1) return (days[onDayOfWeek]);
	else return("noDay");

   }
}
