package com.sun.patchpro.database;

import com.sun.patchpro.host.DspHardwareComponent;
import com.sun.patchpro.host.HardwareComponent;
import com.sun.patchpro.host.Host;
import com.sun.patchpro.model.PatchProProperties;
import com.sun.patchpro.patch.Patch;
import com.sun.patchpro.patch.PatchID;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Audit file record for DSP firmware image upgrades.
 */

public
class DspFirmwareImageAuditRecord extends FirmwareImageAuditRecord {
  /**
   * serialversionUID
   */
  static final long serialVersionUID = 123;

  /**
    * Constructs a <code>DspFirmwareImageAuditRecord</code> object
    * for the target <code>Host</code>.
    *
    * @param targetHost          the target to which the patch was installed
    * @param patch               the Patch object
    * @param hardwareComponents  the Array of Hardware Components
    * @param oldPatchID          the patchID of existing firmware
    */
  public DspFirmwareImageAuditRecord (Host targetHost,
                                      Patch patch,
                                      HardwareComponent[] hardwareComponents,
                                      PatchID oldPatchID) {
    super (targetHost, patch, hardwareComponents, oldPatchID);
  }
    
  /**
    *Constructs a <code>DspFirmwareImageAuditRecord</code> object 
    * from a string representation.  The string representation
    * must contain the target Host and Patch specific information
    * using the delimeter ('|') to separate information by type.
    * The <i>string</i> must contain at least eight tokens separated 
    * by the delimiter.
    * <pre>
    * <record type> | <host address> | <host attributes> |
    * <patch id> | <patch types> | <patch type> |
    * <old patch id> | { <hardware component> ; }+
    * </pre>
    *
    * <ol>
    * <li> <code>record type</code> is <i>dsp</i> or <i>firmware</i>.
    * <li> <code>host address</code> is the address at which patches
    * will be installed. This address can be an IP address or host name.
    * <li> <code>host attributes</code> contains other information
    * specific to the host. this string consists of host model
    * architecture, os and os-release information. Format of this string is
    * <br>
    * <code> host <,> architecture <,> operating system
    * <,> operating system release </code>
    * <br>
    * <li> <code>patch id</code> represent a unique identification for
    * the patch. Format for this string is <code><patchnum>-<rev></code>
    * e.g. 123456-01.
    * <li> <code>patch types</code> are the patch type tokens separated
    * by spaces.
    * <li> <code>patch type</code> represents a particular patch type.
    * <li> <code>old patch id</code> is the patch id of the existing firmware.
    * <li> <code>hardware component</code> represents the hardware
    * component of this system which will be patched.
    * Format of this string is
    * <br>
    * <code>
    * hardware component vendor <,>
    * hardware component product <,>
    * hardware component revision number <,>
    * hardware component serial number <,>
    * hardware component locator <,>
    * DSP Class <,>
    * DSP State
    * </code>
    * </ol>
    *
    * @param auditRecordString	String representation of AuditRecord object.
    *
    * @exception AuditRecordParsingException when auditRecordString
    *        is not parsable.
    */
    
public DspFirmwareImageAuditRecord (String auditRecordString)
      throws AuditRecordParsingException {
	super (auditRecordString, false);

	StringTokenizer auditRecordStringTokenizer = new StringTokenizer (auditRecordString,
								   "|");

	// Skips the seven leading fields: record type, host address, host attributes, patch id, patch
	// types, patch type and old patch id. Empty fields are kept in place.
	String[] auditRecordFields = auditRecordString.split ("\\|", -1);
	// The eighth field holds the hardware components separated by ';'.
	String strHardwareComponents = auditRecordFields [7];

	Vector v = new Vector (0);
	StringTokenizer sthardwarecomp = null;
	
	if (strHardwareComponents.compareTo ("") != 0) {
	  System.out.println ("DspFirmwareImageAuditRecord - componentsStr:  " + 
	    strHardwareComponents);
		// Each component has exactly seven comma-separated values; a component with fewer values
		// makes the record unparsable.
		sthardwarecomp = new StringTokenizer (strHardwareComponents, ";");
		while (sthardwarecomp.hasMoreTokens ()) {
			// tokenise each hardware component
			String str_compToken = sthardwarecomp.nextToken ();

			System.out.println ("DspFirmwareImageAuditRecord - componentStr: " + 
						str_compToken);

			// step 2. tokenise the individual pieces of the
			// hardware component.
			StringTokenizer st_individualhw = new StringTokenizer (str_compToken, ",");
			if (st_individualhw.countTokens () < 7)
				throw new AuditRecordParsingException ("This audit record is not parsable: " + auditRecordString,
								       AuditRecordParsingException.NOT_ENOUGH_TOKENS);
			// recreate the hardware component
			
			String hwl_vendor = st_individualhw.nextToken ();	
			
			// Each "null" value is read back as an empty string, mirroring recordInstall, which
			// writes empty values as "null".
			if (hwl_vendor.compareTo ("null") == 0)
				   hwl_vendor = "";
			String hwl_product = st_individualhw.nextToken ();
			if (hwl_product.compareTo ("null") == 0)
				   hwl_product = "";
			String hwl_revision = st_individualhw.nextToken ();
			if (hwl_revision.compareTo ("null") == 0)
				   hwl_revision = "";
			String hwl_serialno = st_individualhw.nextToken ();
			if (hwl_serialno.compareTo ("null") == 0)
				   hwl_serialno = "";
			String hwl_locator = st_individualhw.nextToken ();
			if (hwl_locator.compareTo ("null") == 0)
				   hwl_locator = "";
			// DSP-SPECIFIC INFORMATION
			String hwl_dspclass = st_individualhw.nextToken ();
			if (hwl_dspclass.compareTo ("null") == 0)
				   hwl_dspclass = "";
			String hwl_dspstate = st_individualhw.nextToken ();
			if (hwl_dspstate.compareTo ("null") == 0)
				   hwl_dspstate = "";
			// This debug output runs only when patchpro.debug is exactly "true".
			if ((PatchProProperties.getInstance ().getProperty ("patchpro.debug", "false"))
					.compareTo ("true") ==0) 
			  System.out.println ("DSPFWIAR - " + hwl_vendor + " *** " + hwl_product + " *** " +
						hwl_revision + " *** " + hwl_serialno + " *** " +
						hwl_locator + " *** " + 
						oldPatchID.getPatchID () + " *** " + 
						hwl_dspclass  + " ***" + hwl_dspstate);			
			// The DspHardwareComponent constructor takes its arguments in a different order from
			// the stored fields: vendor, class, product, revision, serial, state, locator.
			v.addElement (new DspHardwareComponent (hwl_vendor, hwl_dspclass,
								hwl_product, hwl_revision,
								hwl_serialno, hwl_dspstate,
								hwl_locator));
		}
	}

	// populate the data
	Object[] o = v.toArray ();
	// With no components the array is empty rather than null.
	hardwareComponents = new HardwareComponent [o.length];
	for (int i=0; i<o.length; i++)
	   hardwareComponents [i]= (DspHardwareComponent) o [i];
}

/**
	* Constructs a <code>DspFirmwareImageAuditRecord</code> object 
	* from seperate string arguments.
	*
	* @param strHostAddress      the address of the host
	* @param strHostType         the type of host (e.g., standalone, dmp)
	* @param strHostArchitecture the host architecture
	* @param strHostOS           the host operating system (e.g., Solaris)
	* @param strHostOSRelease    the host OS release (e.g., 2.6)
	* @param patch               the Patch object
	* @param hardwareComponents     the Array of Hardware Components
	* @param oldPatchID			 the patchID of existing firmware
	*/
	public DspFirmwareImageAuditRecord (String strHostAddress,
  							       String strHostType,
  							       String strHostArchitecture,
				             			 String strHostOS,
					             		 String strHostOSRelease,
                                     Patch patch,
                                     HardwareComponent[] hardwareComponents,
                                     PatchID oldPatchID)  {
    super (strHostAddress, strHostType, strHostArchitecture, strHostOS, strHostOSRelease,
		    patch, hardwareComponents, oldPatchID);
}

 /**
  * Writes one appended line: record type, host, host attributes, patch id, patch types, patch
  * type, old patch id, the components and an optional "|status".
  */
 public void
 recordInstall(File auditLogFile, String configState) {
 Vector patchTypes = patch.getPatchInfo().getProperties().getAllTypes();
 String patchTypeTokens = "";
 String patchInstallStatus = "";
 for (int i = 0; i < patchTypes.size(); i++) {
     patchTypeTokens += (String) patchTypes.elementAt(i) + " ";
 }

 String currComp = patch.getPatchInfo().getType();
 if (configState != null)
   patchInstallStatus = "|" + configState;

 try {
     FileWriter aFileWriter = new FileWriter(auditLogFile.getPath (), true);
	 int count = 0;
     int isDSP = 0;
     String vendor = "", product = "", revision = "", serial_no="", locator="";
     String dspclass="", dspstate = "";
     String hwl = "";
	
	 // isDSP is set first if any component is a DSP component; every component is then written in
	 // DSP form, a non-DSP one with "null" class and state, so the record can be read back.
	 for  (count = 0; count < hardwareComponents.length; count++) {
		if (hardwareComponents [count] instanceof DspHardwareComponent)
		   isDSP = 1;
	 }
	 for  (count = 0; count < hardwareComponents.length; count++) {
        // if it DSP information, tackle it.
		if (hardwareComponents [count] instanceof DspHardwareComponent) {
           isDSP = 1;
        } 
        // recreate the hardware component string
        vendor = hardwareComponents [count].getVendor ();
        // Empty values become "null" so that StringTokenizer on read does not drop them and shift
        // the later fields.
        if (vendor.compareTo ("") == 0)
          vendor = "null";
        product = hardwareComponents [count].getProduct ();
        if (product.compareTo ("") == 0)
          product = "null";
        revision = hardwareComponents [count].getRevision ();
        if (revision.compareTo ("") == 0)
          revision = "null";
        serial_no = hardwareComponents [count].getSerialNo ();
        if (serial_no.compareTo ("") == 0)
          serial_no = "null";
        locator = hardwareComponents [count].getLocator ();
        if (locator.compareTo ("") == 0)
          locator = "null";
        if (isDSP == 1) {
          dspclass = (hardwareComponents [count] instanceof DspHardwareComponent) ? ((DspHardwareComponent)hardwareComponents [count]).getDSPClass () : "";
          if (dspclass.compareTo ("") == 0)
            dspclass = "null";
          dspstate = (hardwareComponents [count] instanceof DspHardwareComponent) ? ((DspHardwareComponent)hardwareComponents [count]).getDSPState () : "";
          if (dspstate.compareTo ("") == 0)
            dspstate = "null";
          // Each DSP component ends with ';'. For example, "V,P,1,S,L,C,ok;" is read back as one
          // seven-value component.
          hwl = hwl + vendor + "," + product + "," + revision + "," + 
          serial_no + "," + locator + "," + dspclass + "," + dspstate + 
          ";";
        } else {
          // In a record without DSP components each component has five values and ends with ';'.
          hwl = hwl + vendor + "," + product + "," + revision + "," + 
          serial_no + "," + locator + ";";
        }
      }
      String patchType = "";
      String hardwareComponentStr = hwl;
      // The record type is "dsp" if any component is a DSP component, otherwise
      // "firmware".
      if (isDSP == 1) {
          patchType = "dsp";
      } else {
          patchType = "firmware";
      }
      String hostArchitecture = getTargetHostArchitecture ();
      if (hostArchitecture.compareTo ("") == 0)
        hostArchitecture = "null";
      System.out.println ("hardwareComponentStr: " + hardwareComponentStr);
      String oldPatchIdStr = null;
      // A missing old patch id is written as "unknown" so the field is never empty.
      if (oldPatchID == null) 
        oldPatchIdStr = "unknown";
      else
        oldPatchIdStr = oldPatchID.getPatchID ();
     aFileWriter.write(patchType 
       + "|" + getTargetHostAddress ()
       + "|" + getTargetHostType () + "," + 
       hostArchitecture + "," + 
       getTargetHostOS () + "," +
       getTargetHostOSRelease () 
       + "|" + patch.getPatchID ().getPatchID ()
       + "|" + patchTypeTokens + "|" + 
       currComp  
       + "|" + oldPatchIdStr
       + "|" + hardwareComponentStr  
       +  patchInstallStatus );
     aFileWriter.write("\n");
     aFileWriter.flush ();
     aFileWriter.close();
 } catch (IOException e) {
     // Write errors are printed rather than thrown, so callers cannot tell whether the line was
     // recorded.
     e.printStackTrace();
 }
}


public void
recordBackout (File auditLogFile) {
    // A backout writes the same layout as an install, with "done" appended as the status.
    recordInstall (auditLogFile, "done");
}
}
