/*
 * Lets the user pick when an install runs (none, once, daily, weekly or monthly) with a weekday, a
 * day of month and an hour and minute. The constructor loads an OS-specific ScheduleService, reads
 * the existing schedule and copies it into the wizard. start rebuilds the combo boxes and restores
 * their selections from the wizard. The frequency listener and resetChoices then enable only the
 * controls that frequency uses. stop turns the enabled controls back into a frequency code, day or
 * date, time and description in the wizard.
 */
package com.sun.patchpro.gui;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.PatchPro;
import com.sun.patchpro.util.Schedule;
import com.sun.patchpro.util.ScheduleService;

import java.awt.Container;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public final class ScheduleSetup extends VOptionPane {

   /**
    * The index here is the frequency code the wizard stores: 0 none, 1 once, 2 daily, 3 weekly, 4
    * monthly. These match the codes stop passes to setInstallFrequency. The combo box lists the
    * labels in another order, which is harmless because selection is by item.
    */
   private final String frequencies[] = {ConstantsBase.scheduleNoneLabel,
                                         ConstantsBase.scheduleOnceLabel,
                                         ConstantsBase.scheduleDailyLabel,
                                         ConstantsBase.scheduleWeeklyLabel,
                                         ConstantsBase.scheduleMonthlyLabel};

   /**
    * The index is the day number used by the schedule and by the day combo's selected index, 0 for
    * Sunday through 6 for Saturday.
    */
   private final String days[] = {"Sunday",
                                  "Monday",
                                  "Tuesday",
                                  "Wednesday",
                                  "Thursday",
                                  "Friday",
                                  "Saturday"};
      
   PatchProLog       log;           // error logger
   PatchPro          model;         // application model
   PatchProWizard    wiz;           // this object's wizard
   Container         container;     // this object's container

   private JComboBox		frequency;
   private JComboBox		day;
   private JComboBox		date;
   private JComboBox		hour;
   private JComboBox		minute;
   
   /**
    * These hold the same String objects that become the frequency combo items, so resetChoices can
    * compare them by identity.
    */
   private String 		none;
   private String		daily;
   private String		once;
   private String		weekly;
   private String		monthly;
   
   private String 		currentFrequency;
   
   private ScheduleService  	scheduleService;
   /**
    * Starts as an empty Schedule, so the completeness check below has an object even when the
    * service lists no schedules.
    */
   private Schedule		currentSchedule = null;

   // ctor

   public ScheduleSetup(PatchPro model, PatchProWizard wiz, Container container) {
      super (null);
      
      log = PatchProLog.getInstance();
      this.model = model;
      this.wiz = wiz;
      this.container = container;
      
      title = ConstantsBase.scheduleTitle;
      contentTitle = ConstantsBase.scheduleHeader;

      none =  ConstantsBase.scheduleNoneLabel;
      daily = ConstantsBase.scheduleDailyLabel;
      once = ConstantsBase.scheduleOnceLabel;
      weekly = ConstantsBase.scheduleWeeklyLabel;
      monthly = ConstantsBase.scheduleMonthlyLabel;
      
      setContentTitle (contentTitle);
         
      currentSchedule = new Schedule();
      try {      
	// The service class name is built from the host OS name. If no such class exists, or any later
	// step throws, the catch only logs it and the wizard keeps its earlier values.
	String cname = "com.sun.patchpro.util."+Host.getOSName()+"ScheduleService";

	scheduleService = (ScheduleService)Class.forName(cname).newInstance();
	
	boolean found = false;
	// A command containing -r marks the run schedule, which is only noted as found. The last other
	// schedule listed becomes the current one.
	for (Enumeration e = scheduleService.getSchedules ("pprosvc"); e.hasMoreElements() ;) {
	   Schedule s = (Schedule)e.nextElement();
	   if (s.getCommand().indexOf("-r") >= 0)
	      found = true;
	   else
	      currentSchedule = s;
	}
	
	// If a run schedule was found, set the frequency to once.
	if (found)
	   currentSchedule.setFrequency (1);
	   
	// If a run schedule was found, the frequency was forced to 1, the once entry of frequencies.
	// freq and day are used as array indexes, so a frequency outside 0 to 4 or a day outside 0 to
	// 6 throws and lands in the catch.
	if (currentSchedule.isComplete()) {
	
	   // Get frequency info
	   
	   int freq = currentSchedule.getFrequency();
	   this.wiz.setInstallFrequency(frequencies[freq],freq);
	       
	   // Get weekly info
	   
	   int day = currentSchedule.getDayOfWeek();
	   if (day >= 0) 
              this.wiz.setInstallDay(days[day], day);
	   
	   // Get monthly info
	   
	   int date = currentSchedule.getDayOfMonth();
	   // Plain digits such as "15", which match the date combo items 1 to 28.
	   if (date >= 0) 
	      this.wiz.setInstallDate(Integer.toString(date));
	   
	   // Get time info
	   
	   String time = currentSchedule.getTime();
	   if (time != null) 
	      this.wiz.setInstallTime(time);
	}
      } catch (Exception e) {
            log.println(this, 4, "Could not get the current Schedule.");
      }
   }

   // start
   
   public void start() {
   
      // Setup wizard GUI
      
      setupContentPane();
            
      // Set choices to current installation schedule values that are set in PatchProWizard
      
      currentFrequency = wiz.getInstallFrequency();
      if (currentFrequency == null) 
         currentFrequency = none;

      // A value that equals no combo item leaves the newly built box on its first item.
      if (wiz.getInstallDay() != null)
         day.setSelectedItem(wiz.getInstallDay());
      else
         day.setSelectedIndex(0);

      if (wiz.getInstallDate() != null)
         date.setSelectedItem(wiz.getInstallDate());
      else
         date.setSelectedIndex(0);
      
      // Time is stored as "HH:MM". For example, "09:05" splits into "09" and "05", which must be
      // zero-padded to match the hour and minute items. A string without a colon makes the second
      // nextToken throw.
      String time = wiz.getInstallTime();
      if (time != null)
      {
	      StringTokenizer tz = new StringTokenizer(time,":");
	      String tok = tz.nextToken();
	      hour.setSelectedItem(tok);
	      tok = tz.nextToken();
	      minute.setSelectedItem(tok);
      } else {
	      hour.setSelectedIndex(0);
	      minute.setSelectedIndex(0);
      }
      
      // Runs after the other selections so the enabled state follows the restored frequency. It
      // also selects that frequency in the box.
      resetChoices(currentFrequency);
                  
      // Set wizard navigation buttons

      wiz.setNext("Config_summary");
      wiz.setCancel("Main_setup");
      wiz.setPrevious("Select_config");
        
      wiz.setNextButton (true);
      
   } // start

   // setupContentPane
   
   private void setupContentPane() {
   
      // Create major components
      
      JLabel frequencyLabel = new JLabel(ConstantsBase.scheduleFrequencyLabel);   
      JLabel dayLabel = new JLabel(ConstantsBase.scheduleDayLabel);   
      JLabel dateLabel = new JLabel(ConstantsBase.scheduleDateLabel);  
      JLabel timeLabel = new JLabel(ConstantsBase.scheduleTimeLabel);  
      
      // Choices for frequency
      
      frequency = new JComboBox();
      // The items are the label objects themselves, so the listener's getSelectedItem returns
      // references that resetChoices can match with ==.
      frequency.addItem(none);
      frequency.addItem(daily);
      frequency.addItem(once);
      frequency.addItem(weekly);
      frequency.addItem(monthly);
      frequency.addActionListener(
         new ActionListener() { 
            public void actionPerformed(ActionEvent e) { 
               String name = (String)frequency.getSelectedItem();   
	       resetChoices(name);
         }
      });      
      
      // Choices for day
      
      day = new JComboBox();
      for (int i = 0; i < days.length ; i++) { 
         day.addItem(days[i]);
      }
            
      // Choices for date
      
      date = new JComboBox();
      // Day-of-month choices stop at 28, so every listed date exists in every month.
      for (int i = 1; i < 29; i++) { 
         date.addItem(new String(String.valueOf(i)));
      }

      // Choices for time
      
      Container timeContainer = new JPanel();
 
      hour = new JComboBox();
      JLabel timeDivider = new JLabel(":");   
      minute = new JComboBox();
      
      // Hours 00 to 23 and minutes 00 to 59 are zero-padded. For example, 9 becomes "09", the same
      // form that stop writes and start parses back.
      for (int i = 0; i < 24; i++) { 
         String hr;
	 if ( i < 10)
	    hr = new String("0"+String.valueOf(i));
	 else
	    hr = new String(String.valueOf(i));
         hour.addItem(hr);
      }
      for (int i = 0; i < 60; i++) {
         String min;
	 if ( i < 10)
	    min = new String("0"+String.valueOf(i));
	 else
	    min = new String(String.valueOf(i));
         minute.addItem(min);
      }
      timeContainer.add(hour);
      timeContainer.add(timeDivider);
      timeContainer.add(minute);
      
      Container contentPaneContainer = contentPane.getContentPane();
      contentPaneContainer.invalidate();
      contentPaneContainer.setLayout(new GridBagLayout());
      
      Constraints.constrain(contentPaneContainer, frequencyLabel,      0, 0, 1, 1, 0, 17, 0.0, 0.0, 0, 0, 5, 0);
      Constraints.constrain(contentPaneContainer, frequency,           1, 0, 1, 1, 2, 17, 0.0, 0.0, 0, 0, 5, 0);
      Constraints.constrain(contentPaneContainer, dayLabel,	       0, 1, 1, 1, 0, 17, 0.0, 0.0, 0, 0, 5, 0);
      Constraints.constrain(contentPaneContainer, day,                 1, 1, 1, 1, 0, 17, 0.0, 0.0, 0, 0, 5, 0);
      Constraints.constrain(contentPaneContainer, dateLabel,	       0, 2, 1, 1, 0, 17, 0.0, 0.0, 0, 0, 5, 0);
      Constraints.constrain(contentPaneContainer, date,                1, 2, 1, 1, 0, 17, 0.0, 0.0, 0, 0, 5, 0);
      Constraints.constrain(contentPaneContainer, timeLabel,           0, 3, 1, 1, 0, 17, 0.0, 0.0, 0, 0, 5, 0);
      Constraints.constrain(contentPaneContainer, timeContainer,       1, 3, 1, 1, 0, 17, 0.0, 0.0, 0, 0, 5, 0);
   } // setupContentPane
   
   // resetChoices - set wizard GUI
   
   private void resetChoices(String name) {

      // The comparison is by identity, so name must be one of the five label fields. Any other
      // string, even an equal copy, falls through to the monthly branch.
      if (name == once) {
	day.setEnabled(false);
	date.setEnabled(false);
	hour.setEnabled(true);
	minute.setEnabled(true);
      }
      else if (name == none) 
      {
	day.setEnabled(false);
	date.setEnabled(false);
	hour.setEnabled(false);
	minute.setEnabled(false);
      }
      else if (name == daily)
      {
	day.setEnabled(false);
	date.setEnabled(false);
	hour.setEnabled(true);
	minute.setEnabled(true);
      }
      else if (name == weekly) 
      {
	day.setEnabled(true);
	date.setEnabled(false);
	hour.setEnabled(true);
	minute.setEnabled(true);
      }
      else 
      {
	day.setEnabled(false);
	date.setEnabled(true);
	hour.setEnabled(true);
	minute.setEnabled(true);
      }
      frequency.setSelectedItem(name);
   } 

   // stop
   
   public boolean stop() {
   
      // Remove all components from the panel (They get readded each time you navigate back to this panel).
      contentPane.getContentPane().invalidate();  
      // The fields still reference the removed controls, so their values are read below after
      // removal.
      contentPane.getContentPane().removeAll();   
      contentPane.getContentPane().validate();
      
      // Nothing to save if the wizard was cancelled.
      
      if (PatchProWizard.cancelEvent) {
         return true;
      }
      
      String name = (String)frequency.getSelectedItem();
      // Always "HH:MM", for example "09:05". It is saved at the end even when the frequency is
      // none.
      String timeString = (String)hour.getSelectedItem()+":"+ (String)minute.getSelectedItem();
      
      // The enabled controls set by resetChoices decide the code: day enabled means weekly (3),
      // date enabled means monthly (4), otherwise the label gives none (0), once (1) or daily (2).
      // For example, weekly, Tuesday (index 2) and 09:05 give setInstallDay("Tuesday", 2) and a
      // description of the weekly label plus " on Tuesday at 09:05".
      if (day.isEnabled()) {
	String theDay = (String) day.getSelectedItem();
	wiz.setInstallDay(theDay, day.getSelectedIndex());
        wiz.setScheduleDescription(name + " on " + theDay + " at " + timeString);
	wiz.setInstallFrequency(name,3 );
      } 
      else if (date.isEnabled()) {
	String theDate = (String) date.getSelectedItem();
	wiz.setInstallDate(theDate);
        wiz.setScheduleDescription(name + " on " + theDate + " at " + timeString);
	wiz.setInstallFrequency(name, 4);
      }
      else {
	if (name.equals(none)) {
	   wiz.setInstallFrequency(name, 0);
	   wiz.setScheduleDescription(name);
	} else {
	   if (name.equals(once))
	      wiz.setInstallFrequency(name, 1);
	   else
	      wiz.setInstallFrequency(name, 2);

	   wiz.setScheduleDescription(name + " at " + timeString);
	}
      }  
      
      wiz.setInstallTime(timeString);
      
      return true;
      
   } // stop
   
} // class ScheduleSetup
