/*
 * Shows a read-only, two-column summary of the setup values gathered by the wizard and, when the
 * pane is left, asks the wizard to finish setup. The constructor builds the labels and empty
 * fields once. start copies the wizard's current values into the fields each time the pane is
 * shown, and points Next and Cancel at the main setup pane and Back at the schedule pane. stop
 * skips finishSetup when the wizard's static cancel flag is set, and otherwise returns its result.
 */
package com.sun.patchpro.gui;

import com.sun.patchpro.model.PatchPro;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JTextField;

public final class ConfigurationSummary extends VOptionPane
{
	PatchPro model;
	PatchProWizard wiz;
	Container container;
	
	/**
	 * Created in setupContentPane and filled only in start, so they show the values as they stand
	 * when the pane is entered, not when it was built.
	 */
	private JTextField schedule,
		downloadDirectory,
		sequesterDirectory,
		patchType,
		proxyServerName,
		proxyServerPortNo,
		patchServer,
		adminEmailAddress,
		sunsolveUserId;
				
	public ConfigurationSummary(PatchPro model, PatchProWizard wiz, Container cont)
	{
		super( null );
		this.model = model;
		this.wiz = wiz;
		this.container = cont;
		
		// The title and header texts come from ConstantsBase, so its getInstance must have run
		// before this constructor, or both are null.
		title = ConstantsBase.configSummaryTitle;
		contentTitle = ConstantsBase.configSummaryHeader;
		
		setContentTitle(contentTitle);

		// Must run here, before any start, because start writes into the text fields this call
		// creates.
		setupContentPane();		
		
	}

	public void start()
	{
	    // Refreshed on every start, so going Back to the schedule pane and forward again shows any
	    // changed values.
	    schedule.setText(wiz.getScheduleDescription());
    	downloadDirectory.setText(wiz.getDownloadDirectory());
    	sequesterDirectory.setText(wiz.getSequesterDirectory());
    	patchType.setText(wiz.getPatchType());
    	proxyServerName.setText(wiz.getProxyServerName());
    	proxyServerPortNo.setText(wiz.getProxyServerPortNo());
    	patchServer.setText(wiz.getPatchServer());
    	adminEmailAddress.setText(wiz.getAdminEmailAddress());
    	sunsolveUserId.setText(wiz.getSunsolveUserId());
  	
        // Next and Cancel both lead to the main setup pane, and Back leads to the schedule pane
        // that precedes this summary.
        wiz.setNext (ConstantsBase.MAIN_SETUP_PANE);
		wiz.setCancel (ConstantsBase.MAIN_SETUP_PANE);
		wiz.setPrevious (ConstantsBase.SCHEDULE_SETUP_PANE);
        // Hides the Next button, the opposite of the progress panes, which show it with
        // setNextButton(true).
        wiz.setNextButton(false);

	}
	
	private void setupContentPane()
	{
		
		// scheduleHeader is reused here as the label of the schedule row.
		JLabel scheduleLabel = new JLabel(ConstantsBase.scheduleHeader);

	
		JLabel downloadDirectoryLabel = new JLabel(ConstantsBase.selectConfigDownloadDirLabel);
		JLabel sequesterDirectoryLabel = new JLabel(ConstantsBase.selectConfigSeqDirLabel);
		JLabel patchTypeLabel = new JLabel(ConstantsBase.selectConfigPatchTypeLabel);
		JLabel proxyServerNameLabel = new JLabel(ConstantsBase.selectConfigProxyServerNameLabel);
		JLabel proxyServerPortLabel = new JLabel(ConstantsBase.selectConfigProxyServerPortLabel);
		JLabel patchServerLabel = new JLabel(ConstantsBase.selectConfigPatchServerLabel);
		JLabel adminEmailLabel = new JLabel(ConstantsBase.selectConfigAdminEmailLabel);
		JLabel sunsolveUserLabel = new JLabel(ConstantsBase.selectConfigSunsolveUserLabel);
		
		schedule = new JTextField();
		// Every value field is made non-editable, because this pane only displays what earlier
		// panes collected.
		schedule.setEditable(false);
		downloadDirectory = new JTextField();
        downloadDirectory.setEditable(false);		
		sequesterDirectory = new JTextField();
		sequesterDirectory.setEditable(false);
		patchType = new JTextField();
		patchType.setEditable(false);
		proxyServerName = new JTextField();
		proxyServerName.setEditable(false);
		proxyServerPortNo = new JTextField();
		proxyServerPortNo.setEditable(false);
		patchServer = new JTextField(); 
		patchServer.setEditable(false);
		adminEmailAddress = new JTextField();
		adminEmailAddress.setEditable(false);
		sunsolveUserId = new JTextField();
		sunsolveUserId.setEditable(false);
		
		Container contentPane = this.contentPane.getContentPane();
		// Marks the pane as needing layout before its layout manager is replaced.
		contentPane.invalidate();
		contentPane.setLayout( new GridBagLayout() );

		// Rows 0 to 8 each pair a label in column 0 with its field in column 1. The labels use no
		// fill. Most fields fill horizontally, but downloadDirectory and patchType keep their
		// preferred width. The admin email row (6) comes before the patch server row (7), an order
		// that differs from the one used in start.
		Constraints.constrain(contentPane, scheduleLabel, 0, 0, 1, 1, 
		      GridBagConstraints.NONE, GridBagConstraints.WEST,
		      0.0, 0.0, 0, 0, 5, 0);
		Constraints.constrain(contentPane, schedule, 1, 0, 1, 1, 
		      GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
		      0.0, 0.0, 0, 0, 5, 0);
		Constraints.constrain(contentPane, downloadDirectoryLabel, 0, 1, 1, 1, 
		      GridBagConstraints.NONE, GridBagConstraints.WEST,
		      0.0, 0.0, 0, 0, 5, 0);
		Constraints.constrain(contentPane, downloadDirectory, 1, 1, 1, 1, 
		      GridBagConstraints.NONE, GridBagConstraints.WEST,
		      0.0, 0.0, 0, 0, 5, 0);
		Constraints.constrain(contentPane, sequesterDirectoryLabel, 0, 2, 1, 1, 
		      GridBagConstraints.NONE, GridBagConstraints.WEST,
		      0.0, 0.0, 0, 0, 5, 0);
		Constraints.constrain(contentPane, sequesterDirectory, 1, 2, 1, 1, 
		      GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
		      0.0, 0.0, 0, 0, 5, 0);
		Constraints.constrain(contentPane, patchTypeLabel, 0, 3, 1, 1, 
		      GridBagConstraints.NONE, GridBagConstraints.WEST,
		      0.0, 0.0, 0, 0, 5, 0);
		Constraints.constrain(contentPane, patchType, 1, 3, 1, 1, 
		      GridBagConstraints.NONE, GridBagConstraints.WEST,
		      0.0, 0.0, 0, 0, 5, 0);
		Constraints.constrain(contentPane, proxyServerNameLabel, 0, 4, 1, 1, 
		      GridBagConstraints.NONE, GridBagConstraints.WEST,
		      0.0, 0.0, 0, 0, 5, 0);
		Constraints.constrain(contentPane, proxyServerName, 1, 4, 1, 1, 
		      GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
		      0.0, 0.0, 0, 0, 5, 0);
		Constraints.constrain(contentPane, proxyServerPortLabel, 0, 5, 1, 1, 
		      GridBagConstraints.NONE, GridBagConstraints.WEST,
		      0.0, 0.0, 0, 0, 5, 0);
		Constraints.constrain(contentPane, proxyServerPortNo, 1, 5, 1, 1, 
		      GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
		      0.0, 0.0, 0, 0, 5, 0);
		Constraints.constrain(contentPane, adminEmailLabel, 0, 6, 1, 1, 
		      GridBagConstraints.NONE, GridBagConstraints.WEST,
		      0.0, 0.0, 0, 0, 5, 0);
		Constraints.constrain(contentPane, adminEmailAddress, 1, 6, 1, 1, 
		      GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
		      0.0, 0.0, 0, 0, 5, 0);
		Constraints.constrain(contentPane, patchServerLabel, 0, 7, 1, 1, 
		      GridBagConstraints.NONE, GridBagConstraints.WEST,
		      0.0, 0.0, 0, 0, 5, 0);
		Constraints.constrain(contentPane, patchServer, 1, 7, 1, 1, 
		      GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
		      0.0, 0.0, 0, 0, 5, 0);
		Constraints.constrain(contentPane, sunsolveUserLabel, 0, 8, 1, 1, 
		      GridBagConstraints.NONE, GridBagConstraints.WEST,
		      0.0, 0.0, 0, 0, 5, 0);
		Constraints.constrain(contentPane, sunsolveUserId, 1, 8, 1, 1, 
		      GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
		      0.0, 0.0, 0, 0, 5, 0);
	}
	
	public boolean stop()
	{
		// When the wizard's shared static cancel flag is set, the pane is left at once and
		// finishSetup is not called.
		if ( PatchProWizard.cancelEvent == true )
				return true;

		 	// Otherwise the result of stop is whatever finishSetup returns.
		 	return wiz.finishSetup();
		 	
	}

}
