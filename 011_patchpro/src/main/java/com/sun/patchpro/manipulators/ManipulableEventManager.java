package com.sun.patchpro.manipulators;

import com.sun.patchpro.util.Percentage;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The ManipulableEventManager is responsible for encapsulating all the
 * behaviors associated with maintaining the list of listeners and issuing
 * notifications about progress when installing a patch.
 * <p>
 * Each Manipulator should contain an instance of ManipulableEventManager.
 */

public class ManipulableEventManager {

    /*------------------------------------------------------------
     * Instance variables
     *------------------------------------------------------------*/

	private int progress;

    /*
     * The percentIncrement tells how many percentage points elapse between
     * issuing progress events.
     */
    private int percentIncrement = 5;

    /*
     * The start progress is a number (not a percentage) which indicates when
     * the manipulator will begin reporting progress.
     */
    private double startProgress = 0.0;

    /*
     * The end progress is a number (not a percentage) which indicates when
     * the manipulator will stop reporting progress.
     */
    private double endProgress;

    /*
     * The increment value is a number (not a percentage) that indicates
     * how many "units" of work the percentIncrement represents.
     */
    private double incrementValue;

    /*
     * The currentProgress records the total number of "units" of progress
     * that have been made so far.
     */
    private double currentProgress;

    /*
     * The currentStep records the number of "units" of progress that are
     * required to be made before the manipulator issues a progress
     * event to the listeners.
     */
    private double currentStep;

    /*
     * The finalException contains the exception that caused the installation
     * to fail, if it failed, or null if the installation succeeded.
     */
    protected Exception finalException = null;


	/*
     * Keeps track of the listeners.
	 */
	private Vector listeners = new Vector();
	
	/*------------------------------------------------------------
	 * Methods
	 *------------------------------------------------------------*/
    /**
     * Retrieve the progress this manipulator has reported on the current image.
     */
	public Percentage getProgress() {
		// Built from the integer percentage, which incrementProgress caps at 100.
		return new Percentage(progress);
	}
	
	/**
	 * Add a <CODE>ManipulatorListener</CODE> to the list of clients that
	 * will be notified of installation progress.
	 * @param listener A <CODE>ManipulatorListener</CODE> object to receive
	 * notifications of installation progress.
	 */	
    public synchronized void addListener(ManipulatorListener listener) {
		// The method lock and the Vector lock are both taken; dispatch methods enumerate without
		// either lock.
		synchronized (listeners) {
			listeners.addElement(listener);
		}
    }

    /**
     * Remove a <CODE>ManipulatorListener</CODE> from the list of clients
     * that will be notified of installation progress.
     * @param listener A <CODE>ManipulatorListener</CODE> object currently
     * scheduled to receive notifications of installation progress.
     */
    public synchronized void removeListener(ManipulatorListener listener) {
        synchronized (listeners) {
            listeners.removeElement(listener);
        }
    }

    /**
     * Set the values to be used before starting a process that may take a
     * long time.  There are assumed to be a set number of "units" in such
     * processes.  Your process determines what kind of "units" it is processing
     * and reports these to the manipulator.  When enough "units" have been
     * processed to constitute a percentage of the whole process equal to the
     * <CODE>percentIncrement</CODE> value, the manipulator will issue a
     * progress event.
     * @param startProgress The number of "units" in your process before you
     * start reporting units to the manipulator.  For instance, if you have
     * already done 5 units BEFORE you start reporting to the manipulator,
     * your <CODE>startProgress</CODE> value should be 5.
     * @param endProgress The number of "units" in this process at which you
     * stop reporting progress.  Following the last example, if you plan to
     * report on 7 more units after the 5 already done, the value of
     * endProgress should be 12.
     * @param percentIncrement Every time your installation procedure "equals"
     * this percentage of the whole installation, the <CODE>Manipulator</CODE>
     * will issue a progress event.
     */
    protected void initializeProgress(double startProgress,
    							      double endProgress, 
                                      int percentIncrement) {
        try {
            this.startProgress = startProgress;
            this.endProgress = endProgress;
            this.percentIncrement = percentIncrement;
            // One step is this share of the whole range; for start 5, end 12 and 5 percent, a step
            // is 7 * 0.05 = 0.35 units.
            this.incrementValue = (endProgress - startProgress) *
                (percentIncrement * .01);
            this.currentStep = this.incrementValue;
        }catch (Exception e) {
            // Arithmetic on doubles throws nothing, so this fallback does not run for any input.
            progress = 20;
        }
        // progress is not reset here, so a second initialization continues from the previous
        // percentage.
        currentProgress = 0;
    }

    /**
     * Set the values to be used before starting a process that may take a
     * long time.  There are assumed to be a set number of "units" in such
     * processes.  Your process determines what kind of "units" it is processing
     * and reports these to the manipulator.  This method defaults to issuing
     * a progress event every 5% of the whole process.
     * @param startProgress The number of "units" in your process before you
     * start reporting units to the manipulator.
     * @param endProgress The number of "units" in this process at which you
     * stop reporting progress.
     */
    protected void initializeProgress(double startProgress,
                                      double endProgress) {
        initializeProgress(startProgress, endProgress, 5);
    }


    /**
     * Report to the manipulator that a certain number of "units" have been
     * processed.
     * @param units The number of "units" that the manipulator should consider
     * to have been processed.
     */
    protected void incrementProgress(double units) {
        currentProgress += units;
        boolean changed = false;
        // A large increment may cross several steps at once; each crossing adds percentIncrement,
        // yet only one event is sent.
        while (incrementValue > 0 && currentProgress >= currentStep) {
            changed = true;
            progress += percentIncrement;
            currentStep = currentStep + incrementValue;
            // Rounding or extra units may overshoot 100, so the reported value is capped.
            if (progress > 100) {
                progress = 100;
            }
        }
        if (changed == true) {
            dispatchProgressEvent(new ManipulatorEvent(this));
        }
    }


    /**
     * When the <CODE>Manipulator</CODE> completes its task successfully,
     * a "done" event is issued to the listeners.
     */
    protected void issueDone() {
        dispatchDoneEvent(new ManipulatorEvent(this));
    }



    /**
     * Issue a fail event to the listener.  This method may be called with
     * <CODE>null</CODE> as the exception to indicate that the failure should
     * not be considered a "surprising" event.
     * @param e The exception to report.  It may be <CODE>null</CODE>.
     */
    protected void issueFail(Exception e) {
        // Stored before dispatch so listeners can read it through getFailure while handling the
        // event.
        finalException = e;
    	String name =null;
    	if (e != null) {
    		name = e.getMessage();
    	}
        // A null message makes ManipulatorEvent look up this manager's failure, which gives an
        // empty string for a null exception.
        dispatchErrorEvent(new ManipulatorEvent(this,name));
    }


    /**
     * Get the <CODE>Exception</CODE> that caused the failure of the
     * manipulator, or <CODE>null</CODE> if there was no such exception.
     */
    public Exception getFailure() {
        return finalException;
    }                

    /*------------------------------------------------------------
     * Error listener methods
     *------------------------------------------------------------*/
	private void dispatchProgressEvent(ManipulatorEvent e) {
        // Listeners added or removed during dispatch may change the enumeration while it is
        // walked, since no lock is held.
        Enumeration enms = listeners.elements();
        while (enms.hasMoreElements()) {
			ManipulatorListener l = (ManipulatorListener)enms.nextElement();
            l.manipulatorProgress(e);
        }
    }
    private void dispatchDoneEvent(ManipulatorEvent e) {
        Enumeration enms = listeners.elements();
        while (enms.hasMoreElements()) {
            ManipulatorListener l = (ManipulatorListener)enms.nextElement();
            l.manipulatorDone(e);
        }
    }
    
    private void dispatchErrorEvent(ManipulatorEvent e) {
        Enumeration enms = listeners.elements();
        while (enms.hasMoreElements()) {
            ManipulatorListener l = (ManipulatorListener)enms.nextElement();
            l.manipulatorFailed(e);
        }
    }

}
