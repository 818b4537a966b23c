/*
 * Starts the desktop GUI by building a fixed 650 by 500, non-resizable main frame, initializing
 * the log, properties and constants singletons, and obtaining the PatchPro model through
 * PatchProAccessor. If the model can't be created, a dialog explains why and the process exits
 * with status 1. Otherwise the model goes to a PatchProWizard, ten named panels are registered
 * that all share the model, the wizard and the frame, and "Main_setup" is made the first panel.
 * The frame is then centered on the screen and shown. The static mainFrame must exist before the
 * panels and dialogs, since they use it as their parent.
 */
package com.sun.patchpro.gui;

import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.PatchPro;
import com.sun.patchpro.model.PatchProAccessor;
import com.sun.patchpro.model.PatchProException;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.server.FileSystemPatchServiceProviderException;
import com.sun.patchpro.server.ServerPatchServiceProviderException;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public final class PatchProMain {
    /**
     * Public and static, so any code can reach the one frame that serves as dialog parent, wizard
     * owner and the window that showCenter positions.
     */
    public static JFrame mainFrame = null;
    public static PatchProLog log;

    public static void main(String[] args) {

        try {          
            mainFrame = new JFrame();
            mainFrame.setSize(new Dimension(650,500));
            mainFrame.setResizable(false);

            // Log, properties and constants are initialized after the main frame exists.
            log = PatchProLog.getInstance(); 
            PatchProProperties props = PatchProProperties.getInstance();
            ConstantsBase constants = ConstantsBase.getInstance();

            PatchPro patchPro = null;
            // Model creation has its own catch so its failure gets a user-facing dialog instead of
            // only the outer log line.
            try {
                PatchProAccessor accessor = new PatchProAccessor();
                patchPro = accessor.getPatchPro();
            } catch (PatchProException pe) {
                String msg ="";
                String buf = "";
                Throwable t;
                // Only a ServerPatchServiceProviderException with reason code 6 selects
                // signingCertRevoked. Every other case, including a missing target exception,
                // falls back to instantiationProblem.
                if ((t = pe.getTargetException()) != null) {
                    if (t instanceof ServerPatchServiceProviderException) {
                        if (((ServerPatchServiceProviderException) t).getReasonCode() == 6)
                            msg = constants.signingCertRevoked; 
                        else msg = constants.instantiationProblem;
                    }
                    else if (t instanceof FileSystemPatchServiceProviderException) {
                        msg = constants.instantiationProblem;
                    }
                    else {
                        msg = constants.instantiationProblem;
                    }     
                } else 
                    msg = constants.instantiationProblem;
                // The dialog blocks until dismissed, and the exit that follows keeps the wizard
                // from ever being built with a null model.
                JOptionPane.showMessageDialog(mainFrame,
                                      msg,
                                      constants.warningTitle,
                                      JOptionPane.INFORMATION_MESSAGE);
                System.exit(1);
            }         

            // The model is hooked before panels are added, and each panel name is the key that
            // setFirst later refers to.
            PatchProWizard wizard = new PatchProWizard(mainFrame);
            wizard.hook(patchPro);
            wizard.addPanel("Main_setup", new MainSetup(patchPro,wizard,mainFrame));
            wizard.addPanel("Host_analysis", new HostAnalysisProgress(patchPro,wizard,mainFrame));
            wizard.addPanel("Interactive_detector", new InteractiveDetectorSetup(patchPro,wizard,mainFrame));
            wizard.addPanel("Select_config", new SelectConfigSetup(patchPro,wizard,mainFrame));
            wizard.addPanel("Schedule_setup", new ScheduleSetup(patchPro,wizard,mainFrame));
            wizard.addPanel("Config_summary", new ConfigurationSummary(patchPro,wizard,mainFrame));
            wizard.addPanel("PatchList_progress", new PatchListingProgress(patchPro,wizard,mainFrame));
            wizard.addPanel("PatchList_display", new PatchListService(patchPro,wizard,mainFrame));
            wizard.addPanel("Download_progress", new DownloadProgress(patchPro,wizard,mainFrame));
            wizard.addPanel("Install_progress", new InstallationProgress(patchPro,wizard,mainFrame));

            // Closing the window ends the whole process with status 0.
            mainFrame.addWindowListener( new WindowAdapter() {
                    public void windowClosing(WindowEvent we) {
                        System.exit(0); 
                    }
                });

            wizard.setFirst("Main_setup");            
            showCenter(null);
        } catch (Exception e) {
        	// Any other failure during setup is logged at level 3 against the frame, and the
        	// process exits with status 1.
        	log.println(mainFrame,3,"Caught exception: " + e.getMessage());
        	System.exit(1);
        }
    }

    // Centers the main frame on the given component, or on the screen when it is null.
    private static void showCenter(Component parent) {
        Dimension comp = null;
        Point loc = null;

        if (parent != null) {
            comp = parent.getSize();
            loc = parent.getLocation();
        } else {
            comp = Toolkit.getDefaultToolkit().getScreenSize();
            loc = new Point(0,0);
        }
        Dimension frame = mainFrame.getSize();
        // With a null parent and a 1280x1024 screen, x = 0 + 640 - 325 = 315 and y = 0 + 512 - 250
        // = 262.
        int x = loc.x + (comp.width/2) - (frame.width/2);
        int y = loc.y + (comp.height/2) - (frame.height/2);

        mainFrame.setLocation(x,y);
        mainFrame.pack();
        mainFrame.show();
   }
}
