package com.sun.patchpro.gui;

import com.sun.patchpro.model.PatchPro;

import java.awt.Container;

/**
 * Progress pane shown while the model analyzes the host.
 */
public final class HostAnalysisProgress extends BaseProgress 
{
	public HostAnalysisProgress (PatchPro model, PatchProWizard wiz, Container cont)
	{
		super(model, wiz, cont);

		title = ConstantsBase.analyzeHostProgressTitle;
		progressLabelString = ConstantsBase.analyzehostProgressBarLabel;
	}
	
	public void start() 
	{
		super.start();
		setupContentPane();
		// The back button stays disabled until the analysis ends.
		wiz.setNextButton (true);
		//disable back button until analysis is done
		wiz.setBackButtonEnabled(false);				

		//invoke model to generate abbreviated host
		model.generateAbbreviatedHost ();
		
		validate();
		repaint();
	}	

	public boolean stop()
	{
		super.stop();
		return true;
	}	
	
	/**
	 * Hands the outcome to the wizard and then detaches this pane from the model.
	 */
	public void monitorDone (boolean isCancel)
	{
		//1. transfer control to PatchProWizard
		wiz.analyzeHostDone(isCancel);
		
		//2. decouple BaseProgress from Model
		model.removeListener (eventMonitor);
	}
	

}
