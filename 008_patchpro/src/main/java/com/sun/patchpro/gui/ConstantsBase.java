/*
 * Holds the GUI-wide constants: the card names that panes give the wizard as Next, Back and Cancel
 * targets, number codes for patch type and schedule period, action strings, and static text fields
 * for titles, headers, labels and messages. The text fields start as null. Only the first
 * getInstance call fills them, by creating the single instance and then running initialize. The
 * constructor loads the properties and a message catalog for their locale, and initialize looks up
 * each text by key with an English default. Panes read the static fields directly, so getInstance
 * must run before any pane is built, or the panes get null texts.
 */
package com.sun.patchpro.gui;

import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.util.LocalizedMessages;

public final class ConstantsBase 
{
    // Debugging flag
    static final boolean DEBUG = false;
    
    static final String DEFAULT_INSTALLDIR = "/opt/SUNWppro";   
    static final String DEFAULT_HELPPATH = "lib/locale";
    static final String DEFAULT_L10N = "C";
    
    //action strings
    static final String NEXT_ACTION_STRING = "NEXT"; 
   /**
    * Action command strings. NEXT, BACK and CANCEL are upper case while Download and Sequester are
    * mixed case, so any comparison must use the exact case shown.
    */
   static final String BACK_ACTION_STRING = "BACK";
    static final String CANCEL_ACTION_STRING = "CANCEL";
    static final String DOWNLOAD_ACTION_STRING = "Download";
    static final String SEQUESTER_ACTION_STRING = "Sequester";
                            
    // Patch type
    static final int PATCH_TYPE_STANDARD = 1;
    /**
     * Patch type codes start at 1, not 0.
     */
    static final int PATCH_TYPE_NONE = 2;
    // Patch schedule period
    static final int PATCH_SCHEDULE_NONE = 0;
    /**
     * Schedule period codes run 0 to 4 with no gaps, and 0 means no schedule.
     */
    static final int PATCH_SCHEDULE_ONCE = 1;
    static final int PATCH_SCHEDULE_DAILY = 2;
    static final int PATCH_SCHEDULE_WEEKLY = 3;
    static final int PATCH_SCHEDULE_MONTHLY = 4;

    //panes card name
    static final String MAIN_SETUP_PANE = "Main_setup";  // main setup interactive
    /**
     * Each value is a card name that the wizard's setNext, setPrevious and setCancel take. For
     * example, ConfigurationSummary sends Next and Cancel to MAIN_SETUP_PANE and Back to
     * SCHEDULE_SETUP_PANE.
     */
    static final String HOST_ANALYSIS_PROGRESS_PANE = "Host_analysis"; // host analysis with progress bar
    static final String INTERACTIVE_DETECTOR_PANE = "Interactive_detector"; // interactive detector interface
    static final String SELECT_CONFIG_SETUP_PANE = "Select_config";  // select configuration for installation
    static final String SCHEDULE_SETUP_PANE = "Schedule_setup"; // schedule screen
    static final String CONFIGURATION_SUMMARY_PANE = "Config_summary";  // summary of configuration selected 
    //progress screen for listing patches
    static final String PATCHLIST_PROGRESS_PANE = "PatchList_progress"; 
    //interactive interface for patch list
    static final String DISPLAY_PATCHLIST_PANE = "PatchList_display";
    //progress screen for downloading patches
    static final String DOWNLOAD_PROGRESS_PANE = "Download_progress";
    //progress screen for installing patches
    static final String INSTALL_PROGRESS_PANE = "Install_progress";
    
    // Main Wizard Dialogue Button Labels
    static String nextButtonLabel;
    /**
     * Like nextButtonLabel above, every text field from here down stays null until initialize has
     * run.
     */
    static String backButtonLabel;
    static String cancelButtonLabel;
    static String finishButtonLabel;
    static String exitButtonLabel;
    static String downloadButtonLabel;
    static String installButtonLabel;
    
    //Titles
    static String mainSetupTitle;
    /**
     * Several titles share a default text. analyzeHostProgressTitle, scheduleTitle and
     * configSummaryTitle all default to Setup, so a title alone may not tell panes apart.
     */
    static String analyzeHostProgressTitle;
    static String detectorTitle;
    static String selectConfigTitle;
    static String scheduleTitle;
    static String configSummaryTitle;
    static String patchListProgressTitle;
    static String patchListTitle;
    static String downloadProgressTitle;
    static String installProgressTitle;
    
    //header 
    static String selectConfigHeader;
    /**
     * scheduleHeader also serves as the label of the schedule row in ConfigurationSummary.
     */
    static String scheduleHeader;
    static String configSummaryHeader;
    static String patchListDownloadHeader;
    static String patchListInstallHeader;
    
    //labels
    static String helpLabel;
     
    //mainsetup labels
    static String mainsetupSetupLabel;
    static String mainsetupServiceLabel;
   
    //host analysis labels
    static String analyzehostProgressBarLabel;
   
    //select configuration labels
    static String selectConfigStdPatchLabel;
    /**
     * Label texts for the select configuration pane. Several of them also label the rows of the
     * configuration summary.
     */
    static String selectConfigNonePatchLabel;
    static String selectConfigDownloadDirLabel;
    static String selectConfigSeqDirLabel;
    static String selectConfigPatchServerLabel;
    static String selectConfigPatchTypeLabel;
    static String selectConfigProxyServerNameLabel;
    static String selectConfigProxyServerPortLabel;
    static String selectConfigAdminEmailLabel;
    static String selectConfigSunsolveUserLabel;
    /**
     * Text of the button that opens a directory chooser.
     */
    static String selectConfigBrowseButtonLabel ;
    
    //setup schedule labels
    static String scheduleNoneLabel;
    static String scheduleDailyLabel;
    static String scheduleOnceLabel;
    static String scheduleWeeklyLabel;
    static String scheduleMonthlyLabel;
    static String scheduleFrequencyLabel;
    static String scheduleDayLabel;
    static String scheduleDateLabel;
    static String scheduleTimeLabel;
    // setup patch list labels    
    static String patchListProgressBarLabel;
    static String patchListNoPatchReqdMsg;
    /**
     * Default texts for the two patch list table columns, the patch ID and its description.
     */
    static String patchListTableHeader1;
    static String patchListTableHeader2;
    
    //download patch labels
    static String downloadProgressBarLabel;
    static String downloadTableHeader;
    
    //install patch labels
    static String installTableHeader;
    static String installProgressBarLabel;

    //warning dialog
    static String warningTitle;
    
    // Error and warning messages
    static String signingCertRevoked;
    /**
     * Message texts only. Nothing in this class acts on the conditions they describe.
     */
    static String instantiationProblem;
   
	/**
	 * The single instance, which stays null until the first getInstance call.
	 */
	private static ConstantsBase constants = null;

	/**
	 * Set by the constructor and read by initialize, so initialize must run after the instance is
	 * built, as getInstance does.
	 */
	private static LocalizedMessages msgCatalog = null;

	/**
	 * Supplies the locale used to open the message catalog.
	 */
	private static PatchProProperties properties = null;
	

	/**
	 * Private, so getInstance is the only way in. Although this is an instance constructor, it
	 * assigns the two static fields.
	 */
	private ConstantsBase() 
	{
		properties = PatchProProperties.getInstance();			
		msgCatalog = new LocalizedMessages( properties.getLocale() );
	}

	/**
	 * Synchronized, and initialize runs inside the same lock, so a second first-time caller waits
	 * and never gets the instance before every text is set. Later calls return the same instance
	 * without reloading the texts.
	 */
	public static synchronized ConstantsBase getInstance() 
	{
		if ( constants == null ) {
			constants = new ConstantsBase();

			// Runs only when the instance is first created, because it needs the msgCatalog that
			// the constructor has just set.
			initialize();	
		}
				
		return constants;
	}	
	
	private static void initialize() 
	{
		// Each lookup passes a catalog key and an English default. For example, the Next button
		// text comes from key NextButtonText with default Next.
		nextButtonLabel = msgCatalog.getMessage( "NextButtonText", 
                    "Next");
		backButtonLabel = msgCatalog.getMessage( "BackButtonText", 
                    "Back");
		finishButtonLabel = msgCatalog.getMessage( "FinishButtonText", 
                    "Finish");
		cancelButtonLabel = msgCatalog.getMessage( "CancelButtonText", 
                    "Cancel");
		exitButtonLabel = msgCatalog.getMessage ("ExitButtonText",
                    "Exit");
		downloadButtonLabel = msgCatalog.getMessage( "DownloadAllLabel", 
                    "Download All");
		installButtonLabel =  msgCatalog.getMessage( "InstallAllLabel", "Install All");
		// This default starts with a space, as does selectConfigHeader's. The frequency label's
		// default ends with one.
		helpLabel = msgCatalog.getMessage( "HelpLabel", " Help");
		mainSetupTitle = msgCatalog.getMessage( "MainSetupTitle", 
                    "Main Page");
		mainsetupSetupLabel = msgCatalog.getMessage( "SetupRadioButtonLabel", 
                    "Initialize/Modify Setup");
		mainsetupServiceLabel = msgCatalog.getMessage( "PatchSericesRadioButtonLabel", 
                    "Patch Services");
		analyzeHostProgressTitle= msgCatalog.getMessage( 
                    "Analysis_progess_window_title", "Setup");
		analyzehostProgressBarLabel = msgCatalog.getMessage( 
                    "AnalysisProgessBarLabel", "Analyzing Host, please wait...");
		detectorTitle= msgCatalog.getMessage( 
                    "Setup_interactive_window_title", "Interactive Detector Setup");
		selectConfigTitle = msgCatalog.getMessage( "SelectConfigSetupTitle", 
                    "Setup - Select Configuration");
		selectConfigHeader = msgCatalog.getMessage( "Setup_select_config_title", 
                    " Select Configuration");
		selectConfigStdPatchLabel = msgCatalog.getMessage( "StandardPatchLabel", 
                    "standard");
		selectConfigNonePatchLabel = msgCatalog.getMessage( "NonePatchLabel", 
                    "none");
		selectConfigDownloadDirLabel = msgCatalog.getMessage( "PatchDownLoadDirectoryLabel", 
                    "Patch Download Directory");
		selectConfigPatchServerLabel = msgCatalog.getMessage( "patchServer",
                    "Patch Server");
		selectConfigPatchTypeLabel = msgCatalog.getMessage( "PatchTypeLabel",
                    "Patch Type");
		selectConfigProxyServerNameLabel = msgCatalog.getMessage( "ProxyServerNameLabel",
                    "Proxy Server Name");
		selectConfigProxyServerPortLabel = msgCatalog.getMessage( "ProxyServerPortNoLabel",
                                "Proxy Server Port Number");
		selectConfigSeqDirLabel = msgCatalog.getMessage( "SequesterDirectoryLabel",
                    "Sequester Directory");
		selectConfigAdminEmailLabel = msgCatalog.getMessage( "AdminEmailAddressLabel",
                    "Administrator Email Address");
		selectConfigSunsolveUserLabel = msgCatalog.getMessage( "SunsolveUserId",
                    "Sunsolve User Id");
		selectConfigBrowseButtonLabel = msgCatalog.getMessage ("BrowseButtonLabel",
				"Browse...");
		// The schedule pane's title uses the same Setup default as the host analysis and summary
		// titles.
		scheduleTitle= msgCatalog.getMessage( "ScheduleSetupTitle", 
                    "Setup");
		scheduleHeader= msgCatalog.getMessage( "Setup_schedule_title", 
                    "Patch Install Schedule");
		scheduleNoneLabel= msgCatalog.getMessage( "NoScheduleLabel", 
                    "No Schedule");
		scheduleDailyLabel= msgCatalog.getMessage( "DailyLabel", 
                    "Daily");
		scheduleOnceLabel= msgCatalog.getMessage( "OnceLabel", 
                    "Once");
		scheduleWeeklyLabel= msgCatalog.getMessage( "WeeklyLabel", 
                    "Weekly");
		scheduleMonthlyLabel= msgCatalog.getMessage( "MonthlyLabel", 
                    "Monthly");
		scheduleFrequencyLabel= msgCatalog.getMessage( "InstallFrequenceLabel", 
                    "Install Frequency ");
		scheduleDayLabel= msgCatalog.getMessage( "ScheduleDayLabel", 
                    "Day");
		scheduleDateLabel= msgCatalog.getMessage( "ScheduleDateLabel", 
                    "Date");
		scheduleTimeLabel= msgCatalog.getMessage( "ScheduleTimeLabel", 
                    "Time");
		configSummaryTitle = msgCatalog.getMessage ("ConfigurationSummaryTitle", 
                    "Setup");
		configSummaryHeader = msgCatalog.getMessage ("Setup_schedule_title", 
                    "Configuration Summary");
		patchListProgressTitle = msgCatalog.getMessage("Patch_listing_progess_window_title",
                    "Interactive Patch Services");
		patchListProgressBarLabel = msgCatalog.getMessage("PatchListingProgessBarLabel",
                    "Assessing needed patches, please wait...");	
		patchListTitle = msgCatalog.getMessage("PatchListTitle",
                    "Interactive Patch Services");
		patchListDownloadHeader = msgCatalog.getMessage("DownloadPatchListContentHeading",
                    "Download Patches");
		patchListInstallHeader = msgCatalog.getMessage("InstallPatchListContentHeading",
                    "Install Patches");
		patchListNoPatchReqdMsg = msgCatalog.getMessage("NoPatchRequiredLabel",
                    "No patches are required");
		patchListTableHeader1 = msgCatalog.getMessage("PatchIDLabel",
                    "Patch ID");
		patchListTableHeader2 = msgCatalog.getMessage("DescriptionLabel",
                    "Description");
		downloadProgressTitle= msgCatalog.getMessage( "Patch_download_progess_window_title", 
                    "Interactivte Patch Services");
		downloadProgressBarLabel= msgCatalog.getMessage( "DownloadProgessBarLabel", 
                    "Downloading patches, please wait...");
		downloadTableHeader = msgCatalog.getMessage("DownloadPatchListTableHeading",
                    "The following patches are recommended for this system");
		installTableHeader = msgCatalog.getMessage("InstallPatchListTableHeading",
                    "The following patches will be installed");
		installProgressTitle= msgCatalog.getMessage( "Patch_install_progess_window_title", 
                    "Interactivte Patch Services");
		installProgressBarLabel= msgCatalog.getMessage( "InstallProgessBarLabel", 
                    "Installing patches, please wait...");
		// Only the text is stored here. Showing it and stopping downloads happen elsewhere.
		signingCertRevoked = msgCatalog.getMessage ("signingCertRevoked", 
                    "The signing certificate has been revoked. All patch download activities have been disabled. ");
		// The default text is made of two literals that are joined into one string at compile
		// time.
		instantiationProblem = msgCatalog.getMessage ("instantiationProblem", 
                    "Problem detected during PatchPro initialization process."+
                    "Please check the log file. Exiting");
		warningTitle = msgCatalog.getMessage ("warningTitle", 
                    "Warning");
		
	
	}
	

}
