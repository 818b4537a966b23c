/*
 * Shows a label and a progress bar while the model runs a long task, as the shared base of the
 * progress panes. A subclass sets progressLabelString before calling setupContentPane, and calls
 * this start first, which shows a disabled Next, disables Back and registers an inner listener
 * with the model. The listener moves the bar only forward as percentages rise. On done or failure
 * it resets its counter and calls the subclass's monitorDone with false or true. stop re-enables
 * both buttons and empties the content pane.
 */
package com.sun.patchpro.gui;

import com.sun.patchpro.model.PatchPro;
import com.sun.patchpro.model.PatchProEvent;
import com.sun.patchpro.model.PatchProListener;
import com.sun.patchpro.model.PatchProModel;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

public abstract class BaseProgress extends VOptionPane 
{
	PatchPro model;
	PatchProWizard wiz;
	Container container;

	JProgressBar progress; // patch progress bar
	JLabel progressLabel;
	String progressLabelString; 
	
	/**
	 * Kept in a field so subclasses can pass this same listener to removeListener in monitorDone.
	 */
	InnerPatchProEventMonitor eventMonitor;
	
	public BaseProgress(PatchPro model, PatchProWizard wiz, Container container) 
	{
		super(null);

		this.container = container;
		this.model = model;
		this.wiz = wiz;
	}
	
	public void start() 
	{
		//show next button, disabled until the task is done
		wiz.setNextButton (true);
		wiz.setNextButtonEnabled (false);			
		
		//disable back button by default
		wiz.setCancel (ConstantsBase.MAIN_SETUP_PANE);
		wiz.setBackButtonEnabled(false);
		
		// The shown subclasses call super.start() before starting the model task, so the listener
		// is attached before the first event.
		eventMonitor = new InnerPatchProEventMonitor ();
		model.addListener (eventMonitor);
		Thread monitorThread = new Thread (eventMonitor);				
		monitorThread.start ();
	}
	
	protected void setupContentPane()
	{		
		// progressLabelString must already be set by the subclass constructor, or the label is
		// created with no text.
		progressLabel = new JLabel(progressLabelString);
		
		// The default range is 0 to 100, so the percentages set in patchproProgress are used as
		// bar values directly.
		progress = new JProgressBar();
		
		JComponent contentPane = this.contentPane.getContentPane();
		contentPane.setLayout (new GridBagLayout());
		
		Constraints.constrain(contentPane, progressLabel, 0, 0, 1, 1, 
			      GridBagConstraints.NONE, GridBagConstraints.WEST,
			      0.0, 0.0, 0, 0, 5, 0);
		Constraints.constrain(contentPane, progress, 0, 1, 1, 1, 
			      GridBagConstraints.NONE, GridBagConstraints.WEST,
			      0.0, 0.0, 0, 0, 5, 0);	
			
		
		// Revalidate and repaint because components are added to a pane that may already be on
		// screen.
		contentPane.validate();
		contentPane.repaint();		
		
	}
	
	public boolean stop()
	{
		wiz.setBackButtonEnabled (true);
		wiz.setNextButtonEnabled (true);
		// Emptying the pane leaves it ready for setupContentPane to rebuild from scratch.
		contentPane.getContentPane().removeAll ();

		return true;
	}	
	
	public abstract void monitorDone(boolean isCancelDone);
	
	class InnerPatchProEventMonitor implements PatchProListener, Runnable 
	{
		/**
		 * Highest percentage shown so far. It starts at 0 and goes back to 0 on done or failure.
		 */
		int curProgress;	

		public void run()
		{
			
		}
		
		public void patchproProgress(PatchProEvent e) 
		{
			// Reads the percentage from the model, not the event, so model must be a
			// PatchProModel. Example: reports of 10, 30, 20, 40 set the bar to 10, 30 and then 40,
			// and the 20 is skipped.
			int displayProgress = ((PatchProModel)model).getPatchProProgress ().getPercentage ();
			//display progress only if it increased
			if (displayProgress > curProgress)
			{
				progress.setValue (displayProgress);
				curProgress = displayProgress;
			}
		}
		
		public void patchproDone(PatchProEvent e) 
		{
			// Fills the bar even if the last report was below the maximum.
			progress.setValue (progress.getMaximum ());
			curProgress = 0;
			monitorDone (false);
			
		}
		
		public void patchproFailed(PatchProEvent e)
		{
			curProgress = 0;
			// The bar stays where it was, and true tells the subclass the task did not complete.
			monitorDone (true);

		}
	}	

}
