/*
 * Tracks how much of a job is done as a whole percentage and tells registered ManipulatorListener
 * objects about progress, completion and failure. Subclasses call initializeProgress with the
 * range of work, then pass amounts of work to incrementProgress. That method turns the work into
 * steps of percentIncrement percent and sends at most one progress event per call. issueDone and
 * issueFail notify each listener in the order it was added.
 */
package com.sun.patchpro.manipulators;

import com.sun.patchpro.util.Percentage;

import java.util.Enumeration;
import java.util.Vector;

public class ManipulableEventManager {

	/** The shared Manipulator progress. */
	private int progress;

	/** Percent increment between notifications. */
	private int percentIncrement =5;

	/** Amount of work involved. */
	private double startProgress =0.0;
	private double endProgress;

	/** Incremental units for progress */
	private double incrementValue;
	private double currentProgress;
	private double currentStep;

	protected Exception finalException = null;

	/** List of listeners. */
	private Vector listeners = new Vector();


	/** Get the progress. */
	public Percentage getProgress()
	{
		return (new Percentage(progress));
	}

	/** Add a listener */
	public synchronized void addListener(ManipulatorListener listener)
	{
		synchronized(listeners) {
			listeners.addElement(listener);
		}
	}

	/** Remove a listener. */
	public synchronized void removeListener(ManipulatorListener listener)
	{
		synchronized(listeners) {
			listeners.removeElement(listener);
		}
	}

	/** Set up progress tracking over the given range of work, with a
	 * progress event every p0Inc percent.
	 * This must be called before incrementProgress.
	 */
	protected void initializeProgress (double s, double f, int p0Inc) {
		try {
			startProgress = s;
			endProgress = f;
			percentIncrement = p0Inc;
			// Work units per notification step. For s=0, f=1000 and 5 percent this is 50, so the
			// first step is reached at 50 units.
			incrementValue = (endProgress - startProgress) * ((double)percentIncrement * 0.01);
			currentStep = incrementValue;
		} catch (Exception ex) {
			progress = 20;
		}
		currentProgress = 0;
	}

	protected void initializeProgress (double s, double f)
	{
		initializeProgress (s, f, 5);
	}

	/** Calculate incremental progress */
	protected void incrementProgress (double progressValue)
	{
		boolean progressTick = false;
		currentProgress += progressValue;
		// The incrementValue check prevents an endless loop when the range is zero or negative.
		// One call may cross several steps: with steps of 50, adding 120 units from zero passes 50
		// and 100. That raises progress by 10 and leaves the next step at 150.
		while (incrementValue > 0 && currentProgress >= currentStep) {
			progressTick = true;
			progress += percentIncrement;
			currentStep += incrementValue;
			if (progress > 100) {
				progress = 100;
			}
		}
		if (progressTick == true) {
			dispatchProgressEvent (new ManipulatorEvent(this));
		}
	}

	protected void issueDone() {
		dispatchDoneEvent(new ManipulatorEvent(this));
	}

	protected void issueFail (Exception fe)
	{
		// The exception is stored before dispatching so that listeners handling the failure event
		// can read it through getFailure.
		finalException = fe;
		dispatchErrorEvent(new ManipulatorEvent(this));
	}


	public Exception getFailure ()
	{
		return finalException;
	}

	private void dispatchProgressEvent(ManipulatorEvent event)
	{
		Enumeration e = listeners.elements();
		while (e.hasMoreElements()) {
			ManipulatorListener l = (ManipulatorListener)e.nextElement();
			l.manipulatorProgress (event);
		}
	}

	private void dispatchDoneEvent(ManipulatorEvent event)
	{
		Enumeration e = listeners.elements();
		while (e.hasMoreElements()) {
			ManipulatorListener l = (ManipulatorListener)e.nextElement();
			l.manipulatorDone (event);
		}
	}

	private void dispatchErrorEvent(ManipulatorEvent event)
	{
		Enumeration e = listeners.elements();
		while (e.hasMoreElements()) {
			ManipulatorListener l = (ManipulatorListener)e.nextElement();
			l.manipulatorFailed  (event);
		}
	}

}
