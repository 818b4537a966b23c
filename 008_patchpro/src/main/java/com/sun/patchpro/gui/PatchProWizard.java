/*
 * Drives a multi-page wizard. Panes are registered under string labels, and the Back, Next and
 * Cancel buttons switch to whichever labels the current pane has set. setContentPane swaps the
 * shown pane only after the outgoing pane agrees to stop. Long-running work reports back through
 * the *Done callbacks, which pick the next pane from the outcome and show an error dialog on
 * failure. Settings chosen on the pages are applied to the inherited properties at once, and
 * finishSetup schedules or clears the periodic service run, then writes only the settings marked
 * for saving to the configuration file.
 */
package com.sun.patchpro.gui;

import com.sun.patchpro.host.Host;
import com.sun.patchpro.model.PatchPro;
import com.sun.patchpro.util.InstallationParameters;
import com.sun.patchpro.util.ScheduleService;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

/** 
 * PatchProWizard is the top level panel for the PatchPro GUI
 * 
 * Display a new pane, hiding the current one, removing all contained components 
 * and adding the new one if it was able to "stop" the current pane.
 *
 * Method addPanel stores the label that identifies a new pane.
 *
 * Method setFirst shows the first pane; setNext, setPrevious and setCancel 
 * set the labels of the panes the buttons switch to.
 *
 * Method setContentPane(label) does the actual work of switching the panes.
 *
 * @see VOptionPane
 */
public class PatchProWizard extends VOptionPane implements ActionListener {
  protected JFrame theFrame;
  protected PatchPro theModel;

  /**
   * Maps each label given to addPanel to its pane. Labels used by the callbacks below, such as
   * "Main_setup", must be registered, or the switch to them is silently skipped.
   */
  protected Hashtable panelSet = null;
  /**
   * Label of the pane on screen. It is null until the first successful switch, and the *Done
   * callbacks call equals on it, so setFirst must succeed before any of them runs.
   */
  protected String curPanelLabel = null;
  /**
   * Targets for the buttons. A null label makes Next or Back do nothing, and a null cancel label
   * makes Cancel exit the process.
   */
  protected String nextPaneLabel = null;
  protected String prevPaneLabel = null;
  protected String cancelPaneLabel = null;
  protected VOptionPane currentPane = null;
  protected JPanel buttonPane = null;
  protected JButton backButton = null;
  protected JButton nextButton = null;
  protected JButton cancelButton = null;

  protected String nextString = null;
  protected String backString = null;
  protected String finishString = null;
  protected String cancelString = null;

  /**
   * Each setting pairs a value with an Updated flag. The flag is raised only when a setter is
   * called with updateFile true, and nothing here lowers it, so once flagged a value is rewritten
   * on every finishSetup.
   */
  protected String patchDownloadDirectory = null;
  protected boolean patchDownloadDirectoryUpdated = false;
  protected String patchType = null;
  protected int patchTypeInt;
  protected boolean patchTypeUpdated = false;
  protected String patchSequesterDirectory = null;
  protected boolean patchSequesterDirectoryUpdated = false;
  protected URL patchServerUrl = null;
  protected boolean  patchServerUpdated = false;
  protected String proxyServerName = null;
  protected boolean  proxyServerNameUpdated = false;
  protected String proxyServerPortNo = null;
  protected boolean  proxyServerPortNoUpdated = false;
  protected String adminEmailAddress = null;
  protected boolean  adminEmailAddressUpdated = false;
  protected String sunsolveUserId = null;
  protected boolean  sunsolveUserIdUpdated = false;
  /**
   * Schedule inputs read by finishSetup. installFrequencyInt picks the scheduling call, and
   * installTime, installDate and installDayIndex are passed to it.
   */
  protected String installFrequency = null;
  protected int installFrequencyInt;
  protected String installDate = null;
  protected String installDay = null;
  protected int installDayIndex;
  protected String installTime = null;
  protected String scheduleDescription = null;

  protected String downloadPatchListTableHeading = null;
  protected String downloadPatchListContentHeading = null;
  protected String installPatchListTableHeading = null;
  protected String installPatchListContentHeading = null;

  /**
   * Static, so these are shared by every instance and visible to other classes in the package.
   * configFileUpdateNeeded gates the whole write step in finishSetup.
   */
  static boolean configFileUpdateNeeded = false;
  static boolean hostAnalyzed = false;
  static boolean assessNeededPatchDone = false;
  static boolean downloadPatchDone = false;
  static boolean assessmentRequired = true;

  /**
   * Record which button caused the latest switch. cancelEvent also lets setContentPane leave a
   * pane whose stop() refused.
   */
  static boolean nextEvent = false;
  static boolean cancelEvent = false;

  /**
   * Lays out the frame with the inherited contentPane in the centre, infoPane on the left and the
   * buttons along the bottom.
   */
  public PatchProWizard(JFrame theFrame) {
    super(null);

    this.panelSet = new Hashtable();

    // theFrame must be set before createButtons, which reads the frame's width.
    this.theFrame = theFrame;

    buttonPane = new JPanel();
    buttonPane.setBorder(new CompoundBorder(new EtchedBorder(),
                                            new EmptyBorder(0, 0, 0, 1)));
    buttonPane.setLayout(new FlowLayout(FlowLayout.LEFT));

    this.nextString = ConstantsBase.nextButtonLabel;
    this.backString = ConstantsBase.backButtonLabel;
    this.finishString = ConstantsBase.finishButtonLabel;
    this.cancelString = ConstantsBase.cancelButtonLabel;

    this.downloadPatchListTableHeading = ConstantsBase.downloadTableHeader;
    this.downloadPatchListContentHeading = ConstantsBase.patchListDownloadHeader;
    this.installPatchListTableHeading = ConstantsBase.installTableHeader;
    this.installPatchListContentHeading = ConstantsBase.patchListInstallHeader;

    theFrame.getContentPane().setLayout(new BorderLayout());
    theFrame.getContentPane().add(contentPane, BorderLayout.CENTER);
    theFrame.getContentPane().add(infoPane, BorderLayout.WEST);
    theFrame.getContentPane().add(buttonPane, BorderLayout.SOUTH);
    // Runs after the panes are added, since button spacing uses infoPane's preferred width.
    createButtons();

    toggleContentTitle(false);
  }

  /**
   * The callbacks below read failure messages and interactive detectors from this model, so hook
   * must be called before any long-running step reports back.
   */
  public void hook(PatchPro thePatchPro) {
    this.theModel = thePatchPro;
    return;
  }

  protected void createButtons() {
    // The icon paths are relative, so they resolve against the process working directory.
    this.backButton = new JButton(this.backString, new ImageIcon("images/back16.gif"));
    this.backButton.setMargin(new Insets(1, 4, 1, 4));
    this.backButton.setActionCommand("BACK");
    this.backButton.addActionListener(this);

    this.nextButton = new JButton(this.nextString, new ImageIcon("images/forward16.gif"));
    this.nextButton.setMargin(new Insets(1, 4, 1, 4));
    this.nextButton.setHorizontalTextPosition(SwingConstants.LEFT);
    this.nextButton.setActionCommand("NEXT");
    this.nextButton.addActionListener(this);
    this.nextButton.requestDefaultFocus();

    this.cancelButton = new JButton(this.cancelString);
    this.cancelButton.setMargin(new Insets(1, 4, 1, 4));
    this.cancelButton.setActionCommand("CANCEL");
    this.cancelButton.addActionListener(this);

    // A strut as wide as infoPane lines Back up with the left edge of the content area.
    int bunchWidth = (int)getInfoPane().getPreferredSize().getWidth();
    getButtonPane().add(Box.createHorizontalStrut(bunchWidth));
    getButtonPane().add(backButton);
    getButtonPane().add(Box.createHorizontalStrut(5));
    getButtonPane().add(nextButton);
    // The strut before Cancel is the frame width minus the info pane width and 250. For example,
    // an 800-wide frame with a 200-wide info pane gives 350. When the frame is no wider than that
    // sum, the full frame width is used instead.
    int width = theFrame.getWidth();
    if(width > bunchWidth + 250)
      width -= bunchWidth + 250;
    getButtonPane().add(Box.createHorizontalGlue());
    getButtonPane().add(Box.createHorizontalStrut(width));
    getButtonPane().add(cancelButton);
  }

  /**
   * Routes button commands to the matching stored label. Next and Back do nothing while their
   * label is null. Cancel with no label ends the process with status 0, so the code after it never
   * runs in that case.
   */
  public void actionPerformed(ActionEvent e) {
    String command = e.getActionCommand();

    if (command.compareTo("NEXT") == 0) {
      if (nextPaneLabel == null) return;

      // Set before switching, so the flags are current while the outgoing stop() and incoming
      // start() run.
      nextEvent = true;
      cancelEvent = false; 

      setContentPane(nextPaneLabel);
    }
    else if (command.compareTo("BACK") == 0) { 
      if (prevPaneLabel == null) return;
      nextEvent = false;
      cancelEvent = false; 


      setContentPane(prevPaneLabel);
    }
    else if (command.compareTo("CANCEL") == 0) {
      if(cancelPaneLabel == null) {
        System.exit(0);
      }
      nextEvent = false;
      // cancelEvent true forces the switch even if the current pane's stop() returns false.
      cancelEvent = true;


      setContentPane(cancelPaneLabel);
    }
  }

  /**
   * With no current pane yet, the stop() check is skipped, so the first pane is always shown if
   * its label is registered.
   */
  public void setFirst(String label) {
    setContentPane(label);
    return;
  }

  /**
   * Unknown or null labels are ignored and leave the current pane on screen.
   */
  private void setContentPane(String label) {
    if (label == null) return;

    VOptionPane nextPane = (VOptionPane)panelSet.get(label);
    if (nextPane == null) return;

    if (currentPane != null) {
      // A pane vetoes leaving by returning false from stop(), and only a Cancel press overrides
      // that. Nothing else changes when the veto holds.
      if (!currentPane.stop() && !cancelEvent) {
        return;
      }
    }

    theFrame.invalidate();


    contentPane.invalidate();
    // start() runs before the old component is removed and before the new one is added, so a pane
    // can prepare its contents first.
    nextPane.start();
    contentPane.removeAll();
    contentPane.add(nextPane.getContentPane(), BorderLayout.CENTER);
    // The header is shown only for panes that supply a title. A null title clears and hides it, so
    // a previous pane's title does not linger.
    if (nextPane.getContentTitle() != null) {
      contentPane.setTitle(nextPane.getContentTitle());
      contentPane.setShowHeader(true);
    }
    else {
      contentPane.setTitle(null);
      contentPane.setShowHeader(false);
    }

    // Updated only after a successful switch, so the *Done callbacks compare against the pane
    // actually on screen.
    currentPane = nextPane;
    curPanelLabel = label;


    theFrame.setTitle(nextPane.getTitle());

    // validate, after the invalidate calls above, lays out the new component, and repaint then
    // redraws the frame.
    contentPane.validate();
    theFrame.repaint();
  }

  /**
   * Called when host analysis ends; a result arriving after the user left the analysis pane is
   * dropped. Failure returns to main setup with the model's failure message. Success starts the
   * interactive detectors and shows the first one, or goes straight to configuration selection
   * when there is none.
   */
  public void analyzeHostDone(boolean analysisFailed) {
    if(!curPanelLabel.equals("Host_analysis")) {
      return;
    }

    if (analysisFailed) {
      JOptionPane.showMessageDialog(theFrame, 
                                    theModel.getPatchProFailure().getMessage(), 
                                    "Analyze Host Failure", 
                                    JOptionPane.ERROR_MESSAGE);

      setContentPane("Main_setup");
    }
    else {
      hostAnalyzed = true;

      // Detectors are initialised before hasNextInteractiveDetector is asked, so the check
      // reflects this analysis.
      theModel.initializeInteractiveDetectors();

      if (theModel.hasNextInteractiveDetector()) {
        setContentPane("Interactive_detector");
      }
      else {
        setContentPane("Select_config");
      }
    }
  }

  /**
   * retrieveStatus true means the listing should be shown, and the callback then only acts on the
   * progress pane. With retrieveStatus false the pane check is skipped: success just sets the
   * headings without switching, and failure still returns to main setup.
   */
  public void patchListingDone(boolean patchListingFailed, boolean retrieveStatus) {
    if(retrieveStatus) {
      if(!curPanelLabel.equals("PatchList_progress"))
        return;
    }
    if (patchListingFailed) {
      JOptionPane.showMessageDialog(theFrame, 
                                    theModel.getPatchProFailure().getMessage(), 
                                    "Patch List generation Failure", 
                                    JOptionPane.ERROR_MESSAGE);

      setContentPane("Main_setup");
    }
    else {
      // The display pane's headings are static, so they are set to the download wording before it
      // is shown. patchDownloadingDone later switches them to the install wording.
      PatchListService.headingString = this.downloadPatchListTableHeading;
      PatchListService.staticContentTitle = this.downloadPatchListContentHeading;

      if(retrieveStatus) {
        setContentPane("PatchList_display");
        // These flags are set after the switch, so the display pane's start() still sees their old
        // values.
        assessNeededPatchDone = true;
        hostAnalyzed = true;
      }
    }
  }

  public void patchDownloadingDone(boolean patchDownloadFailed) {
    if(!curPanelLabel.equals("Download_progress")) {
      return;
    }

    if (patchDownloadFailed) {
      JOptionPane.showMessageDialog(theFrame, 
                                    theModel.getPatchProFailure().getMessage(), 
                                    "Patch Download Failure", 
                                    JOptionPane.ERROR_MESSAGE);

      setContentPane("Main_setup");
    }
    else {
      PatchListService.headingString = this.installPatchListTableHeading;
      PatchListService.staticContentTitle = this.installPatchListContentHeading;

      // downloadPatchDone is true only while setContentPane runs, which covers the display pane's
      // start(), and is cleared straight after.
      downloadPatchDone = true;
      setContentPane("PatchList_display");
      downloadPatchDone = false;
    }
  }

  /**
   * Whether the install succeeds or fails, the wizard returns to main setup; failure only adds an
   * error dialog first.
   */
  public void patchInstallationDone(boolean patchInstallFailed) {
    if(!curPanelLabel.equals("Install_progress")) {
      return;
    }

    if (patchInstallFailed) {
      JOptionPane.showMessageDialog(theFrame, 
                                    theModel.getPatchProFailure().getMessage(), 
                                    "Patch Install Failure", 
                                    JOptionPane.ERROR_MESSAGE);
    }

    setContentPane("Main_setup");
  }

  /**
   * Schedules or clears the periodic run, then writes the flagged settings to the configuration
   * file. Errors from either step are logged and swallowed, so the result is always true.
   */
  public boolean finishSetup() {
    assessmentRequired = true;

    StringBuffer commandBuffer;

    // pprosvc is run from the bin directory that pprosetup schedules it from, e.g.
    // "/usr/sbin/pprosvc -n -i"; without one it is run by bare name, "pprosvc -n -i".
    String installDir = InstallationParameters.getInstance().getBinDirectoryPath();
    String prefix;
    if ((installDir != null) && !installDir.equals("")) {
      prefix = installDir + File.separator;
    }
    else {
      prefix = "";
    }

    commandBuffer = new StringBuffer(prefix);
    commandBuffer.append("pprosvc -n -i");
    String command = new String(commandBuffer);

    // The class is loaded by name at run time. A missing or unconstructible class is logged and
    // scheduling is skipped, while the configuration write below still runs.
    try {
      // The schedule service is loaded per platform, named <OS name>ScheduleService
      commandBuffer = new StringBuffer("com.sun.patchpro.util.");
      commandBuffer.append(Host.getOSName());
      commandBuffer.append("ScheduleService");
      commandBuffer = new StringBuffer(commandBuffer);
      ScheduleService schedule = (ScheduleService)(Class.forName(commandBuffer.toString()).newInstance());
      // Frequency 0 removes the pprosvc entry. Values 1 to 4 call begin, daily, weekly and
      // monthly, and any other value does nothing.
      if(installFrequencyInt != 0) {
        if(installFrequencyInt == 1) {
          schedule.begin(command, installTime);
        }
        else if(installFrequencyInt == 2) {
          schedule.daily(command, installTime);
        }
        else if(installFrequencyInt == 3) {
          // The day index is passed as a decimal string, so index 3 becomes "3".
          schedule.weekly(command, installTime, new String(Integer.toString(installDayIndex)));
        }
        else if(installFrequencyInt == 4) {
          schedule.monthly(command, installTime, installDate);
        }
      }
      else {
        schedule.clear("pprosvc");
      }
    }
    catch(ClassNotFoundException ce) {
      log.println(this, 4, "ClassNotFoundException " + ce.getMessage());
    }
    catch(InstantiationException ie) {
      log.println(this, 4, "InstantiationException " + ie.getMessage());
    }
    catch(IllegalAccessException ie) {
      log.println(this, 4, "IllegalAccessException " + ie.getMessage());
    }
    catch(Exception e1) {
      log.println(this, 4, "Exception " + e1.getMessage());
    }

    // A value is written only if it is non-null and its flag is set. setProperty refreshes the
    // in-memory value and update writes it to the file. One exception stops all the remaining
    // writes.
    if(configFileUpdateNeeded) {
      try {
        // The download directory doubles as the install directory, so both keys get the same
        // value.
        if((patchDownloadDirectory != null) && patchDownloadDirectoryUpdated) {
          String key = "patchpro.download.directory";
          properties.setProperty(key, patchDownloadDirectory);
          properties.update(key, patchDownloadDirectory);
          key = "patchpro.patch.install.directory";
          properties.setProperty(key, patchDownloadDirectory);
          properties.update(key, patchDownloadDirectory);
        }
        if((patchType != null) && patchTypeUpdated) {
          String key = "patchpro.patch.install.patchtype";
          properties.setProperty(key, patchType);
          // The file receives the lower-cased patch type, while the in-memory property keeps the
          // case given.
          properties.update(key, patchType.toLowerCase());
        }
      
        if((patchSequesterDirectory != null) && patchSequesterDirectoryUpdated) {
          String key = "patchpro.patch.sequester.directory";
          properties.setProperty(key, patchSequesterDirectory);
          properties.update(key, patchSequesterDirectory);
        }

        if((patchServerUrl != null) && patchServerUpdated) {
          String key = "patchpro.patch.source";
          String value = patchServerUrl.toExternalForm();
          properties.setProperty(key, value);
          properties.update(key, value);
        }

        if((proxyServerName != null) && proxyServerNameUpdated) {
          String key = "patchpro.proxy.host";
          properties.setProperty(key, proxyServerName);
          properties.update(key, proxyServerName);
        }

        if((proxyServerPortNo != null) && proxyServerPortNoUpdated) {
          String key = "patchpro.proxy.port";
          properties.setProperty(key, proxyServerPortNo);
          properties.update(key, proxyServerPortNo);
        }

        // One address feeds the error, download and install email keys.
        if((adminEmailAddress != null) && adminEmailAddressUpdated) {
          String key = "patchpro.error.email";
          properties.setProperty(key, adminEmailAddress);
          properties.update(key, adminEmailAddress);
          key = "patchpro.download.email";
          properties.setProperty(key, adminEmailAddress);
          properties.update(key, adminEmailAddress);
          key = "patchpro.install.email";
          properties.setProperty(key, adminEmailAddress);
          properties.update(key, adminEmailAddress);
        }

        if((sunsolveUserId != null) && sunsolveUserIdUpdated) {
          String key = "patchpro.sun.user";
          properties.setProperty(key, sunsolveUserId);
          properties.update(key, sunsolveUserId);
        }
      }
      catch (Exception e) {
        log.println(this, 4, e.getMessage());
      }
    }
    return true;
  }

  /**
   * Applies the directory at once to both directory keys in memory. With updateFile true, it is
   * also marked for finishSetup. Always returns true.
   */
  public boolean setDownloadDirectory(String newDownloadDirectory, boolean updateFile) {
    File downloadDir = new File(newDownloadDirectory);
    patchDownloadDirectory = newDownloadDirectory;
    properties.setProperty("patchpro.download.directory", newDownloadDirectory);
    properties.setProperty("patchpro.patch.install.directory", newDownloadDirectory);
    if(updateFile) {
      configFileUpdateNeeded = updateFile;
      patchDownloadDirectoryUpdated = updateFile;
    }

    return true;
  }

  public String getDownloadDirectory() {
    return patchDownloadDirectory;
  }

  /**
   * newPatchServerUrl must not be null, as toExternalForm is called on it.
   */
  public void setPatchServerUrl(URL newPatchServerUrl, boolean updateFile) {
    this.patchServerUrl = newPatchServerUrl;
    String key = "patchpro.patch.source";
    String value = newPatchServerUrl.toExternalForm();
    properties.setProperty(key, value);
    if(updateFile) {
      configFileUpdateNeeded = updateFile;
      patchServerUpdated = updateFile;
    }
    return;
  }

  public URL getPatchServerUrl() {
    return this.patchServerUrl;
  }

  public String getPatchServer() {
    String patchServerString = "";
    if(patchServerUrl != null && patchServerUrl.getHost().length() > 0) {
      if(patchServerUrl.getPort() == -1)
        patchServerString = this.patchServerUrl.getHost();
      else
        patchServerString = this.patchServerUrl.getHost() + ":" + this.patchServerUrl.getPort();
    }
    return patchServerString;
  }

  public void setPatchType(String newPatchType, int newPatchTypeInt, boolean updateFile) {
    this.patchType = newPatchType;
    this.patchTypeInt = newPatchTypeInt;
    properties.setProperty("patchpro.patch.install.patchtype", newPatchType);
    if(updateFile) {
      configFileUpdateNeeded = updateFile;
      patchTypeUpdated = updateFile;
    }
  }

  public String getPatchType() {
    return patchType;
  }

  public boolean setSequesterDirectory(String patchSequesterDirectory, boolean updateFile) {
    File sequesterDir = new File(patchSequesterDirectory);
    this.patchSequesterDirectory = patchSequesterDirectory;
    properties.setProperty("patchpro.patch.sequester.directory", patchSequesterDirectory);
    if(updateFile) {
      configFileUpdateNeeded = updateFile;
      patchSequesterDirectoryUpdated = updateFile;
    }
    return true;
  }

  public String getSequesterDirectory() {
    return this.patchSequesterDirectory;
  }

  /**
   * As with the other setters, updateFile false leaves any earlier flag raised, and the in-memory
   * property is set either way.
   */
  public void setProxyServerName(String newProxyServerName, boolean updateFile) {
    this.proxyServerName = newProxyServerName;
    if(updateFile) {
      configFileUpdateNeeded = updateFile;
      proxyServerNameUpdated = updateFile;
    }
    properties.setProperty("patchpro.proxy.host", newProxyServerName);
  }

  public String getProxyServerName() {
    return this.proxyServerName;
  }

  public void setProxyServerPortNo(String newProxyServerPortNo, boolean updateFile) {
    this.proxyServerPortNo = newProxyServerPortNo;
    if(updateFile) {
      configFileUpdateNeeded = updateFile;
      proxyServerPortNoUpdated = updateFile;
    }
    properties.setProperty("patchpro.proxy.port", newProxyServerPortNo);
  }

  public String getProxyServerPortNo() {
    return this.proxyServerPortNo;
  }

  /**
   * The same address is set in memory for all three email keys.
   */
  public void setAdminEmailAddress(String newEmailAddress, boolean updateFile) {
    this.adminEmailAddress = newEmailAddress;
    if(updateFile) {
      configFileUpdateNeeded = updateFile;
      adminEmailAddressUpdated = updateFile;
    }
    properties.setProperty("patchpro.error.email", newEmailAddress);
    properties.setProperty("patchpro.download.email", newEmailAddress);
    properties.setProperty("patchpro.install.email", newEmailAddress);
  }

  public String getAdminEmailAddress() {
    return this.adminEmailAddress;
  }

  public void setSunsolveUserId(String newSunsolveUserId, boolean updateFile) {
    this.sunsolveUserId = newSunsolveUserId;
    if(updateFile) {
      configFileUpdateNeeded = updateFile;
      sunsolveUserIdUpdated = updateFile;
    }
    properties.setProperty("patchpro.sun.user", newSunsolveUserId);
  }

  public String getSunsolveUserId() {
    return this.sunsolveUserId;
  }

  /**
   * The int form selects the scheduling call in finishSetup; the string is only stored and
   * returned.
   */
  public void setInstallFrequency(String newinstallFrequency, int newInstallFrequencyInt) {
    installFrequency = newinstallFrequency;
    installFrequencyInt = newInstallFrequencyInt;
  }

  public String getInstallFrequency() {
    return installFrequency;
  }

  /**
   * dayIndex is what finishSetup passes to weekly; the day name is only stored and returned.
   */
  public void setInstallDay(String day, int dayIndex) {
    installDay = day;
    installDayIndex = dayIndex;
  }

  public String getInstallDay() {
    return installDay;
  }

  public void setInstallDate(String date) {
    installDate = date;
  }

  public String getInstallDate() {
    return installDate;
  }

  public void setInstallTime(String newInstallTime) {
    installTime = newInstallTime;
  }

  public String getInstallTime() {
    return installTime;
  }

  public void setScheduleDescription(String newScheduleDescription) {
    scheduleDescription = newScheduleDescription;
  }

  public String getScheduleDescription() {
    return scheduleDescription;
  }

  /**
   * The wizard itself never vetoes: its stop() always allows leaving.
   */
  public void start() {
  }

  public boolean stop() {
    return true;
  }

  /**
   * Panes must be added before any label that names them is used; switches to an unregistered
   * label are ignored. Adding under an existing label replaces the earlier pane.
   */
  public void addPanel(String label, VOptionPane panel) {
    panelSet.put(label, panel);
    return;
  }

  /**
   * The label is read at the next button press, so setting it changes where that press goes.
   */
  public void setNext(String label) {
    nextPaneLabel = label;
    return;
  }
  
  public void setPrevious(String label) {
    prevPaneLabel = label;
    return;
  }

  public void setCancel(String label) {
    cancelPaneLabel = label;
    return;
  }

  public JComponent getButtonPane() {
    return buttonPane;
  }

  public void setBackButtonEnabled(boolean fenable) {
    backButton.setEnabled(fenable);
    return;
  }

  public void setNextButtonEnabled(boolean fenable) {
    nextButton.setEnabled(fenable);
    return;
  }

  /**
   * Switches the Next button's text between the next and finish labels. The action command stays
   * NEXT either way.
   */
  public void setNextButton(boolean isNext) {
    if(isNext) {
      nextButton.setText(this.nextString);
    }
    else {
      nextButton.setText(this.finishString);
    }
  }

  public void setNextButtonLabel(String newLabel) {
    nextButton.setText(newLabel);
  }

  public String getNextButtonLabel() {
    return nextButton.getText();
  }

  public void setCancelButtonLabel(String newLabel) {
    cancelButton.setText(newLabel);
  }

  public String getCancelButtonLabel() {
    return cancelButton.getText();
  }
}
