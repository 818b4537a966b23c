/*
 * Edits the tool's settings on one wizard page: download and sequester directories, patch type,
 * proxy host and port, administrator e-mail, patch server and user id. start builds the fields,
 * fills them from the inherited properties and keeps each starting value in a current* field. stop
 * compares every field with that snapshot and passes the value plus a changed flag to the matching
 * wizard setter. The two directory setters can refuse a value, which keeps the page open.
 * InnerBrowseListener fills either directory field from a directory chooser.
 */
package com.sun.patchpro.gui;

import com.sun.patchpro.log.PatchProLog;
import com.sun.patchpro.model.PatchPro;

import java.awt.Container;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * A dialog that provides configuration specific options of this image. 
 * <br><br>
 *
 */

public final class SelectConfigSetup extends VOptionPane {

   PatchPro model;
   PatchProWizard wiz;
   Container container;
   InnerBrowseListener browseListener;
   
   private JFrame mainFrame;
	
   private JTextField downloadDirText;
   private JTextField proxyServerNameText;
   private JTextField proxyServerPortNoText;
   private JTextField sequesterDirectoryText;
   private JTextField patchServerText;
   private JTextField adminEmailAddressText;
   private JTextField sunsolveUserIdText;
      
   private JComboBox patchType;
   private JButton downloadDirectoryBrowse;
   private JButton sequesterDirectoryBrowse;
   
   private String    standardPatch;
   private String    nonePatch;
   
   /**
    * start takes this snapshot of each value as shown, and stop uses it only for its changed
    * flags. The browse listener also uses currentDownloadDir as the starting folder for the
    * download chooser.
    */
   private String currentDownloadDir = null;
   private String currentPatchType;
   private String proxyServerName;
   private String currentProxyServerName;
   private String proxyServerPortNo;
   private String currentProxyServerPortNo;
   private String sequesterDirectory;
   private String currentSequesterDirectory;
   private String patchServer;
   /**
    * The URL stop sends to the wizard, built from currentPatchServerUrl with the host taken from
    * the patch server field.
    */
   private URL    patchServerUrl;
   private String currentPatchServer;
   /**
    * Parsed from the patchpro.patch.source property. It is left as it was when that property is
    * empty or malformed, and it is the base that stop rewrites with a new host.
    */
   private URL    currentPatchServerUrl;
   private String adminEmailAddress;
   private String currentAdminEmailAddress;
   private String sunsolverUserId;
   private String currentSunsolverUserId;
   
   private PatchProLog log;

   // ctor

   public SelectConfigSetup(PatchPro model, PatchProWizard wiz, Container container) {
      super (null);
      
      this.model = model;
      this.wiz = wiz;
      this.container = container;
            		          
      title = ConstantsBase.selectConfigTitle;
      contentTitle = ConstantsBase.selectConfigHeader;
      
      standardPatch = ConstantsBase.selectConfigStdPatchLabel;
      nonePatch = ConstantsBase.selectConfigNonePatchLabel;
      setContentTitle (contentTitle);
      
      log = PatchProLog.getInstance();
      
   } // ctor
   
   // start
   
   public void start() {
   
      // Setup wizard GUI
      
      setupContentPane();
      
      // Set text fields to current values.

      currentDownloadDir = properties.getProperty("patchpro.download.directory", "");
      downloadDirText.setText(currentDownloadDir); 
      // Any stored patch type other than the standard label, ignoring case, is shown as the none
      // choice. The combo therefore always holds one of its two items, and stop compares against
      // this normalized value.
      currentPatchType = properties.getProperty("patchpro.patch.install.patchtype", standardPatch);
      if (!currentPatchType.equalsIgnoreCase(standardPatch)) 
         currentPatchType = nonePatch;
         
      patchType.setSelectedItem(currentPatchType);
      
      currentProxyServerName = properties.getProperty("patchpro.proxy.host", "");
      proxyServerNameText.setText(currentProxyServerName);
      currentProxyServerPortNo = properties.getProperty("patchpro.proxy.port", "");
      proxyServerPortNoText.setText(currentProxyServerPortNo);
      currentSequesterDirectory = properties.getProperty("patchpro.patch.sequester.directory", "");
      sequesterDirectoryText.setText(currentSequesterDirectory);
      
      // Only the host of the source URL is shown, plus the port when the URL has one. A URL with
      // host h and port 8080 shows "h:8080"; with no port, getPort gives -1 and just "h" is shown.
      String serverHost = properties.getProperty("patchpro.patch.source", "");
      currentPatchServer = "";
      if (serverHost.length() > 0 )
      {
      
	try {
	   currentPatchServerUrl = new URL(serverHost);
	   int port = currentPatchServerUrl.getPort();
	   if (port >= 0)
	      currentPatchServer = new StringBuffer().append(currentPatchServerUrl.getHost()).append(":").append(port).toString();
	   else
	   
	      currentPatchServer = currentPatchServerUrl.getHost();
	} catch ( MalformedURLException e) {
	};
      }
        
      // Empty when the property is unset or malformed; the malformed case is not logged.
      patchServerText.setText(currentPatchServer);   
      currentAdminEmailAddress = properties.getProperty("patchpro.error.email", "");
      adminEmailAddressText.setText(currentAdminEmailAddress);
      currentSunsolverUserId = properties.getProperty("patchpro.sun.user", "");
      sunsolveUserIdText.setText(currentSunsolverUserId);
                 		            
      // Set wizard navigation buttons

      wiz.setNext("Schedule_setup");
      // Page keys for the wizard's buttons: Next goes to the schedule page and Previous to the
      // detector page.
      wiz.setCancel("Main_setup");
      wiz.setPrevious("Interactive_detector");
      
      wiz.setNextButton (true);
     
   } // start

   // setupContentPane
   
   private void setupContentPane() {
      
      // Create major components
            
      JLabel downloadDirLabel = new JLabel(ConstantsBase.selectConfigDownloadDirLabel);
      JLabel patchServerLabel = new JLabel(ConstantsBase.selectConfigPatchServerLabel);
      JLabel patchTypeLabel = new JLabel(ConstantsBase.selectConfigPatchTypeLabel);
      JLabel proxyServerNameLabel = new JLabel(ConstantsBase.selectConfigProxyServerNameLabel);
      JLabel proxyServerPortLabel = new JLabel(ConstantsBase.selectConfigProxyServerPortLabel);
      JLabel sequesterDirLabel = new JLabel(ConstantsBase.selectConfigSeqDirLabel);
      JLabel adminEmailLabel = new JLabel(ConstantsBase.selectConfigAdminEmailLabel);
      JLabel sunsolveUserLabel = new JLabel(ConstantsBase.selectConfigSunsolveUserLabel);

      downloadDirText = new JTextField();
      downloadDirText.setColumns(25);
      
      patchType = new JComboBox();
      patchType.addItem(standardPatch);
      patchType.addItem(nonePatch);
      
      // Both browse buttons use InnerBrowseListener, and the action command tells it which field
      // to fill.
      downloadDirectoryBrowse = new JButton(ConstantsBase.selectConfigBrowseButtonLabel);
      downloadDirectoryBrowse.setActionCommand("Download");
      downloadDirectoryBrowse.addActionListener(new InnerBrowseListener());
      
      proxyServerNameText = new JTextField();
      proxyServerPortNoText = new JTextField();
      patchServerText = new JTextField();
      patchServerText.setColumns(25);
      sequesterDirectoryText = new JTextField();
      sequesterDirectoryText.setColumns(25);
      adminEmailAddressText = new JTextField();
      sunsolveUserIdText = new JTextField();
      
      sequesterDirectoryBrowse = new JButton(ConstantsBase.selectConfigBrowseButtonLabel);
      sequesterDirectoryBrowse.setActionCommand("Sequester");
      sequesterDirectoryBrowse.addActionListener(new InnerBrowseListener());
      
      Container contentPaneContainer = contentPane.getContentPane();
      contentPaneContainer.setLayout(new GridBagLayout());
      
      Constraints.constrain(contentPaneContainer, downloadDirLabel,      0, 0, 1, 1, 0, 17, 0.0, 0.0, 0, 0, 5, 0);
      Constraints.constrain(contentPaneContainer, downloadDirText,	 1, 0, 1, 1, 2, 17, 0.0, 0.0, 0, 0, 5, 0);
      Constraints.constrain(contentPaneContainer, downloadDirectoryBrowse, 2, 0, 1, 1, 0, 17, 0.0, 0.0, 0, 0, 5, 0);
      Constraints.constrain(contentPaneContainer, sequesterDirLabel,      0, 1, 1, 1, 0, 17, 0.0, 0.0, 0, 0, 5, 0);
      Constraints.constrain(contentPaneContainer, sequesterDirectoryText, 1, 1, 1, 1, 2, 17, 0.0, 0.0, 0, 0, 5, 0);
      Constraints.constrain(contentPaneContainer, sequesterDirectoryBrowse, 2, 1, 1, 1, 0, 17, 0.0, 0.0, 0, 0, 5, 0);
      Constraints.constrain(contentPaneContainer, patchTypeLabel,     	  0, 2, 1, 1, 0, 17, 0.0, 0.0, 0, 0, 5, 0);
      Constraints.constrain(contentPaneContainer, patchType,		  1, 2, 1, 1, 0, 17, 0.0, 0.0, 0, 0, 5, 0);
      Constraints.constrain(contentPaneContainer, proxyServerNameLabel,   0, 3, 1, 1, 0, 17, 0.0, 0.0, 0, 0, 5, 0);
      Constraints.constrain(contentPaneContainer, proxyServerNameText,	  1, 3, 1, 1, 2, 17, 0.0, 0.0, 0, 0, 5, 0);
      Constraints.constrain(contentPaneContainer, proxyServerPortLabel,    0, 4, 1, 1, 0, 17, 0.0, 0.0, 0, 0, 5, 0);
      Constraints.constrain(contentPaneContainer, proxyServerPortNoText,	 1, 4, 1, 1, 2, 17, 0.0, 0.0, 0, 0, 5, 0);
      Constraints.constrain(contentPaneContainer, adminEmailLabel, 0, 5, 1, 1, 0, 17, 0.0, 0.0, 0, 0, 5, 0);
      Constraints.constrain(contentPaneContainer, adminEmailAddressText, 1, 5, 1, 1, 2, 17, 0.0, 0.0, 0, 0, 5, 0);
      Constraints.constrain(contentPaneContainer, patchServerLabel, 0, 6, 1, 1, 0, 17, 0.0, 0.0, 0, 0, 5, 0);
      Constraints.constrain(contentPaneContainer, patchServerText, 1, 6, 1, 1, 2, 17, 0.0, 0.0, 0, 0, 5, 0);
      Constraints.constrain(contentPaneContainer, sunsolveUserLabel, 0,7, 1, 1, 0, 17, 0.0, 0.0, 0, 0, 5, 0);
      Constraints.constrain(contentPaneContainer, sunsolveUserIdText, 1, 7, 1, 1, 2, 17, 0.0, 0.0, 0, 0, 5, 0);
              
   } // setupContentPane

   // stop
   
   public boolean stop() {
   
      // Becomes false only when the wizard rejects the download or sequester directory. The page
      // then stays open with its controls intact, because they are removed only after both
      // directory checks pass.
      boolean returnValue = true;
      
      // If Cancel has been called, then return true now.
      
      if (PatchProWizard.cancelEvent) {
	// On cancel nothing is written to the wizard. The controls are cleared so the next start can
	// rebuild them.
	contentPane.getContentPane().invalidate();
	contentPane.getContentPane().removeAll();   
	contentPane.getContentPane().repaint();
        return true;
      }
            
      // Actions need to be updated.
      
      boolean actionChanged = false; 
      // The numeric patch type passed to setPatchType: 1 for standard, 2 for none.
      int patchTypeInt = 0;
      int tmp = 0;
      
      // Download directory
      
      String downloadDirectory =  downloadDirText.getText();
      
      // If it is different from the current setting, do something
      
      if (downloadDirectory.equals(currentDownloadDir))
         actionChanged = false;
      else
         actionChanged = true;
      
      // Set the value of the download directory.  Note that we do not want to close the pane
      // in the event of error. 
	
      if ((returnValue = wiz.setDownloadDirectory(downloadDirectory, actionChanged)) == false)
         return returnValue;
	 
      // Sequester directory
      
      String sequesterDirectory =  sequesterDirectoryText.getText();
      
      // If it is different from the current setting, do something
      
      if (sequesterDirectory.equals(currentSequesterDirectory))
         actionChanged = false;
      else
         actionChanged = true;
      
      // Set the value of the sequester directory.  Note that we do not want to close the pane
      // in the event of error. 
	
      if ((returnValue = wiz.setSequesterDirectory(sequesterDirectory, actionChanged)) == false)
         return returnValue;
	 
      //Scan for changes to the rest.
      
      contentPane.getContentPane().invalidate();
      // Reached only after both directories were accepted. From here the page is torn down, every
      // remaining setter is called and stop returns true.
      contentPane.getContentPane().removeAll();   
      contentPane.getContentPane().repaint();
      
      // Patch type
      
      String patchTypeString =  (String)patchType.getSelectedItem();
      
      // If it is different from the current setting, do something
      
      if (currentPatchType.equals(patchTypeString)) 
         actionChanged = false;
      else
         actionChanged = true;
	 
      // Used internally, not by the user.
	 
      if (patchTypeString.equals(standardPatch)) {
	// The standard choice keeps its label as the value, with code 1. The none choice is sent as an
	// empty string, with code 2.
	patchTypeInt = 1;
      } else {
         patchTypeString = "";
	 patchTypeInt = 2;
      }
	    
      // Set the value
	
      wiz.setPatchType(patchTypeString, patchTypeInt, actionChanged);
     
      // Proxy server name
      
      String proxyServerName =  proxyServerNameText.getText();
      
      // If it is different from the current setting, do something
      
      if (proxyServerName.equals(currentProxyServerName))
         actionChanged = false;
      else
         actionChanged = true;
	
      // Set the value
	
      wiz.setProxyServerName(proxyServerName, actionChanged);

      
      // Proxy server port
      
      String proxyServerPortNo =  proxyServerPortNoText.getText();
      
      // If it is different from the current setting, do something
      
      if (proxyServerPortNo.equals(currentProxyServerPortNo))
         actionChanged = false;
      else
         actionChanged = true;
	
      // Set the value
	
      wiz.setProxyServerPortNo(proxyServerPortNo, actionChanged);
      
      // Patch server
      
      String patchServer =  patchServerText.getText();
      
      
      // If it is different from the current setting, do something
      
      if (patchServer.equals(currentPatchServer)) {
         actionChanged = false;
	 // Unchanged text passes a null host, so addHostToUrl returns currentPatchServerUrl as it is.
	 patchServerUrl = addHostToUrl(null, currentPatchServerUrl);
      }
      else
      {
         patchServerUrl = addHostToUrl(patchServer, currentPatchServerUrl);
         actionChanged = true;
      }
	
      // Set the value
	
      wiz.setPatchServerUrl(patchServerUrl, actionChanged);
      
      // Sequester directory
      
      sequesterDirectory =  sequesterDirectoryText.getText();
      
      // If it is different from the current setting, do something
      
      if (sequesterDirectory.equals(currentSequesterDirectory))
         actionChanged = false;
      else
         actionChanged = true;
	
      // Set the value of the sequester directory.   
	
      wiz.setSequesterDirectory(sequesterDirectory, actionChanged);
      
      // Administrator e-mail address
      
      String adminEmailAddress =  adminEmailAddressText.getText();
      
      // If it is different from the current setting, do something
      
      if (adminEmailAddress.equals(currentAdminEmailAddress))
         actionChanged = false;
      else
         actionChanged = true;
	
      // Set the value of the administrator e-mail address.   
	
      wiz.setAdminEmailAddress(adminEmailAddress, actionChanged);
      
      // Sunsolver user id
      
      String sunsolverUserId =  sunsolveUserIdText.getText();
      
      // If it is different from the current setting, do something
      
      if (sunsolverUserId.equals(currentSunsolverUserId))
         actionChanged = false;
      else
         actionChanged = true;
	
      // Set the value of the Sunsolver user id.   
	
      wiz.setSunsolveUserId(sunsolverUserId, actionChanged);
      return true;
      
   } // stop
	
   /**
    * Rebuilds url as protocol, "://", host and file. The host text may therefore carry a port, and
    * the old host and port are dropped. getFile keeps path and query, but user info and fragment
    * are not carried over. Returns url unchanged when either argument is null. Also returns it
    * unchanged when the rebuilt string is malformed, after logging the original URL.
    */
   public URL addHostToUrl(String host, URL url) 
   {
      URL resultURL = url;
      if (url != null && host != null) {
	 String newhost = host;
	 String protocol = url.getProtocol();
	 String file = url.getFile();
	 String stringURL = new StringBuffer().append(protocol).append("://").append(newhost).append(file).toString();

	try {
      
	   resultURL = new URL(stringURL);
	      
	} catch ( MalformedURLException e) {
               log.println(this, 4, new StringBuffer().append("URL ").append(url).append(" is malformed.").toString());
	};

      }
          
      return resultURL;
    }
   // InnerBrowseListener - used internally only
   
   class InnerBrowseListener implements ActionListener {
   
      // actionPerformed
      
      public void actionPerformed(ActionEvent event) {
      
         JFileChooser fileChooser; 
         String startingDir = null;
	 
	 String cmd = event.getActionCommand();
	 
	 // Only the download chooser opens at a saved folder: the value loaded by start, not what is
	 // typed now, and only when it is not empty. The sequester chooser, and a download chooser
	 // with no saved value, open at JFileChooser's default directory.
	 if (cmd.equals("Download") && !currentDownloadDir.equals("")) 
            startingDir = currentDownloadDir;
           
         if (startingDir != null)
	    fileChooser = new JFileChooser(new File(startingDir));
         else
	    fileChooser = new JFileChooser();
	    
	 // Only directories can be chosen, so getSelectedFile below names a directory.
	 fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

	 // A modal dialog over the wizard's container. On approval the absolute path fills the
	 // download field for the Download command, and the sequester field for any other command.
	 // Cancelling or closing leaves both fields unchanged.
	 int status = fileChooser.showOpenDialog(container);
	 if (status == JFileChooser.APPROVE_OPTION)
         {
	    if (cmd.equals("Download"))
	       downloadDirText.setText(fileChooser.getSelectedFile().getAbsolutePath());
            else
	       sequesterDirectoryText.setText(fileChooser.getSelectedFile().getAbsolutePath());
	 }
           
            
      } // actionPerformed
      
   } // class InnerBrowseListener
   
   
} // class SelectConfigSetup
