/*
 * Runs patch installation on a progress pane, in the same steps as the download pane. It does the
 * shared setup with its listener, builds the bar, points Next at the main setup pane and then
 * makes the model's install call. monitorDone gives the wizard true on failure and false on
 * success, then detaches the listener.
 */
package com.sun.patchpro.gui;

import com.sun.patchpro.model.PatchPro;

import java.awt.Container;

public final class InstallationProgress extends BaseProgress 
{
	private String installLabel;
	
	public InstallationProgress (PatchPro model, PatchProWizard wiz, Container cont)
	{
		super(model, wiz, cont);

		title = ConstantsBase.installProgressTitle;
		progressLabelString = ConstantsBase.installProgressBarLabel;
	}
	
	public void start() 
	{
		super.start();
		setupContentPane();
		wiz.setNext (ConstantsBase.MAIN_SETUP_PANE);
		model.installPatches ();
		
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

		wiz.patchInstallationDone(isCancel);
		
		//2. decouple BaseProgress from Model
		model.removeListener (eventMonitor);
	}
	

}
