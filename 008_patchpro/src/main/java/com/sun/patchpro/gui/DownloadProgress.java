/*
 * Runs the patch download on a progress pane. start calls the shared setup, builds the bar, points
 * Next at the main setup pane and then asks the model to download. On done or failure, monitorDone
 * passes the outcome to the wizard and then detaches the listener from the model.
 */
package com.sun.patchpro.gui;

import com.sun.patchpro.model.PatchPro;

import java.awt.Container;

public final class DownloadProgress extends BaseProgress 
{
	private String installLabel;
	
	public DownloadProgress (PatchPro model, PatchProWizard wiz, Container cont)
	{
		super(model, wiz, cont);

		title = ConstantsBase.downloadProgressTitle;
		progressLabelString = ConstantsBase.downloadProgressBarLabel;
		installLabel = ConstantsBase.installButtonLabel;
	}
	
	public void start() 
	{
		super.start();
		setupContentPane();
		wiz.setNext (ConstantsBase.MAIN_SETUP_PANE);
		// This call comes after super.start() has attached the listener, so the first progress
		// events from the model reach the bar.
		model.downloadPatches ();
		
		validate();
		repaint();
	}	

	public boolean stop()
	{
		super.stop();
		return true;
	}	
	
	public void monitorDone (boolean isCancel)
	{
		//1. transfer control to PatchProWizard

		wiz.patchDownloadingDone(isCancel);
		
		//2. decouple BaseProgress from Model
		model.removeListener (eventMonitor);
	}
	

}
